/*
 * Hosts a SharingFragment full screen and feeds it results from other activities. onCreate
 * registers the activity as the fragment's finish listener, so sharingFinished closes the activity
 * whether or not sharing was canceled. Contacts picked through ContactsPicker come back in
 * onActivityResult, and their addresses go to the fragment's addEmail. The options menu offers the
 * system share sheet for the image at the fragment's path.
 */
package org.brivinia.android.tools.vintagecam;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.brivinia.android.tools.vintagecam.compability.ContactsPicker;
import org.brivinia.android.tools.vintagecam.fragments.SharingFragment;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Email;
import org.brivinia.android.tools.vintagecam.payed.R;

/**
 * contains the functionality to share on various plattforms
 */
public class SharingActivity extends FragmentActivity 
implements SharingFragment.SharingFinishedListener 
{

	private static final String LOG_TAG = "sharingact";
	
	/**
	 * Id recognised by onCreateDialog; any other id makes that method return null.
	 */
	public static final int DIALOG_WAITING = 1;
	
	/**
	 * Request codes compared in onActivityResult. Only EMAIL_REQUEST leads to work there, and
	 * ACTIVITY_RESULT_EMAIL_CHOOSE is not checked.
	 */
	public static final int ACTIVITY_RESULT_FACEBOOK_AUTH = 14731;
	public static final int EMAIL_REQUEST = 2945;
	public static final int ACTIVITY_RESULT_EMAIL_CHOOSE = 12234;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.sharing_act);
		
		// init sharing fragment
		SharingFragment sfragment = (SharingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_sharing_fragment);
		sfragment.setSharingFinishedListener(this);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_RESULT_FACEBOOK_AUTH) {

		} else if (requestCode == EMAIL_REQUEST) {
			try {
				// Gives the addresses found for the picked contact. A null or empty list shows a
				// toast, one address goes straight to the fragment, and several open a choice
				// list.
				final ArrayList<Email> emails = ContactsPicker.getCorrectContactsPicker().parseActivityResult(this, resultCode, data);
				if (emails == null || emails.size() == 0) {
					Toast.makeText(getApplicationContext(), getText(R.string.toast_no_email_for_contact), Toast.LENGTH_LONG).show();
				} else if (emails.size() > 1) {
					// Only the address strings appear in the list. The tapped index picks the
					// matching Email object from emails, which must be final for the anonymous
					// listener to read it.
					String []list = new String[emails.size()];
					for (int i=0;i<list.length;i++) {
						list[i] = emails.get(i).email;
					}
					AlertDialog.Builder builder = new Builder(this);
					builder.setTitle(R.string.recent_email_multiple_choose_title);
					builder.setItems(list, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharingFragment fragment = (SharingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_sharing_fragment);
							fragment.addEmail(emails.get(which));
							dialog.dismiss();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					SharingFragment fragment = (SharingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_sharing_fragment);
					fragment.addEmail(emails.get(0));
				}
			} catch (Exception e) {
				// Any failure in parsing or showing the result is only logged; the user gets no
				// message.
				Constants.log(LOG_TAG, "error receiving fb result: " + e);
				e.printStackTrace();
			}
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
    	inflater.inflate(R.menu.menu_share, menu);
    	return true;
	}
	
	public boolean onOptionsItemSelected (MenuItem item) {
		// Starts false and becomes true after the switch for any item, even an unknown id. An
		// exception while building or starting the share intent leaves it false.
		boolean retVal = false;
		try {
			switch (item.getItemId()) {
			case R.id.menu_standard_android: {
				
				Intent share = new Intent(Intent.ACTION_SEND); 
				share.putExtra(Intent.EXTRA_SUBJECT, this.getApplication().getApplicationContext().getString(R.string.share_image_subject)); 
				share.putExtra(Intent.EXTRA_TITLE, this.getApplication().getApplicationContext().getString(R.string.share_image_subject)); 
				SharingFragment fragment = (SharingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_sharing_fragment);
				// A file URI for the fragment's image path is attached as EXTRA_STREAM. The
				// chooser then lets the user pick the receiving app.
				File imageFile = new File(fragment.getPath());
				Uri uri = Uri.fromFile(imageFile); 
				share.putExtra(Intent.EXTRA_STREAM, uri); 
				share.setType("image/jpg");
				startActivity(Intent.createChooser(share, this.getApplication().getApplicationContext().getString(R.string.share_image_header))); 
			
				break;
			}
			}
			retVal = true;
		} catch (Exception e) {
			Constants.log(LOG_TAG, "error sharing image: " + e);
		}
		return retVal;
	}

	@Override
	public void sharingFinished(boolean canceled) {
		finish();
	}
	
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		
		switch (id) {
		case DIALOG_WAITING: {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.facebook_connector_submitting));
            dialog.setIndeterminate(true);
            // Not cancelable, so the back key cannot dismiss it while it waits.
            dialog.setCancelable(false);
			break;
		}
		}
		return dialog;
	}
	
}
