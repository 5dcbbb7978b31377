/*
 * Shows a live camera preview inside a fixed rectangle of the screen and saves captured JPEG
 * pictures to storage. The constructor opens the camera and sizes and positions this view; the
 * surface callbacks then attach the preview display, apply camera parameters and start the preview
 * once the surface reaches the computed size, and stop and release the camera when the surface is
 * destroyed. takePicture optionally autofocuses, then hands the JPEG to mPictureCallback, which
 * writes a file and passes its path and the visible width fraction to the CameraImageListener. The
 * cameraReleased flag shared by these paths keeps a capture from reaching a camera that
 * surfaceDestroyed has already released.
 */
package org.brivinia.android.tools.vintagecam.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.brivinia.android.tools.vintagecam.compability.BitmapDensity;
import org.brivinia.android.tools.vintagecam.compability.CameraSettings;
import org.brivinia.android.tools.vintagecam.compability.EnvironmentChecker;
import org.brivinia.android.tools.vintagecam.model.CameraImageListener;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.TwoIntProperty;
import org.brivinia.android.tools.vintagecam.model.effect.BaerblEffect;
import org.brivinia.android.tools.vintagecam.model.effect.Effect;
import org.brivinia.android.tools.vintagecam.payed.R;

/**
 * Acts as its own SurfaceHolder callback, so the order of surfaceCreated, surfaceChanged and
 * surfaceDestroyed drives camera setup and teardown.
 */
public class CameraOverlay extends SurfaceView implements SurfaceHolder.Callback {

	public static final String	LOG_TAG					= "CAMERAOVERLAY";

	/**
	 * Opened in the constructor, then released and set to null in surfaceDestroyed; all parameter
	 * changes and captures go through it.
	 */
	private Camera				camera;

	private Context				ctx;
	private View				parent;
	private CameraImageListener	listener;

	/**
	 * Picture size chosen in setCameraParams and passed to setPictureSize; stays 0 until a
	 * matching size or a fixed fallback sets it.
	 */
	private int					outputPicWidth;
	private int					outputPicHeight;
	/**
	 * Size the view is laid out at; surfaceChanged starts the camera only when the surface reports
	 * exactly these values.
	 */
	private int					surfacePreviewWidth;
	private int					surfacePreviewHeight;

	// hold the original orientation, as returned from the camera
	private int					originalPreviewWidth;

	// hold the original orientation, as returned from the camera
	private int					originalPreviewHeight;

	/**
	 * Share of the laid-out surface width that the target rectangle shows, e.g. 160 / 200 = 0.8;
	 * handed to the listener with every picture result.
	 */
	private float				visibleWidthPercentage;

	/**
	 * Chooses which effect's preview rectangle Effect.getPreviewRectForScale returns.
	 */
	private int					cameraEffect			= Effect.BAERBL_CAMERA;

	/**
	 * Guards calculateLayoutPositionAndWidth so the layout is computed once, from the constructor
	 * or from the first surfaceChanged.
	 */
	private boolean				positionCalculated		= false;
	/**
	 * Screen density scale factor, used to scale the fallback preview rectangle.
	 */
	private float				densityScaling;

	/*
	 * on some devices the preview is reversed, so width and height are
	 * swapped when setting the preview size
	 */
	private boolean					reversePreview					= false;
	/**
	 * Set in the constructor from a preference or a device model match.
	 */
	private boolean						fixToDefaultRes			= false;

	/**
	 * Plays the shutter sound; passed to each Camera.takePicture call.
	 */
	private android.hardware.Camera.ShutterCallback	shutter;

	/**
	 * Set in surfaceDestroyed before the preview is stopped; takePicture and the autofocus
	 * callback check it and call mPictureCallback with null instead of using the camera.
	 */
	private boolean							cameraReleased	= false;

	/**
	 * True only when Camera.open returned without throwing; surfaceCreated shows an error toast
	 * otherwise.
	 */
	private boolean							cameraOpened	= false;

