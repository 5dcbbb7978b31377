// Stand-in for the Session helper beside the Facebook Android SDK: keeps the signed-in session
// (app id and access token) in the app's preferences.
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {

	private static final String PREFERENCES = "facebook-session";

	private Facebook fb;

	public Session(Facebook fb) {
		this.fb = fb;
	}

	public Facebook getFb() {
		return fb;
	}

	public void save(Context ctx) {
		ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("app_id", fb.appId).putString("access_token", fb.accessToken).commit();
	}

	public static Session restore(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (p.getString("access_token", null) == null)
			return null;
		Facebook fb = new Facebook(p.getString("app_id", null));
		fb.accessToken = p.getString("access_token", null);
		return new Session(fb);
	}

	// authorize completes at once here, so there is no sign-in callback to wait for.
	public static void waitForAuthCallback(Facebook fb) {
	}

	public static void clearSavedSession(Context ctx) {
		ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
