// Stand-in for the camera device: a Robolectric shadow of android.hardware.Camera that, unlike
// Robolectric's own ShadowCamera, answers autoFocus with success and takePicture with the shutter
// and then real JPEG bytes (the file the system property "camera.picture" names, else an image it
// draws at the picture size the app set). Register it with @Config(shadows = ShadowCameraDevice.class).
package org.brivinia.android.tools.vintagecam.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
	@RealObject
	private Camera camera;

	private final Handler handler = new Handler(Looper.getMainLooper());

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback callback) {
		// Focus always succeeds here, whereas a real camera can report failure.
		handler.post(new Runnable() {
			public void run() {
				callback.onAutoFocus(true, camera);
			}
		});
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		final byte[] data = pictureBytes();
		// Never calls raw, unlike a real Camera, which passes it null data without a raw buffer.
		handler.post(new Runnable() {
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(data, camera);
				}
			}
		});
	}

	private byte[] pictureBytes() {
		String file = System.getProperty("camera.picture");
		if (file != null) {
			try {
				return Files.readAllBytes(Paths.get(file));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		Camera.Size size = getParameters().getPictureSize();
		Bitmap bmp = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.rgb(70, 130, 180));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(240, 200, 60));
		canvas.drawCircle(size.width / 2f, size.height / 2f, Math.min(size.width, size.height) / 4f, paint);
		paint.setColor(Color.rgb(40, 140, 60));
		canvas.drawRect(0, size.height * 3 / 4f, size.width, size.height, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
