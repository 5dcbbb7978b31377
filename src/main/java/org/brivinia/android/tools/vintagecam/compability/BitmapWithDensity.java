/*
 * Pins bitmaps, canvases and decode options to density 160, and reads screen facts from the
 * context's resources.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class BitmapWithDensity extends BitmapDensity {

	protected BitmapWithDensity(Context ctx) {
		super(ctx);
	}

	@Override
	public void applyDensity(Bitmap bm) {
		bm.setDensity(160);
	}
	
	public void applyDensity(Canvas canvas) {
		canvas.setDensity(160);
	}

	@Override
	public void applyDensity(BitmapFactory.Options options) {
		// Because inDensity equals inTargetDensity, BitmapFactory applies no density scaling while
		// decoding.
		options.inDensity = 160;
		options.inTargetDensity = 160;		
	}
	
	@Override
	public float getDensityScale() {
		return ctx.getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean isSmallScreen() {
		// Masks out the size bits of screenLayout and compares them with the small-screen value.
		return ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL);
	}

	
}
