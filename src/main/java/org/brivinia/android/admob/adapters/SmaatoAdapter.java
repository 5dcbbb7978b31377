/*
 * Bridges AdMob custom-event banner mediation to a Smaato BannerView: each request builds a new
 * view, fills its ad and user settings from the current device location and the request keywords,
 * and starts one asynchronous load. The view is handed back to AdMob only from the receive
 * callback, so the listener gets it once a banner has arrived.
 */
package org.brivinia.android.admob.adapters;

import android.app.Activity;
import android.location.Location;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.AdType;
import com.smaato.soma.BannerView;
import com.smaato.soma.ReceivedBannerInterface;

import java.util.Set;

import org.brivinia.android.tools.vintagecam.LocationService;

public class SmaatoAdapter implements CustomEventBanner {

	@Override
	public void requestBannerAd(final CustomEventBannerListener listener,
			final Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest mediationAdRequest) {
		 
		final BannerView bv = new BannerView(activity); 
		// placeholder Smaato publisher and adspace ids
		bv.getAdSettings().setPublisherId(0);
		bv.getAdSettings().setAdspaceId(0);
		
		// Location is optional; without a fix the latitude and longitude settings are left
		// untouched.
		Location location = LocationService.getInstance(activity).getCurLocation();
		
		if (location != null){
			bv.getUserSettings().setLatitude(location.getLatitude());
			bv.getUserSettings().setLongitude(location.getLongitude());
		}
		
		bv.getAdSettings().setAdType(AdType.ALL);

		// Each keyword is followed by a comma, so the keywords {"a","b"} become "a,b,", and an
		// empty set gives an empty keyword list.
		StringBuilder sb = new StringBuilder();
		Set<String> words = mediationAdRequest.getKeywords();
		for (String word : words){
			sb.append(word).append(",");
		}

		bv.getUserSettings().setKeywordList(sb.toString());
		// Auto reload stays off, so this view loads only through the explicit call at the end of
		// this method.
		bv.setAutoReloadEnabled(false);
		
		bv.addAdListener(new AdListenerInterface() { 
			
			@Override
			public void onReceiveAd(AdDownloaderInterface adDownloader,
					ReceivedBannerInterface banner) {
				listener.onReceivedAd(bv);
			}
		});
		
		bv.asyncLoadNewBanner();
	}
}
