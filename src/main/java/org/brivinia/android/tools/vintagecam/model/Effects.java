package org.brivinia.android.tools.vintagecam.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.Random;

import org.brivinia.android.tools.vintagecam.compability.BitmapDensity;
import org.brivinia.android.tools.vintagecam.model.effect.ColorLevels;
import org.brivinia.android.tools.vintagecam.model.effect.Effect;

/**
 * Class responsible for applying an effect to an image.
 */
public class Effects {

	private Context ctx;
	private Effect effect;
	public final static String LOG_TAG = "EFFECTS";
	private Random random = new Random(System.currentTimeMillis());

	public Effects(Context ctx, Effect e){
		this.ctx = ctx;
		this.effect = e;
	}

	/**
	 * applies an effect to an image.
	 * 
	 * @param b The image on which the effects are applied
	 * @return The modified bitmap (a mutable copy if the given one was immutable)
	 */
	public Bitmap applyEffect(Bitmap b){
		Constants.log(LOG_TAG, "apply effects");
		// Canvas can only draw into a mutable bitmap, so an immutable input is first copied into a
		// new ARGB_8888 bitmap and the original is recycled; callers must use the returned bitmap,
		// not the one they passed in.
		if(!b.isMutable()){
			Bitmap b1 = Bitmap.createBitmap(b.getWidth(),b.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b1);		
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);					
			c.drawBitmap(b, null, p);			
			b.recycle();
			b = b1;
			Constants.log(LOG_TAG, "made image mutable");
		}

		Constants.log(LOG_TAG, "levels applied");
		// Any failure in these steps is only printed, so the image may come back with some effects
		// applied and others not.
		try {
			//always first apply overlay

			applyOverlayNew(b);
			// Order matters: overlay, then brightness, lightness and saturation, then levels from
			// the histogram thresholds, then contrast last.
			if(effect.isHasBrightness()) { applyBrightness(effect.getBrightness(), b); }
			if(effect.isHasLightness()) { applyLightness(effect.getLightness(), b); }
			if(effect.isHasSaturation()) { applySaturation(effect.getSaturation(), b); }
			Constants.log(LOG_TAG, "contrast, brighntess, lightness, saturation");


			//Adjust the levels from a histogram
			ColorLevels.adjustColorLevels(b, effect.getHistogramBlackTresholds(), effect.getHistogramWhiteTresholds(), ctx);
			if(effect.isHasContrast()) { applyContrast(effect.getContrast(), b); }


			Constants.log(LOG_TAG, "overlay");

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The black-and-white colour state strips all colour by drawing with saturation 0; this runs
		// after the try block, so it happens even if an earlier step threw.
		if(effect.getColorState() == Effect.COLOR_STATE_BLACK_WHITE){
			applySaturation(0f, b);
		}
		Log.e("effects", "all effects done");

		return b;
	}

