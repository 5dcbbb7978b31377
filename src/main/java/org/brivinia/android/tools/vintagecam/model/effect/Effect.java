/*
 * Abstract base for the vintage camera effects. Each subclass fixes its own look in its
 * constructor through the shared protected fields (tone adjustments with their has-flags, colour
 * state, random rotation of frame and vignetting, border drawing) and supplies resource ids,
 * resource sizes and histogram thresholds through the abstract getters. The static create factory
 * turns one of the integer camera constants into a new subclass instance. getPreviewRectForScale
 * picks the preview rectangle that the matching subclass declares, and every subclass draws its
 * overlay choices from one shared Random.
 */
package org.brivinia.android.tools.vintagecam.model.effect;

import java.util.Random;

public abstract class Effect {

	public static final int BAERBL_CAMERA = 1;
	public static final int WOSTOK_CAMERA = 2;
	public static final int ZOLAROID_CAMERA = 3;
	public static final int PINHOLE_CAMERA = 4;
	public static final int FUDGE_CAMERA = 5;
	public static final int HIPSTEROKU_CAMERA = 6;

	public static final int COLOR_STATE_BLACK_WHITE = 1;
	public static final int COLOR_STATE_COLOR = 2;

	public static final int CHANEL_RED = 0;
	public static final int CHANEL_GREEN = 1;
	public static final int CHANEL_BLUE = 2;

	/**
	 * Holds one of the COLOR_STATE_ constants and starts as colour; setColorState stores any int
	 * without checking it.
	 */
	protected int colorState = COLOR_STATE_COLOR;
	/**
	 * Each tone value is paired with a has-flag that the subclass constructor sets together with
	 * it. The getters return the float whatever its flag says, so a value that was never set reads
	 * as 0 and only the flag shows whether it was set.
	 */
	protected float contrast;
	protected boolean hasContrast = false;
	protected float brightness;
	protected boolean hasBrightness = false;
	protected float lightness;
	protected boolean hasLightness = false;
	protected float saturation;
	protected boolean hasSaturation = false;
	protected boolean rotateFrameRandomly = false;
	protected boolean rotateVignettingRandomly = false;
	/**
	 * Starts at 1 and has no setter here; neither subclass shown changes it.
	 */
	protected float overlayRatio = 1;
	protected String camName;
	protected int aboutImageRessource;
	protected boolean drawBorder = true;

	/**
	 * Public and mutable, and read on every call to getPreviewRectForScale. While it is true, the
	 * small rectangle is returned and the scale argument is ignored.
	 */
	public static boolean IS_SMALL_SCREEN_LAYOUT = false;
	
	
	/**
	 * One generator shared by all effect instances and subclasses, seeded from the clock when the
	 * class loads. Overlay choices therefore differ from run to run.
	 */
	protected final static Random random = new Random(System.currentTimeMillis());
	
	protected Effect() {
	}
	
	
	/**
	 * A type that matches no case leaves effect null, so callers get null back for an unknown
	 * camera constant.
	 */
	public static Effect create(int type) {
		Effect effect = null;
		switch (type) {
			case WOSTOK_CAMERA:
				effect = new WostokEffect();
				break;
			case BAERBL_CAMERA:
				effect = new BaerblEffect();
				break;
				
			case ZOLAROID_CAMERA:
				effect = new ZolaroidEffect();
				break;
				
			case PINHOLE_CAMERA:
				effect = new PinholeEffect();
				break;
			
			case FUDGE_CAMERA:
				effect = new FudgeEffect();
				break;
				
			case HIPSTEROKU_CAMERA:
				effect = new HipsterokuEffect();
				break;
		}

		return effect;
	}
	
