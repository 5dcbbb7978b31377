// Stand-in for the AdMob SDK's AdSize: this paid build never shows ads.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
