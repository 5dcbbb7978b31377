/*
 * Exercises DevelopingService through its Messenger interface under Robolectric. setUp takes the
 * binder from onBind, registers it for bindService and builds a client Messenger that records each
 * reply. Tests write solid-colour JPEGs into the tmp folder under the camera root and send message
 * 3 for each. They then poll until the service stops itself, and check the gallery entries, the
 * size, colour and GPS tags of the developed file, the locked-gallery countdown and the ongoing
 * notification. A few tests call JpgDecoder, Effects and Constants directly to check rotation,
 * overlay tinting, a failed store and the EXIF time format.
 */
package org.brivinia.android.tools.vintagecam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.brivinia.android.tools.vintagecam.GalleryActivity;
import org.brivinia.android.tools.vintagecam.GalleryLockedActivity;
import org.brivinia.android.tools.vintagecam.NotificationForceCloseActivity;
import org.brivinia.android.tools.vintagecam.compability.EnvironmentChecker;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Effects;
import org.brivinia.android.tools.vintagecam.model.Photo;
import org.brivinia.android.tools.vintagecam.model.Storage;
import org.brivinia.android.tools.vintagecam.model.effect.Effect;
import org.brivinia.android.tools.vintagecam.model.effect.JpgDecoder;
import org.brivinia.android.tools.vintagecam.payed.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics make compress, decode and getPixel work on real pixels, which the size, colour
 * and overlay checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevelopingServiceTest {
	private Application app;
	private ServiceController<DevelopingService> controller;
	private Messenger service;
	private Messenger client;
	/**
	 * Replies in the order they arrived; the handler runs on the main looper, so entries appear
	 * only after it is idled.
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Counter that gives each test's temp pictures distinct names: temp_0.jpg, temp_1.jpg and so
	 * on.
	 */
	private int pictures;

	@Before
	public void setUp() {
		// Storage keeps a static instance; clearing it gives each test a fresh database.
		ReflectionHelpers.setStaticField(Storage.class, "_instance", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(DevelopingService.class).create();
		IBinder binder = controller.get().onBind(null);
		// Any bindService for this component by app code then receives this same binder, and so
		// this same service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DevelopingService.class), binder);
		service = new Messenger(binder);
		client = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// For what 5 the text comes from the "log" entry of the data bundle; any other
				// reply is recorded as what and arg1, for example 4:1.
				heard.add(msg.what == 5 ? "5:" + msg.getData().getString("log") : msg.what + ":" + msg.arg1);
			}
		});
	}

	// a picture as CameraOverlay leaves it in the temp folder
	private File picture() throws Exception {
		// A 1400x1050 picture, so the developed width in developsPictureIntoGallery can be traced
		// from it.
		File dir = new File(EnvironmentChecker.getCorrectEnvironmentChecker(app).getRetroCameraRoot(), "tmp");
		dir.mkdirs();
		File f = new File(dir, "temp_" + (pictures++) + ".jpg");
		Bitmap b = Bitmap.createBitmap(1400, 1050, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(200, 60, 30));
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	// message 3 as CameraFragment.pictureTakenAndSaved sends it
	private void develop(File f, int colorMode, Double lat, Double lng) throws Exception {
		// lat and lng are put only when a location is given, so an absent location means neither
		// key is present; arg1 and arg2 are 0.
		Bundle b = new Bundle();
		b.putInt("cur_camera", Effect.BAERBL_CAMERA);
		b.putInt("cur_color_mode", colorMode);
		b.putString("file_name", f.getAbsolutePath());
		b.putFloat("visible_width_percentage", 0.75f);
		b.putBoolean("draw_border", true);
		if (lat != null) {
			b.putDouble("lat", lat);
			b.putDouble("lng", lng);
		}
		Message msg = Message.obtain(null, 3, 0, 0);
		msg.setData(b);
		service.send(msg);
	}

	/**
	 * Message 1 with replyTo set registers the client for replies; idling lets the service handle
	 * it before anything else is sent.
	 */
	private void register() throws Exception {
		Message msg = Message.obtain(null, 1);
		msg.replyTo = client;
		service.send(msg);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 1500 times at 20 ms, about 30 s, and idles each turn so posted results are
	 * handled, until the service calls stopSelf; the assert fails the test on a timeout.
	 */
	private void waitUntilDeveloped() throws Exception {
		idle();
		for (int i = 0; i < 1500 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		idle();
	}

	/**
	 * getFromStorage includes an entry without a path, so skipping it leaves only developed
	 * pictures.
	 */
	private Vector<Photo> gallery() throws Exception {
		Vector<Photo> photos = new Vector<Photo>();
		for (Photo p : Constants.getFromStorage(app)) {
			if (p.getPath() != null) { // not the placeholder
				photos.add(p);
			}
		}
		return photos;
	}

	@Test
	public void developsPictureIntoGallery() throws Exception {
		register();
		File temp = picture();
		develop(temp, Effect.COLOR_STATE_COLOR, null, null);
		waitUntilDeveloped();

		Vector<Photo> photos = gallery();
		assertEquals(1, photos.size());
		assertEquals(Effect.create(Effect.BAERBL_CAMERA).getName(), photos.get(0).getCameraName());
		File developed = new File(photos.get(0).getPath());
		assertEquals(EnvironmentChecker.getCorrectEnvironmentChecker(app).getRetroCameraRoot(), developed.getParentFile());
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(developed.getPath(), opt);
		// subsampled by 2 to 700 wide, of which the viewfinder showed 75 %
		assertEquals(525, opt.outWidth);
		// The temp file is deleted once it has been developed.
		assertFalse(temp.exists());
		assertEquals("4:0", heard.get(0));
		assertEquals("4:1", heard.get(1));
		assertEquals("4:0", heard.get(2));
		assertTrue(heard.get(3).startsWith("5:") && heard.get(3).contains("EFFECTS"));
	}

	@Test
	public void blackAndWhiteGivesGrey() throws Exception {
		// No client is registered here; only the stored file is checked.
		develop(picture(), Effect.COLOR_STATE_BLACK_WHITE, null, null);
		waitUntilDeveloped();

		Bitmap b = BitmapFactory.decodeFile(gallery().get(0).getPath());
		// Samples every 100 px along the middle row, starting at x=10. The source was strongly
		// red, so channels within 4 of each other show the picture was turned grey, allowing for
		// JPEG rounding.
		for (int x = 10; x < b.getWidth(); x += 100) {
			int c = b.getPixel(x, b.getHeight() / 2);
			assertTrue(Math.abs(Color.red(c) - Color.green(c)) <= 4 && Math.abs(Color.green(c) - Color.blue(c)) <= 4);
		}
	}

	@Test
	public void locationGivesGpsTags() throws Exception {
		// A negative longitude lies west, so the reference tag must be W while getLatLong still
		// returns the signed value.
		develop(picture(), Effect.COLOR_STATE_COLOR, 48.2082, -16.3738);
		waitUntilDeveloped();

		ExifInterface exif = new ExifInterface(gallery().get(0).getPath());
		float[] latLng = new float[2];
		assertTrue(exif.getLatLong(latLng));
		assertEquals(48.2082, latLng[0], 0.0001);
		assertEquals(-16.3738, latLng[1], 0.0001);
		assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
	}

	@Test
	public void lockedGalleryCountsDownAndOpensGallery() throws Exception {
		GalleryLockedActivity activity = Robolectric.buildActivity(GalleryLockedActivity.class,
				new Intent(app, GalleryLockedActivity.class).putExtra("remaining", 1)).create().get();
		// queued before the activity's registration is handled
		develop(picture(), Effect.COLOR_STATE_COLOR, null, null);
		develop(picture(), Effect.COLOR_STATE_COLOR, null, null);
		idle();
		TextView count = (TextView) activity.findViewById(R.id.gallery_locked_amount);
		assertEquals("2", count.getText().toString());
		waitUntilDeveloped();

		assertEquals("1", count.getText().toString());
		// Once developing has ended, the activity finishes and starts GalleryActivity.
		assertTrue(activity.isFinishing());
		assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationActivityStopsService() throws Exception {
		idle();
		develop(picture(), Effect.COLOR_STATE_COLOR, null, null);
		shadowOf(Looper.getMainLooper()).runOneTask(); // message 3 only, not the end of developing
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification is posted while message 3 is handled; FLAG_ONGOING_EVENT marks it
		// as ongoing.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// The intent that the notification's PendingIntent would start is read back through its
		// shadow.
		Intent touched = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotificationForceCloseActivity.class.getName(), touched.getComponent().getClassName());
		NotificationForceCloseActivity activity = Robolectric.buildActivity(NotificationForceCloseActivity.class, touched).setup().get();
		activity.findViewById(R.id.notification_force_close_button).performClick();
		assertEquals(DevelopingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Robolectric only records the stopService call, so the service is destroyed by hand;
		// waitUntilDeveloped then still requires that it stopped itself.
		controller.destroy();
		waitUntilDeveloped();
	}

	@Test
	public void unreadableFileIsSkipped() throws Exception {
		// The file exists but holds text, so it cannot be decoded. The second, valid picture must
		// still be developed, which leaves one gallery entry.
		File broken = picture();
		FileOutputStream out = new FileOutputStream(broken);
		out.write("no jpeg".getBytes());
		out.close();
		develop(broken, Effect.COLOR_STATE_COLOR, null, null);
		develop(picture(), Effect.COLOR_STATE_COLOR, null, null);
		waitUntilDeveloped();

		assertEquals(1, gallery().size());
	}

	// a portrait picture whose crop is not square comes out turned on its side, whole
	@Test
	public void portraitPictureIsTurnedWhole() throws Exception {
		Constants.setKeepOriginal(app, true);
		File f = new File(app.getCacheDir(), "portrait.jpg");
		Bitmap p = Bitmap.createBitmap(600, 1000, Bitmap.Config.ARGB_8888);
		p.eraseColor(Color.rgb(200, 60, 30));
		FileOutputStream out = new FileOutputStream(f);
		p.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		for (boolean high : new boolean[] { false, true }) { // the memory decoder, then the Dalvik one
			Constants.setResolutionHigh(app, high);
			Constants.setNativeAcceleration(app, false);
			// The 600x1000 portrait is turned to 1000x600, and 75 % of its width is kept: 1000 ×
			// 0.75 = 750 by 600.
			Bitmap b = JpgDecoder.decodeJpg(f.getPath(), app, Effect.create(Effect.BAERBL_CAMERA), 0.75f);
			assertEquals(750, b.getWidth());
			assertEquals(600, b.getHeight());
			// Opposite corners are both still red, so no part of the turned picture was left
			// empty.
			assertTrue(Color.red(b.getPixel(0, 0)) > 150 && Color.red(b.getPixel(749, 599)) > 150);
		}
	}

	// a quarter turn of the overlay still tints the whole picture
	@Test
	public void turnedOverlayCoversWholePicture() {
		Effect effect = Effect.create(Effect.BAERBL_CAMERA);
		effect.setDrawBorder(false);
		Effects effects = new Effects(app, effect);
		// Every nextInt draw returns 1, so the overlay choice is the same on every run.
		ReflectionHelpers.setField(effects, "random", new Random() {
			@Override
			public int nextInt(int bound) {
				return 1;
			}
		});
		Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GRAY);
		b = effects.applyEffect(b);
		// x takes 0, 133, 266 and 399. Plain grey has equal channels, so red above blue in the top
		// and bottom rows shows that the overlay tinted them.
		for (int x = 0; x < 400; x += 133) { // the grey stays grey where no stripe is drawn
			assertTrue(Color.red(b.getPixel(x, 0)) > Color.blue(b.getPixel(x, 0)));
			assertTrue(Color.red(b.getPixel(x, 199)) > Color.blue(b.getPixel(x, 199)));
		}
	}

	@Test(expected = IOException.class)
	public void failedStoreIsReported() throws Exception {
		File root = EnvironmentChecker.getCorrectEnvironmentChecker(app).getRetroCameraRoot();
		// A folder already holds the name retro_1.jpg, so writing the file fails, and storeFile
		// must let the IOException through.
		new File(root, "retro_1.jpg").mkdirs(); // a folder where the picture should go
		Constants.storeFile(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), "retro_1", app, true, null, false);
	}

	@Test
	public void exifTimeIsOnTwentyFourHourClock() {
		Calendar c = Calendar.getInstance();
		c.set(2012, Calendar.JUNE, 1, 15, 30, 0);
		// 15:30 must appear as 15, not 03, in EXIF's colon-separated date form.
		assertEquals("2012:06:01 15:30:00", Constants.formatDateExif(c.getTimeInMillis()));
	}
}
