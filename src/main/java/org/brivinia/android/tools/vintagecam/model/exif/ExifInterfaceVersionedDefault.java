package org.brivinia.android.tools.vintagecam.model.exif;

/**
 * No EXIF before SDK 5: tags are dropped and read back as null.
 */
public class ExifInterfaceVersionedDefault extends ExifInterfaceVersioned {
	@Override
	public void setAttribute(String key, String value) {
	}

	@Override
	public void saveAttributes() {
	}

	@Override
	public String getAttribute(String key) {
		// Callers must treat null as a missing tag, just as for an untagged file.
		return null;
	}
}
