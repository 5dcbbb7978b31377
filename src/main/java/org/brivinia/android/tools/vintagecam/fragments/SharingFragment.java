/*
 * A screen for sharing one photo file. It shows a preview and lets the user turn on a Facebook
 * post and an e-mail, choose recipients from a stored list of recent addresses, set a sender name
 * and a message, and then send. The host calls setPath and setSharingFinishedListener before the
 * fragment starts, since a null path makes it finish at once as canceled. Recent addresses are
 * kept in Storage, and the in-memory list is reloaded from there after every change. Sending posts
 * to Facebook first when that is checked, and only after it succeeds starts the e-mail chooser and
 * reports the end.
 */
package org.brivinia.android.tools.vintagecam.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.brivinia.android.tools.vintagecam.SharingActivity;
import org.brivinia.android.tools.vintagecam.compability.ContactsPicker;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Email;
import org.brivinia.android.tools.vintagecam.model.Photo;
import org.brivinia.android.tools.vintagecam.model.Storage;
import org.brivinia.android.tools.vintagecam.model.exif.ExifInterfaceVersioned;
import org.brivinia.android.tools.vintagecam.payed.R;
import org.brivinia.shared.social.SocialCompletedListener;
import org.brivinia.shared.social.SocialFacebook;

/**
 * Shares the photo at its path: a Facebook post and an e-mail to the chosen recent addresses.
 * The listener hears sharingFinished once the screen is done.
 */
public class SharingFragment extends Fragment
{

	private static final String LOG_TAG = "SHARINGFRAGMENT";

	/**
	 * The host activity, captured in onCreate and used as the context for dialogs, toasts and
	 * Storage.
	 */
	private Activity ctx;
	/**
	 * Must be set before onActivityCreated, which checks it and decodes the preview from it.
	 */
	private String path;
	/**
	 * Called without a null check on cancel, on a finished send and on a missing path, so it must
	 * be set before any of these.
	 */
	private SharingFinishedListener listener;

	private View contentView;
	private TextView sender;
	private EditText message;
	private ImageView facebookCheckbox;
	private ImageView facebookTxt;
	private ProgressBar facebookWaiting;
	private ImageView emailCheckbox;
	private ImageView emailTxt;
	private TextView emailCount;
	private View chooseEmailsScreen;

	/**
	 * The two share channels start unchecked, and send reads these flags.
	 */
	private boolean facebookChecked = false;
	private boolean emailChecked = false;

	/**
	 * The list the adapter shows, replaced in full from Storage by reloadEmails, so list positions
	 * index straight into it.
	 */
	private ArrayList<Email> emails = new ArrayList<Email>();
	private ArrayAdapter<Email> adapter;

	public interface SharingFinishedListener {
		public void sharingFinished(boolean canceled);
	}

	public void setSharingFinishedListener(SharingFinishedListener listener) {
		this.listener = listener;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.ctx = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.sharing, null);
		sender = (TextView) contentView.findViewById(R.id.sharing_sender);
		message = (EditText) contentView.findViewById(R.id.share_input_message);
		facebookCheckbox = (ImageView) contentView.findViewById(R.id.share_facebook_checkbox);
		facebookTxt = (ImageView) contentView.findViewById(R.id.share_facebook_txt);
		facebookWaiting = (ProgressBar) contentView.findViewById(R.id.share_facebook_waiting);
		emailCheckbox = (ImageView) contentView.findViewById(R.id.share_email_checkbox);
		emailTxt = (ImageView) contentView.findViewById(R.id.share_email_txt);
		emailCount = (TextView) contentView.findViewById(R.id.share_email_count);
		chooseEmailsScreen = contentView.findViewById(R.id.sharing_choose_emails_screen);

