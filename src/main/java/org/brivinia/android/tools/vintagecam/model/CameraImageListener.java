package org.brivinia.android.tools.vintagecam.model;

/**
 * Callbacks a camera implementation uses to report hardware capabilities and finished captures to
 * its owner.
 */
public interface CameraImageListener {
	/**
	 * Notify the addressed class that the current hardware supports zoom
	 * @param supportsZoom
	 */
	public void reportZoomSupport(boolean supportsZoom);
	/**
	 * 
	 * @param path path of the bitmap
	 * @param direction current compass direction at the time of taking picture
	 */
	public void pictureTakenAndSaved(String path, float direction);
}
