/*
 * Supplies camera settings on the default platform path by reading lists of preview sizes, picture
 * sizes and flash, focus and ISO modes from the app's Storage instead of from the passed
 * Camera.Parameters, which most getters ignore. Setters for flash, focus and ISO read the stored
 * list with the flag set to true. They take its first entry and write it into the parameters under
 * the matching key. Zoom is reported as unsupported, with zoom 0 and a setter that does nothing,
 * and autofocus mode is always reported as on.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.content.Context;
import android.hardware.Camera;

import java.util.Vector;

import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Storage;
import org.brivinia.android.tools.vintagecam.model.StringProperty;
import org.brivinia.android.tools.vintagecam.model.TwoIntProperty;

public class CameraSettingsSdkDefault extends CameraSettings {

	private final static String LOG_TAG = "CAMSETDEFAULT";
	
	
	
	public CameraSettingsSdkDefault(Context ctx) {
		super(ctx);
		
	}
	
	
	/**
	 * Ignores params and takes sizes from the "preview-sizes" entry in Storage. The picture-size
	 * ratio check below reads "picture-sizes" the same way.
	 */
	public Vector<TwoIntProperty> getAvailablePreviewSizes(Camera.Parameters params) {
		return Storage.getInstance(ctx).getTwoIntProperties("preview-sizes", false);
	}
	
	public Vector<TwoIntProperty> getAvailablePictureSizes(Camera.Parameters params) {
		return Storage.getInstance(ctx).getTwoIntProperties("picture-sizes", false);
	}
	
	
	public void setJpgQuality(int quality, Camera.Parameters params) {
		try {
			params.set("jpeg-quality", 100);
			Constants.log(LOG_TAG, "setupparams quality set");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Vector<StringProperty> getAvailableFlashModes(Camera.Parameters params) {
		return Storage.getInstance(ctx).getStringProperties("flash-modes", false);
	}
	
	public void setSelectedFlashMode(Camera.Parameters params) {
		Vector<StringProperty> properties = Storage.getInstance(ctx).getStringProperties("flash-modes", true);
		// With a null or empty stored list the flash mode in params is left as it was, and the
		// focus and ISO setters follow the same rule.
		if (properties != null && properties.size() > 0)  {
			params.set("flash-mode", properties.elementAt(0).value);
		}
	}
	
	
	public Vector<StringProperty> getAvailableFocusModes(Camera.Parameters params) {
		return Storage.getInstance(ctx).getStringProperties("focus-modes", false);
	}
	
	public void setSelectedFocusMode(Camera.Parameters params) {
		Vector<StringProperty> properties = Storage.getInstance(ctx).getStringProperties("focus-modes", true);
		if (properties != null && properties.size() > 0)  {
			params.set("focus-mode", properties.elementAt(0).value);
		}
	}
	
	public Vector<StringProperty> getAvailableIsoModes(Camera.Parameters params) {
		return Storage.getInstance(ctx).getStringProperties("iso-modes", false);
	}
	
	public void setSelectedIsoMode(Camera.Parameters params) {
		Vector<StringProperty> properties = Storage.getInstance(ctx).getStringProperties("iso-modes", true);
		if (properties != null && properties.size() > 0)  {
			params.set("iso", properties.elementAt(0).value);
		}
	}
	
	public void setWhiteBalanceAuto(Camera.Parameters params) {
		// The supported-values string is tested by substring, so any entry containing "auto"
		// enables it. When the key is absent, params stay unchanged.
		if (params.get("whitebalance-values") != null &&
			params.get("whitebalance-values").contains("auto")) {
			params.set("whitebalance", "auto");
		}		
	}
	
	public void setAntiBandingAuto(Camera.Parameters params) {
		//we dont have this info
	}
	
	public boolean isAutoFocusOff(Camera.Parameters params) {
		boolean toReturn = false;
		Vector<StringProperty> selectedFocusModes = Storage.getInstance(ctx).getStringProperties("focus-modes", true);
		// Only a present first selected focus mode whose value lacks "auto" counts as off.
		// "infinity" gives true, "auto" or "continuous-auto" give false, and an empty list gives
		// false.
		if (selectedFocusModes != null && selectedFocusModes.size() > 0 && selectedFocusModes.elementAt(0) != null && selectedFocusModes.elementAt(0).value != null) {
			if (!selectedFocusModes.elementAt(0).value.contains("auto")) {
				toReturn = true;
			}
		}
		return toReturn;
	}
	
	
	public boolean isZoomSupported(Camera.Parameters params) {
		return false;
	}
	
	
	public int getZoom(Camera.Parameters params) {
		return 0;
	}
	
	public void setZoom(Camera.Parameters params, int val) {
		//no-op
	}

	
	public boolean checkIfPreviewRatioHasPictureRatio(Camera.Parameters params, int vw, int vh) {
		boolean toReturn = false;
		Vector<TwoIntProperty> pictureSizes = Storage.getInstance(ctx).getTwoIntProperties("picture-sizes", false);
		// Both ratios are height over width. For example, preview 800x480 gives 0.6, so picture
		// 2048x1536 (0.75) misses and 2560x1536 (0.6) matches.
		float toCheck = (float)vh/(float)vw;
		for (TwoIntProperty pictureSize : pictureSizes) {
			float thisRatio = (float)pictureSize.val2/(float)pictureSize.val1;
			// Picture sizes under 1000 in either dimension are skipped, and a match needs a ratio
			// difference below 0.05. The loop stops at the first match.
			if (pictureSize.val1 >= 1000 && pictureSize.val2 >= 1000) {
				if (Math.abs(toCheck - thisRatio) < 0.05f) {
					toReturn = true;
					break;
				}
			}
		}
		return toReturn;
	}


	public boolean isInAutoFocusMode(Camera.Parameters params) {
		//always true so focusing is never prevented
		return true;
	}
}
