/*
 * Runs the camera viewfinder and, when the layout also holds a gallery fragment, a side-by-side
 * gallery with a full-screen photo viewer and a sharing pane. onCreate detects that tablet layout
 * by the gallery view's presence and wires the next/previous camera buttons and full-screen
 * controls. The phone layout instead reaches the gallery and camera shelf through menu items that
 * start separate activities. Tapping a thumbnail grows a copy of it to full screen
 * (onImageSelected), flings on the full-size view step through photos (changeFullScreenImage), and
 * cancelFullScreen plays the reverse. The animating flag is shared by these paths, and
 * onImageSelected and cancelFullScreen return early while it is set.
 */
package org.brivinia.android.tools.vintagecam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import org.brivinia.android.tools.vintagecam.compability.ContactsPicker;
import org.brivinia.android.tools.vintagecam.fragments.CameraFragment;
import org.brivinia.android.tools.vintagecam.fragments.CameraShelfFragment;
import org.brivinia.android.tools.vintagecam.fragments.GalleryFragment;
import org.brivinia.android.tools.vintagecam.fragments.SharingFragment;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Email;
import org.brivinia.android.tools.vintagecam.model.Photo;
import org.brivinia.android.tools.vintagecam.payed.R;

/**
 * Implements the three fragment callbacks so the camera shelf, gallery and sharing fragments
 * report back here: a camera pick, a thumbnail tap and the end of sharing.
 */
public class CameraActivity extends FragmentActivity implements CameraShelfFragment.CameraChangedListener, GalleryFragment.OnImageSelectedListener, SharingFragment.SharingFinishedListener {
	public static final String LOG_TAG = "CAMERAACTIVITY";

	/**
	 * Request code for the camera shelf activity; onActivityResult acts on no result with this
	 * code and only logs it.
	 */
	public static final int RESULT_CAMERA_SHELF_ACTIVITY = 14474;

	/**
	 * Set only in onCreate, when the gallery view exists; it decides the menu items, whether the
	 * gallery and shelf menu actions do anything, and whether the full-screen animations add a
	 * vertical shift.
	 */
	private boolean isTabletLayout = false;

	//full screen image animation stuff
	private ImageView fullScreenImg;
	/**
	 * fullScreenImg is the moving copy used only during the enter and exit animations, while
	 * fullScreenImgFinalPos is the still full-size view shown between them that receives swipe
	 * touches.
	 */
	private ImageView fullScreenImgFinalPos;

	/**
	 * Backdrop behind the full-screen image; it fades in on enter and out on exit.
	 */
	private View imageOptionsBg;

	/**
	 * Option button bar; its own no-op click listener keeps taps from reaching the image below.
	 */
	private View imageOptionsButtons;

	//we cannot top touch events while animation
	private boolean animating = false;

	/**
	 * Vertical shift of the tablet enter animation; cancelFullScreen applies its negation, so the
	 * exit undoes the same offset.
	 */
	private int translationPixel;
	/**
	 * Scale used by the enter animation; the exit scales by its reciprocal, so both depend on the
	 * value stored by the last onImageSelected.
	 */
	private float scalingFactor;
	
	/**
	 * Root view inflated in onCreate; its height is the target height when scalingFactor is
	 * computed.
	 */
	private View contentView;

	/**
	 * Created on the UI thread, so posted runnables run there; used to hide the moving image
	 * shortly after an enter animation.
	 */
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	    handler = new Handler();
		// gestureDetector is declared further down; it has to exist before
		// setupFullScreenImageFields installs the touch listener that feeds it.
		gestureDetector = new GestureDetector(swipeGestureListener);		

		Constants.log(LOG_TAG, "intent camera id: " + getIntent().getIntExtra("camera_id", -1));

		contentView = getLayoutInflater().inflate(R.layout.camera_act, null);
		setContentView(contentView);

		CameraFragment cfragment = (CameraFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_camera_fragment);
        //set fixed orientation

