/*
 * Reports compass and location as present without asking PackageManager; the factory picks it for
 * levels below 5.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.content.pm.PackageManager;

public class CheckPackageManagerDefault extends CheckPackageManager {
	@Override
	public boolean hasCompass(PackageManager packageManager) {
		return true;
	}
	@Override
	public boolean hasLocation(PackageManager packageManager) {
		return true;
	}
}
