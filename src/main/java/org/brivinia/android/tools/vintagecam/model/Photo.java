/*
 * Holds a photo's path, modification time, camera name and two bitmaps, a preview and a full-size
 * image, and frees their pixel memory on request.
 */
package org.brivinia.android.tools.vintagecam.model;

import android.graphics.Bitmap;

public class Photo {

	private String path;
	private Bitmap preview;
	private Bitmap bigImage;
	private long lastModified;
	private String cameraName;
	
	/**
	 * Recycling leaves both fields pointing at the recycled bitmaps, so the getters still return
	 * them but they can no longer be drawn.
	 */
	public void recycleBitmap(){
		Constants.log("Photo", "recycle all");
		if(preview != null) preview.recycle();
		if(bigImage != null) bigImage.recycle();
	}
	
	public void recycleBigBitmap(){
		Constants.log("Photo", "recycle big one");
		if(bigImage != null) bigImage.recycle();
	}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public Bitmap getPreview() {
		return preview;
	}
	public void setPreview(Bitmap preview) {
		this.preview = preview;
	}

	public Bitmap getBigImage() {
		return bigImage;
	}

	/**
	 * Only swaps the reference; the previous big bitmap is not recycled here.
	 */
	public void setBigImage(Bitmap bigImage) {
		Constants.log("Photo", "new big one");
		this.bigImage = bigImage;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getCameraName() {
		return cameraName;
	}

	public void setCameraName(String cameraName) {
		this.cameraName = cameraName;
	}

}