		if(findViewById(R.id.fragment_gallery_fragment) != null) {
			// Only the tablet layout carries the gallery view, so finding it is the layout test
			// used here.
			isTabletLayout = true;
			
			// Cleared before showHelpOverlayIfFirstStart runs at the end of onCreate.
			Constants.setShowHelpOverlay(getApplicationContext(), false);

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			cfragment.setTabletLayout(true);
			
			final View next = findViewById(R.id.camera_act_next_camera);
			final View prev = findViewById(R.id.camera_act_prev_camera);
			
			next.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Camera ids run from 1 to 6; the button steps from the stored last camera.
					// Example: last is 5, so camera 6 is shown, 5 + 2 = 7 exceeds 6 and next is
					// disabled while previous is enabled.
					int last = Constants.getLastSelectedCam(getApplicationContext());
					
					if (last + 1 <= 6) {
						cfragment.refreshCamera(last + 1);
						
						if (last + 2 > 6) {
							next.setEnabled(false);
						}
						prev.setEnabled(true);
					}
				}
			});
			
			prev.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Mirror of next. Example: last is 2, so camera 1 is shown, 2 - 2 = 0 is below
					// 1 and previous is disabled.
					int last = Constants.getLastSelectedCam(getApplicationContext());
					
					if (last - 1 >= 1) {
						cfragment.refreshCamera(last - 1);
						
						if (last - 2 < 1) {
							prev.setEnabled(false);
						}
						next.setEnabled(true);
					}
				}
			});
			
			// Sets the starting button states from the stored camera; for ids 2 to 5 both buttons
			// stay enabled.
			int last = Constants.getLastSelectedCam(getApplicationContext());
			if (last == 1) {
				prev.setEnabled(false);
			} else if (last == 6) {
				next.setEnabled(false);
			}
			
			GalleryFragment gfragment = (GalleryFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment);
	        // Routes thumbnail taps to onImageSelected.
	        gfragment.setOnImageSelectedListener(this);
	        
	        // The full-screen views exist only in this layout; on the phone layout these fields
	        // stay null, which is why onKeyDown checks imageOptionsButtons for null.
	        setupFullScreenImageFields();
		} else {
			// Both layouts lock the screen to landscape.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Runs for both layouts, after the tablet branch may have turned the overlay setting off.
		cfragment.showHelpOverlayIfFirstStart();
	}

	/**
	 * Looks up the full-screen viewer views and attaches their handlers; it needs the content view
	 * already set.
	 */
	private void setupFullScreenImageFields() {
		fullScreenImg = (ImageView) findViewById(R.id.gallery_full_screen_img);
        fullScreenImgFinalPos = (ImageView) findViewById(R.id.gallery_full_screen_image_final);
        fullScreenImgFinalPos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // onDown in the swipe listener returns true, so the detector keeps receiving this
                // gesture and can report a fling.
                return gestureDetector.onTouchEvent(event);
            }
        });

        imageOptionsBg = findViewById(R.id.gallery_image_options);
        imageOptionsButtons = findViewById(R.id.gallery_image_option_buttons);

        imageOptionsButtons.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					//do nothing, just prevent the click to go through to the image
				}
			});
        
        Button cancelFullScreen = (Button) findViewById(R.id.gallery_image_option_cancel);
        cancelFullScreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CameraActivity.this.cancelFullScreen();
				
			}
		});

        Button shareAppButton = (Button) findViewById(R.id.gallery_image_option_share_app);
        shareAppButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares only a text message about the app through a chooser; no image is
				// attached.
				Intent i = new Intent(Intent.ACTION_SEND);  
        		i.putExtra(Intent.EXTRA_SUBJECT, v.getContext().getString(R.string.share_image_subject));
        		i.putExtra(Intent.EXTRA_TEXT, v.getContext().getString(R.string.share_app_text));
        		i.setType("text/plain");
        		CameraActivity.this.startActivity(Intent.createChooser(i, v.getContext().getString(R.string.share_image_header)));
			}
		});

        Button shareButton = (Button) findViewById(R.id.gallery_image_option_share);
        shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
	        	i.setClass(getApplicationContext(), SharingActivity.class);
	        	
	        	// The center frame is looked up on first use and emptied before a new sharing
	        	// fragment replaces its contents.
	        	if(centerFragment == null)
	 				centerFragment = (FrameLayout) findViewById(R.id.camera_act_center_fragment_holder);
	 			centerFragment.removeAllViews();

	 			GalleryFragment gfragment = (GalleryFragment) CameraActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment);
	 			
	 			SharingFragment newFragment = new SharingFragment();
	 			// The fragment is given the path of the photo the gallery currently marks as
	 			// selected.
	 			newFragment.setPath(gfragment.getCurrentPhoto().getPath());

	 			newFragment.setSharingFinishedListener(getMe());

	 			// Execute a transaction, replacing any existing fragment
	 			// with this one inside the frame.
	 			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	 			transaction.replace(R.id.camera_act_center_fragment_holder, newFragment);
	 			transaction.addToBackStack(null);
	 			
	 			transaction.commit();

	 			// sharingFinished leaves the frame GONE, so the fade-in listener makes it visible
	 			// again as the 500 ms fade starts.
	 			Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
	 			alphaAnim.setDuration(500);
	 			alphaAnim.setAnimationListener(new BaseAnimationListener() {
	 				@Override
	 				public void onAnimationStart(Animation arg0) {
	 					centerFragment.setVisibility(View.VISIBLE);
	 				}
	 			});

	 			centerFragment.startAnimation(alphaAnim);
			}
		});

		Button deleteButton = (Button) findViewById(R.id.gallery_image_option_del);
        deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final GalleryFragment gfragment = (GalleryFragment) CameraActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment);
					// Position -1 means no photo is selected, as set by cancelFullScreen or a
					// previous delete, so there is nothing to delete.
					if(gfragment.getCurrentImagePos() == -1)
						return;

					final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			    	 builder.setTitle(R.string.gallery_delete_image_confirmation_title);
			    	 builder.setCancelable(true);
		    		 builder.setPositiveButton(R.string.gallery_delete_image_confirmation_yes, new DialogInterface.OnClickListener(){
		    			 public void onClick(DialogInterface dialog, int which) {
		    		        	try {
		    		        		// After deleting, the gallery reloads and the viewer is hidden
		    		        		// at once with no exit animation; any exception shows the
		    		        		// short storage error toast instead.
		    		        		Constants.deleteImage(gfragment.getCurrentPhoto(), getBaseContext());

		    		        		gfragment.reloadImages();

		    		        		// refresh image view
		    		        		gfragment.setCurrentImagePos(-1);
		    		        		fullScreenImg.setVisibility(View.INVISIBLE);
		    		        		// Clears any transform the exit scale left on the moving
		    		        		// image.
		    		        		fullScreenImg.clearAnimation();
		    		        		fullScreenImgFinalPos.setVisibility(View.INVISIBLE);
		    	        			imageOptionsBg.setVisibility(View.INVISIBLE);
		    	        			imageOptionsButtons.setVisibility(View.INVISIBLE);
		    		        		
		    		        	}
		    		        	catch(Exception e) {
		    		        		Toast.makeText(getBaseContext(), getString(R.string.sd_card_error_short), Toast.LENGTH_LONG).show();
		    		        	}
		    		         }
		    	        });
		    	        // The no button does nothing beyond closing the dialog.
		    	        builder.setNegativeButton(R.string.gallery_delete_image_confirmation_no, new DialogInterface.OnClickListener(){
		    	            public void onClick(DialogInterface arg0, int arg1) {
		    	            }
		    	        });
	
		    	        builder.setMessage(R.string.gallery_delete_image_confirmation_text);
		    	        builder.create().show();
				}
			});
	}

	@Override
	public void cameraChanged(int camId){
		// Stores the choice before refreshing the viewfinder, so the tablet next and previous
		// buttons step from this camera.
		Constants.log(LOG_TAG, "camera changed to: " + camId);
		Constants.setLastSelectedCam(this.getApplicationContext(), camId);

		CameraFragment fragment = (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_camera_fragment);
		fragment.refreshCamera(camId);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  Constants.log(LOG_TAG, "on restore state");

	  // Always call the superclass so it can restore the view hierarchy
	  super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Constants.log(LOG_TAG, "activity result: " + resultCode + "/" + requestCode);

		// The auth request code is ignored here; only contact-picker results are handled.
		if(requestCode == SharingActivity.ACTIVITY_RESULT_FACEBOOK_AUTH)
			return;
		else if(requestCode == SharingActivity.EMAIL_REQUEST) {
			try	{
				// Parses the picked contact's addresses; a null or empty list shows a toast and
				// nothing goes to the sharing fragment.
				final ArrayList<Email> emails = ContactsPicker.getCorrectContactsPicker().parseActivityResult(this, resultCode, data);

		        if (emails == null || emails.size() == 0)
		        	Toast.makeText(getApplicationContext(), getText(R.string.toast_no_email_for_contact), Toast.LENGTH_LONG).show();
		        else {
		        	// if we have more than one email, open dialog for selection
		        	if (emails.size() > 1) {
		        		// show a dialog listing the addresses
		        		String[] list = new String[emails.size()];
		        		// The dialog items keep the order of emails, so the tapped index maps
		        		// straight back to the matching Email.
		        		for(int i = 0; i < list.length; i++) {
		        			list[i] = emails.get(i).email;
		        		}

		        		new AlertDialog.Builder(this).setTitle(R.string.recent_email_multiple_choose_title)
		        				.setItems(list, new DialogInterface.OnClickListener() {
		        					@Override
		        					public void onClick(DialogInterface dialog, int which) {
		        						// Expects the sharing fragment to be in the center holder
		        						// at this point.
		        						SharingFragment fragment = (SharingFragment) getSupportFragmentManager().findFragmentById(R.id.camera_act_center_fragment_holder);
		        						fragment.addEmail(emails.get(which));
		        						dialog.dismiss();
		        					}
		        				}).create().show();
		        	}
		        	else {
		        		SharingFragment fragment = (SharingFragment) this.getSupportFragmentManager().findFragmentById(R.id.camera_act_center_fragment_holder);
		    			fragment.addEmail(emails.get(0));
		        	}
				}
			} catch (Exception e) {
				// Any exception while parsing or forwarding the result is only logged.
				Constants.log(LOG_TAG, "error receiving fb result: " + e);
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A stored value of Integer.MIN_VALUE is treated as no shutter key configured.
		int shutterKey = Constants.getShutterKey(this);
		Constants.log(LOG_TAG, "on key down: " + keyCode + "/" + (keyCode == shutterKey));

		//if we get the camera button key event == take picture
		if(event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
			// The hardware camera key fires the shutter. It is tested before the back and custom
			// shutter checks, so a custom key equal to either of those keys never reaches the last
			// branch.
			CameraFragment cfragment = (CameraFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_camera_fragment);
			cfragment.shutter(-1);

			return true;
		}
		//return to viewfinder if we are in "about screen" info
		else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back closes layers in order: the about image, then the sharing pane, then the
			// full-screen viewer.
			CameraFragment cfragment = (CameraFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_camera_fragment);
			if(cfragment.isAboutImageVisible()) {
				cfragment.hideAboutImage();
				return true;
			}

			// if sharing menu is visible, cancel it
			if(centerFragment != null && centerFragment.getChildCount() > 0) {
				// Unlike the other cases this does not return true, so the key still reaches
				// super.onKeyDown.
				sharingFinished(true);
			}
			else if(imageOptionsButtons != null && imageOptionsButtons.getVisibility() == View.VISIBLE) {
				try {
					// If closing the viewer throws, false is returned and the key counts as not
					// handled.
					cancelFullScreen();
				}
				catch(Exception e) {
					return false;
				}
				return true;
			}
		}
		else if(shutterKey != Integer.MIN_VALUE && event.getKeyCode() == shutterKey){
			// A user-chosen shutter key behaves like the camera key.
			CameraFragment cfragment = (CameraFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_camera_fragment);
			cfragment.shutter(-1);
			return true;
		}

		//default
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Constants.log(LOG_TAG, "inflating menu");

		// Inflate the menu; this adds items to the action bar if it is present.
    	MenuInflater mi = this.getMenuInflater();
    	mi.inflate(R.menu.camera_menu, menu);

		// The report item is removed in every layout.
		menu.removeItem(R.id.menu_report);
    	
		//remove some menu options
		if(isTabletLayout) {
	    	// The tablet already shows the gallery and the camera choice on screen.
	    	menu.removeItem(R.id.menu_camera_shelf);
	    	menu.removeItem(R.id.menu_show_gallery);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any exception makes the handler return false; ids not listed break out and still return
		// true.
		try {
	    	switch (item.getItemId()) {
			case R.id.menu_settings:
				Intent i = new Intent();
	        	i.setClass(this, SettingsActivity.class);
	        	this.startActivity(i);
				return true;
			case R.id.menu_show_gallery:
				// The tablet layout removes this item anyway, so there the case only returns true.
				if(!isTabletLayout) {
					CameraFragment cfragment = (CameraFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_camera_fragment);
					// STATUS_READY is required before leaving the viewfinder. For any other
					// status, a toast says the camera is still developing.
					if(cfragment.getStatus() == CameraFragment.STATUS_READY){
						// A queue count above 0 opens the locked gallery with that count as the
						// remaining extra, and 0 opens the normal gallery.
						Constants.log(LOG_TAG, "queue status: " + cfragment.getQueueStatus());
						
						//if we still have images in the queue for the camera and thus can't open the gallery, shove the user into the locked gallery activity
						if(cfragment.getQueueStatus() > 0)
						{
							i = new Intent();
				        	i.setClass(this, GalleryLockedActivity.class);
				        	i.putExtra("remaining", cfragment.getQueueStatus());
				        	this.startActivity(i);
						}
						else
						{
				        	i = new Intent();
				        	i.setClass(this, GalleryActivity.class);
				        	this.startActivity(i);
						}
					}
					else
						Toast.makeText(this, getString(R.string.camera_developing), Toast.LENGTH_SHORT).show();
				}
				return true;
			case R.id.menu_camera_shelf:
				if(!isTabletLayout) {				
					CameraFragment cfragment = (CameraFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_camera_fragment);
					// Starts the shelf for a result under RESULT_CAMERA_SHELF_ACTIVITY, again only
					// when the camera is ready.
					if(cfragment.getStatus() == CameraFragment.STATUS_READY){
			        	i = new Intent();
			        	i.setClass(this, CameraShelfActivity.class);
			        	this.startActivityForResult(i, RESULT_CAMERA_SHELF_ACTIVITY);
					}
					else
						Toast.makeText(this, getString(R.string.camera_developing), Toast.LENGTH_SHORT).show();
				}
				return true;
	        case R.id.menu_suggest_feature:
	        	// Starts the send intent directly with a fixed recipient and subject, without a
	        	// chooser.
	        	Intent mailIntent = new Intent(Intent.ACTION_SEND);
        	
        		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@company.example"});
        		mailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.suggest_feature_subject));
        		mailIntent.setType("text/plain");
            	this.startActivity(mailIntent);
        	    return true;
        	case R.id.menu_report:
        		// Mails the text returned by Constants.getLog with a fixed subject.
        		Intent emailIntent = new Intent(Intent.ACTION_SEND);
        	
        		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"developer@company.example"});
        		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Retro camera log");
        		emailIntent.putExtra(Intent.EXTRA_TEXT, Constants.getLog());
        		emailIntent.setType("text/plain");
            	this.startActivity(emailIntent);
            	return true;
	        default:
	        	break;
	        }
		}
		catch(Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public void onImageSelected(Photo photo, View preview) {
		Constants.log(LOG_TAG, "on image seelcted: " + photo);
		// Taps are ignored while a transition runs or while the moving copy is still on screen.
		if(animating || fullScreenImg.getVisibility() == ImageView.VISIBLE)
			return;
		
		// A tap while the full-size view is shown closes the viewer rather than opening the tapped
		// photo.
		if(fullScreenImgFinalPos.getVisibility() == ImageView.VISIBLE){
			cancelFullScreen();
		}
		else {
			// This is set before the bitmap load, and the alpha animation's end clears it. If the
			// load throws, the catch below clears it, so later taps and cancelFullScreen still work.
			animating = true;

			try {
				// One full-size bitmap goes into both the moving copy and the still view.
				Bitmap bitmap = Constants.loadFullScreenImage(photo, getApplicationContext());
				fullScreenImg.setImageBitmap(bitmap);

	    		int[] previewImageLoc = new int[2];
	    		// The moving copy starts exactly over the tapped thumbnail: same width and height,
	    		// with its window position as top-left margins.
	    		preview.getLocationInWindow(previewImageLoc);

	    		FrameLayout.LayoutParams margins = new FrameLayout.LayoutParams(preview.getWidth(), preview.getHeight());

	    		margins.gravity = Gravity.TOP | Gravity.LEFT;
	    		margins.setMargins(previewImageLoc[0], previewImageLoc[1], 0, 0);
	    		fullScreenImg.setLayoutParams(margins);
	            fullScreenImg.setAdjustViewBounds(true);
	    		
	    		fullScreenImgFinalPos.setImageBitmap(bitmap);
	    		
	    		// Example: content height 800 and thumbnail height 200 give 4.0, then times 1.05
	    		// is 4.2, slightly taller than the screen.
	    		scalingFactor = (float)contentView.getHeight() / (float)preview.getHeight();
	    		scalingFactor *= 1.05f;
	    		
	    		AnimationSet animSet = new AnimationSet(true);
	            animSet.setInterpolator(new AccelerateInterpolator());
	            animSet.setDuration(1000);
	            
	            animSet.setAnimationListener(new BaseAnimationListener() {
	    			@Override
	    			public void onAnimationStart(Animation arg0) {
	    				// The moving copy is shown only once its animation starts.
	    				fullScreenImg.setVisibility(ImageView.VISIBLE);
	    			}
	    			@Override
	    			public void onAnimationEnd(Animation arg0) {
	    				// At the end the still view appears and the moving copy is hidden 100 ms
	    				// later on the handler.
	    				fullScreenImgFinalPos.setVisibility(ImageView.VISIBLE);
	    				handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								fullScreenImg.setVisibility(ImageView.INVISIBLE);
							}
						}, 100);
	    			}
	    		});
	            
	            // Scales about the thumbnail's horizontal center and a point 16 percent down from
	            // its top.
	            Animation scaleAnim = new ScaleAnimation(1,scalingFactor,1,scalingFactor,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.16f);
	            scaleAnim.setDuration(1000);
	            animSet.addAnimation(scaleAnim);
	            
	            if(isTabletLayout) {
	            	// Example: a thumbnail top at y = 600 gives -(600 * 5 / 6) = -500, a 500 pixel
	            	// move up; integer division drops any fraction.
	            	translationPixel = -(previewImageLoc[1] * 5 / 6);
	            	// X stays at 0 and Y moves from 0 to the absolute translationPixel.
	            	Animation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_PARENT,0,Animation.ABSOLUTE,translationPixel);
	                translateAnim.setDuration(1000);
	                animSet.addAnimation(translateAnim);
	            }
	            
	            // Fades in the backdrop over the same 1000 ms as the image.
	            AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
	            alphaAnim.setDuration(1000);
	            alphaAnim.setInterpolator(new AccelerateInterpolator());
	            alphaAnim.setAnimationListener(new BaseAnimationListener() {
	    				@Override
	    				public void onAnimationStart(Animation arg0) {
	    					imageOptionsBg.setVisibility(ImageView.VISIBLE);
	    				}
	    				@Override
	    				public void onAnimationEnd(Animation arg0) {
	    					imageOptionsButtons.setVisibility(ImageView.VISIBLE);
	    					// The buttons appear and animating clears only when this fade ends, so
	    					// taps stay blocked until then.
	    					animating = false;
	    				}
	            });
	    		
	    		GalleryFragment gfragment = (GalleryFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment);
	    		// Invalidated before both animations start.
	    		gfragment.invalidateGallery();

	    		fullScreenImg.startAnimation(animSet);
	    		imageOptionsBg.startAnimation(alphaAnim);
			}
			catch(Exception e) {
				animating = false;
				Toast.makeText(getBaseContext(), getString(R.string.sd_card_error_short), Toast.LENGTH_LONG).show();
			}
    	}
	}

	/**
	 * Reverse of onImageSelected: shrinks the still view's image back to thumbnail scale and fades
	 * the options out, returning early if a transition is running.
	 */
	private void cancelFullScreen() {
		if(animating)
			return;
		
		animating = true;
		
		final GalleryFragment gfragment = (GalleryFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment);
		gfragment.hideGallery();
		
		final Photo photo = gfragment.getCurrentPhoto();
		
		// The moving copy uses the small preview bitmap, because the big one is recycled when the
		// exit animation ends.
		fullScreenImg.setImageBitmap(photo.getPreview());
		
		// The selection is cleared before the animation, so the delete button returns early from
		// here on.
		gfragment.setCurrentImagePos(-1);
		
		int[] previewImageLoc = new int[2];
		// Starts from the still view's window position and size, the same way onImageSelected
		// starts from the thumbnail.
		fullScreenImgFinalPos.getLocationInWindow(previewImageLoc);
		
		FrameLayout.LayoutParams margins = new FrameLayout.LayoutParams(fullScreenImgFinalPos.getWidth(), fullScreenImgFinalPos.getHeight());
		
		margins.gravity = Gravity.TOP | Gravity.LEFT;
		margins.setMargins(previewImageLoc[0], previewImageLoc[1], 0, 0);
		fullScreenImg.setLayoutParams(margins);
		fullScreenImg.setAdjustViewBounds(true);

		AnimationSet animSet = new AnimationSet(true);
	    animSet.setDuration(1000);
		animSet.setInterpolator(new AccelerateInterpolator());
	    animSet.setAnimationListener(new BaseAnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				// The gallery is shown again and the moving copy swaps in for the still view as
				// the exit begins.
				gfragment.showGallery();
				
				fullScreenImg.setVisibility(ImageView.VISIBLE);
				fullScreenImgFinalPos.setVisibility(ImageView.INVISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				fullScreenImg.setVisibility(ImageView.INVISIBLE);
				fullScreenImg.clearAnimation();
				// The image set ends after the 600 ms options fade, so animating clears only once
				// everything has finished.
				animating = false;
				photo.recycleBigBitmap();
			}
		});
		
		// Example: scalingFactor 4.2 gives 1 / 4.2, about 0.238. Fill-after keeps the shrunken
		// frame until onAnimationEnd clears the animation.
		Animation scaleAnim = new ScaleAnimation(1,1 / scalingFactor,1,1 / scalingFactor,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.16f);
		scaleAnim.setFillAfter(true);
		scaleAnim.setDuration(1000);
		animSet.addAnimation(scaleAnim);
		
		if(isTabletLayout) {
        	// Negating the stored shift reverses the enter move, +500 pixels in the earlier
        	// example.
        	Animation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_PARENT,0,Animation.ABSOLUTE,-translationPixel);
            translateAnim.setDuration(1000);
            animSet.addAnimation(translateAnim);
        }
		
		// The options fade over 600 ms, shorter than the 1000 ms image animation; buttons hide at
		// its start and the backdrop at its end.
		AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
		alphaAnim.setDuration(600);
		alphaAnim.setInterpolator(new AccelerateInterpolator());
		
		alphaAnim.setAnimationListener(new BaseAnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				imageOptionsButtons.setVisibility(ImageView.INVISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				imageOptionsBg.setVisibility(ImageView.INVISIBLE);
			}
		});

		fullScreenImg.startAnimation(animSet);
		imageOptionsBg.startAnimation(alphaAnim);
	}

	///////////////////////// animating fullscreen images (swipe stuff) /////////////////////

	private GestureDetector gestureDetector;

    /**
     * Steps the still full-size view by step photos, +1 or -1 from a fling. It does not check
     * animating but sets it for the swap, and every path through a valid step clears it again.
     */
    private void changeFullScreenImage(int step) {
    	Constants.log(LOG_TAG, "change image: " + step);
    	final GalleryFragment gfragment = (GalleryFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment);

		// Nothing happens when the gallery reports no photo at that offset.
		if(gfragment.hasNextImage(step)) {
			animating = true;

			// Keeps the old big bitmap so it can be recycled after the new one is on screen.
			final Bitmap old = gfragment.getCurrentPhoto().getBigImage();
			
			gfragment.setCurrentImagePos(gfragment.getCurrentImagePos() + step);
			Constants.log(LOG_TAG, "now selected image: " + gfragment.getCurrentImagePos());

			// The gallery is hidden during the swap and shown again after it, whether the load
			// worked or not.
			gfragment.hideGallery();

        	if(gfragment.getCurrentPhoto() != null && gfragment.getCurrentPhoto().getPath() != null) {
        		try {
        			Bitmap newImg = Constants.loadFullScreenImage(gfragment.getCurrentPhoto(), getBaseContext());
		        	fullScreenImgFinalPos.setImageBitmap(newImg);
		        	
		        	fullScreenImgFinalPos.invalidate();
		        	
		        	// The old bitmap is recycled 700 ms later on the view's queue, not at once; a
		        	// failure there is only logged.
		        	fullScreenImgFinalPos.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								old.recycle();
							}
							catch(Exception e) {
								Constants.log(LOG_TAG, "error recycling old images: " + e);
							}
						}
					}, 700);
		        	
		        	animating = false;
        		}
        		catch(Exception e) {
        			// A failed load leaves the previous bitmap in the view and only prints the
        			// trace.
        			animating = false;
					e.printStackTrace();
				}
	        }
        	else{
	    		animating = false;
        	}

        	gfragment.showGallery();
		}
	}

	// MARK: Photo Sharing stuff
	FrameLayout centerFragment;

	@Override
	public void sharingFinished(boolean canceled) {
        // centerFragment stays null until the first share, so there is nothing to close before
        // that.
        if(centerFragment != null) {
			Animation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
			alphaAnim.setDuration(500);
			alphaAnim.setAnimationListener(new BaseAnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					// After the 500 ms fade the frame is hidden and emptied, which also makes the
					// back-key check on its child count false again.
					CameraActivity.this.centerFragment.setVisibility(View.GONE);
					CameraActivity.this.centerFragment.removeAllViews();
				}
			});

			centerFragment.startAnimation(alphaAnim);
        }
	}

	/**
	 * Lets anonymous listeners pass the activity where this would mean the listener itself.
	 */
	public CameraActivity getMe(){
		return this;
	}

	/**
	 * The waiting dialog that SocialFacebook shows while the tablet's sharing screen posts.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the waiting dialog id is built here; other ids go to the superclass.
		if (id != SharingActivity.DIALOG_WAITING)
			return super.onCreateDialog(id);
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.facebook_connector_submitting));
		dialog.setIndeterminate(true);
		// setCancelable(false) keeps the back key from closing the dialog.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Turns horizontal flings on the still full-size image into photo steps.
	 */
	private SimpleOnGestureListener swipeGestureListener = new SimpleOnGestureListener(){

		// Distances are in pixels and the velocity threshold in pixels per second, as
		// GestureDetector reports them.
		private static final int SWIPE_MAX_OFF_PATH = 300;
		private static final int SWIPE_MIN_DISTANCE = 50;
		private static final int SWIPE_THRESHOLD_VELOCITY = 150;

        @Override
        public boolean onDown(MotionEvent e) {
        	return true;
        }

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			int visibility = fullScreenImgFinalPos.getVisibility();

	        try {
	        	//if fullscreen image is off ... or the path between start and end went too far off the screen
	            if (visibility != View.VISIBLE || (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH))
	                return false;

	            // right to left swipe
	            /// AFTER touch we are moving left, so the current image moves right and the rest of the images come from the right
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Example: start x 400, end x 320 gives 80, above 50, and with a velocity of
					// -900 (magnitude over 150) it shows the next photo.
					changeFullScreenImage(1); //next image
	            }
	            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					changeFullScreenImage(-1); //previous image
	            }
	        } catch (Exception e) {
	            // nothing
	        }
			// Always returns false, and any exception during the fling is swallowed.
			return false;
		}
	};
}
