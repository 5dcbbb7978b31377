package org.brivinia.android.tools.vintagecam.model.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.ImageOutOfMemoryException;

/**
 * Decodes a jpg into memory, crops it to the preview width and, for portrait photos, rotates it.
 * Built only through decodeJpg.
 */
public class JpgDecoderMemory extends JpgDecoder {

  public static final String LOG_TAG = "JPGDECODMEMORY";

  /**
   * Private constructor to enforce the use of the factory method
   */
  private JpgDecoderMemory(Context ctx, Effect effect, String fileName, float previewWidthPercentage) {
    this.ctx = ctx;
    this.effect = effect;
    this.overlayRatio = effect.getOverlayRatio();
    // The long edge to decode for is 1700 when the resolution setting is on, otherwise 512. The
    // sample size is derived from this value.
    this.outResolution = Constants.isResolutionHigh(ctx) ? Constants.RESOLUTION_SUPER_HIGH : Constants.RESOLUTION_NORMAL;
    this.fileName = fileName;
    this.previewWidthPercentage = previewWidthPercentage;

  }

  /**
   * Decodes the given jpg and returns the resulting image, or null if decoding failed.
   */
  public static Bitmap decodeJpg(String fileName, Context ctx, Effect effect, float previewWidthPercentage) {
    Constants.log(LOG_TAG, "start decoding");
    JpgDecoderMemory decoder = new JpgDecoderMemory(ctx, effect, fileName, previewWidthPercentage);
    boolean memoryDecoded = false;
    // The loop always ends after one pass. Both a successful decode and an out-of-memory failure
    // set memoryDecoded to true, so a failed decode is never retried.
    while (memoryDecoded == false) {
      try {
        // Recycles any bitmaps from an earlier pass before decoding again.
        decoder.reset();
        decoder.start();
        memoryDecoded = true;
      } catch (ImageOutOfMemoryException e) {
        // this will turn off high res decoding
        Constants.setUseMemoryDecoderForHighres(ctx, false);
        // this will stop loop when memory decoder is turned off
        memoryDecoded = true;
      }
    }
    if (decoder.getResultingImage() != null) {
      // The source file is deleted only when a result exists and the keep-original setting is off.
      // A failed decode keeps the file.
      if (!Constants.isKeepOriginal(ctx)) {
        decoder.deleteFile(fileName);
      }
      return decoder.getResultingImage();
    } else {
      return null;
    }

  }

  /**
   * Decodes the jpg.
   *
   * @throws ImageOutOfMemoryException
   */
  protected void start() throws ImageOutOfMemoryException {
    // get file and its original dimensions
    calculatePictureDimensions(fileName);
    Constants.log(LOG_TAG, "get jpg size");
    // calculate sample size
    calculateBestSampleSize();
    Constants.log(LOG_TAG, "sample size calculated (" + sampleSize + "/"
        + outResolution + ")");
    // decode image
    decodeOriginalImage(fileName, true);
    Constants.log(LOG_TAG, "jpg decoded: " + originalImage + "/" + fileName);
    Constants.log(LOG_TAG, "get jpg decoded (" + originalImage.getWidth()
        + "/" + originalImage.getHeight() + ")");

    // calculate the cropped dimensions
    remapBufferCenter();
    Constants.log(LOG_TAG, "buffer remapped");

    // create bitmap based on the remapped buffer
    // this is needed to free the original buffer
    createImageFromRemappedBuffer();
    Constants.log(LOG_TAG, "image ready");

  }

  /**
   * Release all references to buffers.
   */
  @Override
  protected void reset() {
    if (originalImage != null) originalImage.recycle();
    originalImage = null;
    if (resultingImage != null) resultingImage.recycle();
    resultingImage = null;
    // Asks for collection right after recycling, so memory is free before the next large
    // allocation.
    System.gc();
  }

