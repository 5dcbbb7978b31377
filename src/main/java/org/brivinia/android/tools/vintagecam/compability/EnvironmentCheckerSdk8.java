/*
 * Resolves storage locations and device state on level 8 and above. Paths are returned only when
 * the context is non-null and external storage is exactly mounted, with no fallback for other
 * states; otherwise the result is null. The app root lives under the public DCIM folder when
 * Constants.isUseDefaultCameraFolder says so and under the storage root otherwise. Original photos
 * always go to DCIM/retroCamera_original.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;

import org.brivinia.android.tools.vintagecam.model.Constants;

public class EnvironmentCheckerSdk8  extends EnvironmentChecker {

	private static final String LOG_TAG = "EnvChecker8";

	public EnvironmentCheckerSdk8(Context ctx) {
		super();
		this.ctx = ctx;
	}
	
	@Override
	public File getRetroCameraRoot() {
		File toReturn = null;
		if (ctx != null) {
			String storage_state = Environment.getExternalStorageState();
			Constants.log(LOG_TAG, "storeFile: " + storage_state);
			if (Environment.MEDIA_MOUNTED.equals(storage_state)) {
				if (Constants.isUseDefaultCameraFolder(ctx)) {
	    			File extStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	    			toReturn = new File(extStorage, "retroCamera");
				}
				else {
					File extStorage = Environment.getExternalStorageDirectory();
	    			toReturn = new File(extStorage,"retroCamera");
				}
			 }
		}
		return toReturn;
	}

	/**
	 * Only the given path is scanned, with no MIME type and no completion callback, so the call
	 * returns without waiting for the scan.
	 */
	@Override
	public void notifyMediaScanner(String name) {
		//in sdk 8 we have MediaScannerConnection which we can use to inform OS on new media added
		MediaScannerConnection.scanFile(ctx, new String[]{name}, null, null);
	}

	
	@Override
	public int getDisplayOrientation() {
		WindowManager windowMgr = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		// getRotation returns one of the Surface rotation constants, 0 to 3 for 0, 90, 180 and 270
		// degrees.
		return windowMgr.getDefaultDisplay().getRotation();
	}

	
	//we can store into default picture folder in this sdk
	@Override
	public boolean canStoreIntoDefaultPictureFolder() {
		return true;
	}

	
	//return location of photos dir in SDK 8
	public File getDefaultPhotoLocation() {
		File toReturn = null;
		if (ctx != null) {
			String storage_state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(storage_state)) {
				File extStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				toReturn = new File(extStorage, "retroCamera_original");
			 }
		}
		return toReturn;
	}
	
	
	@Override
	public boolean canDoNative() {
		//yes we can
		return true;	
	}

}
