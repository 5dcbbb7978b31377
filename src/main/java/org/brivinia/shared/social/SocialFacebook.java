/*
 * Posts a photo with a caption to the signed-in user's Facebook photos through one shared
 * instance, one upload at a time. startUpload stores the activity, file path, caption, photo and
 * listener in fields. postPic then either reuses a saved session or runs the authorize dialog, and
 * both paths reach reportFacebookAuthorized, which uploads on a background task. The outcome or a
 * cancellation goes to the listener. The per-upload fields are then cleared and the busy flag
 * released, so the next upload can start.
 */
package org.brivinia.shared.social;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.brivinia.android.tools.vintagecam.SharingActivity;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Photo;

public class SocialFacebook extends Social{

	
	private static final String LOG_TAG = "SOCIALFACEBOOK";
	private static SocialFacebook _instance;

	
	/**
	 * busy and lastRun keep uploads from overlapping; a busy flag set more than 30 seconds ago is
	 * ignored, so a callback that never arrives does not block later uploads.
	 */
	private boolean busy = false;
	private long lastRun;
	
	private SocialFacebook(){
		
	}
	
	public static SocialFacebook getInstance() {
		if ( _instance == null ) 
			_instance = new SocialFacebook();
		return _instance;
	}
	
	
	
	private SocialCompletedListener listener;
	
	private Activity ctx;
	private String file;
	private String caption;

	private Photo photo;
	
	/**
	 * Returns false and does nothing when an upload that began less than 30 seconds ago is still
	 * busy, for example busy with lastRun 10 s back. At 31 s, or when not busy, it overwrites the
	 * stored fields and starts posting.
	 */
	public boolean startUpload(Activity ctx, String file, Photo p, String message, SocialCompletedListener l){
		
		
		
		boolean success = true;
		
		if (busy && System.currentTimeMillis() - lastRun <= 30000l)
			success = false;
		else{			
			
			busy = true;
			lastRun = System.currentTimeMillis();
			
			this.ctx = ctx;
			this.file = file;
			Constants.log(LOG_TAG,"fb upload with capt: " + message);
			this.caption = message;
			this.listener = l;
			
			this.photo = p;
			
			postPic();
		}
		
		return success;
	}
	
	/**
	 * A null file or caption means there is nothing to upload, so the cancel path runs instead of
	 * the upload task.
	 */
	public void reportFacebookAuthorized() {
		if (file != null && caption != null){
			ctx.showDialog(SharingActivity.DIALOG_WAITING);
			
			final AsyncTask<Integer, Integer, Integer> postPic = new AsyncTask<Integer, Integer, Integer>(){
	
				@Override
				protected Integer doInBackground(Integer... params) {
					Constants.log(LOG_TAG,"do in background");
					int code = uploadCurFileToFacebook();
					Constants.log(LOG_TAG,"got return code: " + code);
					return code;
				}
				
				@Override
				protected void onPostExecute(Integer result){
					// The shared fields are cleared only here, on the UI thread after the upload
					// returns, which is what releases busy for the next startUpload.
					ctx.removeDialog(SharingActivity.DIALOG_WAITING);
					
					if (result == 1 && listener != null)
						listener.interactionSuccess();
					else if (listener != null)
						listener.interactionError("Error posting to Facebook");
						
					
					ctx = null;
					file = null;
					caption = null;
					listener = null;
					
					busy = false;
					
				}
				
			};
			
			postPic.execute(1);
		} else {
			reportFacebookCancelled();
		}			
	}

	/**
	 * Reports an error if a listener is still set, then resets the per-upload fields and busy so a
	 * new upload can start at once.
	 */
	public void reportFacebookCancelled(){
		
		if (listener != null)
			listener.interactionError("Error posting to facebook.");
		
		ctx = null;
		file = null;
		caption = null;
		listener = null;
		busy = false;
		
	}
	
	private void postPic(){
		Constants.log(LOG_TAG,"post pic called");
	
		Session fbSession =  Session.restore(ctx);
		
		if (fbSession == null){
			final Facebook fb = new Facebook(Constants.FACEBOOK_APP_KEY);
			Session.waitForAuthCallback(fb);
			fb.authorize(ctx, new String[] {"publish_stream"}, SharingActivity.ACTIVITY_RESULT_FACEBOOK_AUTH, new Facebook.DialogListener() {
				
				@Override
				public void onFacebookError(FacebookError e) {
					if (listener != null)
						listener.interactionError("Error posting to facebook.");
				}
				
				@Override
				public void onError(DialogError e) {
					if (listener != null)
						listener.interactionError("Error posting to facebook.");
				}
				
				@Override
				public void onComplete(Bundle values) {
					new Session(fb).save(ctx);
					reportFacebookAuthorized();
				}
				
				@Override
				public void onCancel() {
					if (listener != null)
						listener.interactionCancelled();
					// The listener is dropped after interactionCancelled, so
					// reportFacebookCancelled does not also report an error for the same cancel.
					listener = null;
					reportFacebookCancelled();
				}
			});
		} else {
			reportFacebookAuthorized();
		}
		
	}
	
	/**
	 * Runs on the background thread and returns 1 only when the Graph response contains "id" and
	 * not "error". A missing session, a missing file, a null response or an exception gives 0, and
	 * an "error" response also clears the saved session.
	 */
	private int uploadCurFileToFacebook(){

		Session fbSession =  Session.restore(ctx);
		int resultCode = 0;
		
		Bundle params = new Bundle();
		if (fbSession != null && fbSession.getFb() != null){
			params.putString("message", caption);
			
			try{
				File outFile = new File(this.file);
				if (outFile.exists()){
					// The whole file is read into memory in 512-byte chunks and sent as the
					// picture bytes.
					ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
				    byte[] buf = new byte[512];
				
				    FileInputStream fis = new FileInputStream(outFile);
				    try{
				        while (true){
				            int numRead = fis.read(buf);
				            if ( numRead == -1 )
				            	break;
				            bos.write(buf, 0, numRead);
				        }
				    } finally {
				        fis.close();
				    }
				    buf = null;
	
				    params.putByteArray("picture", bos.toByteArray());
					String fb_post = fbSession.getFb().request("me/photos", params, "POST");		
					Constants.log(LOG_TAG,"fb success: " + fb_post);
					if (fb_post != null){
						
						if (fb_post.contains("error")){
							resultCode = 0;
							Session.clearSavedSession(ctx);
						} else if (fb_post.contains("id"))
							resultCode = 1;				
					}		
					
				} else 
					Constants.log(LOG_TAG,"file does not exist!");
			} catch (Exception e){
				e.printStackTrace();
			} catch (OutOfMemoryError oome){
				// If the file is too large to buffer, the photo's big image is re-encoded as JPEG
				// at quality 100 and posted instead, with the same result rules.
				Constants.log(LOG_TAG,"out of memory creating byte array for facebook upload");
				Bitmap big = photo.getBigImage();
			    
			    if (big != null)
			    	try{
			    		ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			    		big.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			    		
			    		params.putByteArray("picture", bos.toByteArray());			        										
						String fb_post = fbSession.getFb().request("me/photos", params, "POST");		
						Constants.log(LOG_TAG,"fb success small: " + fb_post);
						if (fb_post != null){
							
							if (fb_post.contains("error")){
								resultCode = 0;
								Session.clearSavedSession(ctx);
							} else if (fb_post.contains("id"))
								resultCode = 1;				
						}		
				} catch (Exception e){
					resultCode = 0;
				}
			} 
		}
				 
		return resultCode;
	}

}
