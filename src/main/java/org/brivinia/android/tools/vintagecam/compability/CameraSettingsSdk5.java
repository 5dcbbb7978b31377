/*
 * Implements camera settings on the Camera.Parameters API for sizes, flash and focus modes, ISO,
 * white balance and antibanding, while reporting zoom as unsupported. Supported sizes and modes
 * become TwoIntProperty or StringProperty objects named after their kind. The setSelected methods
 * read the stored choice under the same name back from Storage and apply it to params. Changes
 * stay in the passed Parameters object until it is applied to a camera.
 */
package org.brivinia.android.tools.vintagecam.compability;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import java.util.List;
import java.util.Vector;

import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Storage;
import org.brivinia.android.tools.vintagecam.model.StringProperty;
import org.brivinia.android.tools.vintagecam.model.TwoIntProperty;

public class CameraSettingsSdk5 extends CameraSettings {

	private static final String LOG_TAG = "CAMSET5";
	
	public CameraSettingsSdk5(Context ctx) {
		super(ctx);
	}

	public Vector<TwoIntProperty> getAvailablePreviewSizes(Camera.Parameters params) {
		Vector<TwoIntProperty> toReturn = new Vector<TwoIntProperty>();
		List<Size> sizes = params.getSupportedPreviewSizes();
		// A null list falls back to a single 320 by 240 entry, so the caller still receives one
		// size.
		if (sizes == null) {
			Constants.log(LOG_TAG,  "error, preview sizes null setting to hard values");
			TwoIntProperty p = new TwoIntProperty();
			p.name = "preview-sizes";
			float scale = BitmapDensity.getCorrectBitmapDensity(ctx).getDensityScale();
			if (scale < 1) {
				p.val1 = 320;
				p.val2 = 240;
			} else if (scale > 1) {
				p.val1 = 320;
				p.val2 = 240;
			} else {
				p.val1 = 320;
				p.val2 = 240;
			}
			toReturn.add(p);
			return toReturn;
		}
		for (Size s : sizes) {
			TwoIntProperty p = new TwoIntProperty();
			p.val1 = s.width;
			p.val2 = s.height;
			p.name = "preview-sizes";
			toReturn.add(p);
		}
		return toReturn;
	}
	
	public Vector<TwoIntProperty> getAvailablePictureSizes(Camera.Parameters params) {
		Vector<TwoIntProperty> toReturn = new Vector<TwoIntProperty>();
		List<Size> sizes = params.getSupportedPictureSizes();
		// A null list yields a single 1024 by 768 entry instead.
		if (sizes == null) {
			Constants.log(LOG_TAG,  "error, picture sizes null setting to hard values");
			TwoIntProperty p = new TwoIntProperty();
			p.val1 = 1024;
			p.val2 = 768;
			p.name = "picture-sizes";
			toReturn.add(p);
			return toReturn;
		}
		for (Size s : sizes) {
			TwoIntProperty p = new TwoIntProperty();
			p.val1 = s.width;
			p.val2 = s.height;
			p.name = "picture-sizes";
			toReturn.add(p);
		}
		return toReturn;
	}
	
	public void setJpgQuality(int qualityFactor, Parameters params ) {
		params.setJpegQuality(100);
	}
	
	@Override
	public Vector<StringProperty> getAvailableFlashModes(Parameters params) {
		Vector<StringProperty> toReturn = new Vector<StringProperty>();
		List<String> modes = params.getSupportedFlashModes();
		if (modes == null) {
			return toReturn;
		}
		for (String s : modes) {
			StringProperty sp = new StringProperty();
			sp.value = s;
			// "flash-modes" is also the key that setSelectedFlashMode asks Storage for, so the two
			// strings must stay equal; the same holds for "focus-modes".
			sp.name = "flash-modes";
			// selected is true only for the entry equal to the current flash mode, and false for
			// every entry when no mode is set.
			sp.selected = (params.getFlashMode() != null && params.getFlashMode().equals(s));
			toReturn.add(sp);
		}
		return toReturn;
	}
	
	public void setSelectedFlashMode(Parameters params) {
		// Takes the first property Storage returns for this key with the true argument. A null or
		// empty result leaves the flash mode unchanged.
		Vector<StringProperty> properties = Storage.getInstance(ctx).getStringProperties("flash-modes", true);
		if (properties != null && properties.size() > 0) {
			params.setFlashMode(properties.elementAt(0).value);
		}

	}
	
