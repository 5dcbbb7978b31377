/*
 * Turns a contact picked from the older Contacts People list into Email entries using two queries.
 * The picked URI gives the display name and person _id, and the email contact methods for that
 * person id give the addresses. Each non-null address becomes one Email, named after the person or
 * after the address when no name was read. Repeated addresses are kept as returned.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;

import org.brivinia.android.tools.vintagecam.model.Email;

public class ContactsPickerDefault extends ContactsPicker {

	private final static String LOG_TAG = "CONTPICKDEF";
	
	
	@Override
	public ArrayList<Email> parseActivityResult(Activity ctx, int resultCode, Intent data) {
		ArrayList<Email> toReturn = new ArrayList<Email>();
		if (data != null && data.getData() != null) {
			//get the uri with contact
			Uri contactData = data.getData();
			String name = null;
			String cId = null;
			Cursor c = null;
			try {
				// Any exception in either query is swallowed, so the method returns whatever
				// entries were built before it.
				c = ctx.managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					name = c.getString(c.getColumnIndexOrThrow(Contacts.People.DISPLAY_NAME));
					cId = c.getString(c.getColumnIndex(Contacts.People._ID));
				}
			} catch (Exception e) {
				
			}
			finally {
				if (c != null) {
					c.close();
				}
			}
			
			// Without a person id no email query runs and the list stays empty.
			if (cId != null) {
				//query on emails using _id
				c = null;
				try {
					c = ctx.getContentResolver().query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null, Contacts.ContactMethods.PERSON_ID + " = ?", new String[]{cId}, null);
					while (c.moveToNext()) {
						String adr = c.getString(c.getColumnIndex(Contacts.ContactMethods.DATA));
						if (adr != null) {
							Email e = new Email();
							e.name = name != null ? name : adr;
							e.email = adr;
							toReturn.add(e);
						}
					}
				} catch (Exception e) {
				}
				finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}
		return toReturn;
	}

	@Override
	public Intent getPickerIntent(Context ctx) {
		return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	}

}
