/*
 * Answers whether compass and location exist by asking PackageManager.hasSystemFeature for the
 * matching feature constants; the factory picks it for level 5 and above.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.content.pm.PackageManager;

public class CheckPackageManagerSdk5 extends CheckPackageManager {
	@Override
	public boolean hasCompass(PackageManager packageManager) {
		return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
	}

	@Override
	public boolean hasLocation(PackageManager packageManager) {
		return packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION);
	}

}
