package org.brivinia.android.tools.vintagecam.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.brivinia.android.tools.vintagecam.SharingActivity;
import org.brivinia.android.tools.vintagecam.model.Storage;
import org.brivinia.android.tools.vintagecam.payed.R;
import org.brivinia.android.tools.vintagecam.stubs.ContactsProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SharingFragmentTest {

	private SharingActivity activity;
	/**
	 * The JPEG the fragment shares, written by setUp before the fragment is given its path.
	 */
	private File photo;
	private Boolean finished; // what sharingFinished was told: canceled or not

	@Before
	public void setUp() throws Exception {
		// the Facebook upload runs in an AsyncTask: run its background part in place
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Storage is a process-wide singleton; each test has a fresh database
		ReflectionHelpers.setStaticField(Storage.class, "_instance", null);

		// Only create() runs at first, so the layout is inflated and the fragment can be found.
		// The photo path and the listener are set before start, resume and visible run.
		ActivityController<SharingActivity> controller = Robolectric.buildActivity(SharingActivity.class).create();
		activity = controller.get();
		photo = new File(activity.getFilesDir(), "photo.jpg");
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF336699);
		FileOutputStream out = new FileOutputStream(photo);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		SharingFragment fragment = (SharingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_sharing_fragment);
		fragment.setPath(photo.getAbsolutePath());
		// finished stays null until the listener is called, which refusesEmailWithoutSenderName
		// relies on.
		fragment.setSharingFinishedListener(canceled -> finished = canceled);
		controller.start().resume().visible();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * The adapter's last position is taken to be the footer that opens the address popup. Clicking
	 * the view that getView returns for it opens the popup, which is then the latest dialog.
	 */
	private Dialog openPopup() {
		ListView list = (ListView) activity.findViewById(R.id.sharing_recent_emails_list);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick(); // the footer
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Each call opens a new popup, types into it and presses done. Whether the popup then closes
	 * depends on the address passing validation.
	 */
	private void typeAddress(String address) {
		Dialog popup = openPopup();
		((EditText) popup.findViewById(R.id.sharing_popup_email_input)).setText(address);
		popup.findViewById(R.id.sharing_popup_choose_email_done).performClick();
		idle();
	}

	/**
	 * The resource is resolved to its text first, because ShadowToast matches on the shown text.
	 */
	private boolean toasted(int text) {
		return ShadowToast.showedToast(activity.getString(text));
	}

	@Test
	public void mailsThePhotoToATypedAndAPickedAddress() throws Exception {
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Uri carol = contacts.addContact("Carol", "carol@example.com");
		assertNotNull(((ImageView) activity.findViewById(R.id.share_img)).getDrawable());

		click(R.id.sharing_sender);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Ann");
		// The sender dialog is an AlertDialog whose custom view is the name field; the positive
		// button commits the name.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("From: Ann", ((TextView) activity.findViewById(R.id.sharing_sender)).getText().toString());

		click(R.id.share_email_line);
		typeAddress("bob@example.com");
		openPopup().findViewById(R.id.sharing_popup_choose_contacts).performClick();
		// Choosing contacts starts the picker for a result. The test answers it itself with
		// RESULT_OK and Carol's URI, as a contacts app would.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SharingActivity.EMAIL_REQUEST, picker.requestCode);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(carol));
		idle();
		// One typed address and one picked address give a count of 2.
		assertEquals("2", ((TextView) activity.findViewById(R.id.share_email_count)).getText().toString());

		click(R.id.sharing_recent_emails_done);
		click(R.id.sharing_action_send);
		// The started intent wraps the mail intent as EXTRA_INTENT, so the mail intent is read
		// from there.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The addresses are compared as sets, so their order does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("bob@example.com", "carol@example.com")),
				new HashSet<String>(Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL))));
		assertEquals(Uri.fromFile(photo), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(toasted(R.string.toast_sharing_done));
		assertEquals(Boolean.FALSE, finished);
	}

	@Test
	public void refusesAnInvalidTypedAddress() {
		click(R.id.share_email_line);
		// bob@ has nothing after the at sign.
		typeAddress("bob@");
		assertTrue(toasted(R.string.error_toast_sharing_invalid_email));
		// After a refused address the popup is still showing, and no recent email is stored.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, Storage.getInstance(activity).getRecentEmails().size());
	}

	@Test
	public void refusesEmailWithoutSenderName() {
		click(R.id.share_email_line);
		click(R.id.sharing_recent_emails_done);
		// Email is chosen but no sender was ever set, so no intent starts and the listener is
		// never called.
		click(R.id.sharing_action_send);
		assertTrue(toasted(R.string.error_toast_sharing_email_sender_not_set));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(finished);
	}

	@Test
	public void postsCaptionAndPictureToFacebook() throws Exception {
		// Posts from earlier runs can remain in the temp folder, so the listing taken before
		// sending is subtracted to find the one new post.
		File posts = new File(System.getProperty("java.io.tmpdir"), "facebook-stand-in/me/photos");
		Set<String> before = new HashSet<String>(Arrays.asList(posts.exists() ? posts.list() : new String[0]));
		click(R.id.share_facebook_line);
		click(R.id.sharing_action_send);
		assertTrue(toasted(R.string.toast_sharing_facebook_done));

		Set<String> added = new HashSet<String>(Arrays.asList(posts.list()));
		added.removeAll(before);
		assertEquals(1, added.size());
		File post = new File(posts, added.iterator().next());
		assertEquals(activity.getString(R.string.facebook_connector_fb_caption), new String(Files.readAllBytes(new File(post, "message").toPath()), "UTF-8"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(post, "picture").toPath()));
		assertEquals(Boolean.FALSE, finished);
	}

	@Test
	public void cancelFinishesCanceled() {
		click(R.id.sharing_action_cancel);
		// Cancel reports canceled as TRUE, whereas a completed send reports FALSE.
		assertEquals(Boolean.TRUE, finished);
	}
}
