/*
 * Drives the camera screen: it inflates a layout chosen by the current camera, places a
 * CameraOverlay preview inside it, and turns shutter presses (immediate, stored timer or
 * long-press timer) into a picture that the overlay reports back through pictureTakenAndSaved.
 * Each saved file is packed into a Message for DevelopingService over a Messenger binding, held in
 * pendingPictures until the binding connects, while the service reports its queue size back
 * through IncomingHandler. The status field, the shutter lock and the status animator are shared
 * by shutter, setStatus and pictureTakenAndSaved, so a new shot is refused until the previous one
 * has been handed off. Layout building must come before setupCamera because it sets camHolder,
 * take and counting; onPause drops the overlay and onResume rebuilds it after re-reading the
 * persisted camera choice. Phone layouts get an accelerometer-driven level bubble, tablet layouts
 * a picture counter in the same bottom holder.
 */
package org.brivinia.android.tools.vintagecam.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.brivinia.android.tools.vintagecam.payed.R;
import com.qriously.client.android.html.QriouslyView;

import org.brivinia.android.tools.vintagecam.BaseAnimationListener;
import org.brivinia.android.tools.vintagecam.CameraActivity;
import org.brivinia.android.tools.vintagecam.CameraShelfActivity;
import org.brivinia.android.tools.vintagecam.GalleryActivity;
import org.brivinia.android.tools.vintagecam.GalleryLockedActivity;
import org.brivinia.android.tools.vintagecam.LocationService;
import org.brivinia.android.tools.vintagecam.compability.BitmapDensity;
import org.brivinia.android.tools.vintagecam.compability.EnvironmentChecker;
import org.brivinia.android.tools.vintagecam.model.CameraImageListener;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Normalizer;
import org.brivinia.android.tools.vintagecam.model.Storage;
import org.brivinia.android.tools.vintagecam.model.effect.Effect;
import org.brivinia.android.tools.vintagecam.service.DevelopingService;
import org.brivinia.android.tools.vintagecam.view.CameraOverlay;

/**
 * Acts as the overlay's CameraImageListener for finished pictures and as the accelerometer
 * listener for the level bubble.
 */
