// Stand-in for the phone's contacts provider (authority ContactsContract.AUTHORITY): holds the
// contacts a test adds and answers the two queries of the contacts picker, a contact's e-mail rows
// (data/emails, selection contact_id=?) and a contact's display name (contacts/<id>).
// Register it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
package org.brivinia.android.tools.vintagecam.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {

	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<String[]> addresses = new ArrayList<String[]>();

	/**
	 * Adds a contact and returns its Uri, as the contacts picker hands it back.
	 */
	public Uri addContact(String name, String... emails) {
		names.add(name);
		addresses.add(emails);
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, names.size());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// This stub ignores projection, selection and sort order and matches only selectionArgs[0]
		// to the contact id; the real contacts provider applies them all.
		if (uri.getPathSegments().get(0).equals("data")) {
			MatrixCursor c = new MatrixCursor(new String[] {Email.CONTACT_ID, Email.DATA});
			for (int i = 0; i < names.size(); i++)
				if (selectionArgs == null || selectionArgs[0].equals("" + (i + 1)))
					for (String e : addresses.get(i))
						c.addRow(new Object[] {i + 1, e});
			return c;
		}
		int id = Integer.parseInt(uri.getLastPathSegment());
		MatrixCursor c = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME});
		c.addRow(new Object[] {id, names.get(id - 1)});
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
