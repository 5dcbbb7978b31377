/*
 * Supplies this camera's settings to the shared Effect pipeline. An instance initializer fills the
 * tone fields and turns on random rotation of both vignetting and frame. The overrides return
 * fixed thresholds, a single border, and overlays drawn from two eight-entry sets.
 */
package org.brivinia.android.tools.vintagecam.model.effect;

import org.brivinia.android.tools.vintagecam.payed.R;

public class WostokEffect extends Effect {

  private static final int OVERLAY_RESSOURCE_BORDER = R.raw.wostok_treatment_border;

  private static final int[] HISTOGRAM_BLACK_TRESHOLD = {3, 40, 20};
  private static final int[] HISTOGRAM_WHITE_TRESHOLD = {30, 30, 3};

  private static final int[] OVERLAY_RESSOURCES_COLOR_0 = { // 8
      R.raw.browny_treatment_1_color_0,
      R.raw.browny_treatment_1_color_1,
      R.raw.browny_treatment_1_color_2,
      R.raw.browny_treatment_1_color_3,
      R.raw.browny_treatment_1_color_4,
      R.raw.browny_treatment_1_color_5,
      R.raw.browny_treatment_1_color_6,
      R.raw.browny_treatment_1_color_7
  };
  /**
   * Second overlay set: getOverlayRessources returns it when its coin flip comes up false, and
   * getRandomOverlayRessource never draws from it.
   */
  private static final int[] OVERLAY_RESSOURCES_COLOR_1 = { // 8
      R.raw.wostok_treatment_1_color_0,
      R.raw.wostok_treatment_1_color_1,
      R.raw.wostok_treatment_1_color_2,
      R.raw.wostok_treatment_1_color_3,
      R.raw.wostok_treatment_1_color_4,
      R.raw.wostok_treatment_1_color_5,
      R.raw.wostok_treatment_1_color_6,
      R.raw.wostok_treatment_1_color_7
  };
  private static final int[] BORDER_RESSOURCE_SIZE = { // original sizes
    512,
    512
  };
  /**
   * Both overlay sets share this size, whichever set getOverlayRessources returns, and it is
   * larger than the 512-pixel border.
   */
  private static final int[] OVERLAY_RESSOURCE_SIZE = {
      1280,
      1280
  };

  public static final int[] PREVIEW_RECT_SMALL = {
      35,
      127,
      111,
      111
  };
  public static final int[] PREVIEW_RECT_NORMAL = {
      38,
      192,
      160,
      160
  };

  {
    rotateVignettingRandomly = true; // rotate vignetting randomly for some effects
    rotateFrameRandomly = true;
    contrast = 0.12f;
    hasContrast = true;
    brightness = 0.13f;
    hasBrightness = true;
    aboutImageRessource = R.drawable.wostok_about_image;
    camName = "The Little Orange Box";
  }

  @Override
  public int getType() {
    return Effect.WOSTOK_CAMERA;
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
   * Picks uniformly among the eight COLOR_0 entries, because nextInt(length) keeps the index
   * within 0 to 7.
   */
  @Override
  public int getRandomOverlayRessource() {
    return OVERLAY_RESSOURCES_COLOR_0[random.nextInt(OVERLAY_RESSOURCES_COLOR_0.length)];
  }

  public static int getCameraFrontRessource() {
    return R.drawable.wostok_front;
  }

  public static int getLabelResId() {
    return R.drawable.wostok_front_label;
  }

  /**
   * Flips a new coin on each call, so two calls may return different sets. A caller that reads the
   * set more than once should keep the array it first received.
   */
  @Override
  public int[] getOverlayRessources() {
    final boolean overlayIsBlack = random.nextBoolean();
    if (overlayIsBlack) {
      return OVERLAY_RESSOURCES_COLOR_0;
    }
    return OVERLAY_RESSOURCES_COLOR_1;
  }

  /**
   * Returns the same resource as OVERLAY_RESSOURCE_BORDER on every call, unlike the random choice
   * in the pinhole effect.
   */
  @Override
  public int getBorderRessource() {
    return R.raw.wostok_treatment_border;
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
