/*
 * Picks the package-manager checker for the running platform. The SDK string is parsed as a number
 * and a parse failure keeps the fallback of 3. Levels below 5 get the default class and all others
 * the Sdk5 one.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.content.pm.PackageManager;
import android.os.Build;

public abstract class CheckPackageManager {

	public static CheckPackageManager getCorrectOne() {
		int version = 3;
		try {
			version  = Integer.valueOf(Build.VERSION.SDK);
		}
		catch (Exception e) {
			//ok, we stay with default 3
		}
		if (version < 5) {
			return new CheckPackageManagerDefault();
		}
		else {
			return new CheckPackageManagerSdk5();
		}
	}

	public abstract boolean hasLocation(PackageManager packageManager);
	public abstract boolean hasCompass(PackageManager packageManager);
	
}
