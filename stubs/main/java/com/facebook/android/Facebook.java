// Stand-in for the Facebook Android SDK's Facebook class: authorize grants a token at once, and
// request keeps what was posted in a folder of its own (java.io.tmpdir/facebook-stand-in/<path>/<id>/,
// one file a parameter) and answers a JSON body with the new id.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	String appId;
	String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		if (accessToken == null)
			return "{\"error\":{\"message\":\"An active access token must be used.\"}}";
		File root = new File(System.getProperty("java.io.tmpdir"), "facebook-stand-in/" + graphPath);
		long id = System.currentTimeMillis();
		while (new File(root, "" + id).exists())
			id++;
		File post = new File(root, "" + id);
		if (!post.mkdirs())
			throw new IOException("cannot create " + post);
		for (String key : params.keySet()) {
			Object value = params.get(key);
			FileOutputStream out = new FileOutputStream(new File(post, key));
			out.write(value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes("UTF-8"));
			out.close();
		}
		return "{\"id\":\"" + id + "\"}";
	}
}
