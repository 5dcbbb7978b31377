/*
 * Checks that the native image code gives the same pixels as the Java code it mirrors. Each decode
 * test draws a three-band picture, saves it as a JPEG and decodes it twice: once before native
 * acceleration is switched off and once after. It then requires equal sizes and every colour
 * channel to be within a small tolerance. The levels test runs one bitmap through both levels
 * routines with the same thresholds and requires identical pixels.
 */
package org.brivinia.android.tools.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.effect.ColorLevelsDalvik;
import org.brivinia.android.tools.vintagecam.model.effect.ColorLevelsNative;
import org.brivinia.android.tools.vintagecam.model.effect.Effect;
import org.brivinia.android.tools.vintagecam.model.effect.JpgDecoder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Everything that loads the qcrop library runs here, in one sandbox: a JVM binds a native
 * library to a single class loader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeLevelsTest {

	private Context ctx;

	@Before
	public void setUp() {
		// Settings are written against this application context, so both decoders in a test read
		// the same stored values.
		ctx = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Stored before each test so both decoding passes in a test run under the same resolution
		// and keep-original settings.
		Constants.setResolutionHigh(ctx, true);
		Constants.setKeepOriginal(ctx, true);
	}

	@Test
	public void developsThroughNativeDecoderLikeJava() throws Exception {
		assertDecodesLikeJava(160, 120);
	}

	@Test
	public void cropsRowsOfPortraitPicture() throws Exception {
		assertDecodesLikeJava(120, 160);
	}

	@Test
	public void appliesLevelsLikeJava() {
		// Only the effect's black and white histogram thresholds are used, and both
		// implementations receive the same arrays.
		Effect fudge = Effect.create(Effect.FUDGE_CAMERA);
		Bitmap a = Bitmap.createBitmap(256, 2, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 256; i++) {
			// Covers every red value 0..255, with green mirrored and blue scattered; for i = 2
			// that gives red 2, green 253, blue 74. Row 0 is opaque and row 1 repeats the colour
			// at alpha 0x80, so the levels code is also compared on half-transparent pixels.
			int rgb = i << 16 | (255 - i) << 8 | (i * 37 & 255);
			a.setPixel(i, 0, 0xff000000 | rgb);
			a.setPixel(i, 1, 0x80000000 | rgb);
		}
		// Taken as a mutable copy before either call, so each routine starts from the same input
		// and changes only its own bitmap.
		Bitmap b = a.copy(Bitmap.Config.ARGB_8888, true);

		ColorLevelsNative.adjustColorLevels(a, fudge.getHistogramBlackTresholds(), fudge.getHistogramWhiteTresholds());
		ColorLevelsDalvik.adjustColorLevels(b, fudge.getHistogramBlackTresholds(), fudge.getHistogramWhiteTresholds());

		// This is an exact comparison with no tolerance, unlike the decode tests.
		assertArrayEquals(pixels(b), pixels(a));
	}

	/** decodes a picture of three bands, the middle one kept by the crop, with both decoders */
	private void assertDecodesLikeJava(int w, int h) throws Exception {
		Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(0xffc04020);
		Paint paint = new Paint();
		paint.setColor(0xff2080e0);
		if (w > h) {
			// In landscape the band runs across the columns: for 160x120 it covers x 40..120. In
			// portrait it runs across the rows instead: for 120x160 it covers y 40..120.
			canvas.drawRect(w / 4, 0, w * 3 / 4, h, paint);
		} else {
			canvas.drawRect(0, h / 4, w, h * 3 / 4, paint);
		}
		File file = new File(ctx.getCacheDir(), "picture.jpg");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		Effect effect = Effect.create(Effect.BAERBL_CAMERA);

		// This decode runs before acceleration is turned off; swapping the order would compare the
		// Java path with itself.
		Bitmap nativeResult = JpgDecoder.decodeJpg(file.getPath(), ctx, effect, 0.7f);
		// The flag is stored for the context, so it stays off for the rest of this test.
		Constants.setNativeAcceleration(ctx, false);
		Bitmap javaResult = JpgDecoder.decodeJpg(file.getPath(), ctx, effect, 0.7f);

		assertEquals(javaResult.getWidth(), nativeResult.getWidth());
		assertEquals(javaResult.getHeight(), nativeResult.getHeight());
		// the native decoder works in RGB_565, so colours may differ by its rounding
		int[] n = pixels(nativeResult);
		int[] j = pixels(javaResult);
		for (int i = 0; i < n.length; i++) {
			for (int shift = 0; shift < 32; shift += 8) {
				// The shifts 0, 8, 16 and 24 take blue, green, red and alpha in turn; the mask
				// removes the sign that >> carries into the alpha byte. Channels of 200 and 190
				// pass, since they differ by 10, while 200 and 185 fail.
				assertTrue("pixel " + i, Math.abs((n[i] >> shift & 255) - (j[i] >> shift & 255)) <= 12);
			}
		}
	}

	private static int[] pixels(Bitmap b) {
		// Row-major with a stride of one width, so pixel (x, y) is at y * width + x; a 160x120
		// bitmap gives 19200 entries.
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}
}
