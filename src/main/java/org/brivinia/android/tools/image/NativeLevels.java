/*
 * Declares a native method that applies red, green and blue lookup tables to a Bitmap, loading its
 * library when the class loads.
 */
package org.brivinia.android.tools.image;

import android.graphics.Bitmap;

public class NativeLevels {



	/**
	 * Set to true if the load fails.
	 */
	static public boolean libraryError = false;
	static {
		try {
			System.loadLibrary("qcrop");
		} catch (UnsatisfiedLinkError err) {
			err.printStackTrace();
			NativeLevels.libraryError = true;
		}
	}

	public native void apply(Bitmap bitmap, int[] redTable, int[] greenTable, int[] blueTable);
}
