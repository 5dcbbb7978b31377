/*
 * Native path for level adjustment: it builds the same three lookup tables through getLookUpTable,
 * then passes the bitmap and tables to NativeLevels.apply, which changes the pixels. It is reached
 * only through adjustColorLevels, which ColorLevels chooses when native acceleration is on and
 * NativeLevels.libraryError is false.
 */
package org.brivinia.android.tools.vintagecam.model.effect;

import android.graphics.Bitmap;

import org.brivinia.android.tools.image.NativeLevels;

public class ColorLevelsNative extends ColorLevels {

	private ColorLevelsNative(Bitmap bitmap, int[] HISTOGRAM_BLACK_TRESHOLD, int[] HISTOGRAM_WHITE_TRESHOLD) {
		this.b = bitmap;
		this.HISTOGRAM_BLACK_TRESHOLD = HISTOGRAM_BLACK_TRESHOLD;
		this.HISTOGRAM_WHITE_TRESHOLD = HISTOGRAM_WHITE_TRESHOLD;
	}

	public static void adjustColorLevels(Bitmap bitmap, int[] HISTOGRAM_BLACK_TRESHOLD,
			int[] HISTOGRAM_WHITE_TRESHOLD) {
		new ColorLevelsNative(bitmap, HISTOGRAM_BLACK_TRESHOLD, HISTOGRAM_WHITE_TRESHOLD).applyLevels();
	}

	@Override
	protected void applyLevels() {
		int[] transformRed = getLookUpTable(Effect.CHANEL_RED);
		int[] transformGreen = getLookUpTable(Effect.CHANEL_GREEN);
		int[] transformBlue = getLookUpTable(Effect.CHANEL_BLUE);

		new NativeLevels().apply(b, transformRed, transformGreen, transformBlue);
	}
}
