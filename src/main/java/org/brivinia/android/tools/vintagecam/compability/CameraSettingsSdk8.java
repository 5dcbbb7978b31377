/*
 * Adds real zoom support to CameraSettingsSdk5 by asking params whether zoom exists.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.content.Context;
import android.hardware.Camera.Parameters;

public class CameraSettingsSdk8 extends CameraSettingsSdk5 {

	public CameraSettingsSdk8(Context ctx) {
		super(ctx);
	}

	@Override
	public boolean isZoomSupported(Parameters params) {
		return params.isZoomSupported();
	}

	@Override
	public int getZoom(Parameters params) {
		return params.isZoomSupported() ? params.getZoom() : 0;
	}
	
	public void setZoom(Parameters params, int zoom) {
		// Clamps the request to 0 through getMaxZoom(); with a maximum of 30, a request of 40
		// becomes 30 and -5 becomes 0. Nothing is set when zoom is unsupported.
		int clampedZoom = Math.min(Math.max(zoom, 0), params.getMaxZoom());
		if (params.isZoomSupported()) {
			params.setZoom(clampedZoom);
		}
	}
	
	
}
