/*
 * Turns a contact picked through ContactsContract into Email entries. The last segment of the
 * picked URI serves as the contact id for a query on email data rows, and addresses are gathered
 * without duplicates. The display name is then read from the picked URI itself. Each unique
 * address becomes one Email named after the contact, or after the address if no name was found.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Email;

public class ContactsPicker5 extends ContactsPicker {

	
	private final static String LOG_TAG = "CPIKER5";
	
	@Override
	public ArrayList<Email> parseActivityResult(Activity ctx, int resultCode, Intent data) {
		ArrayList<Email> toReturn = new ArrayList<Email>();
		
		// A cancelled pick or a result without a data URI yields an empty list.
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Cursor cursor = null;
			HashMap<String, Integer> emails = new HashMap<String, Integer>(); //we use hashmap to have only unique emails in list
			String name = null;
			try {
				Uri result = data.getData();
				// For a picked URI ending in ".../contacts/42" the id is "42", which is matched
				// against the contact id column of the email rows.
				String id = result.getLastPathSegment();
				cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);
				int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA); //we ask for "data1" column
				if (cursor.moveToFirst()) {
					do {
					  String email = cursor.getString(emailIdx);
					  if (!emails.containsKey(email)) {
						  emails.put(email, 1);
					  }
					} while (cursor.moveToNext());
				}
				
				
				
				//now find the name for this contact
				Cursor c = ctx.getContentResolver().query(result, null, null, null, null);
				try {
					if (c.moveToFirst()) {
						//get the contact name
						int idx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
						name = c.getString(idx);
					}
				} finally {
					c.close();
			  }
				
			} catch (Exception e) {
				Constants.log(LOG_TAG, "Failed to get email data" + e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			//now construct return list
			Set<String> keys = emails.keySet();
			for (String key: keys) {
				Email e = new Email();
				e.name = name != null ? name : key;
				e.email = key;
				toReturn.add(e);
			}
			return toReturn;
		}
		else {
			return toReturn;
		}
	}

	@Override
	public Intent getPickerIntent(Context ctx) {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}
	
	
	
	
}
