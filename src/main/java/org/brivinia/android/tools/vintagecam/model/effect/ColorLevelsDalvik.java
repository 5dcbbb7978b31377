/*
 * Java path for level adjustment, reached only through adjustColorLevels since the constructor is
 * private. applyLevels builds the three lookup tables, then rewrites the bitmap one row at a time,
 * bottom row first and right to left, mapping red, green and blue through their tables while
 * leaving alpha as it was.
 */
package org.brivinia.android.tools.vintagecam.model.effect;

import android.graphics.Bitmap;

public class ColorLevelsDalvik extends ColorLevels {

	private ColorLevelsDalvik(Bitmap bitmap, int[] HISTOGRAM_BLACK_TRESHOLD, int[] HISTOGRAM_WHITE_TRESHOLD) {
		this.b = bitmap;
		this.HISTOGRAM_BLACK_TRESHOLD = HISTOGRAM_BLACK_TRESHOLD;
		this.HISTOGRAM_WHITE_TRESHOLD = HISTOGRAM_WHITE_TRESHOLD;
	}

	public static void adjustColorLevels(Bitmap bitmap, int[] HISTOGRAM_BLACK_TRESHOLD,
			int[] HISTOGRAM_WHITE_TRESHOLD) {
		new ColorLevelsDalvik(bitmap, HISTOGRAM_BLACK_TRESHOLD, HISTOGRAM_WHITE_TRESHOLD).applyLevels();
	}

	@Override
	protected void applyLevels() {
		int[] transformRed = getLookUpTable(Effect.CHANEL_RED);
		int[] transformGreen = getLookUpTable(Effect.CHANEL_GREEN);
		int[] transformBlue = getLookUpTable(Effect.CHANEL_BLUE);

		// One row buffer is reused for each getPixels/setPixels pair, so extra memory stays at one
		// row; setPixels needs a mutable bitmap.
		int[] localBuffer = new int[b.getWidth()];
		int[] rgb = new int[4];
		int pixel;

		int bHeight = b.getHeight() - 1;
		int bWidth = b.getWidth();

		for (int i = bHeight; i >= 0; i--) {
			b.getPixels(localBuffer, 0, bWidth, 0, i, bWidth, 1);

			for (int j = bWidth - 1; j >= 0; j--) {
				pixel = localBuffer[j];
				toARGB(pixel, rgb);
				rgb[1] = transformRed[rgb[1]];
				rgb[2] = transformGreen[rgb[2]];
				rgb[3] = transformBlue[rgb[3]];

				localBuffer[j] = ARGBToInt(rgb);
			}

			b.setPixels(localBuffer, 0, bWidth, 0, i, bWidth, 1);
		}
	}
}
