/*
 * Stretches the red, green and blue levels of a bitmap in place. adjustColorLevels takes the
 * native path when Constants reports native acceleration and NativeLevels.libraryError is false,
 * otherwise the Java path. Each subclass stores the bitmap and thresholds, then its applyLevels
 * builds one 256-entry table per channel with getLookUpTable and applies it.
 */
package org.brivinia.android.tools.vintagecam.model.effect;

import android.content.Context;
import android.graphics.Bitmap;

import org.brivinia.android.tools.image.NativeLevels;
import org.brivinia.android.tools.vintagecam.model.Constants;

public abstract class ColorLevels {
	private static final String LOG_TAG = "COLERLEVELS";

	protected int[] HISTOGRAM_BLACK_TRESHOLD;
	protected int[] HISTOGRAM_WHITE_TRESHOLD;
	protected Bitmap b;

	public static void adjustColorLevels(Bitmap bitmap, int[] HISTOGRAM_BLACK_TRESHOLD,
			int[] HISTOGRAM_WHITE_TRESHOLD, Context ctx) {
		if (Constants.isNativeAcceleration(ctx) && !NativeLevels.libraryError) {
			Constants.log(LOG_TAG, "using native levels");
			ColorLevelsNative.adjustColorLevels(bitmap, HISTOGRAM_BLACK_TRESHOLD, HISTOGRAM_WHITE_TRESHOLD);
		} else {
			Constants.log(LOG_TAG, "using dalvik levels");
			ColorLevelsDalvik.adjustColorLevels(bitmap, HISTOGRAM_BLACK_TRESHOLD, HISTOGRAM_WHITE_TRESHOLD);
		}

		Constants.log(LOG_TAG, "using levels done");

	}

	protected abstract void applyLevels();

	protected int[] getLookUpTable(int chanel) {
		int[] table = new int[256];

		int i;

		//set the zeros to the table
		for (i = 0; i < HISTOGRAM_BLACK_TRESHOLD[chanel]; i++) {
			table[i] = 0;
		}

		//set the 255 to the teble
		for (i = 255; i >= 255 - HISTOGRAM_WHITE_TRESHOLD[chanel]; i--) {
			table[i] = 255;
		}

		//calculate the ratio
		int steps = 255 / (HISTOGRAM_BLACK_TRESHOLD[chanel] + HISTOGRAM_WHITE_TRESHOLD[chanel] - 2);
		int j = 1;
		int lastEmpty = 0;
		int emptyOnes = 0;

		double all = ((double) 254) / steps;
		double tooMany = (all) - (HISTOGRAM_BLACK_TRESHOLD[chanel] + HISTOGRAM_WHITE_TRESHOLD[chanel]);
		int tooManyInt = (int) tooMany;
		if (tooManyInt < tooMany) {
			tooManyInt++;
		}

		int skipEvery = 100000000;

		if (tooManyInt != 0) {
			skipEvery = (HISTOGRAM_BLACK_TRESHOLD[chanel] + HISTOGRAM_WHITE_TRESHOLD[chanel]) / tooManyInt;
		}

		// Middle inputs get rising outputs from 1; when j reaches lastEmpty plus steps that value
		// is skipped by undoing i, unless emptyOnes is a non-zero multiple of skipEvery. With
		// steps 3, inputs 40 to 44 map to 1, 2, 4, 5, 7.
		for (i = HISTOGRAM_BLACK_TRESHOLD[chanel]; i < 255 - HISTOGRAM_WHITE_TRESHOLD[chanel]; i++, j++) {
			if (lastEmpty + steps == j && (emptyOnes != 0 && (emptyOnes % skipEvery == 0))) {
				lastEmpty = j;
				table[i] = j;
				emptyOnes++;
			} else {
				if (lastEmpty + steps == j) {
					lastEmpty = j;
					emptyOnes++;
					i--;
					continue;
				}

				table[i] = j;
			}
		}

		return table;
	}

	/**
	 * Index 0 holds alpha, then red, green and blue.
	 */
	protected void toARGB(int color, int[] rgb) {
		rgb[0] = (color >> 24) & 0xff;
		rgb[1] = (color >> 16) & 0xff;
		rgb[2] = (color >> 8) & 0xff;
		rgb[3] = color & 0xff;
	}

	protected int ARGBToInt(int[] rgb) {
		return (rgb[0] << 24) | (rgb[1] << 16) | (rgb[2] << 8) | rgb[3];
	}

}