public class CameraFragment extends Fragment implements CameraImageListener,
		SensorEventListener {

	private static final String LOG_TAG = "CAMERAFRAGMENT";
	/*
	 * state var for status of the camera. if locked no image will be taken
	 */
	public static final int STATUS_READY = 1;
	/**
	 * Only these two values are used; setStatus ignores any transition that is not READY to BUSY
	 * or BUSY to READY.
	 */
	public static final int STATUS_BUSY = 2;

	/**
	 * Only COLOR_STATE_COLOR and COLOR_STATE_BLACK_WHITE survive initCameraFromLayout; it sends
	 * this value to the developing service with each picture.
	 */
	private int curColorMode = Effect.COLOR_STATE_COLOR;

	// status var. 1 = nothing is developing, 2 = currently developing photo
	private int status = STATUS_READY; // 1=ready, 2=working
	// current cam id in list
	private int curCamera = Effect.BAERBL_CAMERA;
	// flag if shutter is locked (unlocked after picture is stored)
	private boolean shutterLocked = false;

	// the one and only cam overlay
	private CameraOverlay camOverlay;
	// the main button to take a new picture
	private Button take;
	// the linear layout which includes the ad layout
	private LinearLayout adLayout;

	// messenger to the developing service
	private Messenger mService = null;
	// pictures saved while the service was not connected; sent once it connects
	private final List<Message> pendingPictures = new ArrayList<Message>();
	// this is the main messenger where the developing
	// service sends us continous status messages
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	// flag if we're bound to the above messenger
	private boolean mIsBound;
	// the current queue status; 0 = no image is developing
	private int queueStatus = 0;

	// textview for counter
	private TextView counting;
	// animation for counter and the push in/out from the right side
	private Animation countdownAnimation, leftIn, rightOut, rightIn, leftOut,
			buttonAttention, pushTopIn, pushTopOut;
	/**
	 * Created in onCreateView.
	 */
	private Handler handler;
	// viewanimators for the status view and the color switch
	private ViewAnimator statusAnimator, colorSwitchAnimator;
	// the shared sound pool for effect sounds and the shutter sound
	private SoundPool sp;
	/**
	 * Ids returned by SoundPool.load; playingNow is the stream id of the developing sound so
	 * setStatus and onDestroy can stop it.
	 */
	private int soundIdDeveloping, soundShutter, playingNow;

	/**
	 * bubble only exists in the phone level bar, so onSensorChanged depends on setupLevelBar
	 * having run its non-tablet branch.
	 */
	private ImageView helpOverlay, bubble, aboutImage;

	/**
	 * Parent of the CameraOverlay; replaced every time a layout is inflated, so an overlay added
	 * to an older holder is no longer shown.
	 */
	private FrameLayout camHolder;
	/**
	 * Root view returned to the fragment manager; its single child is swapped when the camera
	 * changes.
	 */
	private FrameLayout contentView;
	/**
	 * Kept so refreshCamera and onResume can inflate a new camera layout after onCreateView has
	 * returned.
	 */
	private LayoutInflater inflater;

	private QriouslyView qriouslyView, qriouslyViewHtml;

	/**
	 * Stays null until setupLevelBar runs on a phone layout; null here makes onResume go through
	 * setupAds instead of registering directly.
	 */
	private SensorManager sensorMan;

	/**
	 * Compared in onSensorChanged against both Surface.ROTATION_* constants and plain degree
	 * values, so either form from the environment checker selects an axis.
	 */
	private int rotationIndex;

	/**
	 * Recreated in each phone setupLevelBar call; it post-processes the bubble padding before
	 * clamping.
	 */
	private Normalizer normalizer;

	/**
	 * Either button may be missing from a layout; every use checks for null.
	 */
	private Button galleryButton, cams;

	// a really dirty density scaling fix for hdpi devices :)
	private float densityScaling = 1.0f;

	// flag if we have a tablet layout
	private boolean tabletLayout = false;
	/**
	 * Only set on tablet layouts; pictureTakenAndSaved skips the counter update while it is null.
	 */
	private TextView bottomCounterText;

	/**
	 * Reads the display orientation once, so a rotation after creation does not change the
	 * accelerometer axis mapping.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before the activity calls below, as the Fragment contract requires.
		super.onCreate(savedInstanceState);
		// we add an options menu
		setHasOptionsMenu(true);
		// The application context is used so the checker does not hold on to the activity.
		rotationIndex = EnvironmentChecker.getCorrectEnvironmentChecker(
				getActivity().getApplicationContext()).getDisplayOrientation();
	}

	/**
	 * Builds the whole view tree, loads sounds and starts the service binding; the returned
	 * FrameLayout is the one later rebuilt by refreshCamera and onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Scales every pixel constant used by onSensorChanged; 1.0 means no scaling.
		densityScaling = BitmapDensity.getCorrectBitmapDensity(
				getActivity().getApplicationContext()).getDensityScale();

		Constants.log(LOG_TAG, "on create called: " + savedInstanceState);
		// Camera and color come from, in order: saved instance state, a camera_id extra on the
		// launching intent, then the persisted last selection.
		if (savedInstanceState != null) {
			curCamera = savedInstanceState.getInt("camera_id", Effect.BAERBL_CAMERA);
			curColorMode = savedInstanceState.getInt("camera_color", Effect.COLOR_STATE_COLOR);
		} else {
			// -1 marks a missing extra; when present the id is also persisted so onResume does not
			// immediately switch back to an older stored camera.
			if (getActivity().getIntent().getIntExtra("camera_id", -1) != -1) {
				Constants.log(
						LOG_TAG,
						"intent id in fragment: "
								+ getActivity().getIntent().getIntExtra(
										"camera_id", -1));
				Constants.setLastSelectedCam(getActivity()
						.getApplicationContext(), getActivity().getIntent()
						.getIntExtra("camera_id", -1));
				curCamera = getActivity().getIntent().getIntExtra("camera_id",
						Effect.BAERBL_CAMERA);
				curColorMode = getActivity().getIntent().getIntExtra(
						"camera_color", Effect.COLOR_STATE_COLOR);
				Constants.log(LOG_TAG, "launched from widet: " + curCamera);
			} else {
				curCamera = Constants.getLastSelectedCam(getActivity()
						.getApplicationContext());
				curColorMode = Constants.getLastSelectedColor(getActivity()
						.getApplicationContext());
			}
		}

		Constants.log(LOG_TAG, "cur color: " + curColorMode);

		buttonAttention = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(), R.anim.button_attention);

		handler = new Handler();

		// Sounds load only when sound is enabled; otherwise sp stays null and every playback site
		// checks for that.
		if (sp == null
				&& Constants.isSound(getActivity().getApplicationContext())) {
			// Four simultaneous streams on the music stream; the last argument is the quality
			// value the SoundPool constructor expects.
			sp = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			try {
				soundIdDeveloping = sp.load(getActivity()
						.getApplicationContext(),
						org.brivinia.android.tools.vintagecam.payed.R.raw.developing_sound,
						0);
				soundShutter = sp.load(getActivity().getApplicationContext(),
						org.brivinia.android.tools.vintagecam.payed.R.raw.shutter_sound,
						0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.inflater = inflater;
		contentView = new FrameLayout(getActivity().getBaseContext());
		// initCameraFromLayout also assigns camHolder, take and the other widgets, so it must
		// finish before any method touches them.
		contentView.addView(initCameraFromLayout(inflater));

		// One second fade per countdown step; countDown swaps its listener on each step.
		countdownAnimation = new AlphaAnimation(1.0f, 0.0f);
		countdownAnimation.setDuration(1000);

		// Binding starts here, but mService is only usable after onServiceConnected, which is why
		// pictures may be queued.
		doBindService();

		Constants.log(LOG_TAG, "onCreate done");
		return contentView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Constants.log(LOG_TAG, "on save state");
		// These keys are the ones onCreateView reads back when savedInstanceState is not null.
		savedInstanceState.putInt("camera_id", curCamera);
		savedInstanceState.putInt("camera_color", curColorMode);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Rebuilds the screen for another camera with a fade out and in; it does nothing unless
	 * tabletLayout is set.
	 */
	public void refreshCamera(final int camId) {
		Constants.log(LOG_TAG, "camfragment refreshing camera");

		// The old level listener is detached first so the bubble of the discarded layout stops
		// receiving events.
		if (sensorMan != null) {
			sensorMan.unregisterListener(this);
		}
		// Clearing adLayout makes the later setupAds call rebuild the bottom holder inside the new
		// layout.
		adLayout = null;

		if (tabletLayout) {

			// The swap happens in onAnimationEnd, after the 500 ms fade out has made the old
			// layout invisible.
			final AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
			aa.setDuration(500);
			aa.setAnimationListener(new BaseAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					contentView.setVisibility(View.INVISIBLE);
					camHolder.removeAllViews();
					camOverlay = null;
					contentView.removeAllViews();
					curCamera = camId;
					// Persisting the choice keeps onResume from treating the next resume as a
					// camera change.
					Constants.setLastSelectedCam(getActivity()
							.getApplicationContext(), camId);
					contentView.addView(initCameraFromLayout(inflater));
					setupCamera();
					// Integer.MIN_VALUE means no hardware shutter key; only the d-pad center key
					// needs the shutter button to take focus so that key presses reach it.
					int shutterKey = Constants
							.getShutterKey(getActivity().getApplicationContext());
					if (shutterKey != Integer.MIN_VALUE) {
						if (shutterKey == KeyEvent.KEYCODE_DPAD_CENTER) {
							take.setFocusable(true);
							take.setFocusableInTouchMode(true);
						}
					}
					setupAds();
					// The freshly inflated layout shows these buttons again, so tablet mode has to
					// hide them after every rebuild.
					if(cams != null){
						cams.setVisibility(View.GONE);
					}
					if(galleryButton != null){
						galleryButton.setVisibility(View.GONE);
					}

					System.gc();

					// The fade in makes contentView visible in onAnimationStart, undoing the
					// INVISIBLE set at the start of the swap.
					final AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
					aa.setDuration(500);
					aa.setAnimationListener(new BaseAnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							contentView.setVisibility(View.VISIBLE);
						}
					});

					contentView.startAnimation(aa);
				}
			});
			contentView.startAnimation(aa);
		}
	}

	/**
	 * Drops the preview overlay and stops sensor updates while paused; onResume creates a new
	 * overlay through setupCamera.
	 */
	@Override
	public void onPause() {
		camHolder.removeAllViews();
		camOverlay = null;
		if (sensorMan != null) {
			sensorMan.unregisterListener(this);
			Constants.log(LOG_TAG, "remove sensorMan listener");
		}
		System.gc();
		super.onPause();
	}

	/**
	 * Re-reads the persisted camera because another screen may have changed it while this fragment
	 * was paused.
	 */
	@Override
	public void onResume() {
		boolean setupAdsAgain = false;
		Constants.log(
				LOG_TAG,
				"camera to change? "
						+ curCamera
						+ "/"
						+ Constants.getLastSelectedCam(getActivity()
								.getApplicationContext()));
		// Example: curCamera is WOSTOK but the shelf stored ZOLAROID, so the zolaroid layout is
		// inflated and setupAdsAgain forces a fresh bottom bar.
		if (curCamera != Constants.getLastSelectedCam(getActivity()
				.getApplicationContext())) {
			curCamera = Constants.getLastSelectedCam(getActivity()
					.getApplicationContext());
			contentView.removeAllViews();
			contentView.addView(initCameraFromLayout(inflater));
			adLayout = null;
			setupAdsAgain = true;
		}
		// setupCamera runs on every resume because onPause removed the previous overlay.
		setupCamera();
		int shutterKey = Constants.getShutterKey(getActivity()
				.getApplicationContext());
		if (shutterKey != Integer.MIN_VALUE) {
			if (shutterKey == KeyEvent.KEYCODE_DPAD_CENTER) {
				take.setFocusable(true);
				take.setFocusableInTouchMode(true);
			}
		}
		Constants.log(LOG_TAG, "on resume: " + sensorMan + "/" + adLayout + "/"
				+ setupAdsAgain);
		// Registering directly is enough when the existing level bar is still attached; after a
		// rebuild, or before the first level bar, setupAds creates one.
		if (sensorMan != null && !setupAdsAgain) {
			Constants.log(LOG_TAG, "register sensor listener");
			sensorMan.registerListener(this,
					sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_FASTEST);

		} else {
			// no sensor yet or the camera changed, so set up the bottom bar again
			Constants.log(LOG_TAG, "setup ads again in on resume");
			// setupCamera just cleared adLayout, so setupAds goes on to setupLevelBar here.
			setupAds();
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The pool is stopped when sound is still enabled at this point, and always released.
		if (sp != null) {
			// The stop uses playingNow, the stream id of the last developing sound started by
			// setStatus.
			if (Constants.isSound(getActivity().getApplicationContext()))
				sp.stop(playingNow);
			sp.release();
		}
		// Clearing both references makes later null checks skip sound and sensor work on a
		// destroyed fragment.
		sp = null;
		if (sensorMan != null) {
			sensorMan.unregisterListener(this);
		}
		sensorMan = null;

		// The location service is only shut down when location storing is on at this moment.
		if (Constants.isStoreLocation(getActivity().getApplicationContext())) {
			LocationService.getInstance(
					getActivity().getApplicationContext()).shutdown();
		}

		// Unbinding also tells the service to stop replying to mMessenger, see doUnbindService.
		doUnbindService();

		Constants.log(LOG_TAG, "on destroy act");
		super.onDestroy();
	}

	/**
	 * creates the camera overlay and adds it to the camera holder
	 */
	private void setupCamera() {
		// Needs camHolder from initCameraFromLayout; it passes the shared sound pool and shutter
		// sound id so the overlay can play the shutter itself.
		Constants.log(LOG_TAG, "setup camera called");

		// Clearing adLayout means the next setupAds call rebuilds the bottom bar.
		adLayout = null;
		camOverlay = new CameraOverlay(getActivity().getApplicationContext(),
				this, sp, soundShutter, curCamera, camHolder);

		camHolder.addView(camOverlay);
		// Holding the monitor is required for wait; the calling thread then pauses for up to 250
		// ms after the overlay is added.
		synchronized (this) {
			try {
				wait(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Constants.log(LOG_TAG, "created overlay: " + camOverlay);
	}

	/**
	 * inflates a new layout depending on camera user selected
	 */
	private View initCameraFromLayout(LayoutInflater inflater) {
		// Only the two color states are valid; anything else falls back to color.
		if (curColorMode != Effect.COLOR_STATE_BLACK_WHITE
				&& curColorMode != Effect.COLOR_STATE_COLOR) {
			// Example: a stored value of 7 is replaced by COLOR_STATE_COLOR before any layout is
			// chosen.
			curColorMode = Effect.COLOR_STATE_COLOR;
		}

		RelativeLayout view = null;

		// Baerbl and Hipsteroku always force color. Any curCamera outside 1..6 leaves view null
		// and the findViewById calls below would throw.
		if (curCamera == Effect.BAERBL_CAMERA) {
			view = (RelativeLayout) inflater.inflate(
					org.brivinia.android.tools.vintagecam.payed.R.layout.camera_bearbl, null);
			curColorMode = Effect.COLOR_STATE_COLOR;
		} else if (curCamera == Effect.WOSTOK_CAMERA) {
			view = (RelativeLayout) inflater.inflate(
					org.brivinia.android.tools.vintagecam.payed.R.layout.camera_wostok, null);
		} else if (curCamera == Effect.ZOLAROID_CAMERA) {
			view = (RelativeLayout) inflater.inflate(
					org.brivinia.android.tools.vintagecam.payed.R.layout.camera_zolaroid, null);
		} else if (curCamera == Effect.PINHOLE_CAMERA) {
			view = (RelativeLayout) inflater.inflate(
					org.brivinia.android.tools.vintagecam.payed.R.layout.camera_pinhole, null);
		} else if (curCamera == Effect.FUDGE_CAMERA) {
			view = (RelativeLayout) inflater.inflate(
					org.brivinia.android.tools.vintagecam.payed.R.layout.camera_fudge, null);
		} else if (curCamera == Effect.HIPSTEROKU_CAMERA) {
			view = (RelativeLayout) inflater.inflate(
					org.brivinia.android.tools.vintagecam.payed.R.layout.camera_hipsteroku, null);
			curColorMode = Effect.COLOR_STATE_COLOR;
		}

		// These ids must exist in every camera layout; counting, camHolder and take are used
		// unguarded elsewhere.
		counting = (TextView) view
				.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.camera_counter);
		camHolder = (FrameLayout) view
				.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.cam_preview);

		take = (Button) view
				.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.shutter_button);
		// A tap passes -1, which makes shutter fall back to the timer stored in settings.
		take.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				shutter(-1);
			}
		});

		take.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The chosen index maps to seconds: 0 gives 5, 1 gives 10, 2 gives 20; -1 in
				// setSingleChoiceItems means nothing is preselected.
				final String[] options = new String[] { "5s", "10s", "20s" };
				AlertDialog.Builder builder = new AlertDialog.Builder(
						v.getContext());
				builder.setTitle(org.brivinia.android.tools.vintagecam.payed.R.string.settings_timer_modes_label);
				builder.setSingleChoiceItems(options, -1,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								int seconds = 5;
								if (item == 1) {
									seconds = 10;
								} else if (item == 2) {
									seconds = 20;
								}
								shutter(seconds);
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

				// Returning true consumes the long press so the normal click handler does not also
				// fire a shot.
				return true;
			}
		});

		helpOverlay = (ImageView) view
				.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.help_overlay);

		galleryButton = (Button) view
				.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.view_gallery);

		// A layout without a gallery button marks the small screen layout in the shared static
		// Effect flag, which this method never sets back to false.
		if (galleryButton != null) {
			galleryButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// In tablet layout these handlers do nothing; the buttons are hidden by
					// setTabletLayout and refreshCamera anyway.
					if(!tabletLayout){
						if (status == STATUS_READY) {
							Constants.log(LOG_TAG, "queue status: "
									+ queueStatus);
							// While the service still has images queued the locked gallery opens
							// with the remaining count, e.g. remaining 2 after two pending shots.
							if (queueStatus > 0) {
								Intent i = new Intent();
								i.setClass(v.getContext(),
										GalleryLockedActivity.class);
								i.putExtra("remaining", queueStatus);
								getActivity().startActivity(i);
							} else {
								Intent i = new Intent();
								i.setClass(v.getContext(),
										GalleryActivity.class);
								getActivity().startActivity(i);
							}
						} else {
							Toast.makeText(
									v.getContext(),
									v.getContext()
											.getString(
													org.brivinia.android.tools.vintagecam.payed.R.string.camera_developing),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}else{
			Effect.IS_SMALL_SCREEN_LAYOUT = true;
		}

		cams = (Button) view.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.view_cameras);
		if (cams != null) {
			cams.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!tabletLayout){
						if (status == STATUS_READY) {
							Intent i = new Intent();
							i.setClass(v.getContext(), CameraShelfActivity.class);
							// Started through the activity with its request code, so the result
							// reaches CameraActivity rather than this fragment.
							getActivity().startActivityForResult(i, CameraActivity.RESULT_CAMERA_SHELF_ACTIVITY);

						} else {
							Toast.makeText(
									v.getContext(),
									v.getContext()
											.getString(
													org.brivinia.android.tools.vintagecam.payed.R.string.camera_developing),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}

		Button about = (Button) view.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.info_button);
		about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// pushTopIn makes the about image visible when the animation starts.
				aboutImage.startAnimation(pushTopIn);
			}
		});

		statusAnimator = (ViewAnimator) view
				.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.status_view_animator);

		colorSwitchAnimator = (ViewAnimator) view
				.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.color_switch_view_animator);
		if (colorSwitchAnimator != null) {
			colorSwitchAnimator.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switching is blocked while busy so the color sent with the current picture
					// cannot change between shot and hand-off.
					if (status == STATUS_READY) {
						if (curColorMode == Effect.COLOR_STATE_BLACK_WHITE) {
							curColorMode = Effect.COLOR_STATE_COLOR;
						} else {
							curColorMode = Effect.COLOR_STATE_BLACK_WHITE;
						}
						Constants.setLastSelectedColor(v.getContext(),
								curColorMode);
						// The animator has one child per color mode, so each click advances to the
						// other one.
						colorSwitchAnimator.showNext();
					} else {
						Toast.makeText(
								v.getContext(),
								v.getContext()
										.getString(
												org.brivinia.android.tools.vintagecam.payed.R.string.camera_developing),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		// The color switch animator starts on color, so black and white needs one step forward;
		// this assumes the layout contains the animator whenever curColorMode is black and white.
		if (curColorMode == Effect.COLOR_STATE_BLACK_WHITE) {
			// Color layouts need no step; the animator already shows its first child.
			colorSwitchAnimator.showNext();
		}

		leftIn = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(), R.anim.push_left_in);
		rightOut = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(),
				org.brivinia.android.tools.vintagecam.payed.R.anim.push_right_out);
		rightIn = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(),
				org.brivinia.android.tools.vintagecam.payed.R.anim.push_right_in);
		leftOut = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(), R.anim.push_left_out);

		pushTopIn = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(),
				org.brivinia.android.tools.vintagecam.payed.R.anim.push_top_in);

		aboutImage = (ImageView) view.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.about_image);
		// The about image depends on the current camera, so it is set on every rebuild.
		aboutImage.setImageResource(Effect.create(curCamera)
				.getAboutRessource());

		pushTopIn.setAnimationListener(new BaseAnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				aboutImage.setVisibility(View.VISIBLE);
			}
		});

		pushTopOut = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(),
				org.brivinia.android.tools.vintagecam.payed.R.anim.push_top_out);
		pushTopOut.setAnimationListener(new BaseAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding only at the end lets the slide out finish before the image disappears.
				aboutImage.setVisibility(View.INVISIBLE);
			}
		});
		aboutImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				aboutImage.startAnimation(pushTopOut);
			}
		});

		Constants.log(LOG_TAG, "setup camera done");

		return view;
	}

	/**
	 * this is called by the shutter button; we check if a shot can be taken
	 * (ready state) and set the state to busy if so;
	 */
	public void shutter(int timer) {
		// While locked, every further call is ignored; pictureTakenAndSaved clears the lock.
		if (!shutterLocked) {
			// In memory decoder mode only one picture may be in the developing queue, so a
			// non-zero queueStatus from the service refuses the shot with a message.
			if (Constants
					.isUseMemoryDecoderForHighres(getActivity().getApplicationContext())) {
				Constants.log(LOG_TAG, "QUEUE status: " + queueStatus);
				if (queueStatus > 0) {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getString(org.brivinia.android.tools.vintagecam.payed.R.string.error_only_single_in_mem_mode),
							Toast.LENGTH_LONG).show();
					return;
				}
			}

			// Locked before the status check, so a second tap during a countdown returns at the
			// first test.
			shutterLocked = true;
			Constants.log(LOG_TAG, "shutter called");
			if (status == STATUS_READY) {
				setStatus(STATUS_BUSY);
				Constants.log(LOG_TAG, "shutter called AND ready, take pic");

				// The counter is increased when the shot is started, before the overlay has saved
				// anything.
				Storage.getInstance(getActivity().getApplicationContext())
						.increasePicsTaken(curCamera);
				// The button stays disabled until pictureTakenAndSaved re-enables it.
				take.setEnabled(false);

				Thread.yield();

				int curTimer = Constants.getTimerValue(getActivity()
						.getApplicationContext());

				// An explicit timer from the long-press dialog overrides the stored one; -1 from
				// both means take the picture at once.
				if (timer != -1) {
					curTimer = timer;
				}

				if (curTimer != -1) {
					// The starting number is shown before the first fade, e.g. "10" for a 10
					// second timer.
					counting.setText("" + curTimer);
					countDown(curTimer);
				} else {

					if (camOverlay != null) {
						camOverlay.takePicture();
					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								getString(org.brivinia.android.tools.vintagecam.payed.R.string.error_cam_not_ready),
								Toast.LENGTH_LONG).show();
						// Passing null skips the service hand-off but still re-enables the button,
						// resets the status and unlocks the shutter.
						pictureTakenAndSaved(null, 0);
					}
				}
			}
			Constants.log(LOG_TAG, "shutter done");
		}
	}

	/**
	 * Shows the help overlay until the user taps it once; that tap persists the flag so later
	 * starts remove the overlay instead.
	 */
	public void showHelpOverlayIfFirstStart() {
		if (Constants.isShowHelpOverlay(getActivity().getApplicationContext())) {
			helpOverlay.setVisibility(View.VISIBLE);
			helpOverlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (helpOverlay != null) {
						Constants.setShowHelpOverlay(getActivity()
								.getApplicationContext(), false);
						AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
						aa.setDuration(800);
						aa.setAnimationListener(new BaseAnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								helpOverlay.setVisibility(View.GONE);
								// Nulling the field makes later clicks and calls skip the already
								// dismissed overlay.
								helpOverlay = null;
							}
						});
						helpOverlay.startAnimation(aa);
					}
				}
			});
		} else {
			if (helpOverlay != null && contentView != null) {
				helpOverlay.setVisibility(View.GONE);
				// Clearing the bitmap drops the image reference before the view is detached.
				helpOverlay.setImageBitmap(null);
				contentView.removeView(helpOverlay);
				helpOverlay = null;
			}
		}
	}

	/**
	 * recursive method to show a x-seconds countdown on the screen using an
	 * animated textviev and once it reached 0 take a picture
	 * 
	 * @param curCountdown
	 */
	private void countDown(final int curCountdown) {
		// Example for 3: each step fades the number for one second and then calls itself with one
		// less, so the picture is taken after three fades, when 0 is reached.
		if (curCountdown <= 0) {
			counting.setVisibility(View.GONE);
			counting.clearAnimation();
			if (camOverlay != null) {
				camOverlay.takePicture();
			} else {
				Toast.makeText(
						getActivity().getApplicationContext(),
						getString(org.brivinia.android.tools.vintagecam.payed.R.string.error_cam_not_ready),
						Toast.LENGTH_LONG).show();
				pictureTakenAndSaved(null, 0);
			}
		} else {
			countdownAnimation
					.setAnimationListener(new BaseAnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							counting.setText("" + (curCountdown - 1));
							// Posting the next step lets the current animation callback return
							// before the animation is restarted.
							counting.post(new Runnable() {
								@Override
								public void run() {
									countDown(curCountdown - 1);
								}
							});
						}

						@Override
						public void onAnimationStart(Animation animation) {
							counting.setVisibility(View.VISIBLE);
						}
					});

			// Clearing first resets the previous step's animation before the next one is started.
			counting.clearAnimation();
			counting.startAnimation(countdownAnimation);
		}
	}

	/**
	 * switches between the ready state and the busy state if needed (set by
	 * shutter()) and animates things accordingly
	 * 
	 * @param st
	 */
	private void setStatus(int st) {
		if (status != st) {
			// Leaving busy stops the developing sound, slides the status view back to its previous
			// child and animates the gallery button.
			if (status == STATUS_BUSY && st == STATUS_READY) {
				if (sp != null
						&& Constants.isSound(getActivity()
								.getApplicationContext()))
					sp.stop(playingNow);
				statusAnimator.setInAnimation(rightIn);
				statusAnimator.setOutAnimation(leftOut);
				statusAnimator.showPrevious();
				status = STATUS_READY;
				if (galleryButton != null) {
					galleryButton.startAnimation(buttonAttention);
				}
			} else if (status == STATUS_READY && st == STATUS_BUSY) {
				if (sp != null
						&& Constants.isSound(getActivity()
								.getApplicationContext()))
					playingNow = sp.play(soundIdDeveloping, 1.0f, 1.0f, 10, 0, 1.0f);
				statusAnimator.setInAnimation(leftIn);
				statusAnimator.setOutAnimation(rightOut);
				statusAnimator.showNext();
				status = STATUS_BUSY;
			}
		}
	}

	/**
	 * implementation of the CameraImageListener; called once the picture is
	 * saved, hands it to the developing service and unlocks the shutter
	 * 
	 * @param fileName
	 */
	@Override
	public void pictureTakenAndSaved(final String fileName,
			float visibleWidthPercentage) {
		// Called by the overlay, or with null by shutter and countDown when no overlay exists; in
		// every case it ends by returning the screen to ready.
		Constants.log(LOG_TAG, "got picture, saved as: " + fileName);
		if (fileName != null) {
			if(bottomCounterText != null){
				bottomCounterText.setText(Constants.padNumber(Storage
						.getInstance(getActivity().getApplicationContext())
						.getPicsTakenWith(curCamera)));
			}
			// The what value and the fragment's hashCode in arg1 form the request understood by
			// DevelopingService; the bundle carries everything needed to develop the file.
			Message msg = Message.obtain(null, 3, hashCode(), 0);
			Bundle b = new Bundle();
			b.putInt("cur_camera", curCamera);
			b.putInt("cur_color_mode", curColorMode);
			b.putString("file_name", fileName);
			b.putFloat("visible_width_percentage", visibleWidthPercentage);
			// The border setting is read now, so a later settings change does not alter pictures
			// already sent.
			b.putBoolean("draw_border",
					Constants.isDrawBorder(getActivity().getApplicationContext()));

			if (Constants
					.isStoreLocation(getActivity().getApplicationContext())) {
				Location loc = LocationService.getInstance(
						getActivity().getApplicationContext())
						.getCurLocation();
				// Coordinates are only added when the location service has a fix; otherwise the
				// bundle has no lat and lng keys.
				if (loc != null) {
					b.putDouble("lat", loc.getLatitude());
					b.putDouble("lng", loc.getLongitude());
				}
			}

			msg.setData(b);
			try {
				// mService is only set after onServiceConnected(), so until the binding completes
				// the picture waits in pendingPictures.
				if (mService == null)
					pendingPictures.add(msg);
				else
					mService.send(msg);
			} catch (RemoteException e1) {
				Constants
						.log(LOG_TAG, "error sending message to service: " + e1);
				e1.printStackTrace();
			}
		}
		// These three steps run even when sending failed, so the camera never stays blocked after
		// a shot.
		take.setEnabled(true);
		setStatus(STATUS_READY);
		shutterLocked = false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Moves the level bubble from the sideways tilt: the axis is picked from the display rotation
	 * and mapped to a left padding.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// values[1] remains the axis when rotationIndex matches none of the cases below.
			float x = event.values[1];
			if (rotationIndex == Surface.ROTATION_0) {
				x = event.values[0] * -1;
			} else if (rotationIndex == Surface.ROTATION_270
					|| rotationIndex == 270) {
				x = event.values[1] * -1;
			} else if (rotationIndex == Surface.ROTATION_90
					|| rotationIndex == 90) {
				x = event.values[1];
			} else if (rotationIndex == Surface.ROTATION_180
					|| rotationIndex == 180) {
				x = event.values[0];
			}
			// A reading of 6 or more counts as full tilt; the sign is flipped so positive readings
			// move the bubble left.
			float maxPossible = 6;
			int direction = 1;
			if (x > 0) {
				direction = -1;
			}
			float percent = (Math.abs(x)) / maxPossible;
			percent = Math.min(1.0f, percent);
			percent = (direction * percent);

			// Example with densityScaling 1 and x = -3: percent 0.5, padding 71, then 71 + 142 -
			// 30 = 183 before the normalizer; at x = 6 the padding is -142 + 112 = -30 before the
			// normalizer and clamping.
			int padding = ((int) (142 * densityScaling * percent));
			padding = (int) ((int) (padding + 142 * densityScaling) - 30
					* densityScaling);

			padding = normalizer.getNormalizedPadding(padding);

			// The clamp keeps the padding between 0 and 260 scaled pixels whatever the normalizer
			// returns.
			padding = Math.max(padding, 0);
			padding = Math.min(padding, (int) (260 * densityScaling));

			bubble.setPadding(padding, 0, 0, 0);
		}
	}

	/**
	 * Starting the service as well as binding keeps it running after unbinding, so queued pictures
	 * can still develop.
	 */
	void doBindService() {
		Intent i = new Intent(getActivity().getApplicationContext(),
				DevelopingService.class);
		getActivity().startService(i);
		getActivity().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		// Set right after the bind request, before onServiceConnected; doUnbindService relies on
		// it to unbind once.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					// The reply messenger is sent with this request so the service can match it to
					// the one registered in onServiceConnected.
					Message msg = Message.obtain(null, 2);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Detach our existing connection.
			getActivity().unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * zoom support is not used here
	 */
	@Override
	public void reportZoomSupport(boolean supported) {
	}

	/**
	 * Receives status from DevelopingService through mMessenger; as a Handler created in a field
	 * initializer it runs on the looper of the thread that constructed the fragment.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 4:
					Constants.log(LOG_TAG, "old/new queue status: "
							+ queueStatus + "/" + msg.arg1);
					/*
					 * refresh gallery if the queue changed while images were
					 * developing
					 */
					if (queueStatus != 0 && queueStatus != msg.arg1) {
						Fragment fr = getFragmentManager()
								.findFragmentById(
										org.brivinia.android.tools.vintagecam.payed.R.id.fragment_gallery_fragment);
						if (fr != null) {
							((GalleryFragment) fr).reloadImages();
						}
					}
					queueStatus = msg.arg1;
					break;
				case 5:
					// Forwards a log text sent by the service to the app's log reporting.
					Constants.reportLog(msg.getData().getString("log"));
					break;
				default:
					super.handleMessage(msg);
				}
			} catch (Exception e) {
				Constants.log(LOG_TAG, "error in handle message: " + e);
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// mService is set before the sends below, so pictures arriving during this callback go
			// straight to the service.
			mService = new Messenger(service);
			Constants.log(LOG_TAG, "service attached");
			try {
				// The first message registers mMessenger as reply target; pending pictures follow
				// in the order they were saved.
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mService.send(msg);
				for (Message picture : pendingPictures)
					mService.send(picture);
				// The list is cleared only after every pending picture was sent; a RemoteException
				// leaves it as it is.
				pendingPictures.clear();
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// New pictures are queued again in pendingPictures until a reconnect.
			mService = null;
			Constants.log(LOG_TAG, "service disconnected");
		}
	};

	public boolean isTabletLayout() {
		return tabletLayout;
	}

	/**
	 * Hiding the buttons here covers the current layout; refreshCamera hides them again after
	 * inflating a new one.
	 */
	public void setTabletLayout(boolean tabletLayout) {
		this.tabletLayout = tabletLayout;

		if (tabletLayout) {
			if (cams != null) {
				cams.setVisibility(View.GONE);
			}
			if(galleryButton != null){
				galleryButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates the bottom bar only when adLayout is null, which setupCamera and refreshCamera
	 * arrange before calling it.
	 */
	public void setupAds() {
		Constants.log(LOG_TAG, "setupads called");
		if (adLayout == null) {
			setupLevelBar();
		}
	}

	private void setupLevelBar() {
		if (isTabletLayout()) {
			// The holder is emptied first so repeated setup does not stack several counters.
			adLayout = (LinearLayout) contentView
					.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.ad_holder);
			adLayout.removeAllViews();
			adLayout.setBackgroundColor(Color.BLACK);
			LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater().inflate(org.brivinia.android.tools.vintagecam.payed.R.layout.shelf_bottom_payed, null);
			bottomCounterText = (TextView) ll.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.shelf_bottom_payed_counter);
			// Shows the stored count for the current camera, the same value pictureTakenAndSaved
			// writes after each saved picture.
			bottomCounterText.setText(Constants.padNumber(Storage
					.getInstance(getActivity().getApplicationContext())
					.getPicsTakenWith(curCamera)));
			adLayout
					.addView(ll);
		} else {
			// In phone layout the level bar is added to the ad_holder and its bubble becomes the
			// target of onSensorChanged.
			View v = getActivity().getLayoutInflater().inflate(
					org.brivinia.android.tools.vintagecam.payed.R.layout.level, null);
			bubble = (ImageView) v
					.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.level_bubble);
			adLayout = (LinearLayout) contentView
					.findViewById(org.brivinia.android.tools.vintagecam.payed.R.id.ad_holder);
			adLayout.addView(v);
			// An existing registration is removed before registering again, so events are not
			// delivered twice to this listener.
			if (sensorMan != null) {
				sensorMan.unregisterListener(this);
			} else {
				sensorMan = (SensorManager) getActivity().getSystemService(
						Context.SENSOR_SERVICE);
			}
			normalizer = new Normalizer();
			// Fastest delivery is requested, so onSensorChanged runs very often while this screen
			// is active.
			sensorMan.registerListener(this,
					sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_FASTEST);
		}

	}

	public int getStatus() {
		return status;
	}

	public int getQueueStatus() {
		return queueStatus;
	}

	/**
	 * False when the about image does not exist yet or is hidden by the end of pushTopOut.
	 */
	public boolean isAboutImageVisible() {
		if (aboutImage != null && aboutImage.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires initCameraFromLayout to have run, since it uses aboutImage and pushTopOut.
	 */
	public void hideAboutImage() {
		aboutImage.startAnimation(pushTopOut);
	}

	@Override
	public void onDestroyView() {
		// The shared bottom view state in Constants is cleaned up before the fragment's views are
		// destroyed.
		Constants.onDestroyAdViews();
		super.onDestroyView();
	}
}
