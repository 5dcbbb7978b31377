/*
 * Base for camera parameter helpers that read supported sizes and modes from Camera.Parameters and
 * write the user's stored choices back into them. getCorrectCameraSettings picks the subclass by
 * SDK level. Callers then run every query and setter on that object against a Camera.Parameters
 * instance.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import java.util.Vector;

import org.brivinia.android.tools.vintagecam.model.StringProperty;
import org.brivinia.android.tools.vintagecam.model.TwoIntProperty;

/**
 * api compability class
 */
public abstract class CameraSettings {

	protected Context ctx;
	
	protected CameraSettings(Context ctx) {
		this.ctx = ctx;
	}
	
	public static CameraSettings getCorrectCameraSettings(Context ctx) {
		// Level 3 is kept if parsing fails, which yields CameraSettingsSdkDefault. Levels 5 to 7
		// give CameraSettingsSdk5 and 8 or higher give CameraSettingsSdk8; for example, "7"
		// selects CameraSettingsSdk5.
		int sdkVersion = 3;
		try {
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (Exception e) {
			
		}
		
		if (sdkVersion < 5) {
			return new CameraSettingsSdkDefault(ctx);
		} else if (sdkVersion < 8) {
			return new CameraSettingsSdk5(ctx);
		} else if (sdkVersion >= 8) {
			return new CameraSettingsSdk8(ctx);
		} else {
			return new CameraSettingsSdkDefault(ctx);
		}
	}
	
	/**
	 * check if there is a supported picture size with the ratio of the given preview size
	 */
	public abstract boolean checkIfPreviewRatioHasPictureRatio(Camera.Parameters params, int previewWidth, int previewHeight);
	
	/**
	 * CameraSettingsSdk5 fills val1 with the width and val2 with the height.
	 */
	public abstract Vector<TwoIntProperty> getAvailablePreviewSizes(Camera.Parameters params);
	public abstract Vector<TwoIntProperty> getAvailablePictureSizes(Camera.Parameters params);
	public abstract void setJpgQuality(int qualityFactor, Camera.Parameters params);
	public abstract Vector<StringProperty> getAvailableFlashModes(Camera.Parameters params);
	/**
	 * The set methods take no value. CameraSettingsSdk5 reads the chosen mode from Storage and
	 * writes it into params.
	 */
	public abstract void setSelectedFlashMode(Camera.Parameters params);
	public abstract Vector<StringProperty> getAvailableFocusModes(Camera.Parameters params);
	public abstract void setSelectedFocusMode(Camera.Parameters params);
	public abstract Vector<StringProperty> getAvailableIsoModes(Camera.Parameters params);
	public abstract void setSelectedIsoMode(Camera.Parameters params);
	
	public abstract void setWhiteBalanceAuto(Camera.Parameters params);
	public abstract void setAntiBandingAuto(Camera.Parameters params);
	
	public abstract boolean isAutoFocusOff(Camera.Parameters params);
	public abstract boolean isZoomSupported(Camera.Parameters params);
	public abstract int getZoom(Camera.Parameters params);
	public abstract void setZoom(Camera.Parameters params, int zoom);

	public abstract boolean isInAutoFocusMode(Camera.Parameters params);
}
