/*
 * Frames one field of a multipart body as a delimiter line, a Content-Disposition header, the
 * subclass's data and a closing CRLF. getLength and send build the header the same way, so the
 * reported length matches the bytes written as long as a subclass's getDataLength matches what its
 * sendData writes.
 */
package org.brivinia.android.imageuploader.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * One part of a multipart/form-data body.
 */
public abstract class Part {

	private static final byte[] CRLF = { '\r', '\n' };

	private final String mName;

	protected Part(String name) {
		this.mName = name;
	}

	/**
	 * @return the file name sent with the part, or null for a plain field.
	 */
	protected String getFileName() {
		return null;
	}

	protected abstract long getDataLength();

	protected abstract void sendData(OutputStream out) throws IOException;

	private byte[] getHead(String boundary) {
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + mName + "\"";
		// Only a part with a file name gets the filename attribute and an application/octet-stream
		// Content-Type line.
		if (getFileName() != null) {
			head += "; filename=\"" + getFileName() + "\"\r\nContent-Type: application/octet-stream";
		}
		// The blank line after the headers separates them from the data, and the UTF-8 byte count
		// is what getLength uses.
		return (head + "\r\n\r\n").getBytes(Charset.forName("UTF-8"));
	}

	long getLength(String boundary) {
		return getHead(boundary).length + getDataLength() + CRLF.length;
	}

	void send(OutputStream out, String boundary) throws IOException {
		out.write(getHead(boundary));
		sendData(out);
		out.write(CRLF);
	}
}