	public CameraOverlay(Context context, CameraImageListener listener,
			final SoundPool sp, final int shutterSound, int cameraEffect,
			View parent) {
		super(context);
		this.ctx = context;
		this.cameraEffect = cameraEffect;
		this.parent = parent;
		// The density scale must be known before calculateLayoutPositionAndWidth runs at the end
		// of the constructor, since the fallback rectangle is scaled by it.
		densityScaling = BitmapDensity.getCorrectBitmapDensity(context)
				.getDensityScale();

		Constants.log(LOG_TAG, "constructing for: " + Build.BRAND + ":"
				+ Build.MODEL + ", on SDK: " + Build.VERSION.SDK);
		Constants.log(LOG_TAG, "density scaling: " + densityScaling);
		Constants.log(LOG_TAG, "small screen: " + Effect.IS_SMALL_SCREEN_LAYOUT);

		/*
		 * check for device specific modifications
		 */
		if (Build.MODEL != null) {
			// The preference is checked first; otherwise a fixed list of device model strings is
			// matched case-insensitively, and any hit sets fixToDefaultRes.
			if (Constants.isFixToDefaultRes(ctx)) {
				fixToDefaultRes = true;
			} else if (Build.MODEL.equalsIgnoreCase("GT-I9000")) {
				fixToDefaultRes = true;
			} else if (Build.MODEL.equalsIgnoreCase("GT-I9000T")) {
				fixToDefaultRes = true;
			} else if (Build.MODEL.equalsIgnoreCase("GT-I9000B")) {
				fixToDefaultRes = true;
			} else if (Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I897")) {
				fixToDefaultRes = true;
			} else if (Build.MODEL.equalsIgnoreCase("SGH-T959")) {
				fixToDefaultRes = true;
			} else if (Build.MODEL.equalsIgnoreCase("GT-I9000M")) {
				fixToDefaultRes = true;
			} else if (Build.MODEL.equalsIgnoreCase("SPH-D700")) {
				fixToDefaultRes = true;
			} else if (Build.MODEL.equalsIgnoreCase("SHW-M110S")) {
				fixToDefaultRes = true;
			} else if (Build.MODEL.equalsIgnoreCase("SCH-I500")) {
				fixToDefaultRes = true;
			} else if (Build.MODEL.equalsIgnoreCase("SCH-I800")) {
				fixToDefaultRes = true;
			} else if (Build.MODEL.equalsIgnoreCase("GT-P1000")) {
				fixToDefaultRes = true;
			} else if (Build.MODEL.equalsIgnoreCase("SC-02B")) {
				fixToDefaultRes = true;
			}

			// Checked apart from the chain above, so reversePreview is set for this model whatever
			// fixToDefaultRes holds.
			if (Build.MODEL.equalsIgnoreCase("SHW-M100S")) {
				reversePreview = true;
			}
		}
		this.listener = listener;
		ctx = context;

		// The push-buffers surface type is what camera preview requires on older Android versions.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registering here makes the surface callbacks below run for this view's own surface.
		getHolder().addCallback(this);

		// Sound plays only when a SoundPool was supplied and the sound preference is on, at full
		// volume on both channels, priority 20, no loop and normal rate.
		shutter = new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
				if (sp != null && Constants.isSound(ctx))
					sp.play(shutterSound, 1.0f, 1.0f, 20, 0, 1.0f);
			}
		};

		// If open throws, cameraOpened stays false and the layout calculation is attempted again
		// in the first surfaceChanged.
		try {
			camera = android.hardware.Camera.open();
			calculateLayoutPositionAndWidth();
			cameraOpened = true;
		} catch (Exception e) {
			Constants.log(LOG_TAG, "error openeing camera: " + e);
		}
	}

	/**
	 * Starts a capture whose result always arrives through mPictureCallback, either from the
	 * camera or by a direct call with null data.
	 */
	public void takePicture() {

		Constants.log(LOG_TAG, "takePicture called");

		// The two mute calls pair up: system sound is muted here when sound is off, and the
		// picture callback always unmutes it, whether or not this call muted it; a skipped or failed
		// capture calls it without data.
		System.gc();

		// A failure to mute is only logged; the capture still goes ahead.
		if (!Constants.isSound(ctx)) {
			try {
				AudioManager aMgr = (AudioManager) ctx
						.getSystemService(Context.AUDIO_SERVICE);
				aMgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);
			} catch (Exception e) {
				Constants.log(LOG_TAG, "unable to disable audio: " + e);
			}
		}

		// The branch depends on the camera's current parameters, so the focus mode applied in
		// setCameraParams decides whether autofocus runs first.
		try {
			if (CameraSettings.getCorrectCameraSettings(ctx)
					.isInAutoFocusMode(camera.getParameters())) {
				Constants.log(LOG_TAG, "autofocusing camera");

				// The picture is taken from inside the focus callback whether or not focusing
				// succeeded; the success flag is not checked.
				camera.autoFocus(new android.hardware.Camera.AutoFocusCallback() {

					public void onAutoFocus(boolean success, Camera camera) {
						Constants.log(LOG_TAG, "focused");
						// The camera may have been released while focusing, so the flag is checked
						// again here and not only before autoFocus.
						if (!cameraReleased)
							camera.takePicture(shutter, null, mPictureCallback);
						else
							mPictureCallback.onPictureTaken(null, camera);
					}
				});
			} else {
				Constants.log(LOG_TAG, "direct shuter camera");
				if (!cameraReleased)
					camera.takePicture(shutter, null, mPictureCallback);
				else
					mPictureCallback.onPictureTaken(null, camera);
			}
		} catch (RuntimeException e) {
			// A RuntimeException from reading parameters, autofocus or the first takePicture lands
			// here; one more capture without focusing is tried, and if that throws too an error
			// toast is shown and the callback gets null.
			Constants.log(LOG_TAG, "error autofoxcusing camera: " + e);
			if (!cameraReleased) {
				try {
					camera.takePicture(shutter, null, mPictureCallback);
				} catch (Exception exe) {
					Toast.makeText(ctx, ctx.getString(R.string.error_opening_cam),
							Toast.LENGTH_LONG).show();
					exe.printStackTrace();
					mPictureCallback.onPictureTaken(null, camera);
				}
			} else {
				mPictureCallback.onPictureTaken(null, camera);
			}

			Constants
					.log(LOG_TAG,
							"error on focus/take pic, maybe camera was already released?");
			Constants.log(LOG_TAG, "error: " + e);
		}
	}

	/**
	 * Attaches the preview display only; parameters and the preview start wait for surfaceChanged,
	 * which knows the surface size.
	 */
	public void surfaceCreated(SurfaceHolder holder) {

		Constants.log(LOG_TAG, "surface created called");

		// Without an opened camera there is nothing to attach, so only an error toast is shown.
		if (this.cameraOpened) {
			Constants.log(LOG_TAG, "surface created: " + camera);
			try {
				camera.setPreviewDisplay(getHolder());
				Constants.log(LOG_TAG, "surface created, set previewhOlder done");
			} catch (Throwable t) {
				Constants.log(LOG_TAG,
						"surface created, cannot set previewholder: " + t);
				t.printStackTrace();
			}
		} else {
			Toast.makeText(ctx, ctx.getString(R.string.error_opening_cam),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * calculate the position and correct preview size for the preview (which
	 * will be shown through a surface)
	 */
	private void calculateLayoutPositionAndWidth() {
		// Runs at most once; positionCalculated is set after the try, so even a failed attempt is
		// not repeated.
		if (!positionCalculated) {

			try {
				Camera.Parameters params = camera.getParameters();

				Constants.parseCameraParameters(ctx, params);

				int PREVIEW_TOP, PREVIEW_LEFT, PREVIEW_WIDTH, PREVIEW_HEIGHT;

				// Yields top, left, width and height of the visible preview area already scaled
				// for density; null falls back to BaerblEffect's normal rectangle, scaled here.
				int[] rect = Effect.getPreviewRectForScale(densityScaling,
						cameraEffect);

				if (rect == null) {
					rect = new int[4];
					rect[0] = (int) (BaerblEffect.PREVIEW_RECT_NORMAL[0] * densityScaling);
					rect[1] = (int) (BaerblEffect.PREVIEW_RECT_NORMAL[1] * densityScaling);
					rect[2] = (int) (BaerblEffect.PREVIEW_RECT_NORMAL[2] * densityScaling);
					rect[3] = (int) (BaerblEffect.PREVIEW_RECT_NORMAL[3] * densityScaling);
				}

				PREVIEW_TOP = rect[0];
				PREVIEW_LEFT = rect[1];
				PREVIEW_WIDTH = rect[2];
				PREVIEW_HEIGHT = rect[3];

				Constants.log(LOG_TAG, "preview size: " + PREVIEW_TOP + "/"
						+ PREVIEW_LEFT + "/" + PREVIEW_WIDTH + "/"
						+ PREVIEW_HEIGHT);

				// closestW starts above any real width, so the first size that passes the checks
				// below is taken.
				int closestW = 1000000;
				int closestH = 100000;

				CameraSettings cs = CameraSettings.getCorrectCameraSettings(ctx);
				Vector<TwoIntProperty> previews = cs
						.getAvailablePreviewSizes(params);

				// Without a preview size list a fixed 320x240 is used.
				if (previews == null || previews.size() == 0) {
					Constants
							.log(LOG_TAG,
									"unable to get preview values, setting static to 320x240");
					closestW = 320;
					closestH = 240;
				} else {
					Constants.log(LOG_TAG,
							"checking preview sizes: " + previews.size());
					for (TwoIntProperty size : previews) {
						Constants
								.log(LOG_TAG,
										"calc testing: "
												+ size.val1
												+ "/"
												+ size.val2
												+ "//"
												+ (size.val1 >= PREVIEW_WIDTH)
												+ (size.val2 >= PREVIEW_HEIGHT)
												+ ((size.val1 - PREVIEW_WIDTH) < (closestW - PREVIEW_WIDTH)));

						// Sizes whose aspect ratio the CameraSettings check rejects against the
						// picture settings are skipped before the size test.
						if (cs.checkIfPreviewRatioHasPictureRatio(params,
								size.val1, size.val2) == false) {
							// ignore ones not matching
							continue;
						}

						// Keeps the narrowest size that covers the target in both dimensions; the
						// width test reduces to size.val1 < closestW. E.g. target 200x150 with
						// sizes 176x144, 320x240 and 640x480: 176 is too small, 320x240 is taken,
						// and 640 is not narrower.
						if (size.val1 >= PREVIEW_WIDTH
								&& size.val2 >= PREVIEW_HEIGHT
								&& (size.val1 - PREVIEW_WIDTH) < (closestW - PREVIEW_WIDTH)) {
							Constants.log(LOG_TAG, "calc, taking it");
							closestW = size.val1;
							closestH = size.val2;
						}
					}
				}

				// nothing usable found (or unreasonably large)
				if (closestW > 2000) {
					// closestW is still 1000000 when no size passed, and any width above 2000 is
					// rejected as well, so both cases use 320x240.
					Constants
							.log(LOG_TAG,
									"unable to get preview values 2, setting static to 320x240");
					closestW = 320;
					closestH = 240;
				}

				Constants.log(LOG_TAG, "calcpos final closest: " + closestW
						+ "/" + closestH);

				// store the preview values, we need them for the picture
				originalPreviewWidth = closestW;
				originalPreviewHeight = closestH;

				float ratio = (float) originalPreviewWidth
						/ (float) originalPreviewHeight;

				surfacePreviewHeight = PREVIEW_HEIGHT;
				// Height equals the target height and width follows the preview ratio, e.g.
				// preview 640x480 (ratio 1.3333334) and height 150 give (int) 200.00001 = 200.
				surfacePreviewWidth = (int) (((float) PREVIEW_HEIGHT * ratio));

				// With a target width of 160 this gives 160 / 200 = 0.8.
				visibleWidthPercentage = (float) PREVIEW_WIDTH
						/ (float) surfacePreviewWidth;

				Constants.log(LOG_TAG, "calculating: " + PREVIEW_LEFT + "-("
						+ surfacePreviewWidth + "-" + PREVIEW_WIDTH + ")/2");

				// Centres the surface horizontally over the target: left 40 with widths 200 and
				// 160 gives 40 - 20 = 20. The integer division rounds an odd difference toward
				// zero.
				int surfacePreviewX = PREVIEW_LEFT
						- (surfacePreviewWidth - PREVIEW_WIDTH) / 2;
				int surfacePreviewY = PREVIEW_TOP;

				Constants.log(LOG_TAG, "preview is now at: " + surfacePreviewX
						+ "/" + surfacePreviewY + "/" + surfacePreviewWidth
						+ "/" + surfacePreviewHeight);

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						surfacePreviewWidth, surfacePreviewHeight);
				// Margins place the view relative to the top-left of a FrameLayout parent; the
				// surface then gets this size, which surfaceChanged waits for.
				lp.gravity = Gravity.TOP | Gravity.LEFT;

				lp.setMargins(surfacePreviewX, surfacePreviewY, 0, 0);
				setLayoutParams(lp);

				Thread.yield();

			} catch (Exception e) {
				e.printStackTrace();
			}

			positionCalculated = true;
		}
	}

	/**
	 * Applies preview size, a matching picture size, JPEG format and quality, and the selected
	 * flash, focus, ISO, white balance, anti-banding and zoom settings in one setParameters call;
	 * it needs originalPreviewWidth and originalPreviewHeight from
	 * calculateLayoutPositionAndWidth.
	 */
	private void setCameraParams() {

		Constants.log(LOG_TAG, "SETTING CAMERA PARAMS");

		try {
			int tmpW;
			int tmpH;

			Camera.Parameters params = camera.getParameters();

			Constants.parseCameraParameters(ctx, params);

			tmpW = originalPreviewWidth;
			tmpH = originalPreviewHeight;

			// For the model flagged in the constructor height is passed before width; the stored
			// original sizes keep camera order either way.
			if (reversePreview == false) {
				params.setPreviewSize(tmpW, tmpH);
			} else {
				params.setPreviewSize(tmpH, tmpW);
			}

			Constants.log(LOG_TAG, "setupparams preview set: " + tmpW + "/"
					+ tmpH);
			Constants.log(LOG_TAG, "setupparams preview set, reversed: "
					+ reversePreview);

			float previewRatio = (float) originalPreviewWidth
					/ (float) originalPreviewHeight;

			// now try to get the largest pic size with the preview ratio,
			// below the max width
			Vector<TwoIntProperty> picSize = CameraSettings
					.getCorrectCameraSettings(ctx).getAvailablePictureSizes(
							params);

			if (picSize != null && picSize.size() > 0) {
				TwoIntProperty bestFound = null;

				// Picture widths must stay below this cap: effectively unlimited, or 3000 when the
				// size-limit preference is on.
				int MAX_PIC_WIDTH = 50000;

				if (Constants.isSizeLimit(ctx)) {
					MAX_PIC_WIDTH = 3000;
				}

				for (TwoIntProperty size : picSize) {

					Constants.log(LOG_TAG, "trying pic size: " + size.val1
							+ "/" + size.val2);

					float ratio = (float) size.val1 / (float) size.val2;

					Constants.log(LOG_TAG, "comparing: " + previewRatio + "/"
							+ ratio);

					// Ratios within 0.005 of the preview ratio count as equal, absorbing small
					// rounding differences between reported sizes.
					if (previewRatio - 0.005f < ratio
							&& previewRatio + 0.005f > ratio) {

						// The first matching size under the cap is taken, then replaced by any
						// wider one under the cap. E.g. ratio 1.3333 with 2048x1536, 2592x1944 and
						// 3264x2448 under the 3000 cap ends with 2592x1944.
						if (bestFound == null && size.val1 < MAX_PIC_WIDTH) {
							bestFound = size;
							Constants.log(LOG_TAG, "taking it");
							continue;
						}

						if (bestFound != null && bestFound.val1 < size.val1
								&& size.val1 < MAX_PIC_WIDTH) {
							bestFound = size;
							Constants.log(LOG_TAG, "taking it");
						}
					}
				}

				// When no size matched, fixed sizes are used only if the preview ratio equals one
				// of the listed float constants exactly; otherwise outputPicWidth and
				// outputPicHeight keep whatever they already held, and those values are applied
				// below.
				if (bestFound != null) {
					outputPicWidth = bestFound.val1;
					outputPicHeight = bestFound.val2;
					Constants.log(LOG_TAG, "setting pic size: " + bestFound.val1
							+ "/" + bestFound.val2);
				} else {
					/**
					 * if still nothing found, fall back to fixed sizes for
					 * some special preview ratios (1.322314 or 1.35)
					 */

					if (previewRatio == 1.322314f) {
						outputPicWidth = 2560;
						outputPicHeight = 1936;
						Constants.log(LOG_TAG,
								"setting pic size (manual): 2560/1936");
					} else if (previewRatio == 1.35f) {
						outputPicWidth = 2592;
						outputPicHeight = 1920;
						Constants.log(LOG_TAG,
								"setting pic size (manual): 2592/1920");
					}

				}
			} else {
				// Without a reported picture size list the same exact-ratio fallback applies, with
				// one more ratio and size added.
				if (previewRatio == 1.322314f) {
					outputPicWidth = 2560;
					outputPicHeight = 1936;
					Constants.log(LOG_TAG,
							"setting pic size (manual 2): 2560/1936");
				} else if (previewRatio == 1.35f) {
					outputPicWidth = 2592;
					outputPicHeight = 1920;
					Constants.log(LOG_TAG,
							"setting pic size (manual 2): 2592/1920");
				} else if (previewRatio == 1.3333334f) {
					outputPicWidth = 2048;
					outputPicHeight = 1536;
					Constants.log(LOG_TAG,
							"setting pic size (manual 2): 2048/1536");
				}
			}

			params.setPictureSize(outputPicWidth, outputPicHeight);
			Constants.log(LOG_TAG, "setupparams image size set: "
					+ outputPicWidth + "/" + outputPicHeight);

			try {
				params.setPictureFormat(PixelFormat.JPEG);
				Constants.log(LOG_TAG, "setupparams format set");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Quality is set outside the inner try, so a failure here drops into the outer catch
			// and setParameters is never called.
			CameraSettings.getCorrectCameraSettings(ctx).setJpgQuality(100,
					params);

			// These settings share one try, so a failure in one skips those after it, while the
			// parameters gathered so far are still applied.
			try {
				CameraSettings.getCorrectCameraSettings(ctx)
						.setSelectedFlashMode(params);
				CameraSettings.getCorrectCameraSettings(ctx)
						.setSelectedFocusMode(params);
				CameraSettings.getCorrectCameraSettings(ctx)
						.setSelectedIsoMode(params);
				CameraSettings.getCorrectCameraSettings(ctx)
						.setWhiteBalanceAuto(params);
				CameraSettings.getCorrectCameraSettings(ctx)
						.setAntiBandingAuto(params);
				CameraSettings.getCorrectCameraSettings(ctx).setZoom(params, 0);
			} catch (Exception e) {
				Constants.log(LOG_TAG, "setupparams error setting param: " + e);
				e.printStackTrace();
			}

			// Nothing reaches the camera until this call; every change above only edits the local
			// Parameters object.
			camera.setParameters(params);

			Thread.yield();

			Constants.log(LOG_TAG,
					"setupparams new params set starting preview: "
							+ params.flatten());

		} catch (Exception e) {
			Constants.log(LOG_TAG, "setupparams error: " + e);
			e.printStackTrace();
			Toast.makeText(ctx, ctx.getString(R.string.error_initializing_cam),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Computes the layout if the constructor could not, then starts the camera only when the
	 * surface matches the computed size; calls with other sizes are skipped, waiting for a later
	 * call once the layout params apply.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		Constants.log(LOG_TAG, "onsurfchanged called: " + w + "/" + h);

		// make sure the layout position and preview size are calculated
		calculateLayoutPositionAndWidth();

		if (w == surfacePreviewWidth && h == surfacePreviewHeight) {
			try {
				// initialise the camera only once the surface has the
				// expected size

				setCameraParams();

				Constants.log(LOG_TAG,
						"onsurfchanged camera params set and ready to go");

				// The preview starts after the parameters are set, and the zoom report afterwards
				// reads the parameters the camera now holds.
				camera.startPreview();
				Constants.log(LOG_TAG, "onsurfchanged preview started");

				if (listener != null) {
					listener.reportZoomSupport(CameraSettings
							.getCorrectCameraSettings(ctx).isZoomSupported(
									camera.getParameters()));
				}

			} catch (Exception e) {
				Constants.log(LOG_TAG, "error setting up camera: " + e);
				e.printStackTrace();
				Toast.makeText(ctx,
						ctx.getString(R.string.error_initializing_cam),
						Toast.LENGTH_LONG).show();
			}
			// Invalidating the parent redraws it whether the camera setup succeeded or failed.
			parent.invalidate();
		} else {
			Constants.log(LOG_TAG,
					"onsurfchanged, not right yet, waiting for nex call");
		}
	}

	/**
	 * Teardown runs in two separate tries, so the camera is still released when stopping the
	 * preview fails.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {

		Constants.log(LOG_TAG, "onsurfchanged destroyed");

		try {
			holder.removeCallback(this);
			// Set before stopPreview so that a focus callback or takePicture running afterwards
			// calls mPictureCallback with null instead of capturing.
			cameraReleased = true;
			camera.stopPreview();
			Constants.log(LOG_TAG, "preview stopped");
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			camera.release();
			camera = null;
		} catch (Exception e) {
			Constants.log(LOG_TAG, "problem releasing camera: " + e);
		}
	}

	/**
	 * Receives the JPEG data. It always unmutes the system stream, writes the data to an original_
	 * or temp_ file named by the current time, notifies the listener with the path (null if saving
	 * failed) and restarts the preview, which stops after a capture. Without data it shows an error
	 * and notifies the listener with null; takePicture calls it so when the capture is skipped or fails.
	 */
	Camera.PictureCallback	mPictureCallback	= new Camera.PictureCallback() {

															public void onPictureTaken(
																	byte[] imageData,
																	android.hardware.Camera cam) {

																Constants
																		.log(LOG_TAG,
																				"picture taken: "
																						+ imageData);
																if (imageData != null) {
																	Constants
																			.log(LOG_TAG,
																					"picture taken with size: "
																							+ imageData.length);
																}

																try {
																	AudioManager aMgr = (AudioManager) ctx
																			.getSystemService(Context.AUDIO_SERVICE);
																	aMgr.setStreamMute(
																			AudioManager.STREAM_SYSTEM,
																			false);
																} catch (Exception e) {
																	Constants
																			.log(LOG_TAG,
																					"unable to enable audio again: "
																							+ e);
																}

																// Both null and zero-length data count as a failed
																// capture.
																if (imageData != null
																		&& imageData.length != 0) {
																	String path = null;
																	BufferedOutputStream bos = null;
																	FileOutputStream fos = null;
																	File outputFile = null;

																	EnvironmentChecker environmentChecker = EnvironmentChecker
																			.getCorrectEnvironmentChecker(ctx);

																	// the user requested to keep the original pic
																	if (Constants
																			.isKeepOriginal(ctx)) {
																		// Original pictures go to the default photo
																		// location, created if missing.
																		File outputFolder = environmentChecker
																				.getDefaultPhotoLocation();

																		try {
																			outputFolder
																					.mkdirs();
																			outputFile = new File(
																					outputFolder,
																					"original_"
																							+ System.currentTimeMillis()
																							+ ".jpg");
																			// Deleting an existing file first lets createNewFile
																			// make a fresh empty one; a creation error is only
																			// logged and outputFile keeps its File object, so
																			// writing is still tried below.
																			if (outputFile
																					.exists()) {
																				outputFile
																						.delete();
																			}
																			outputFile
																					.createNewFile();
																		} catch (Exception e) {
																			Constants
																					.log(LOG_TAG,
																							"error saving original picture: "
																									+ e);
																			e.printStackTrace();
																		}

																	} else {
																		// otherwise save it as a temp pic
																		File outputFolder = environmentChecker
																				.getRetroCameraRoot();

																		// no sdcard?
																		if (outputFolder != null) {
																			// Temporary pictures go to a tmp folder under the
																			// app root; a null root leaves outputFile null,
																			// which leads to the storage error toast below.
																			outputFolder = new File(
																					outputFolder,
																					"/tmp");

																			try {
																				outputFolder
																						.mkdirs();
																				outputFile = new File(
																						outputFolder,
																						"temp_"
																								+ System.currentTimeMillis()
																								+ ".jpg");
																				if (outputFile
																						.exists()) {
																					outputFile
																							.delete();
																				}
																				outputFile
																						.createNewFile();
																			} catch (Exception e) {
																				Constants
																						.log(LOG_TAG,
																								"error saving original picture: "
																										+ e);
																				e.printStackTrace();
																			}
																		}

																	}

																	// path is set only after the whole write succeeds,
																	// so a failed write reports null to the listener.
																	if (outputFile != null) {

																		try {
																			fos = new FileOutputStream(
																					outputFile);
																			bos = new BufferedOutputStream(
																					fos);
																			bos.write(imageData);
																			path = outputFile
																					.getAbsolutePath();
																		} catch (Exception e) {
																			Constants
																					.log(LOG_TAG,
																							"error saving original picture: "
																									+ e);
																			e.printStackTrace();
																			Toast.makeText(
																					ctx,
																					ctx.getString(R.string.sd_card_error_short),
																					Toast.LENGTH_SHORT)
																					.show();
																		} finally {
																			// Closing bos also closes fos; the second close of
																			// the already closed stream has no further effect.
																			if (bos != null) {
																				try {
																					bos.close();
																				} catch (Exception e) {
																					Constants
																							.log(LOG_TAG,
																									"cannot close file stream: "
																											+ e);
																				}
																			}
																			if (fos != null) {
																				try {
																					fos.close();
																				} catch (Exception e) {
																					Constants
																							.log(LOG_TAG,
																									"cannot close file stream: "
																											+ e);
																				}
																			}
																		}
																	} else {
																		// No output file could be made, so path stays null
																		// for the listener.
																		try {
																			Toast.makeText(
																					ctx,
																					ctx.getString(R.string.sd_card_error_short),
																					Toast.LENGTH_SHORT)
																					.show();
																		} catch (Exception e) {
																			Constants
																					.log(LOG_TAG,
																							"cannot show sd card error toast: "
																									+ e);
																		}
																	}

																	// notify the listener
																	if (listener != null)
																		listener.pictureTakenAndSaved(
																				path,
																				visibleWidthPercentage);

																	// restart the preview
																	camera.startPreview();
																} else {
																	// Invalid data still notifies the listener with a
																	// null path, but the preview is not restarted on
																	// this branch.
																	Toast.makeText(
																			ctx,
																			ctx.getString(R.string.error_invalid_camera_pic),
																			Toast.LENGTH_LONG)
																			.show();
																	if (listener != null)
																		listener.pictureTakenAndSaved(
																			null,
																			visibleWidthPercentage);
																}

															}
														};

}
