/*
 * Checks that choices made on the settings screen are stored, shown and then applied by the camera
 * screen. setUp resets the Storage singleton and the camera parameters that ShadowCamera keeps
 * across tests, and records what is sent to the developing service. Tests that need camera
 * parameters start the camera screen first; the flash and shutter tests start it again afterwards
 * to see the stored choice take effect. The last test lowers the SDK string so the rows that
 * depend on a condition stay hidden.
 */
package org.brivinia.android.tools.vintagecam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.brivinia.android.tools.vintagecam.compability.EnvironmentChecker;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Storage;
import org.brivinia.android.tools.vintagecam.model.StringProperty;
import org.brivinia.android.tools.vintagecam.payed.R;
import org.brivinia.android.tools.vintagecam.stubs.ShadowCameraDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraDevice.class)
public class SettingsActivityTest {

	// what reaches the developing service (the test stands at its end of the binding)
	private List<Message> toService;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is a process-wide singleton; each test has a fresh database
		ReflectionHelpers.setStaticField(Storage.class, "_instance", null);
		// and a camera with its default parameters
		((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowCamera.class, "cameraParameters")).clear();
		// Recorded here so camera screens started by the tests send to this list rather than to
		// the real service.
		toService = HostPart.recordServiceMessages(RuntimeEnvironment.getApplication());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int shown(ImageView v) {
		// Returns the drawable resource the row's image was created from, which tells on from off.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** starts the camera screen and plays the window system's part for the viewfinder */
	private static CameraActivity startCamera() {
		CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
		HostPart.fireViewfinderSurface(a.getWindow().getDecorView());
		idle();
		return a;
	}

	@Test
	public void toggleStoresShowsAndReaches() {
		SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
		ImageView row = (ImageView) s.findViewById(R.id.settings_sd_folder);
		TextView path = (TextView) s.findViewById(R.id.settings_sd_folder_explanation_2);
		// The test expects the default camera folder to be retroCamera inside the public DCIM
		// directory.
		File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "retroCamera");

		row.performClick();
		assertTrue(Constants.isUseDefaultCameraFolder(s));
		assertEquals(R.drawable.settings_on, shown(row));
		// The folder switch must reach the environment checker, not only the stored flag.
		assertEquals(dcim, EnvironmentChecker.getCorrectEnvironmentChecker(s).getRetroCameraRoot());
		assertTrue(path.getText().toString().contains(dcim.getPath()));

		row.performClick();
		assertFalse(Constants.isUseDefaultCameraFolder(s));
		assertEquals(R.drawable.settings_off, shown(row));
		assertFalse(path.getText().toString().contains(dcim.getPath()));
	}

	@Test
	public void flashListFromCameraIsChosenAndApplied() {
		// The camera is started first so that its parameters are stored; without them the flash
		// row stays hidden, as the last test shows.
		startCamera();
		SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
		assertEquals(View.VISIBLE, s.findViewById(R.id.settings_flash_header).getVisibility());
		TextView state = (TextView) s.findViewById(R.id.settings_flash_state);
		assertEquals("auto", state.getText().toString()); // the camera's current mode

		s.findViewById(R.id.settings_flash_state_modify_button).performClick();
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] {"auto", "on", "off"}, list.getItems());
		// Item 1 of auto, on, off is on.
		list.clickOnItem(1);
		assertEquals("on", state.getText().toString());
		List<StringProperty> chosen = Storage.getInstance(s).getStringProperties("flash-modes", true);
		// The choice is stored as exactly one string property under flash-modes.
		assertEquals(1, chosen.size());
		assertEquals("on", chosen.get(0).value);

		startCamera();
		// ShadowCamera keeps parameters in a static map, so Camera.open here sees what the
		// restarted camera screen set; setUp clears that map for this reason.
		assertEquals("on", Camera.open().getParameters().getFlashMode());
	}

	@Test
	public void shutterKeyIsRecordedAndFiresTheShutter() throws Exception {
		SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
		ImageView row = (ImageView) s.findViewById(R.id.settings_shutter_state);
		row.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		// The key pressed in the popup is the one that Use records.
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		popup.findViewById(R.id.settings_shutter_pupup_use_button).performClick();
		assertEquals(KeyEvent.KEYCODE_VOLUME_DOWN, Constants.getShutterKey(s));
		assertEquals(R.drawable.settings_on, shown(row));
		assertEquals(View.VISIBLE, s.findViewById(R.id.settings_shutter_state_modify_button).getVisibility());

		CameraActivity a = startCamera();
		// Drops what the camera screen sent while starting, so only the key press's messages are
		// counted.
		toService.clear();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		idle();
		assertEquals(1, toService.size());
		assertEquals(3, toService.get(0).what);
		FileInputStream in = new FileInputStream(toService.get(0).getData().getString("file_name"));
		// A JPEG begins with the bytes 0xFF 0xD8.
		assertEquals(0xFF, in.read()); // a JPEG taken by the camera
		assertEquals(0xD8, in.read());
		in.close();
	}

	@Test
	public void rowsStayHiddenWhenTheirConditionFails() {
		// no camera parameters stored yet, no shutter key, and an SDK without EXIF or a DCIM folder
		String sdk = Build.VERSION.SDK;
		// SDK is the string form of the version; "4" makes the checks see an old platform.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		try {
			SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
			int[] hidden = {R.id.settings_flash_header, R.id.settings_focus_header, R.id.settings_iso_header,
					R.id.settings_location_header, R.id.settings_sd_folder_header,
					R.id.settings_shutter_state_modify_button};
			for (int id : hidden) {
				assertEquals(View.GONE, s.findViewById(id).getVisibility());
			}
		} finally {
			// Restored in finally so later tests in this sandbox see the real value even when an
			// assertion fails.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
		}
	}
}
