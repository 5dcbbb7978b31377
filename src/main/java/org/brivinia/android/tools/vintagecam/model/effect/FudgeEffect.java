/*
 * Settings for the FudgeCan camera. The constructor turns on contrast at 0.2 and random rotation
 * of both frame and vignetting. The overlay getters draw from two eight-entry resource sets, one
 * of which reuses the Wostok overlay resources. Border and overlay sizes, histogram thresholds and
 * preview rectangles are fixed static arrays, and the getters return those arrays themselves.
 */
package org.brivinia.android.tools.vintagecam.model.effect;

import org.brivinia.android.tools.vintagecam.payed.R;

public class FudgeEffect extends Effect {
	
	private final static int OVERLAY_RESSOURCE_BORDER = R.raw.browny_treatment_border;
	/**
	 * Black and white thresholds share their first entry (45) but swap the other two: {3, 25}
	 * against {25, 3}.
	 */
	private final static int[] HISTOGRAM_BLACK_TRESHOLD = {45, 3, 25};
	private final static int[] HISTOGRAM_WHITE_TRESHOLD = {45, 25, 3};
	
	private final static int[] OVERLAY_RESSOURCES_COLOR_0 = {
		R.raw.browny_treatment_1_color_0,
		R.raw.browny_treatment_1_color_1,
		R.raw.browny_treatment_1_color_2,
		R.raw.browny_treatment_1_color_3,
		R.raw.browny_treatment_1_color_4,
		R.raw.browny_treatment_1_color_5,
		R.raw.browny_treatment_1_color_6,
		R.raw.browny_treatment_1_color_7};

	private final static int[] OVERLAY_RESSOURCES_COLOR_1 = {
		R.raw.wostok_treatment_1_color_0,
		R.raw.wostok_treatment_1_color_1,
		R.raw.wostok_treatment_1_color_2,
		R.raw.wostok_treatment_1_color_3,
		R.raw.wostok_treatment_1_color_4,
		R.raw.wostok_treatment_1_color_5,
		R.raw.wostok_treatment_1_color_6,
		R.raw.wostok_treatment_1_color_7};

	private static final int[] BORDER_RESSOURCE_SIZE = {512, 512};
	/**
	 * The overlay resources are 1280 pixels square, which is larger than the 512 border.
	 */
	private static final int[] OVERLAY_RESSOURCE_SIZE = {1280, 1280};

	public static final int[] PREVIEW_RECT_SMALL = {52, 104, 111, 111};
	public static final int[] PREVIEW_RECT_NORMAL = {62, 159, 160, 160};

	public FudgeEffect() {
		rotateFrameRandomly = true;
		rotateVignettingRandomly = true;
		contrast = 0.2f;
		hasContrast = true;
		aboutImageRessource = R.drawable.fudge_about_image;
		camName = "The FudgeCan";
	}
	
	public int getType() {
		return Effect.FUDGE_CAMERA;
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
		// Only ever draws from the browny set, each of its eight ids with equal chance.
		// getOverlayRessources, by contrast, can return the Wostok set.
		return OVERLAY_RESSOURCES_COLOR_0[random.nextInt(OVERLAY_RESSOURCES_COLOR_0.length)];
	}

	/**
	 * Static rather than an override, so it is reached through the class name without an instance.
	 */
	public static int getCameraFrontRessource() {
		return R.drawable.fudge_front;
	}

	public static int getLabelResId() {
		return R.drawable.fudge_front_label;
	}

	@Override
	public int[] getOverlayRessources() {
		// A fair coin on the shared random: on each call the Wostok set or the browny set comes
		// back with equal odds.
		return random.nextBoolean() ? OVERLAY_RESSOURCES_COLOR_1 : OVERLAY_RESSOURCES_COLOR_0;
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
