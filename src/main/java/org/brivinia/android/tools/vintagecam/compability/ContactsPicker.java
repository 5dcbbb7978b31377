/*
 * Provides one shared contacts picker whose subclass is chosen on the first call by SDK level.
 * Below 5 it is the Contacts-based default, otherwise the ContactsContract one. Callers send the
 * intent from getPickerIntent and hand the activity result to parseActivityResult on the same
 * instance.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import org.brivinia.android.tools.vintagecam.model.Email;

public abstract class ContactsPicker {

	private static ContactsPicker _instance;

	public abstract Intent getPickerIntent(Context ctx);
	
	public abstract ArrayList<Email> parseActivityResult(Activity ctx, int resultCode, Intent data);
	
	
	public static ContactsPicker getCorrectContactsPicker() {
		if (_instance == null) {
			String className = "";
			if (Integer.parseInt(Build.VERSION.SDK) < 5) {
				className = "ContactsPickerDefault";
			}
			else {
				className = "ContactsPicker5";
			}
			
			
			try {
				// The subclass is loaded by name, so only the chosen one is resolved. Any loading
				// or instantiation failure is rethrown as IllegalStateException.
				Class<? extends ContactsPicker> clazz = Class.forName("org.brivinia.android.tools.vintagecam.compability." + className).asSubclass(ContactsPicker.class);
				_instance = clazz.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return _instance;
	}
}
