/*
 * Sends a file field whose file name, length and bytes all come from its PartSource, while Part
 * writes the header before these bytes and the CRLF after them.
 */
package org.brivinia.android.imageuploader.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file field whose bytes come from a {@link PartSource}.
 */
public class FilePart extends Part {

	private final PartSource mSource;

	public FilePart(String name, PartSource source) {
		super(name);
		this.mSource = source;
	}

	@Override
	protected String getFileName() {
		return mSource.getFileName();
	}

	@Override
	protected long getDataLength() {
		return mSource.getLength();
	}

	@Override
	protected void sendData(OutputStream out) throws IOException {
		InputStream in = mSource.createInputStream();
		try {
			// Copies in 4096-byte chunks until read returns -1, and the finally block closes the
			// source stream even when a write fails.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
	}
}
