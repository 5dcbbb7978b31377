/*
 * A plain text field whose value is encoded as UTF-8 once, in the constructor, so its length
 * counts bytes, not characters, and a null value fails there.
 */
package org.brivinia.android.imageuploader.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A plain form field.
 */
public class StringPart extends Part {

	private final byte[] mValue;

	public StringPart(String name, String value) {
		super(name);
		this.mValue = value.getBytes(Charset.forName("UTF-8"));
	}

	@Override
	protected long getDataLength() {
		return mValue.length;
	}

	@Override
	protected void sendData(OutputStream out) throws IOException {
		out.write(mValue);
	}
}
