/*
 * Drives the camera screen, the camera shelf, the shortcut widget and the location service under
 * Robolectric. setUp puts a recording binder where the developing service would be, so messages
 * that the camera screen sends to the service collect in toService. Tests that press the shutter
 * first let pending main-looper work run, then fire the viewfinder surface callbacks through
 * HostPart, because nothing else creates that surface here. Extra shadows stand in for the home
 * screen and for a camera held by another app.
 */
package org.brivinia.android.tools.vintagecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.brivinia.android.tools.vintagecam.fragments.CameraFragment;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.effect.Effect;
import org.brivinia.android.tools.vintagecam.payed.R;
import org.brivinia.android.tools.vintagecam.stubs.ShadowCameraDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraDevice.class)
public class CameraActivityTest {
	private Application app;
	/** What the developing service would receive: the test stands in its place. */
	private List<Message> toService;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This must run before any activity is built, since the binder is handed out when the
		// activity binds the developing service.
		toService = HostPart.recordServiceMessages(app);
	}

	private static void idle() {
		// Runs the tasks already due on the main looper without moving its clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the drawable resource the about image was made from; the tests use it to tell which
	 * camera is on screen.
	 */
	private static int aboutImageOf(CameraActivity activity) {
		ImageView about = (ImageView) activity.findViewById(R.id.about_image);
		return shadowOf(about.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startOpensLastCameraAndShutterSavesPictureForTheService() throws Exception {
		// The stored choice is read when the activity starts, so the about image must show the
		// zolaroid camera.
		Constants.setLastSelectedCam(app, Effect.ZOLAROID_CAMERA);
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		idle();
		assertEquals(R.drawable.zolaroid_about_image, aboutImageOf(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.help_overlay).getVisibility());
		// Without this the viewfinder's surface callbacks never run, and the shutter click would
		// be pressed before the surface is ready.
		HostPart.fireViewfinderSurface(activity.getWindow().getDecorView());

		activity.findViewById(R.id.shutter_button).performClick();
		idle();

		// If no message with that code was sent, pictureFor returns null and this line fails with
		// a NullPointerException rather than an assertion.
		Bundle b = pictureFor(toService).getData();
		assertEquals(Effect.ZOLAROID_CAMERA, b.getInt("cur_camera"));
		File file = new File(b.getString("file_name"));
		assertTrue(file.getName().startsWith("temp_"));
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is read, so the MIME type can be checked without decoding the pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		assertEquals("image/jpeg", o.outMimeType);
		assertTrue(activity.findViewById(R.id.shutter_button).isEnabled());
		// The private field sp is read by reflection, so renaming it breaks this test at runtime
		// rather than at compile time.
		Field pool = CameraFragment.class.getDeclaredField("sp");
		pool.setAccessible(true);
		SoundPool sounds = (SoundPool) pool.get(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_camera_fragment));
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.shutter_sound));
		// Both sounds must have been played by the time the message reaches the service.
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.developing_sound));
	}

	@Test
	public void shelfChoiceShowsInViewfinder() {
		Constants.setLastSelectedCam(app, Effect.BAERBL_CAMERA);
		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
		// The camera screen is paused while the shelf is in front and resumed afterwards, so the
		// shelf's choice must be picked up on resume.
		camera.pause();
		CameraShelfActivity shelf = Robolectric.buildActivity(CameraShelfActivity.class).setup().get();
		Gallery cams = (Gallery) shelf.findViewById(R.id.gallery_image_holder);
		cams.setSelection(3);
		// Lets the work posted by the selection run before the selected view is read.
		idle();
		cams.getSelectedView().findViewById(R.id.camera_shelf_use_cam_button).performClick();
		assertTrue(shelf.isFinishing());
		camera.resume();
		idle();
		// The test expects the shelf item at position 3 to be the pinhole camera.
		assertEquals(R.drawable.pinhole_about_image, aboutImageOf(camera.get()));
	}

	/** The home screen's part: shows the views that a provider sends for its component on its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ShadowHomeScreen extends ShadowAppWidgetManager {
		@RealObject
		private AppWidgetManager manager;

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards a component-wide update to every widget id of that provider, so widgets
			// made by createWidget receive the views the provider sends.
			manager.updateAppWidget(manager.getAppWidgetIds(provider), views);
		}
	}

	@Test
	@Config(shadows = { ShadowCameraDevice.class, ShadowHomeScreen.class })
	public void widgetButtonsOpenTheirCameras() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(ShortcutWidget.class, R.layout.shortcut_widget);
		View widget = shadowOf(manager).getViewFor(id);
		// The order matters: the button at index i must start the camera with id i + 1, so the
		// pinhole button at index 3 expects 4.
		int[] buttons = { R.id.shortcut_widget_bearbl, R.id.shortcut_widget_wostok, R.id.shortcut_widget_zolaroid,
				R.id.shortcut_widget_pinhole, R.id.shortcut_widget_fudge, R.id.shortcut_widget_hipsteroku };
		for (int i = 0; i < buttons.length; i++) {
			widget.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// activity that its own click started.
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(i + 1, started.getIntExtra("camera_id", -1));
		}
	}

	@Test
	public void menusOpenTheirScreens() {
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_show_gallery);
		assertEquals(GalleryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_camera_shelf);
		// The shelf is started for a result, so it is read from the activity's list of results
		// rather than from the application's list of started activities.
		assertEquals(CameraShelfActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_suggest_feature);
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.suggest_feature_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		CameraShelfActivity shelf = Robolectric.buildActivity(CameraShelfActivity.class).setup().get();
		shadowOf(shelf).clickMenuItem(R.id.menu_suggest_feature);
		assertEquals(Intent.ACTION_SEND, shadowOf(app).getNextStartedActivity().getAction());
		shadowOf(shelf).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void locationUpdatesResumeAfterShutdown() {
		// Clears the singleton so this test gets a new LocationService rather than one left behind
		// by another test.
		ReflectionHelpers.setStaticField(LocationService.class, "_instance", null);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		LocationService location = LocationService.getInstance(app);
		location.getCurLocation();
		location.shutdown();
		location.getCurLocation();
		// After shutdown, a second getCurLocation must register a location listener again.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	private static Message pictureFor(List<Message> messages) {
		for (Message m : messages) {
			// Returns the first matching message, or null when there is none.
			if (m.what == 3) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void pictureSavedWhileServiceIsDisconnectedReachesItOnReconnecting() {
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		idle();
		HostPart.fireViewfinderSurface(activity.getWindow().getDecorView());
		// Index 0 is the connection that the camera screen opened when it started.
		ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
		connection.onServiceDisconnected(null); // the service's process died
		activity.findViewById(R.id.shutter_button).performClick();
		idle();
		List<Message> received = new ArrayList<Message>();
		// A fresh recorder receives only what is sent after reconnecting, so the picture taken
		// while disconnected must be delivered again at this point.
		connection.onServiceConnected(null, HostPart.recorder(received));
		idle();
		assertTrue(pictureFor(received).getData().getString("file_name").contains("temp_"));
	}

	@Test
	public void timerEndingWhileAwayLeavesShutterUsable() {
		Constants.setTimerValue(app, 1);
		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
		idle();
		camera.get().findViewById(R.id.shutter_button).performClick();
		camera.pause();
		// idleFor advances the looper clock, so the 1-second timer finishes while the screen is
		// paused; after resuming, the shutter must still be usable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		camera.resume();
		idle();
		assertTrue(camera.get().findViewById(R.id.shutter_button).isEnabled());
	}

	/** A camera that another app holds: opening it fails. */
	@Implements(Camera.class)
	public static class ShadowHeldCamera extends ShadowCameraDevice {
		@Implementation
		protected static Camera open() {
			// Every open call fails this way, so the shutter path must get past a camera that
			// cannot be opened.
			throw new RuntimeException("camera in use");
		}
	}

	@Test
	@Config(shadows = ShadowHeldCamera.class)
	public void shutterOnAHeldCameraUnlocksAgain() {
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		idle();
		HostPart.fireViewfinderSurface(activity.getWindow().getDecorView());
		activity.findViewById(R.id.shutter_button).performClick();
		idle();
		assertTrue(activity.findViewById(R.id.shutter_button).isEnabled());
		// No picture message may reach the service when the camera could not be opened.
		assertEquals(null, pictureFor(toService));
	}
}
