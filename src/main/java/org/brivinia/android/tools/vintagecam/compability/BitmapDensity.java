/*
 * Picks a helper for bitmap density and screen-size questions from the device's SDK level. Level 4
 * and above gets BitmapWithDensity, and lower levels get BitmapWithoutDensity.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;

/**
 * api compability class
 */
public abstract class BitmapDensity {

	protected Context ctx;
	
	protected BitmapDensity(Context ctx) {
		this.ctx = ctx;
	}
	
	public static BitmapDensity getCorrectBitmapDensity(Context ctx) {
		
		// This default is kept if Build.VERSION.SDK cannot be parsed, which selects
		// BitmapWithoutDensity. For example, "3" or a failed parse gives that class, while "4"
		// gives BitmapWithDensity.
		int sdkVersion = 3;
		try {
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (sdkVersion >= 4) {
			return new BitmapWithDensity(ctx);
		} else {
			return new BitmapWithoutDensity(ctx);
		}
	}
	
	public abstract boolean isSmallScreen();
	public abstract float getDensityScale();
	
	public abstract void applyDensity(BitmapFactory.Options options);
	public abstract void applyDensity(Bitmap bm);
	public abstract void applyDensity(Canvas canvas);
	
}
