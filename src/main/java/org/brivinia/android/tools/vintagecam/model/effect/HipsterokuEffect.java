/*
 * Settings for the Hipsteroku camera. The constructor enables saturation at 0.8, disables contrast
 * and brightness explicitly, and turns on random rotation of frame and vignetting. Overlays come
 * from three eight-entry treatment sets. getOverlayRessources picks one set at random on each
 * call, while getRandomOverlayRessource takes a single id from the first set only. Border and
 * overlay resources are both 512 square.
 */
package org.brivinia.android.tools.vintagecam.model.effect;

import org.brivinia.android.tools.vintagecam.payed.R;

public class HipsterokuEffect extends Effect {

	private final static int OVERLAY_RESSOURCE_BORDER = R.raw.hipsteroku_treatment_border;

	/**
	 * Black thresholds are {50, 0, 0} and white ones {50, 0, 30}, so only the first entry matches
	 * and the last differs by 30.
	 */
	private final static int[] HISTOGRAM_BLACK_TRESHOLD = { 50, 0, 0 };
	private final static int[] HISTOGRAM_WHITE_TRESHOLD = { 50, 0, 30 };
	
	private final static int[] OVERLAY_RESSOURCES_COLOR_1 = {
		R.raw.hipsteroku_treatment_1_color_0,
		R.raw.hipsteroku_treatment_1_color_1,
		R.raw.hipsteroku_treatment_1_color_2,
		R.raw.hipsteroku_treatment_1_color_3,
		R.raw.hipsteroku_treatment_1_color_4,
		R.raw.hipsteroku_treatment_1_color_5,
		R.raw.hipsteroku_treatment_1_color_6,
		R.raw.hipsteroku_treatment_1_color_7};
	
	private final static int[] OVERLAY_RESSOURCES_COLOR_2	 = {
		R.raw.hipsteroku_treatment_2_color_0,
		R.raw.hipsteroku_treatment_2_color_1,
		R.raw.hipsteroku_treatment_2_color_2,
		R.raw.hipsteroku_treatment_2_color_3,
		R.raw.hipsteroku_treatment_2_color_4,
		R.raw.hipsteroku_treatment_2_color_5,
		R.raw.hipsteroku_treatment_2_color_6,
		R.raw.hipsteroku_treatment_2_color_7};
	
	private final static int[] OVERLAY_RESSOURCES_COLOR_3	 = {
		R.raw.hipsteroku_treatment_3_color_0,
		R.raw.hipsteroku_treatment_3_color_1,
		R.raw.hipsteroku_treatment_3_color_2,
		R.raw.hipsteroku_treatment_3_color_3,
		R.raw.hipsteroku_treatment_3_color_4,
		R.raw.hipsteroku_treatment_3_color_5,
		R.raw.hipsteroku_treatment_3_color_6,
		R.raw.hipsteroku_treatment_3_color_7};
	private static final int[] BORDER_RESSOURCE_SIZE = { 512, 512 };
	private static final int[] OVERLAY_RESSOURCE_SIZE = { 512, 512 };

	public static final int[] PREVIEW_RECT_SMALL = { 53, 109, 111, 111 };
	public static final int[] PREVIEW_RECT_NORMAL = { 61, 160, 160, 160 };

	public HipsterokuEffect() {
		rotateFrameRandomly = true;
		rotateVignettingRandomly = true;
		// Both flags already default to false in Effect; setting them here makes the constructor
		// state the choice on its own.
		hasContrast = false;
		hasBrightness = false;
		saturation = 0.8f;
		hasSaturation = true;

		aboutImageRessource = R.drawable.hipsteroku_about_image;
		camName = "Hipsteroku";
	}

	public int getType() {
		return Effect.HIPSTEROKU_CAMERA;
	}

	@Override
	public int[] getHistogramBlackTresholds() {
		return HISTOGRAM_BLACK_TRESHOLD;
	}

	@Override
	public int[] getHistogramWhiteTresholds() {
		return HISTOGRAM_WHITE_TRESHOLD;
	}

	@Override
	public int getRandomOverlayRessource() {
		// Limited to treatment set 1, picking each of its eight ids with equal chance. Sets 2 and
		// 3 are reached only through getOverlayRessources.
		return OVERLAY_RESSOURCES_COLOR_1[random
				.nextInt(OVERLAY_RESSOURCES_COLOR_1.length)];
	}

	/**
	 * Static, like Fudge's matching method, so it is called on the class and not through an Effect
	 * reference.
	 */
	public static int getCameraFrontRessource() {
		return R.drawable.hipsteroku_front;
	}

	public static int getLabelResId() {
		return R.drawable.hipsteroku_front_label;
	}

	@Override
	public int[] getOverlayRessources() {
		// nextInt(3) yields 0, 1 or 2. The chain maps 1 to set 2, 2 to set 3 and the remaining 0
		// to set 1, so each set has a one-in-three chance.
		int rnd = random.nextInt(3);
		return rnd == 1 ? OVERLAY_RESSOURCES_COLOR_2
				: rnd == 2 ? OVERLAY_RESSOURCES_COLOR_3
						: OVERLAY_RESSOURCES_COLOR_1;
	}

	@Override
	public int getBorderRessource() {
		return OVERLAY_RESSOURCE_BORDER;
	}

	@Override
	public int[] getBorderRessourceSize() {
		return BORDER_RESSOURCE_SIZE;
	}

	@Override
	public int[] getOverlayRessourceSize() {
		return OVERLAY_RESSOURCE_SIZE;
	}

}