	/**
	 * Draws the overlay stripes onto the image, then the border when one is set or the camera is the
	 * Zolaroid, all on one canvas whose transform carries over between the two.
	 */
	private void applyOverlayNew(Bitmap orig) {

		Constants.log(LOG_TAG, "applying effects to pic: " + orig.getWidth() + "/" + orig.getHeight());
		Bitmap b;
		Canvas c = new Canvas(orig);
		BitmapDensity.getCorrectBitmapDensity(ctx).applyDensity(c);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setDither(false);
		p.setFilterBitmap(false);

		//rotate canvas randomly
		int rotation = random.nextInt(4);
		float rotationDeg = 0;
		if(effect.isRotateVignettingRandomly()) {
			Constants.log(LOG_TAG, "overlay rotation: " + (rotation*90));
			rotationDeg = rotation*90;
		}
		c.rotate(rotationDeg, orig.getWidth()/2f, orig.getHeight()/2f);	
		// After a quarter turn of 1 or 3 the stripes must cover the swapped width and height,
		// centred on the picture.
		int width = (rotationDeg % 180 == 0) ? orig.getWidth() : orig.getHeight();
		int height = (rotationDeg % 180 == 0) ? orig.getHeight() : orig.getWidth();
		c.translate((orig.getWidth() - width) / 2f, (orig.getHeight() - height) / 2f);

		//the overlay is split into horizontal stripes, the last one also covers the remainder
		int[] ressources = effect.getOverlayRessources();
		// Example: height 1003 with 4 stripes gives a step of 250 and a remainder of 3, so the
		// stripes start at 0, 250, 500 and 750, and the last one is 253 tall.
		int toCoverUp = height % ressources.length;
		int curY = 0;
		int origStep = (height-toCoverUp)/ressources.length;

		for(int i = 0; i < ressources.length; i++){	
			b = null;

			try{

				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inSampleSize = 1;
				o.inPreferredConfig = Bitmap.Config.ARGB_8888;
				BitmapDensity.getCorrectBitmapDensity(ctx).applyDensity(o);
				b = BitmapFactory.decodeResource(ctx.getResources(), ressources[i], o);
				// Each stripe is stretched to full width and its slot height, ignoring its own
				// aspect ratio.
				c.drawBitmap(b, null, new Rect(0, curY, width, curY+origStep+((i==ressources.length-1)?(toCoverUp):0)), new Paint());
				Constants.log(LOG_TAG, "drawing: " + 0 + "/" + curY + "/" + width + "/" + (curY+origStep+((i==ressources.length-1)?toCoverUp:0)));

			} catch (Exception e) {
				Constants.log(LOG_TAG, "error decoding ressource part: " + e);
				e.printStackTrace();
			}	finally {
				// curY advances after a failed stripe too, so the following stripes keep their slots.
				curY += origStep;
				// Each decoded stripe is recycled straight away, so only one stripe bitmap is held
				// in memory at a time.
				if(b != null) b.recycle();
			}

		}

		//if we have a border, we also have to draw it
		if(effect.getDrawBorder() || effect.getType() == Effect.ZOLAROID_CAMERA) {
			//rotate border randomly
			rotation = random.nextInt(4);
			rotationDeg = 0;
			if(effect.isRotateFrameRandomly()) {
				Constants.log(LOG_TAG, "border rotation: " + (rotation*90));
				rotationDeg = rotation*90;
			}

			b=null; //decode bitmap for border
			try{
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inDither = true;
				o.inSampleSize = 1;
				BitmapDensity.getCorrectBitmapDensity(ctx).applyDensity(o);
				b = BitmapFactory.decodeResource(ctx.getResources(), effect.getBorderRessource(), o);
				Constants.log(LOG_TAG, "drawing border: " + b);
				//draw border to scale
				Matrix m = new Matrix();
				float scaleX = (float) orig.getWidth() / (float) b.getWidth();
				float scaleY = (float)orig.getHeight() / (float) b.getHeight();
				m.setScale(scaleX, scaleY);
				// setMatrix replaces the whole canvas transform, so the overlay rotation and
				// density setting no longer apply; the border's rotation is then built on top of
				// its scale.
				c.setMatrix(m);
				// The pivot is the border resource's declared size, given in unscaled border
				// coordinates because the scale matrix is already set.
				c.rotate(rotationDeg, effect.getBorderRessourceSize()[0]/2, effect.getBorderRessourceSize()[1]/2);
				c.drawBitmap(b, 0, 0, p);
			}catch (Exception e) {
				Constants.log(LOG_TAG, "error drawing border: " + e);
				e.printStackTrace();
			}finally{
				if(b != null) b.recycle();
			}
		}

	}

