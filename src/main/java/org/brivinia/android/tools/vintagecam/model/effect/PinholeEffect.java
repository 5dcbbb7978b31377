/*
 * Supplies the pinhole camera's settings to the shared Effect pipeline: an instance initializer
 * fills the inherited tone fields, and the overrides return fixed histogram thresholds, one
 * eight-entry overlay set and one of two borders picked at random. Unlike the other two effects
 * here, it offers no single random overlay.
 */
package org.brivinia.android.tools.vintagecam.model.effect;

import org.brivinia.android.tools.vintagecam.payed.R;

public class PinholeEffect extends Effect {

  private static final int[] HISTOGRAM_BLACK_TRESHOLD = {40, 15, 25};
  private static final int[] HISTOGRAM_WHITE_TRESHOLD = {20, 15, 40};

  /**
   * getOverlayRessources returns this whole array on every call; nothing in this class draws a
   * single entry from it.
   */
  private static final int[] OVERLAY_RESSOURCES_COLOR_0 = { // 8
      R.raw.pinhole_treatment_1_color_0,
      R.raw.pinhole_treatment_1_color_1,
      R.raw.pinhole_treatment_1_color_2,
      R.raw.pinhole_treatment_1_color_3,
      R.raw.pinhole_treatment_1_color_4,
      R.raw.pinhole_treatment_1_color_5,
      R.raw.pinhole_treatment_1_color_6,
      R.raw.pinhole_treatment_1_color_7,
  };

  private static final int[] OVERLAY_RESSOURCE_BORDER = {
      R.raw.pinhole_treatment_border,
      R.raw.pinhole_treatment_border_1
  };
  /**
   * One size pair serves both border entries, so it stays correct only while both border files
   * share these dimensions.
   */
  private static final int[] BORDER_RESSOURCE_SIZE = { // original sizes
    512,
    512
  };
  private static final int[] OVERLAY_RESSOURCE_SIZE = {
      512,
      512
  };
  public static final int[] PREVIEW_RECT_SMALL = {
      65,
      106,
      111,
      111
  };
  public static final int[] PREVIEW_RECT_NORMAL = {
      80,
      160,
      160,
      160
  };

  {
    // Runs for every instance before any constructor body and overwrites the inherited Effect
    // defaults; of these three effects, only this one sets saturation.
    rotateVignettingRandomly = true; // rotate vignetting randomly for some effects
    contrast = 0.5f;
    hasContrast = true;
    brightness = -0.067f;
    hasBrightness = true;
    saturation = 0.4f;
    hasSaturation = true;
    aboutImageRessource = R.drawable.pinhole_about_image;
    camName = "The Pinhole";
  }

  @Override
  public int getType() {
    return Effect.PINHOLE_CAMERA;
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
   * Android never assigns 0 as a resource ID, so this value names no resource.
   */
  @Override
  public int getRandomOverlayRessource() {
    // return 0 for pinhole as there are no random overlays
    return 0;
  }

  public static int getCameraFrontRessource() {
    return R.drawable.pinhole_front;
  }

  public static int getLabelResId() {
    return R.drawable.pinhole_front_label;
  }

  @Override
  public int[] getOverlayRessources() {
    return OVERLAY_RESSOURCES_COLOR_0;
  }

  /**
   * nextBoolean splits the choice evenly, so separate calls on the same instance can return
   * different borders.
   */
  @Override
  public int getBorderRessource() {
    // pick one of the two borders randomly
    if (random.nextBoolean()) {
      return OVERLAY_RESSOURCE_BORDER[1];
    }
    return OVERLAY_RESSOURCE_BORDER[0];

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