	/**
	 * Returns {a, b, c, d} built from the matching subclass's PREVIEW_RECT_ constants. The
	 * small-layout and scale == 1 branches return the subclass's static array itself, so writing
	 * into the result changes it for later calls. Any other scale builds a new array in which each
	 * entry is multiplied and truncated by the int cast. For example, Fudge at scale 1.5 gives
	 * 62*1.5=93, 159*1.5=238.5→238 and 160*1.5=240, so {93, 238, 240, 240}. An unknown camType
	 * returns null.
	 */
	public static int[] getPreviewRectForScale(float scale, int camType) {
		int[] PREVIEW_RECT = null;
        
        switch (camType) {
		case Effect.BAERBL_CAMERA:
			if (IS_SMALL_SCREEN_LAYOUT) PREVIEW_RECT = BaerblEffect.PREVIEW_RECT_SMALL;
			else {
				if (scale == 1) PREVIEW_RECT = BaerblEffect.PREVIEW_RECT_NORMAL;
				else PREVIEW_RECT = new int[]{(int)(BaerblEffect.PREVIEW_RECT_NORMAL[0]*scale), (int)(BaerblEffect.PREVIEW_RECT_NORMAL[1]*scale), (int)(BaerblEffect.PREVIEW_RECT_NORMAL[2]*scale), (int)(BaerblEffect.PREVIEW_RECT_NORMAL[3]*scale)};
			}
			break;
		case Effect.WOSTOK_CAMERA:
			if (IS_SMALL_SCREEN_LAYOUT) PREVIEW_RECT = WostokEffect.PREVIEW_RECT_SMALL;
			else {
				if (scale == 1)PREVIEW_RECT = WostokEffect.PREVIEW_RECT_NORMAL;
				else PREVIEW_RECT = new int[]{(int)(WostokEffect.PREVIEW_RECT_NORMAL[0]*scale), (int)(WostokEffect.PREVIEW_RECT_NORMAL[1]*scale), (int)(WostokEffect.PREVIEW_RECT_NORMAL[2]*scale), (int)(WostokEffect.PREVIEW_RECT_NORMAL[3]*scale)};
			}
			break;
		case Effect.PINHOLE_CAMERA:
			if (IS_SMALL_SCREEN_LAYOUT) PREVIEW_RECT = PinholeEffect.PREVIEW_RECT_SMALL;
			else {
				if (scale == 1)PREVIEW_RECT = PinholeEffect.PREVIEW_RECT_NORMAL;
				else PREVIEW_RECT = new int[]{(int)(PinholeEffect.PREVIEW_RECT_NORMAL[0]*scale), (int)(PinholeEffect.PREVIEW_RECT_NORMAL[1]*scale), (int)(PinholeEffect.PREVIEW_RECT_NORMAL[2]*scale), (int)(PinholeEffect.PREVIEW_RECT_NORMAL[3]*scale)};
			}
			break;
		case Effect.FUDGE_CAMERA:
			if (IS_SMALL_SCREEN_LAYOUT) PREVIEW_RECT = FudgeEffect.PREVIEW_RECT_SMALL;
			else {
				if (scale == 1)PREVIEW_RECT = FudgeEffect.PREVIEW_RECT_NORMAL;
				else PREVIEW_RECT = new int[]{(int)(FudgeEffect.PREVIEW_RECT_NORMAL[0]*scale), (int)(FudgeEffect.PREVIEW_RECT_NORMAL[1]*scale), (int)(FudgeEffect.PREVIEW_RECT_NORMAL[2]*scale), (int)(FudgeEffect.PREVIEW_RECT_NORMAL[3]*scale)};
			}
			break;
		case Effect.ZOLAROID_CAMERA:
			if (IS_SMALL_SCREEN_LAYOUT) PREVIEW_RECT = ZolaroidEffect.PREVIEW_RECT_SMALL;
			else {
				if (scale == 1)PREVIEW_RECT = ZolaroidEffect.PREVIEW_RECT_NORMAL;
				else PREVIEW_RECT = new int[]{(int)(ZolaroidEffect.PREVIEW_RECT_NORMAL[0]*scale), (int)(ZolaroidEffect.PREVIEW_RECT_NORMAL[1]*scale), (int)(ZolaroidEffect.PREVIEW_RECT_NORMAL[2]*scale), (int)(ZolaroidEffect.PREVIEW_RECT_NORMAL[3]*scale)};
			}
			break;
		case Effect.HIPSTEROKU_CAMERA:
			if (IS_SMALL_SCREEN_LAYOUT) PREVIEW_RECT = HipsterokuEffect.PREVIEW_RECT_SMALL;
			else {
				if (scale == 1)PREVIEW_RECT = HipsterokuEffect.PREVIEW_RECT_NORMAL;
				else PREVIEW_RECT = new int[]{(int)(HipsterokuEffect.PREVIEW_RECT_NORMAL[0]*scale), (int)(HipsterokuEffect.PREVIEW_RECT_NORMAL[1]*scale), (int)(HipsterokuEffect.PREVIEW_RECT_NORMAL[2]*scale), (int)(HipsterokuEffect.PREVIEW_RECT_NORMAL[3]*scale)};
			}
			break;
		}
		
        return PREVIEW_RECT;
	}
	
	/**
	 * Returns the camera constant that create maps to this subclass.
	 */
	public abstract int getType();

	public String getName() {
		return camName;
	}
	
	/**
	 * The subclasses shown return three-entry arrays, one for black and one for white thresholds,
	 * and hand out the shared static arrays.
	 */
	public abstract int[] getHistogramBlackTresholds();
	public abstract int[] getHistogramWhiteTresholds();
	
	public void setDrawBorder(boolean b) {
		drawBorder = b;
	}
	
	public boolean getDrawBorder() {
		return drawBorder;
	}

	/**
	 * Picks a single overlay id using the shared random. getOverlayRessources instead returns a
	 * whole array of ids, and the subclass may choose that array at random on each call.
	 */
	public abstract int getRandomOverlayRessource();
	
	public abstract int[] getOverlayRessources();
	
	public abstract int getBorderRessource();
	
	public abstract int[] getBorderRessourceSize();
	
	public abstract int[] getOverlayRessourceSize();
	
	public int getAboutRessource() {
		return aboutImageRessource;
	}
	
	public void setColorState(int col) {
		colorState = col;
	}
	
	public int getColorState() {
		return colorState;
	}

	public boolean isRotateFrameRandomly() {
		return rotateFrameRandomly;
	}

	public void setRotateFrameRandomly(boolean rotateFrameRandomly) {
		this.rotateFrameRandomly = rotateFrameRandomly;
	}

	public float getContrast() {
		return contrast;
	}

	public float getBrightness() {
		return brightness;
	}

	public float getLightness() {
		return lightness;
	}

	public boolean isHasContrast() {
		return hasContrast;
	}


	public boolean isHasBrightness() {
		return hasBrightness;
	}

	public boolean isHasLightness() {
		return hasLightness;
	}

	public float getSaturation() {
		return saturation;
	}

	public boolean isHasSaturation() {
		return hasSaturation;
	}

	public float getOverlayRatio() {
		return overlayRatio;
	}

	public boolean isRotateVignettingRandomly() {
		return rotateVignettingRandomly;
	}

	public void setRotateVignettingRandomly(boolean rotateVignettingRandomly) {
		this.rotateVignettingRandomly = rotateVignettingRandomly;
	}
}
