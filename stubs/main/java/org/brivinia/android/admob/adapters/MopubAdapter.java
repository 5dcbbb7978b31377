// Stand-in for the MoPub mediation adapter: this paid build shows no ads, so there is no view to destroy.
package org.brivinia.android.admob.adapters;

public class MopubAdapter {
	public static void onDestroyLastView() {
	}
}
