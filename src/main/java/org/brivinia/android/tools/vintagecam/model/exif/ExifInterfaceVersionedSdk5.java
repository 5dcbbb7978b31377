/*
 * Wraps android.media.ExifInterface for one file and passes tag reads, writes and saves straight
 * through, so tags that are set reach the file only after saveAttributes.
 */
package org.brivinia.android.tools.vintagecam.model.exif;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads and writes the tags through android.media.ExifInterface.
 */
public class ExifInterfaceVersionedSdk5 extends ExifInterfaceVersioned {
	private ExifInterface exif;

	/**
	 * Opening the file can throw IOException, which goes to the caller of getInterface.
	 */
	public ExifInterfaceVersionedSdk5(String path) throws IOException {
		exif = new ExifInterface(path);
	}

	@Override
	public void setAttribute(String key, String value) {
		exif.setAttribute(key, value);
	}

	@Override
	public void saveAttributes() throws IOException {
		exif.saveAttributes();
	}

	@Override
	public String getAttribute(String key) {
		return exif.getAttribute(key);
	}
}
