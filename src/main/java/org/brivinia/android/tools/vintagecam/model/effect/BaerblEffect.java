/*
 * Defines the Baerbl camera preset as a subclass of Effect: the constructor turns on random
 * rotation of frame and vignetting and sets fixed contrast, brightness and saturation amounts. The
 * overrides hand Effect the raw resources and pixel sizes for the border and the color overlays,
 * plus the per-channel level thresholds. getRandomOverlayRessource picks one of the eight color
 * overlays uniformly with the inherited random field. The static methods return the camera front
 * and label drawables without an instance.
 */
package org.brivinia.android.tools.vintagecam.model.effect;

import org.brivinia.android.tools.vintagecam.payed.R;

public class BaerblEffect extends Effect {
	private static final int OVERLAY_RESSOURCE_BORDER = R.raw.baerbl_treatment_border;
	/**
	 * ColorLevels reads such arrays by the Effect channel constants, so each entry is the
	 * threshold for one color channel.
	 */
	private static final int[] HISTOGRAM_BLACK_TRESHOLD = new int[] { 40, 40, 40 };
	private static final int[] HISTOGRAM_WHITE_TRESHOLD = new int[] { 40, 40, 40 };
	private static final int[] OVERLAY_RESSOURCES_COLOR = new int[] { R.raw.baerbl_treatment_1_color_0,
			R.raw.baerbl_treatment_1_color_1, R.raw.baerbl_treatment_1_color_2, R.raw.baerbl_treatment_1_color_3,
			R.raw.baerbl_treatment_1_color_4, R.raw.baerbl_treatment_1_color_5, R.raw.baerbl_treatment_1_color_6,
			R.raw.baerbl_treatment_1_color_7 };
	private static final int[] BORDER_RESSOURCE_SIZE = new int[] { 512, 512 };
	private static final int[] OVERLAY_RESSOURCE_SIZE = new int[] { 1280, 1280 };

	public static final int[] PREVIEW_RECT_SMALL = new int[] { 35, 105, 111, 111 };
	public static final int[] PREVIEW_RECT_NORMAL = new int[] { 38, 160, 160, 160 };

	public BaerblEffect() {
		rotateFrameRandomly = true;
		rotateVignettingRandomly = true;

		contrast = 0.12f;
		hasContrast = true;

		brightness = 0.13f;
		hasBrightness = true;

		saturation = 0.25f;
		hasSaturation = true;

		aboutImageRessource = R.drawable.baerbl_about_image;
		
		camName = "The Baerbl";
	}

	@Override
	public int getType() {
		return Effect.BAERBL_CAMERA;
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
		return OVERLAY_RESSOURCES_COLOR[random.nextInt(OVERLAY_RESSOURCES_COLOR.length)];
	}

	public static int getCameraFrontRessource() {
		return R.drawable.baerbl_front;
	}

	public static int getLabelResId() {
		return R.drawable.baerbl_front_label;
	}

	@Override
	public int[] getOverlayRessources() {
		return OVERLAY_RESSOURCES_COLOR;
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