  /**
   * Calculates the cropped dimensions of the original image center
   * and whether the result has to be rotated.
   */
  private void remapBufferCenter() {
    try {
      originalImageConfig = originalImage.getConfig();
      // Landscape keeps the full height and cuts the width. For example, width 2000 at 0.75 gives
      // a cropped width of 1500.
      croppedWidth = (int) (originalWidth * previewWidthPercentage); 
      croppedHeight = originalHeight;
      
      // in case it's a portrait photo, crop the height and rotate the result
      if (originalWidth < originalHeight) {
        rotateResult = true;
        croppedWidth = originalWidth;
        croppedHeight = (int) (originalHeight * previewWidthPercentage);
        Constants.log(LOG_TAG, "rotating image");

      }

      Constants.log(LOG_TAG, "cropped w/h: " + croppedWidth + "/" + croppedHeight);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  protected void createImageFromRemappedBuffer() throws ImageOutOfMemoryException {
    try {
      // add overlay percentage to height (Zolaroid is 1.16 here)
      int verticalOverlayHeightDiff = 0;
      // The overlay adds extra height only when the ratio is above 1. For example, height 1000 at
      // 1.16 adds 160 rows.
      if (overlayRatio != 1.0f && overlayRatio > 1.0f) {
        verticalOverlayHeightDiff = (int) ((croppedHeight * overlayRatio) - croppedHeight);
        Constants.log(LOG_TAG, "overlay ratio: " + overlayRatio + "/"
            + verticalOverlayHeightDiff + "/" + croppedHeight + "/" + croppedWidth);
      }

      // create new bitmap to copy the original into it
      try {
        Constants.log(LOG_TAG, "creating remapped bitmap: " + croppedWidth +
            "/" + (croppedHeight + verticalOverlayHeightDiff) +
            "/" + originalImageConfig);
        // Always ARGB_8888, whatever the original config was. originalImageConfig is used only for
        // logging.
        // Turned on its side, a portrait crop is croppedHeight wide and croppedWidth tall, with the
        // overlay rows grown in the same proportion.
        resultingImage = rotateResult
            ? Bitmap.createBitmap(croppedHeight, croppedWidth + croppedWidth * verticalOverlayHeightDiff / croppedHeight,
                Bitmap.Config.ARGB_8888)
            : Bitmap.createBitmap(croppedWidth, croppedHeight + verticalOverlayHeightDiff,
                Bitmap.Config.ARGB_8888);
        Constants.log(LOG_TAG, "done, created it");
      } catch (OutOfMemoryError e) {
        if (resultingImage != null) {
          resultingImage.recycle();
        }
        Constants.log(LOG_TAG, "out of memory on creating remapped");
        // Callers catch this exception. decodeJpg turns it into switching off memory decoding for
        // high resolution.
        throw new ImageOutOfMemoryException("remapped copying");
      }      // copy original image into new image
      if (rotateResult) {
        Canvas c = new Canvas(resultingImage);
        // Rotates -90 degrees about (croppedWidth / 2, croppedWidth / 2), so the portrait crop is
        // drawn on its side at the top left.
        c.rotate(-90, croppedWidth / 2f, croppedWidth / 2f);
        // A negative offset centres the original on the crop. For example, width 2000 cropped to
        // 1500 draws at x = -250.
        c.drawBitmap(originalImage, (originalWidth - croppedWidth)/-2,
            (originalHeight - croppedHeight)/-2, null);

        // save memory -> delete remapped original
        originalImage.recycle();
        originalImage = null;
      } else {
        
        Canvas c = new Canvas(resultingImage);
        c.drawBitmap(originalImage, (originalWidth - croppedWidth)/-2,
            (originalHeight - croppedHeight)/-2, null);

        // save memory -> delete remapped original
        originalImage.recycle();
        originalImage = null;
      }
      Constants.log(LOG_TAG, "got remaped image: " + resultingImage.getWidth() + "/" + resultingImage.getHeight());

    } catch (NullPointerException e) {
      Constants.log(LOG_TAG, "error in remapping: " + e);
      e.printStackTrace();
    }
  }
}
