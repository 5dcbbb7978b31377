/*
 * Robolectric tests for the upload client and its multipart body. One test starts a local
 * image-hosting stub on the greet URL's port, uploads a small red bitmap and checks that its media
 * URL serves the same PNG bytes. Another writes a multipart body and parses it back with a regex.
 * The rest expect UploadException when no stub is started or no upload URL is given, and check
 * that borrowClient returns a client.
 */
package org.brivinia.android.imageuploader.brivinia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brivinia.android.imageuploader.exception.UploadException;
import org.brivinia.android.imageuploader.multipart.ByteArrayPartSource;
import org.brivinia.android.imageuploader.multipart.FilePart;
import org.brivinia.android.imageuploader.multipart.MultipartEntity;
import org.brivinia.android.imageuploader.multipart.Part;
import org.brivinia.android.imageuploader.multipart.StringPart;
import org.brivinia.android.imageuploader.stubs.ImageHostingServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// images.example reaches this machine through src/test/resources/hosts (-Djdk.net.hosts.file in pom.xml).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BriviniaPicTest {

	@Test
	public void uploadedBitmapIsServedUnderItsMediaUrl() throws Exception {
		URL greet = new URL(BriviniaPic.GREET_URL);
		// A URL with no port gives -1, which falls back to the scheme's default, such as 80 for
		// http.
		ImageHostingServer server = new ImageHostingServer(greet.getPort() == -1 ? greet.getDefaultPort() : greet.getPort());
		try {
			Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.RED);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// The expected bytes come from compressing the same bitmap as PNG at quality 100, and
			// the served file must equal them byte for byte.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

			BriviniaPicResponse response = new BriviniaPic().upload(bitmap);

			assertNull(response.getErrorCode());
			assertTrue(response.getMediaUrl(), response.getMediaUrl().matches("http://images\\.example/\\S+"));
			// Bytes 1 to 3 of a PNG signature spell PNG, which confirms the reference really is
			// PNG.
			assertEquals("PNG", new String(png.toByteArray(), 1, 3, "US-ASCII"));
			assertArrayEquals(png.toByteArray(), ImageHostingServer.read(new URL(response.getMediaUrl()).openStream()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void multipartBodyParsesBackIntoItsParts() throws Exception {
		// The image bytes include CR, LF, a zero and 0xff, so the test checks that binary data
		// passes through unchanged.
		byte[] image = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff };
		MultipartEntity entity = new MultipartEntity(new Part[] { new StringPart("APIKEY", "key"),
				new StringPart("APPKEY", "app"), new FilePart("myFile", new ByteArrayPartSource("pic.png", image)) });
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeTo(body);
		// The declared content length must equal the number of bytes actually written.
		assertEquals(body.size(), entity.getContentLength());

		Matcher type = Pattern.compile("multipart/form-data; boundary=(.+)").matcher(entity.getContentType().getValue());
		assertTrue(type.matches());
		String delimiter = Pattern.quote("--" + type.group(1));
		// ISO-8859-1 maps each byte to one char, so binary data survives the round trip through a
		// String.
		String text = new String(body.toByteArray(), "ISO-8859-1");
		assertTrue(text.endsWith("--" + type.group(1) + "--\r\n"));
		// Each match captures the name, the optional filename and the data up to the CRLF before
		// the next delimiter. The lookahead leaves that delimiter for the next match, and DOTALL
		// lets the data span CR and LF bytes.
		Matcher part = Pattern.compile(delimiter + "\r\nContent-Disposition: form-data; name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?\r\n"
				+ "(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n(?=" + delimiter + ")", Pattern.DOTALL).matcher(text);
		StringBuilder parts = new StringBuilder();
		while (part.find()) {
			parts.append(part.group(1)).append(part.group(2) == null ? "" : "(" + part.group(2) + ")").append('=').append(part.group(3)).append('|');
		}
		assertEquals("APIKEY=key|APPKEY=app|myFile(pic.png)=" + new String(image, "ISO-8859-1") + "|",
				parts.toString());
	}

	@Test(expected = UploadException.class)
	public void uploadWithNoServerAnsweringThrows() throws Exception {
		new BriviniaPic().upload(new byte[] { 1, 2, 3 });
	}

	@Test
	public void postWithNoServerAnsweringOrNoUploadUrlThrows() {
		assertThrows(UploadException.class, () -> new ClientRequest().executePost("http://images.example/imagehosting/post", new byte[] { 1, 2, 3 }));
		// A null upload URL must also fail as UploadException and not as some other exception
		// type.
		assertThrows(UploadException.class, () -> new ClientRequest().executePost(null, new byte[] { 1, 2, 3 }));
	}

	@Test
	public void borrowClientLendsAClient() {
		assertNotNull(ClientRequest.borrowClient());
	}
}
