/*
 * Builds a multipart/form-data HTTP body from a fixed array of parts that share one random
 * boundary. getContentLength adds each part's computed length to the length of the closing
 * delimiter, and writeTo writes those same bytes in the same order, so the two must stay in step.
 * getContent renders the whole body into memory.
 */
package org.brivinia.android.imageuploader.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * A multipart/form-data request body made of {@link Part}s.
 */
public class MultipartEntity implements HttpEntity {

	private final Part[] mParts;
	private final String mBoundary;

	public MultipartEntity(Part[] parts) {
		this.mParts = parts;
		// The boundary is made once per entity, ten dashes plus a random long in hex, so every
		// part and the end marker use the same value.
		this.mBoundary = "----------" + Long.toHexString(new Random().nextLong());
	}

	public boolean isRepeatable() {
		return true;
	}

	public boolean isChunked() {
		return false;
	}

	public long getContentLength() {
		// Starts from the closing delimiter, then adds each part's header, data and trailing CRLF.
		long length = getEnd().length;
		for (Part part : mParts) {
			length += part.getLength(mBoundary);
		}
		return length;
	}

	public Header getContentType() {
		return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + mBoundary);
	}

	public Header getContentEncoding() {
		return null;
	}

	/**
	 * Each call renders the body again into a new buffer and returns a stream over that copy.
	 */
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public void writeTo(OutputStream out) throws IOException {
		for (Part part : mParts) {
			part.send(out, mBoundary);
		}
		// The closing delimiter follows the last part and ends the body.
		out.write(getEnd());
		out.flush();
	}

	public boolean isStreaming() {
		return false;
	}

	public void consumeContent() {
	}

	private byte[] getEnd() {
		// Encoded as UTF-8, the same as the part headers, so its byte count matches the one
		// getContentLength adds.
		return ("--" + mBoundary + "--\r\n").getBytes(Charset.forName("UTF-8"));
	}
}
