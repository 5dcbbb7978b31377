/*
 * Tests the gallery screen and the gallery shown inside the camera screen's large-landscape
 * layout. Pictures are first saved through Constants.storeFile, then the screen is opened and the
 * looper clock is advanced so the load finishes. The tests then tap, swipe, delete and share
 * through the views. setUp makes AsyncTask work run in place and drops the Storage singleton, so
 * each test starts with no pictures from earlier tests. The tablet tests also bind the real
 * developing service before building the camera screen.
 */
package org.brivinia.android.tools.vintagecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.brivinia.android.tools.vintagecam.fragments.GalleryFragment;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Photo;
import org.brivinia.android.tools.vintagecam.model.Storage;
import org.brivinia.android.tools.vintagecam.model.effect.Effect;
import org.brivinia.android.tools.vintagecam.payed.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Before
	public void setUp() throws Exception {
		// Without a mounted state, saving and loading pictures take their storage-error path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the gallery loads in an AsyncTask: run its background part in place
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Storage is a process-wide singleton; each test has a fresh database
		ReflectionHelpers.setStaticField(Storage.class, "_instance", null);
	}

	private static void idle(long ms) {
		// Advances the main looper clock by ms and runs every task that falls due in that time,
		// including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String store(String name) throws Exception {
		// Each picture is a 320x240 bitmap of one colour.
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF336699);
		Constants.storeFile(b, name, RuntimeEnvironment.getApplication(), true, null, false);
		Thread.sleep(5); // distinct save times keep the newest-first order fixed
		// The path is built by the test and not returned by storeFile, so it assumes pictures are
		// saved under retroCamera in external storage.
		return new File(Environment.getExternalStorageDirectory(), "retroCamera/" + name + ".jpg").getAbsolutePath();
	}

	private static GalleryActivity open() {
		GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		// 100 ms lets the posted part of the gallery load run before the caller reads the adapter.
		idle(100);
		return a;
	}

	/** the tablet layout of the camera screen, with the developing service bound */
	private static CameraActivity openTablet() {
		// Bound before the activity is built, because the camera screen binds the service while it
		// starts.
		HostPart.bindDevelopingService(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(CameraActivity.class).setup().get();
	}

	private static GalleryFragment fragment(GalleryActivity a) {
		return (GalleryFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment);
	}

	private static void tapSelected(Activity a) {
		Gallery g = (Gallery) a.findViewById(R.id.gallery_image_holder);
		// Clicks whichever item is selected; the gallery starts with the newest picture selected.
		g.performItemClick(g.getSelectedView(), g.getSelectedItemPosition(), 0);
		// 2000 ms covers the delayed work that follows a tap, such as loading the full-screen
		// image.
		idle(2000);
	}

	private static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		// The finger goes from x 400 to x 100 at a fixed y within 100 ms, a quick 300-pixel move
		// to the left.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
	}

	@Test
	public void thumbnailsZoomSwipeAndDelete() throws Exception {
		store("older");
		String newest = store("newest");
		// Turning off the first-start popup keeps its dialog from being the latest dialog when the
		// delete dialog is read below.
		Constants.setFirstStart(RuntimeEnvironment.getApplication(), false);
		GalleryActivity a = open();
		Gallery g = (Gallery) a.findViewById(R.id.gallery_image_holder);
		assertEquals(3, g.getAdapter().getCount()); // two pictures and the placeholder
		assertEquals(newest, ((Photo) g.getAdapter().getItem(0)).getPath());
		TextView year = (TextView) a.findViewById(R.id.gallery_bottom_payed_year);
		// The year text must match the current year, formatted as four digits.
		assertEquals(new SimpleDateFormat("yyyy").format(new Date()), year.getText().toString());

		tapSelected(a);
		ImageView full = (ImageView) a.findViewById(R.id.gallery_full_screen_image_final);
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_image_option_buttons).getVisibility());

		swipeLeft(full);
		GalleryFragment f = fragment(a);
		// A left swipe from the newest picture at position 0 moves to position 1, the older one.
		assertEquals(1, f.getCurrentImagePos());
		assertEquals(f.getCurrentPhoto().getBigImage(), ((BitmapDrawable) full.getDrawable()).getBitmap());

		String path = f.getCurrentPhoto().getPath();
		a.findViewById(R.id.gallery_image_option_del).performClick();
		// Confirms deletion with the positive button of the dialog that was shown last.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertFalse(new File(path).exists());
		assertEquals(2, g.getAdapter().getCount());
		// After deleting, the adapter shrinks from 3 to 2 and the full-screen view is hidden
		// again.
		assertEquals(View.INVISIBLE, full.getVisibility());
	}

	@Test
	public void recreatedGalleryStaysFullScreen() {
		ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class).setup();
		// Recreation runs the activity's setup again, so the window features must be requested
		// again each time.
		c.recreate();
		Window w = c.get().getWindow();
		assertTrue(w.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void storageErrorLeavesLaterTapsWorking() throws Exception {
		store("kept");
		GalleryActivity a = open();
		// Removing the card only after the gallery has loaded makes the tap itself hit the error.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tapSelected(a);
		assertEquals(a.getString(R.string.sd_card_error_short), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A tap after the card is back must open the picture, so the failed tap must not leave the
		// gallery blocked.
		tapSelected(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_full_screen_image_final).getVisibility());
	}

	@Test
	public void emptyGalleryShowsMessage() {
		// No picture was stored and Storage was reset, so the gallery is empty.
		GalleryActivity a = open();
		TextView t = (TextView) a.findViewById(R.id.gallery_error_text);
		assertEquals(View.VISIBLE, t.getVisibility());
		assertEquals(a.getString(R.string.no_pics_error), t.getText().toString());
	}

	@Test
	public void firstStartPopupShownOnce() {
		// Nothing here sets the first-start flag, so the popup is expected on the first open.
		open();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		open();
		// assertSame shows the second open created no new dialog, so confirming the popup once
		// must stop it from appearing again.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void shareSendsFileThroughChooser() throws Exception {
		String path = store("shared");
		GalleryActivity a = open();
		tapSelected(a);
		a.findViewById(R.id.gallery_image_option_share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The attached stream must be a file URI for the stored picture itself.
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletStepsCamerasToEachEnd() {
		CameraActivity a = openTablet();
		View next = a.findViewById(R.id.camera_act_next_camera);
		View prev = a.findViewById(R.id.camera_act_prev_camera);
		assertFalse(prev.isEnabled());
		// Five steps must take the selection from the first camera to the last, with 1200 ms after
		// each click for the change to finish.
		for (int i = 0; i < 5; i++) {
			next.performClick();
			idle(1200);
		}
		assertEquals(Effect.HIPSTEROKU_CAMERA, Constants.getLastSelectedCam(a));
		// At each end, the button that would step past it is disabled and the one pointing back is
		// enabled.
		assertFalse(next.isEnabled());
		assertTrue(prev.isEnabled());
		for (int i = 0; i < 5; i++) {
			prev.performClick();
			idle(1200);
		}
		assertEquals(Effect.BAERBL_CAMERA, Constants.getLastSelectedCam(a));
		assertFalse(prev.isEnabled());
		assertTrue(next.isEnabled());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletStorageErrorLeavesLaterTapsWorking() throws Exception {
		store("kept");
		CameraActivity a = openTablet();
		// Lets the inline gallery load before the card is removed.
		idle(100);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tapSelected(a);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tapSelected(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_full_screen_image_final).getVisibility());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletSharesInlineThroughFacebook() throws Exception {
		store("tablet");
		CameraActivity a = openTablet();
		idle(100);
		tapSelected(a);
		a.findViewById(R.id.gallery_image_option_share).performClick();
		idle(1000);
		View holder = a.findViewById(R.id.camera_act_center_fragment_holder);
		assertEquals(View.VISIBLE, holder.getVisibility());
		// Picks one sharing line and sends; 1000 ms then lets the posting run to completion.
		holder.findViewById(R.id.share_facebook_line).performClick();
		holder.findViewById(R.id.sharing_action_send).performClick();
		idle(1000);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // shown while posting
		assertEquals(a.getString(R.string.toast_sharing_done), ShadowToast.getTextOfLatestToast());
		// When sharing is done, the inline holder is hidden again.
		assertEquals(View.GONE, holder.getVisibility());
	}
}
