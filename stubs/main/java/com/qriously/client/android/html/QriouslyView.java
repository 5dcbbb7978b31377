// Stand-in for the Qriously SDK's ad view: an empty view that never fetches an ad; this paid build shows none.
package com.qriously.client.android.html;

import android.content.Context;
import android.view.View;

public class QriouslyView extends View {
	public QriouslyView(Context context, String appId, boolean testing) {
		super(context);
	}

	public void setBannerSize(int size) {
	}

	public void setListener(QriouslyStatusListener listener) {
	}

	public void requestFreshAd() {
	}
}
