package org.brivinia.android.tools.vintagecam.compability;

import android.content.Context;
import android.os.Build;

import java.io.File;

public abstract class EnvironmentChecker {

	protected Context ctx;
	
	/**
	 * SDK 8 and up gets the Sdk8 checker, everything else the default; an unparsable SDK string
	 * counts as 3.
	 */
	public static EnvironmentChecker getCorrectEnvironmentChecker(Context ctx) {
		int version = 3;
		try {
			version  = Integer.valueOf(Build.VERSION.SDK);
		}
		catch (Exception e) {
			//ok, we stay with default 3
		}
		if (version < 8) {
			return new EnvironmentCheckerDefault(ctx);
		}
		else if (version >= 8) {
			return new EnvironmentCheckerSdk8(ctx);
		}
		else {
			return new EnvironmentCheckerDefault(ctx);			
		}
	}
	
	//can we store into the default picture folder
	public abstract boolean canStoreIntoDefaultPictureFolder();
	
	//method to return file with retroCamera dir, or null if storage is not available
	public abstract File getRetroCameraRoot();
	
	//notify media scanner on new file added using correct method for this sdk
	public abstract void notifyMediaScanner(String name);

	//return current display orientation
	public abstract int getDisplayOrientation();

	//try to figure out path to store DCIM pictures
	public abstract File getDefaultPhotoLocation();

	//can we use native mode or not
	public abstract boolean canDoNative();
}
