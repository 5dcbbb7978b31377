// Stand-in for the Qriously SDK's listener interface: this paid build never shows ads.
package com.qriously.client.android.html;

public interface QriouslyStatusListener {
	void onQuestionAvailable();

	void onNoFill(int code, String message);

	void onNewAdReceived();
}
