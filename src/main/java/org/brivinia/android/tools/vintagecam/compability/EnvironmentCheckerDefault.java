/*
 * Resolves storage locations and device state on platforms below level 8. The app root and the
 * original-photo folder are built from the external storage directory. When the storage state is
 * exactly mounted the path is used directly; otherwise it is used only if the storage root exists
 * and is writable. A null context or a failed check gives null, and only File objects are
 * returned, with no directories created here. Media scanning rebroadcasts a mounted event for the
 * whole storage root, and orientation comes from the default display.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

import org.brivinia.android.tools.vintagecam.model.Constants;

public class EnvironmentCheckerDefault  extends EnvironmentChecker {

	private static final String LOG_TAG = "EnvCheckerDefault";
	
	public EnvironmentCheckerDefault(Context ctx) {
		super();
		this.ctx = ctx;
	}


	@Override
	public File getRetroCameraRoot() { 
		File toReturn = null;
		// A null context gives null even when storage is mounted, so callers must treat null as no
		// storage.
		if (ctx != null) {
			String storage_state = Environment.getExternalStorageState();
			Constants.log(LOG_TAG, "storeFile: " + storage_state);
			// Only an exact mounted state passes; "unmounted" and read-only states try harder below.
			if (Environment.MEDIA_MOUNTED.equals(storage_state)) {
				File f = Environment.getExternalStorageDirectory();
				toReturn = new File(f, "retroCamera");
			}
			else {
				//try to store in a file without media mounted
				Constants.log(LOG_TAG, "storage state not mounted reported, try harder");
			    try {
			    	Constants.log(LOG_TAG, "try harder at: " + Environment.getExternalStorageDirectory());
			        File f = Environment.getExternalStorageDirectory();
			        // On the fallback path, a storage state other than mounted still yields the
			        // folder when the root directory exists and can be written.
			        if (f.exists() && f.canWrite()) {
				    	Constants.log(LOG_TAG, "try harder will work ");
		    			toReturn = new File(f, "retroCamera");
			        }
			        else {
			        	Constants.log(LOG_TAG, "try harder failed!");
			        }
			    }
			    catch (Exception e) {
			    	Constants.log(LOG_TAG, "try harder failed!");
			    }
			}
		}
		return toReturn;
	}
	
	
	@Override
	public void notifyMediaScanner(String name) {
		// The name argument is not used; the broadcast asks for a rescan of the entire external
		// storage root.
		if (ctx != null) {
	    	//Create system wide broadcast to notify system to rescan the external storage
			ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}

	@Override
	public int getDisplayOrientation() {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The value comes from Display.getOrientation, while the level-8 class uses getRotation.
		return display.getOrientation();
	}
	
	
	//you can not store into the default picture folder in this sdk
	public boolean canStoreIntoDefaultPictureFolder() {
		return false;
	}
	
	public File getDefaultPhotoLocation() {
		File f = null;
		if (ctx != null) {
			String storage_state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(storage_state)) {
				File extStorage = Environment.getExternalStorageDirectory();
				File appFolder = new File(extStorage,"DCIM");
				f = new File(appFolder,"retroCamera_original");
			}
			else {
			    try {
			        File root = Environment.getExternalStorageDirectory();
			        if (root.exists() && root.canWrite()) {
			        	File appFolder = new File(root,"DCIM");
		    			f = new File(appFolder,"retrocamera_original");
		    		}
			        else {
			        	Constants.log(LOG_TAG, "try harder failed!");
			        }
			    }
			    catch (Exception e) {
			    	Constants.log(LOG_TAG, "try harder failed!");
			    }			
			}
		}
		return f;
	}
	
	@Override
	public boolean canDoNative() {
		//yes we can
		return true;	
	}
}