		sender.setOnClickListener(clickListener);
		contentView.findViewById(R.id.share_tap_to_text).setOnClickListener(clickListener);
		contentView.findViewById(R.id.share_facebook_line).setOnClickListener(clickListener);
		contentView.findViewById(R.id.share_email_line).setOnClickListener(clickListener);
		contentView.findViewById(R.id.sharing_recent_emails_done).setOnClickListener(clickListener);
		contentView.findViewById(R.id.sharing_action_cancel).setOnClickListener(clickListener);
		contentView.findViewById(R.id.sharing_action_send).setOnClickListener(clickListener);

		ListView list = (ListView) contentView.findViewById(R.id.sharing_recent_emails_list);
		View footer = inflater.inflate(R.layout.recent_email_footer, null);
		footer.setOnClickListener(clickListener);
		// the footer is added before the adapter, as older list views require
		list.addFooterView(footer, null, false);
		// A row shows the bare address when name equals address, otherwise "name <address>", with
		// a checkbox image that follows the selected flag.
		adapter = new ArrayAdapter<Email>(ctx, R.layout.recent_email_item, R.id.recent_email_label, emails) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View item = super.getView(position, convertView, parent);
				Email e = getItem(position);
				((TextView) item.findViewById(R.id.recent_email_label)).setText(e.name.equals(e.email) ? e.email : e.name + " <" + e.email + ">");
				((ImageView) item.findViewById(R.id.recent_email_toggle)).setImageResource(e.selected ? R.drawable.sharing_checkbox_checked : R.drawable.sharing_checkbox_unchecked);
				return item;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The toggle is written to Storage and the list is then reloaded, so the rows and
				// the count show what is stored.
				Email e = emails.get(position);
				e.selected = !e.selected;
				Storage.getInstance(ctx.getApplicationContext()).changeRecentEmailSelection(e);
				reloadEmails();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final Email e = emails.get(position);
				new AlertDialog.Builder(ctx).setTitle(e.email).setItems(R.array.recent_email_long_click_options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// option 0 deletes, option 1 cancels
						if (which == 0) {
							Storage.getInstance(ctx.getApplicationContext()).deleteRecentEmail(e);
							reloadEmails();
						}
					}
				}).create().show();
				// Returning true consumes the long press, so the item's click toggle does not run
				// as well.
				return true;
			}
		});

		// Both fill views found above, and reloadEmails also needs the adapter, so they come last.
		showSenderName();
		reloadEmails();
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A missing path shows a toast and finishes as canceled before any decoding.
		if (path == null) {
			Toast.makeText(ctx, R.string.error_toast_sharing_no_pic_path, Toast.LENGTH_LONG).show();
			listener.sharingFinished(true);
			return;
		}
		// decode a preview of about 512 px width
		Options opt = new Options();
		// The first decode reads only the image size and does not load the pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		// The +1 keeps the sample size at least 1. For example, width 2048 gives 2048/512+1 = 5,
		// and any width under 512 gives 1, which is full size.
		opt.inSampleSize = opt.outWidth / 512 + 1;
		opt.inJustDecodeBounds = false;
		((ImageView) contentView.findViewById(R.id.share_img)).setImageBitmap(BitmapFactory.decodeFile(path, opt));
	}

	/**
	 * Stores a new address as recent and selected, or selects the known one.
	 */
	public void addEmail(Email email) {
		Storage storage = Storage.getInstance(ctx.getApplicationContext());
		// Addresses match by exact, case-sensitive string equality, so an address that differs in
		// case is stored as a new entry.
		for (Email e : storage.getRecentEmails()) {
			if (e.email.equals(email.email)) {
				e.selected = true;
				storage.changeRecentEmailSelection(e);
				reloadEmails();
				return;
			}
		}
		// A new address is stored already selected, so it counts toward the recipients at once.
		email.selected = true;
		storage.addRecentEmail(email);
		reloadEmails();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sharing_sender:
				askSenderName();
				break;
			case R.id.share_tap_to_text:
				// The tap-to-text hint is replaced by the message field, which takes focus.
				v.setVisibility(View.GONE);
				message.setVisibility(View.VISIBLE);
				message.requestFocus();
				break;
			case R.id.share_facebook_line:
				facebookChecked = !facebookChecked;
				showLineState(facebookCheckbox, facebookTxt, facebookChecked, R.drawable.sharing_txt_facebook_normal, R.drawable.sharing_txt_facebook_inactive);
				break;
			case R.id.share_email_line:
				// Turning e-mail on opens the recipient screen, but turning it off does not hide
				// it; only the done button hides it.
				emailChecked = !emailChecked;
				showLineState(emailCheckbox, emailTxt, emailChecked, R.drawable.sharing_txt_email_normal, R.drawable.sharing_txt_email_inactive);
				if (emailChecked)
					chooseEmailsScreen.setVisibility(View.VISIBLE);
				break;
			case R.id.sharing_recent_emails_done:
				chooseEmailsScreen.setVisibility(View.GONE);
				break;
			case R.id.sharing_action_cancel:
				// Cancel reports canceled as true and sends nothing.
				listener.sharingFinished(true);
				break;
			case R.id.sharing_action_send:
				send();
				break;
			default:
				// the recent email footer
				showEmailPopup();
			}
		}
	};

	/**
	 * When checked, shows the checked box and the normal label image; when unchecked, the
	 * unchecked box and the inactive label.
	 */
	private void showLineState(ImageView checkbox, ImageView txt, boolean checked, int normal, int inactive) {
		checkbox.setImageResource(checked ? R.drawable.sharing_checkbox_checked : R.drawable.sharing_checkbox_unchecked);
		txt.setImageResource(checked ? normal : inactive);
	}

	private void showSenderName() {
		String name = Constants.getEmailSenderName(ctx);
		// With no stored sender name a placeholder is shown; otherwise the name is put into the
		// sender string.
		sender.setText(name == null ? ctx.getString(R.string.sharing_sender_name_not_set_placeholder) : ctx.getString(R.string.sharing_sender_name, name));
	}

	private void askSenderName() {
		final EditText input = new EditText(ctx);
		// The input is prefilled with the current sender name.
		input.setText(Constants.getEmailSenderName(ctx));
		new AlertDialog.Builder(ctx).setTitle(R.string.sharing_input_sender_name_title).setMessage(R.string.sharing_input_sender_name_msg).setView(input)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is stored without checks and the label is refreshed at once.
						Constants.setEmailSenderName(ctx, input.getText().toString());
						showSenderName();
					}
				}).create().show();
	}

	private void showEmailPopup() {
		final Dialog popup = new Dialog(ctx);
		popup.setTitle(R.string.sharing_choose_popup_title);
		// The layout with a contacts button is used only when SHARING_USE_CONTACT_PERMISSION is
		// set, and its listener is attached under the same flag, because the other layout has no
		// such view.
		popup.setContentView(Constants.SHARING_USE_CONTACT_PERMISSION ? R.layout.sharing_input_or_choose_popup : R.layout.sharing_input_only_popup);
		final EditText input = (EditText) popup.findViewById(R.id.sharing_popup_email_input);
		popup.findViewById(R.id.sharing_popup_choose_email_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed before it is matched. A valid address is stored with itself as
				// the name, so its row shows the bare address. Invalid input keeps the popup open
				// and shows a toast.
				String address = input.getText().toString().trim();
				if (Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
					Email e = new Email();
					e.name = address;
					e.email = address;
					addEmail(e);
					popup.dismiss();
				} else
					Toast.makeText(ctx, R.string.error_toast_sharing_invalid_email, Toast.LENGTH_LONG).show();
			}
		});
		if (Constants.SHARING_USE_CONTACT_PERMISSION)
			popup.findViewById(R.id.sharing_popup_choose_contacts).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					// the activity gets the result and hands the address back through addEmail
					ctx.startActivityForResult(ContactsPicker.getCorrectContactsPicker().getPickerIntent(ctx), SharingActivity.EMAIL_REQUEST);
				}
			});
		popup.show();
	}

	/**
	 * Every change to the recent addresses or their selection ends here, which refills the list,
	 * redraws the rows and shows how many are selected.
	 */
	private void reloadEmails() {
		emails.clear();
		emails.addAll(Storage.getInstance(ctx.getApplicationContext()).getRecentEmails());
		adapter.notifyDataSetChanged();
		emailCount.setText("" + chosenEmails().length);
	}

	/**
	 * Returns the addresses of the selected entries in list order, or an empty array when none is
	 * selected.
	 */
	private String[] chosenEmails() {
		ArrayList<String> chosen = new ArrayList<String>();
		for (Email e : emails)
			if (e.selected)
				chosen.add(e.email);
		return chosen.toArray(new String[chosen.size()]);
	}

	/**
	 * The Facebook post goes first; the e-mail and the end of sharing follow once it succeeded.
	 */
	private void send() {
		// When e-mail is checked a sender name is required, and the toast stops the whole send,
		// Facebook included.
		if (emailChecked && Constants.getEmailSenderName(ctx) == null) {
			Toast.makeText(ctx, R.string.error_toast_sharing_email_sender_not_set, Toast.LENGTH_LONG).show();
		} else if (facebookChecked) {
			// Only a successful post goes on to sendEmail. An error or cancel hides the spinner
			// and leaves the screen open, so the user can try again.
			facebookWaiting.setVisibility(View.VISIBLE);
			Photo p = new Photo();
			p.setPath(path);
			boolean started = SocialFacebook.getInstance().startUpload(ctx, path, p, facebookCaption(), new SocialCompletedListener() {
				@Override
				public void interactionSuccess() {
					facebookDone(R.string.toast_sharing_facebook_done);
					sendEmail();
				}

				@Override
				public void interactionError(String error) {
					facebookDone(R.string.error_toast_sharing_facebook_error);
				}

				@Override
				public void interactionCancelled() {
					facebookDone(R.string.error_toast_sharing_facebook_cancelled);
				}
			});
			// an upload still running refuses a new one
			if (!started)
				facebookDone(R.string.error_toast_sharing_facebook_error);
		} else
			sendEmail();
	}

	private void facebookDone(int toastText) {
		facebookWaiting.setVisibility(View.GONE);
		Toast.makeText(ctx, toastText, Toast.LENGTH_LONG).show();
	}

	/**
	 * The typed message is used when it is not empty. Otherwise the caption names the photo's EXIF
	 * Model tag when that can be read, or is the generic caption when the tag is null, as it
	 * always is on SDKs below 5.
	 */
	private String facebookCaption() {
		if (message.getText().length() > 0)
			return message.getText().toString();
		String cam = null;
		try {
			cam = ExifInterfaceVersioned.getInterface(path).getAttribute("Model");
		} catch (Exception e) {
			// Any failure while reading EXIF is logged and treated as no model.
			Constants.log(LOG_TAG, "no exif model: " + e);
		}
		return cam == null ? ctx.getString(R.string.facebook_connector_fb_caption) : ctx.getString(R.string.facebook_connector_fb_caption_known_cam, cam);
	}

	/**
	 * Ends every send that goes through. The chooser opens only when e-mail is checked, but the
	 * done toast and sharingFinished(false) always follow.
	 */
	private void sendEmail() {
		if (emailChecked) {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("image/jpeg");
			// Recipients may be an empty array when none is selected, and the chooser still opens.
			email.putExtra(Intent.EXTRA_EMAIL, chosenEmails());
			email.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.share_image_subject));
			// The body is the message, a blank line and then the sender line.
			email.putExtra(Intent.EXTRA_TEXT, message.getText() + "\n\n" + ctx.getString(R.string.sharing_sender_name, Constants.getEmailSenderName(ctx)));
			// The photo is attached as a file URI built from path.
			email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			ctx.startActivity(Intent.createChooser(email, ctx.getString(R.string.share_image_header)));
		}
		Toast.makeText(ctx, R.string.toast_sharing_done, Toast.LENGTH_LONG).show();
		listener.sharingFinished(false);
	}
}
