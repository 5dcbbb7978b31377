/*
 * Holds what the app knows about one camera: resource ids for its label, about image and bottom
 * text, an effect id, a preview bitmap and a count of pictures taken. It has no logic beyond its
 * accessors and freeing the bitmap. The constructor sets only four of the six values, so the
 * bottom text id and the picture count stay 0 until their setters are called.
 */
package org.brivinia.android.tools.vintagecam.model;

import android.graphics.Bitmap;

/**
 * A class to describe a single camera
 *
 */
public class Camera {
	private int labelResId;
	private Bitmap image;
	private int effectId;
	private int aboutImageRessource;
	private int bottomTextResId;
	/**
	 * The number of pictures taken with this camera
	 */
	private int picsTaken;
	
	/**
	 * The infoImageId argument is stored as the about image resource, which getAboutImageRessource
	 * returns.
	 */
	public Camera(final int labelResId,final Bitmap image,final int effectId,final int infoImageId){
		this.labelResId = labelResId;
		this.image = image;
		this.effectId = effectId;
		this.aboutImageRessource = infoImageId;
	}
	/**
	 * Unload the image from memory.
	 */
	public void recycleImage(){
		// The null check lets a camera built without a bitmap be recycled safely; the field still
		// points at the recycled bitmap afterwards, so getImage returns it until setImage replaces
		// it.
		if(image!=null){
			image.recycle();
		}
	}
	public int getLabel() {
		return labelResId;
	}
	public void setLabelResId(final int labelResId) {
		this.labelResId = labelResId;
	}
	public Bitmap getImage() {
		return image;
	}
	public void setImage(final Bitmap thumbnail) {
		this.image = thumbnail;
	}
	public int getEffectId() {
		return effectId;
	}
	public void setEffectId(final int effectId) {
		this.effectId = effectId;
	}
	public int getAboutImageRessource() {
		return aboutImageRessource;
	}
	public int getBottomTextResId() {
		return bottomTextResId;
	}
	public void setBottomTextResId(final int bottomTextResId) {
		this.bottomTextResId = bottomTextResId;
	}
	public int getPicsTaken() {
		return picsTaken;
	}
	public void setPicsTaken(final int picsTaken) {
		this.picsTaken = picsTaken;
	}
}
