package org.brivinia.android.tools.vintagecam.model.exif;

import android.os.Build;

import java.io.IOException;

/**
 * api compability class for reading and writing EXIF tags of a jpg
 */
public abstract class ExifInterfaceVersioned {

	/**
	 * SDK below 5 has no EXIF support and gets the default that stores nothing; an unparsable SDK
	 * string counts as 3.
	 */
	public static ExifInterfaceVersioned getInterface(String path) throws IOException {
		// The Sdk5 constructor reads the file and may throw IOException. Default never touches the
		// file.
		if (isExif()) {
			return new ExifInterfaceVersionedSdk5(path);
		} else {
			return new ExifInterfaceVersionedDefault();
		}
	}

	public static boolean isExif() {
		int version = 3;
		try {
			// Build.VERSION.SDK is a string. A non-numeric value throws and leaves 3, which means
			// no EXIF.
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (Exception e) {
			//ok, we stay with default 3
		}
		return version >= 5;
	}

	public abstract void setAttribute(String key, String value);
	public abstract void saveAttributes() throws IOException;
	public abstract String getAttribute(String key);
}