	public Vector<StringProperty> getAvailableFocusModes(Parameters params) {
		Vector<StringProperty> toReturn = new Vector<StringProperty>();
		List<String> modes = params.getSupportedFocusModes();
		if (modes == null) {
			return toReturn;
		}
		for (String s : modes) {
			StringProperty sp = new StringProperty();
			sp.value = s;
			sp.name = "focus-modes";
			sp.selected = (params.getFocusMode() != null && params.getFocusMode().equals(s));
			toReturn.add(sp);
		}
		return toReturn;
	}
	
	public void setSelectedFocusMode(Parameters params) {
		Vector<StringProperty> properties = Storage.getInstance(ctx).getStringProperties("focus-modes", true);
		if (properties != null && properties.size() > 0) {
			params.setFocusMode(properties.elementAt(0).value);
		}
	}
	
	
	@Override
	public Vector<StringProperty> getAvailableIsoModes(Parameters params) {
		// ISO modes are not read from params; whatever Storage holds under "iso-modes" is returned
		// as is.
		return Storage.getInstance(ctx).getStringProperties("iso-modes", false);
	}
	
	@Override
	public void setSelectedIsoMode(Parameters params) {
		Vector<StringProperty> properties = Storage.getInstance(ctx).getStringProperties("iso-modes", true);
		if (properties != null && properties.size() > 0) {
			// Written as the raw parameter named iso, because Camera.Parameters has no typed
			// setter for it.
			params.set("iso", properties.elementAt(0).value);
		}
	}
	
	@Override
	public void setWhiteBalanceAuto(Parameters params) {
		// Auto is set only when the supported list contains it. A null list, or one without auto,
		// leaves the setting as it was.
		List<String> modes = params.getSupportedWhiteBalance();
		if (modes == null) {
			return;
		}
		for (String s : modes) {
			if (s.equals(Parameters.WHITE_BALANCE_AUTO)) {
				params.setWhiteBalance(Parameters.WHITE_BALANCE_AUTO);
				break;
			}
		}
	}
	
	public void setAntiBandingAuto(Parameters params) {
		List<String> modes = params.getSupportedAntibanding();
		if (modes == null) {
			return;
		}
		for (String s : modes) {
			if (s.equals(Parameters.ANTIBANDING_AUTO)) {
				params.setAntibanding(Parameters.ANTIBANDING_AUTO);
				break;
			}
		}
	}
	
	@Override
	public boolean isAutoFocusOff(Camera.Parameters params) {
		// True for any non-null mode other than auto, including macro, and false for a null mode.
		// isInAutoFocusMode treats both macro and null as auto, so the two methods are not
		// opposites.
		return params.getFocusMode() != null && !params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO);
	}
	
	@Override
	public boolean isZoomSupported(Camera.Parameters params) {
		return false;
	}
	
	@Override
	public int getZoom(Camera.Parameters params) {
		return 0;
	}
	@Override
	public void setZoom(Camera.Parameters params, int zoom) {
		// do nothing
	}

	@Override
	public boolean checkIfPreviewRatioHasPictureRatio(Camera.Parameters params, int previewWidth, int previewHeight) {
		List<Size> sizes = params.getSupportedPictureSizes();
		// Ratios are height over width. A 640 by 480 preview gives 0.75 and matches a 2048 by 1536
		// picture size, also 0.75, because the difference is under 0.05. A previewWidth of 0 gives
		// infinity or NaN, which matches no size.
		float toCheck = ((float)previewHeight) / ((float)previewWidth);
		if (sizes == null) {
			return false;
		}
		for (Size s : sizes) {
			float thisRatio = ((float)s.height) / ((float)s.width);
			// -- needs at least a height/width of 1000
			if (s.height < 1000 || s.width < 1000) {
				// For example, 1280 by 720 is skipped because its height is below 1000.
				continue;
			}
			if (Math.abs(toCheck - thisRatio) < 0.05f) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isInAutoFocusMode(Camera.Parameters params) {
		return params.getFocusMode() == null || params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) || params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO);
	}
	
	
}
