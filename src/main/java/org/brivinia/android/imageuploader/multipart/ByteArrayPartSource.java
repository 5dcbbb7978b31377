/*
 * Supplies a multipart file part from a byte array in memory, giving its file name, its byte
 * length and a stream over it.
 */
package org.brivinia.android.imageuploader.multipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayPartSource implements PartSource {

	private final String mFileName;
	private final byte[] mBytes;

	public ByteArrayPartSource(String fileName, byte[] bytes) {
		this.mFileName = fileName;
		this.mBytes = bytes;
	}

	public long getLength() {
		return mBytes.length;
	}

	public String getFileName() {
		return mFileName;
	}

	/**
	 * Each call makes a new stream from the start, so the bytes can be sent more than once.
	 */
	public InputStream createInputStream() {
		return new ByteArrayInputStream(mBytes);
	}
}
