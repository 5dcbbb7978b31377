/*
 * Supplies this instant camera's settings to the shared Effect pipeline: fixed thresholds, one
 * border and a single eight-entry overlay set. Of these three effects, only this one sets
 * overlayRatio. JpgDecoderMemory makes its output larger whenever an effect's overlay ratio is
 * above 1.
 */
package org.brivinia.android.tools.vintagecam.model.effect;

import org.brivinia.android.tools.vintagecam.payed.R;

public class ZolaroidEffect extends Effect {

  private static final int OVERLAY_RESSOURCE_BORDER = R.raw.zolaroid_treatment_border;

  private static final int[] HISTOGRAM_BLACK_TRESHOLD = {45, 30, 20};
  private static final int[] HISTOGRAM_WHITE_TRESHOLD = {3, 35, 55};

  private static final int[] OVERLAY_RESSOURCES_COLOR = { // 8
      R.raw.zolaroid_treatment_1_color_0,
      R.raw.zolaroid_treatment_1_color_1,
      R.raw.zolaroid_treatment_1_color_2,
      R.raw.zolaroid_treatment_1_color_3,
      R.raw.zolaroid_treatment_1_color_4,
      R.raw.zolaroid_treatment_1_color_5,
      R.raw.zolaroid_treatment_1_color_6,
      R.raw.zolaroid_treatment_1_color_7
  };
  /**
   * Unlike the square sizes in the other effects, both the border size here and the overlay size
   * below are taller than they are wide.
   */
  private static final int[] BORDER_RESSOURCE_SIZE = { // original sizes
    512,
    591
  };
  private static final int[] OVERLAY_RESSOURCE_SIZE = {
      1108,
      1280
  };

  public static final int[] PREVIEW_RECT_SMALL = {
      29,
      105,
      111,
      111
  };
  public static final int[] PREVIEW_RECT_NORMAL = {
      28,
      160,
      160,
      160
  };

  {
    contrast = 0.12f;
    hasContrast = true;
    brightness = 0.13f;
    hasBrightness = true;
    // Traced through JpgDecoderMemory, a cropped height of 1000 pixels gives (int)(1000 * 1.16f -
    // 1000) = 160 extra rows, so a landscape crop produces an image 1160 pixels tall.
    overlayRatio = 1.16f;
    aboutImageRessource = R.drawable.zolaroid_about_image;
    camName = "Xolaroid 2000";
  }

  @Override
  public int getType() {
    return Effect.ZOLAROID_CAMERA;
  }

  @Override
  public int[] getHistogramBlackTresholds() {
    return HISTOGRAM_BLACK_TRESHOLD;
  }

  @Override
  public int[] getHistogramWhiteTresholds() {
    return HISTOGRAM_WHITE_TRESHOLD;
  }

  /**
   * Draws uniformly from the same eight entries that getOverlayRessources returns, so the single
   * pick always belongs to that set.
   */
  @Override
  public int getRandomOverlayRessource() {
    return OVERLAY_RESSOURCES_COLOR[random.nextInt(OVERLAY_RESSOURCES_COLOR.length)];
  }

  public static int getCameraFrontRessource() {
    return R.drawable.zolaroid_front;
  }

  public static int getLabelResId() {
    return R.drawable.zolaroid_front_label;
  }

  @Override
  public int[] getOverlayRessources() {
    return OVERLAY_RESSOURCES_COLOR;
  }

  /**
   * Same resource as OVERLAY_RESSOURCE_BORDER, and it goes with the 512 by 591 pair in
   * BORDER_RESSOURCE_SIZE.
   */
  @Override
  public int getBorderRessource() {
    return R.raw.zolaroid_treatment_border;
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
