/*
 * Fallback for SDK levels below 4. Each density call does nothing, the scale is 1 and the screen
 * is never reported small, so callers need no level checks.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class BitmapWithoutDensity extends BitmapDensity {

	protected BitmapWithoutDensity(Context ctx) {
		super(ctx);
	}

	@Override
	public void applyDensity(Bitmap bm) {
		// do nothing
	}
	
	public void applyDensity(Canvas canvas) {
		// do nothing
	}

	public void applyDensity(BitmapFactory.Options options) {
		// do nothing
	};
	
	@Override
	public float getDensityScale() {
		return 1;
	}

	@Override
	public boolean isSmallScreen() {
		return false;
	}
	
}
