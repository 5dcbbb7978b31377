// Stand-in for the AdMob SDK's AdRequest: this paid build never shows ads, so nothing is requested.
package com.google.ads;

import android.location.Location;

public class AdRequest {
	public void setLocation(Location location) {
	}

	public void addKeyword(String keyword) {
	}
}