	/**
	 * Draws one random overlay drawable over the whole image, swapping width and height for
	 * quarter turns of 1 and 3 so it still covers the image after rotation.
	 */
	private void applyOverlay(Bitmap orig) {
		Drawable d = ctx.getResources().getDrawable(effect.getRandomOverlayRessource());
		d.setDither(true);
		d.setBounds(new Rect(0, 0, orig.getWidth(), orig.getHeight()));
		Constants.log(LOG_TAG, "intrinsic dimensions: " + d.getIntrinsicWidth() + "/" + d.getIntrinsicHeight());
		Constants.log(LOG_TAG, "bounds of overly: " + orig.getWidth() + "/" + orig.getHeight());
		Canvas c = new Canvas(orig);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		//rotate overlay
		int rotation = random.nextInt(4);

		if(effect.isRotateFrameRandomly()){
			c.rotate(rotation*90, c.getWidth()/2, c.getHeight()/2);
		}

		//if canvas was rotated by 90 degrees, we have to set the bounds accordingly
		if(effect.isRotateFrameRandomly() && (rotation == 1 || rotation == 3)){
			d.setBounds(0, 0, orig.getHeight(), orig.getWidth());

			Constants.log(LOG_TAG, "overlay, setting bounds: " + orig.getHeight() + "/" + orig.getWidth());
		}else{
			d.setBounds(0, 0, orig.getWidth(), orig.getHeight());
			Constants.log(LOG_TAG, "overlay, setting bounds: " + orig.getWidth() + "/" + orig.getHeight());
		}
		d.draw(c);
		//reset canvas rotation
		if(effect.isRotateFrameRandomly())c.rotate(-90*rotation, c.getWidth()/2, c.getHeight()/2);
	}

	private void applyContrast(float contrast, Bitmap orig) {
		ColorMatrix mCM = new ColorMatrix();
		Paint	mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		Canvas c = new Canvas(orig);		
		// Scales each channel around mid grey: contrast 0.5 gives scale 1.5 and offset -63.75, so
		// 128 stays close to 128 and 200 becomes 236.25.
		float scale = contrast+1.f;
		float translate = (-.5f*scale + .5f) * 255.f;
		float[] matr = {
				scale, 0, 0, 0, translate,
				0, scale, 0, 0, translate,
				0, 0, scale, 0, translate, 
				0, 0, 0, 1, 0};
		mCM.set(matr);
		mPaint.setColorFilter(new ColorMatrixColorFilter(mCM));

		c.drawBitmap(orig, 0, 0, mPaint);		
	}

	private void applyBrightness(float brightness, Bitmap orig) {
		ColorMatrix mCM = new ColorMatrix();
		Paint	mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		Canvas c = new Canvas(orig);		
		// Only the scale is used here; the channels are multiplied by the given value plus 1, and
		// no offset is applied.
		float scale = brightness+1.f;
		float[] matr = {
				scale, 0, 0, 0, 0,
				0, scale, 0, 0, 0,
				0, 0, scale, 0, 0, 
				0, 0, 0, 1, 0};
		mCM.set(matr);
		mPaint.setColorFilter(new ColorMatrixColorFilter(mCM));

		c.drawBitmap(orig, 0, 0, mPaint);			
	}

	private void applyLightness(float lightness, Bitmap orig) {
		ColorMatrix mCM = new ColorMatrix();
		Paint	mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		Canvas c = new Canvas(orig);		
		// Shifts each channel by the same offset without scaling it: a value of 0.2 gives offset
		// -25.5.
		float scale = lightness+1.f;
		float translate = (-.5f*scale + .5f) * 255.f;
		float[] matr = {
				1, 0, 0, 0, translate,
				0, 1, 0, 0, translate,
				0, 0, 1, 0, translate, 
				0, 0, 0, 1, 0};
		mCM.set(matr);
		mPaint.setColorFilter(new ColorMatrixColorFilter(mCM));

		c.drawBitmap(orig, 0, 0, mPaint);		
	}

	private void applySaturation(float saturation, Bitmap orig) {
		ColorMatrix cm = new ColorMatrix();
		// 0 produces greyscale and 1 leaves colours unchanged.
		cm.setSaturation(saturation);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);	
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		Canvas drawingCanvas = new Canvas(orig);		
		drawingCanvas.drawBitmap(orig, 0, 0, paint);		
	}
}
