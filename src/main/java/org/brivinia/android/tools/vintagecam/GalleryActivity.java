/*
 * Shows the photo gallery fragment and, when a thumbnail is picked, animates a copy of it from the
 * thumbnail's window position up to full screen, with a fading options panel for sharing, deleting
 * or closing. The fragment reports taps through onImageSelected, cancelFullScreen plays the
 * reverse animation, and horizontal flings on the full-screen image step to neighbouring photos
 * through changeFullScreenImage. Two image views split the work: fullScreenImg is the moving copy,
 * and fullScreenImgFinalPos is the resting full-screen image that receives touches. The animating
 * flag, scalingFactor and translationPixel are set by the opening animation and read by the
 * closing one, so a close relies on values left by the last open.
 */
package org.brivinia.android.tools.vintagecam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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

import java.io.File;

import org.brivinia.android.tools.vintagecam.fragments.GalleryFragment;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Photo;
import org.brivinia.android.tools.vintagecam.payed.R;

public class GalleryActivity extends FragmentActivity implements GalleryFragment.OnImageSelectedListener {
    private static final String LOG_TAG = "GALLERYACT";
    /**
     * When true, the open and close animations add a vertical slide of translationPixel on top of
     * the scaling.
     */
    private boolean isTabletLayout = false;
    
    private View contentView;
    /**
     * Guards against starting an open or close while another one is running; each such path sets
     * it first and clears it when its animations end or its work fails.
     */
    private boolean animating=false;
    /**
     * The moving copy, placed over the thumbnail or the resting image and visible only during a
     * transition.
     */
    private ImageView fullScreenImg;
    /**
     * The resting full-screen image; its visibility is what onImageSelected and the fling handler
     * test to know full screen is showing.
     */
    private ImageView fullScreenImgFinalPos;
    private View imageOptionsBg;
    private View imageOptionsButtons;
    private Handler handler;
    /**
     * Vertical pixel offset used by the tablet slide on open; close applies its negation to return
     * the image to where it started.
     */
    private int translationPixel;
    /**
     * Content height over thumbnail height, enlarged by five percent; the close animation scales
     * by its inverse.
     */
    private float scalingFactor;

    /**
     * Ids recognised by onCreateDialog, each selecting a progress dialog with its own message.
     */
    public static final int DIALOG_POST_FACEBOOK=1;
    public static final int DIALOG_POST_TWITTER=2;
    public static final int DIALOG_POST_SPOGS=3;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // Window features must be requested before setContentView, on every creation: a recreated
       // activity gets a new window without them.
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
       // Created on the UI thread, so the delayed hide posted when the open animation ends runs
       // there.
       handler = new Handler();
       gestureDetector = new GestureDetector(swipeGestureListener);
       // Inflated by hand and kept because its height is the full-screen height used for
       // scalingFactor.
       contentView = getLayoutInflater().inflate(R.layout.gallery_act, null);
       setContentView(contentView); 
       // The fragment comes from the inflated layout, so this lookup only works after
       // setContentView; registering this activity routes thumbnail taps to onImageSelected.
       GalleryFragment gfragment=((GalleryFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment));
       gfragment.setOnImageSelectedListener(this);
       gfragment.showPopupIfFirstStart();
       // Must follow setContentView because every view it wires is found by id in that layout.
       setupFullScreenImageFields();
       
    }
    
    /**
     * Builds an indeterminate, non-cancelable progress dialog for each of the three known ids; any
     * other id yields null, so no dialog is shown.
     */
    protected Dialog onCreateDialog(int id) {
      Dialog dialog=null;
      ProgressDialog progressDialog=null;
      switch(id) {
      case DIALOG_POST_FACEBOOK:
          progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.facebook_connector_submitting));
          progressDialog.setIndeterminate(true);
          progressDialog.setCancelable(false);
          dialog = progressDialog;
          break;
      case DIALOG_POST_TWITTER:
          progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.twitter_connector_posting));
          progressDialog.setIndeterminate(true);
          progressDialog.setCancelable(false);
          dialog = progressDialog;
          break;
      case DIALOG_POST_SPOGS:
          progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.twitter_connector_spogs));
          progressDialog.setIndeterminate(true);
          progressDialog.setCancelable(false);
          dialog = progressDialog;
          break;
      default:
          dialog = null;
      }
      return dialog;
    }
    
 

    // Looks up the full screen image views and wires up the image option buttons.
    //======================================================================
    
    private void setupFullScreenImageFields() {
        fullScreenImg=(ImageView)findViewById(R.id.gallery_full_screen_img);
        fullScreenImgFinalPos = (ImageView)findViewById(R.id.gallery_full_screen_image_final);
        // Touches on the resting image go to the gesture detector, and its result decides whether
        // the view keeps receiving the gesture, which flings need.
        fullScreenImgFinalPos.setOnTouchListener(new View.OnTouchListener() {
           public boolean onTouch(View v, MotionEvent event) {
              return gestureDetector.onTouchEvent(event);
           }
        });
        imageOptionsBg = findViewById(R.id.gallery_image_options);
        imageOptionsButtons=findViewById(R.id.gallery_image_option_buttons);
        // Giving the button container a click listener makes it clickable, so taps on its empty
        // areas are consumed there and do not fall through to the gallery underneath.
        imageOptionsButtons.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               return;
            }
        });
        Button cancelFullScreen = (Button)findViewById(R.id.gallery_image_option_cancel);
        cancelFullScreen.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
              cancelFullScreen();
           }
        });
        Button shareAppButton = (Button)findViewById(R.id.gallery_image_option_share_app);
        shareAppButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
              // Shares only a text about the app, with no image attached, through a chooser.
              Intent intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.putExtra(Intent.EXTRA_SUBJECT, v.getContext().getString(R.string.share_image_subject));
              intent.putExtra(Intent.EXTRA_TEXT, v.getContext().getString(R.string.share_app_text));
              intent.setType("text/plain");
              GalleryActivity.this.startActivity(Intent.createChooser(intent, v.getContext().getString(R.string.share_image_header)));
           }
        });
        
        Button shareButton=(Button)findViewById(R.id.gallery_image_option_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
              // Sends the currently selected photo as a file Uri typed image/jpg; the photo is
              // read from the fragment at click time, so it follows any swipes made since opening.
              Intent intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.putExtra(Intent.EXTRA_SUBJECT, GalleryActivity.this.getApplication().getApplicationContext().getString(R.string.share_image_subject));
              intent.putExtra(Intent.EXTRA_TITLE, GalleryActivity.this.getApplication().getApplicationContext().getString(R.string.share_image_subject));
              GalleryFragment gfragment=((GalleryFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment));
              File f=new File(gfragment.getCurrentPhoto().getPath());
              Uri uri = Uri.fromFile(f);
              intent.putExtra(Intent.EXTRA_STREAM, uri);
              intent.setType("image/jpg");
              GalleryActivity.this.startActivity(Intent.createChooser(intent, GalleryActivity.this.getApplication().getApplicationContext().getString(R.string.share_image_header)));
           }
        });
        Button deleteButton = (Button)findViewById(R.id.gallery_image_option_del);
        deleteButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
              final GalleryFragment gfragment=((GalleryFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment));
              // A position of -1 means no photo is selected, so the button does nothing then.
              if (gfragment.getCurrentImagePos()!=-1) {
                 AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                 builder.setTitle(R.string.gallery_delete_image_confirmation_title);
                 builder.setCancelable(true);
                 builder.setPositiveButton(R.string.gallery_delete_image_confirmation_yes,
                                           new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                      try {
                                                          // After a confirmed delete the list is reloaded, the
                                                          // selection cleared and all four overlay views
                                                          // hidden at once, with no closing animation; any
                                                          // failure along the way only shows the storage error
                                                          // toast.
                                                          Constants.deleteImage(gfragment.getCurrentPhoto(), getBaseContext());
                                                          gfragment.reloadImages();
                                                          gfragment.setCurrentImagePos(-1);
                                                          fullScreenImg.setVisibility(View.INVISIBLE);
                                                          // Drops any transform still applied to the moving
                                                          // copy so it cannot reappear in a scaled state.
                                                          fullScreenImg.clearAnimation();
                                                          fullScreenImgFinalPos.setVisibility(View.INVISIBLE);
                                                          imageOptionsBg.setVisibility(View.INVISIBLE);
                                                          imageOptionsButtons.setVisibility(View.INVISIBLE);
                                                      } catch (Exception e) {
                                                         Toast.makeText(getBaseContext(), getString(R.string.sd_card_error_short), Toast.LENGTH_LONG).show();
                                                      }
                                              }
                                           });
                 builder.setNegativeButton(R.string.gallery_delete_image_confirmation_no, 
                                           new DialogInterface.OnClickListener() {
                                              // Declining needs no action; the dialog just
                                              // dismisses.
                                              public void onClick(DialogInterface dialog, int which) {
                                                 // User cancelled the dialog
                                              }
                                           });
                 builder.setMessage(R.string.gallery_delete_image_confirmation_text);
                 AlertDialog alert = builder.create();
                 alert.show();
              }
           }
        }); 
    }
    
    ///////////////////////////////////////////////// Fragment callback ////////////////////////////////////
    //======================================================================
    public void onImageSelected(Photo p, View selectedView) {
       // Ignored while a transition runs, or while the moving copy is still visible
       // (mid-transition or in the 100 ms after open); if full screen is already resting, a tap
       // closes it instead.
       if (animating) return;
       if (fullScreenImg.getVisibility()==View.VISIBLE) return;
       if (fullScreenImgFinalPos.getVisibility()==View.VISIBLE) {cancelFullScreen(); return;}
       // Set before the image is loaded so overlapping taps are ignored; the catch block clears it
       // again if loading fails.
       animating = true;
       try {
          // The full-resolution bitmap is shared by both views, so the moving copy ends exactly on
          // what the resting view shows.
          final Bitmap b = Constants.loadFullScreenImage(p, getApplicationContext());
          fullScreenImg.setImageBitmap(b);
          int[] previewImageLoc = new int[2];
          selectedView.getLocationInWindow(previewImageLoc);
          // Places the moving copy exactly over the tapped thumbnail: same size, with its window
          // coordinates as top-left margins.
          FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(selectedView.getWidth(), selectedView.getHeight());
          flp.gravity=Gravity.LEFT|Gravity.TOP;
          flp.setMargins(previewImageLoc[0], previewImageLoc[1], 0, 0);
          fullScreenImg.setLayoutParams(flp);
          fullScreenImg.setAdjustViewBounds(true);
          
          fullScreenImgFinalPos.setImageBitmap(b);
          // Example: a 1000 px tall content view and a 200 px thumbnail give 5.0, then 5.25 after
          // the five percent boost.
          scalingFactor = ((float)contentView.getHeight()/(float)selectedView.getHeight());
          scalingFactor=scalingFactor*1.05f;
          // Passing true makes the children share the set's accelerate interpolator.
          AnimationSet animSet = new AnimationSet(true);
          animSet.setInterpolator(new AccelerateInterpolator());
          animSet.setDuration(800);
          // The copy becomes visible only once scaling starts; at the end the resting image is
          // shown first and the copy hidden 100 ms later, so the swap does not flash.
          animSet.setAnimationListener(new BaseAnimationListener() {
             @Override
             public void onAnimationStart(Animation animation) {
                fullScreenImg.setVisibility(View.VISIBLE);
             }
             @Override
             public void onAnimationEnd(Animation animation) {
                fullScreenImgFinalPos.setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        fullScreenImg.setVisibility(View.INVISIBLE);
                     }
                }, 100);
             }
          });
          // The pivot sits at the horizontal centre and 16 percent down, so that point stays fixed
          // and the image grows far more downward than upward; the close uses the same pivot to
          // retrace the path.
          ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, scalingFactor, 1.0f, scalingFactor, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF,0.16f);
          scaleAnim.setDuration(800);
          animSet.addAnimation(scaleAnim);
          if (isTabletLayout) {
             // Example: a thumbnail whose top is at y=300 gives -250, moving the image up by five
             // sixths of its distance from the window top.
             translationPixel = -(previewImageLoc[1]*5/6);
             TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.ABSOLUTE, translationPixel);
             translateAnim.setDuration(800);
             animSet.addAnimation(translateAnim);
          }
          // The panel fades in over the same 800 ms as the image grows, and its end listener is
          // what clears animating and reveals the buttons.
          AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
          alphaAnim.setDuration(800);
          alphaAnim.setInterpolator(new AccelerateInterpolator());
          alphaAnim.setAnimationListener(new BaseAnimationListener() {
             @Override
             public void onAnimationStart(Animation animation) {
                imageOptionsBg.setVisibility(View.VISIBLE);
             }
             @Override
             public void onAnimationEnd(Animation animation) {
                imageOptionsButtons.setVisibility(View.VISIBLE);
                animating=false;
             }
          });
          ((GalleryFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment)).invalidateGallery();
          fullScreenImg.startAnimation(animSet);
          imageOptionsBg.startAnimation(alphaAnim);
       } catch (Exception e) {
          // Clearing the flag lets a later tap retry after a failed load.
          animating = false;
          Toast.makeText(getBaseContext(), getString(R.string.sd_card_error_short), Toast.LENGTH_LONG).show();
       }
    }
    
    
    //////////////////////////////////////// ETC ///////////////////////////////////////////////////
    //======================================================================
    private GestureDetector gestureDetector;
    // Swipes left/right on the full screen image switch to the next/previous image.
    private GestureDetector.SimpleOnGestureListener swipeGestureListener = new GestureDetector.SimpleOnGestureListener() {
       public boolean onDown(MotionEvent e) {
          // Claiming the down event keeps the rest of the gesture coming; without it onFling would
          // never be reached.
          return true;
       }
       public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          org.brivinia.android.tools.vintagecam.model.Constants.log(LOG_TAG, "on fling");
          // Flings only switch images while the resting full-screen image is showing.
          int visibility = fullScreenImgFinalPos.getVisibility();
          try {
              if (visibility==View.VISIBLE) {
                 final int SWIPE_MIN_DISTANCE = 50;
                 final int SWIPE_MAX_OFF_PATH = 300;
                 final int SWIPE_THRESHOLD_VELOCITY = 150;
                 // Drags that wander more than 300 px vertically are not treated as horizontal
                 // swipes.
                 if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
                 // Example: a right-to-left drag of 80 px at 400 px/s exceeds both the 50 px and
                 // 150 px/s limits and moves to the next photo; the mirror drag moves to the
                 // previous one.
                 if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    changeFullScreenImage(1);
                 } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    changeFullScreenImage(-1);
                 }
              }
          } catch (Exception e) {
             // nothing
          }
          // Always reports the fling as unhandled, and errors during switching are swallowed.
          return false;
       }
    };

    /** Cancels the currently displayed full screen image.
     */
    private void cancelFullScreen() {
        // A close is refused while any transition runs and marks one as running until the shrink
        // ends.
        if (animating) return;
        animating=true;
        final GalleryFragment gfragment=((GalleryFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment));
        // The gallery is hidden here and shown again once the shrink animation starts.
        gfragment.hideGallery();
        // Captured before the selection is cleared on the next lines, since getCurrentPhoto
        // depends on the current position.
        final Photo p = gfragment.getCurrentPhoto();
        // The copy uses the small preview bitmap because the full-size one is recycled when this
        // animation ends.
        fullScreenImg.setImageBitmap(p.getPreview());
        gfragment.setCurrentImagePos(-1);
        int[] previewImageLoc = new int[2];
        // Starts from the resting image's own window position and size, the reverse of the opening
        // placement.
        fullScreenImgFinalPos.getLocationInWindow(previewImageLoc);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fullScreenImgFinalPos.getWidth(), fullScreenImgFinalPos.getHeight());
        flp.gravity=Gravity.LEFT|Gravity.TOP;
        flp.setMargins(previewImageLoc[0], previewImageLoc[1], 0, 0);
        fullScreenImg.setLayoutParams(flp);
        fullScreenImg.setAdjustViewBounds(true);
        AnimationSet animSet = new AnimationSet(true);
        animSet.setDuration(800);
        animSet.setInterpolator(new AccelerateInterpolator());
        animSet.setAnimationListener(new BaseAnimationListener() {
           @Override
           public void onAnimationStart(Animation animation) {
              gfragment.showGallery();
              fullScreenImg.setVisibility(View.VISIBLE);
              fullScreenImgFinalPos.setVisibility(View.INVISIBLE);
           }
           @Override
           public void onAnimationEnd(Animation animation) {
              fullScreenImg.setVisibility(View.INVISIBLE);
              fullScreenImg.clearAnimation();
              animating=false;
              // The full-size bitmap is released only after the resting view is hidden and the
              // copy has stopped drawing.
              p.recycleBigBitmap();
           }
        });
        // Shrinks by the inverse factor around the same pivot; with 5.25 the end scale is about
        // 0.19, and fillAfter holds that size until the end listener hides the copy.
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.0f/scalingFactor, 1.0f, 1.0f/scalingFactor, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.16f);
        scaleAnim.setDuration(800);
        scaleAnim.setFillAfter(true);
        animSet.addAnimation(scaleAnim);
        if (isTabletLayout) {
           TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.ABSOLUTE, -translationPixel);
           translateAnim.setDuration(800);
           animSet.addAnimation(translateAnim);
        }
        // The panel fades out in 600 ms, ahead of the 800 ms shrink, and its buttons disappear as
        // soon as the fade begins.
        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        alphaAnim.setDuration(600);
        alphaAnim.setInterpolator(new AccelerateInterpolator());
        alphaAnim.setAnimationListener(new BaseAnimationListener() {
           @Override
           public void onAnimationStart(Animation animation) {
              imageOptionsButtons.setVisibility(View.INVISIBLE);
           }
           @Override
           public void onAnimationEnd(Animation animation) {
              imageOptionsBg.setVisibility(View.INVISIBLE);
           }
        });
        fullScreenImg.startAnimation(animSet);
        imageOptionsBg.startAnimation(alphaAnim);
    }
    
    // Shows the neighbouring image in full screen. step=-1 for previous, 1 for next
    private void changeFullScreenImage(int step) {
        Constants.log(LOG_TAG, "change image: "+step);
        final GalleryFragment gfragment=((GalleryFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_gallery_fragment));
        // hasNextImage rejects a step past either end of the list, leaving the flag and selection
        // untouched.
        if (!gfragment.hasNextImage(step)) return;
        animating=true;
        // The old bitmap is kept so it can be recycled after the view has switched to the new one.
        final Bitmap old = gfragment.getCurrentPhoto().getBigImage();
        // Example: from position 3 a step of 1 selects 4, a step of -1 selects 2.
        gfragment.setCurrentImagePos(gfragment.getCurrentImagePos()+step);
        Constants.log(LOG_TAG, "now selected image: "+gfragment.getCurrentImagePos());
        gfragment.hideGallery();
        if (gfragment.getCurrentPhoto()!=null && gfragment.getCurrentPhoto().getPath()!=null) {
            try {
                final Bitmap newImg=org.brivinia.android.tools.vintagecam.model.Constants.loadFullScreenImage(gfragment.getCurrentPhoto(), getBaseContext());
                fullScreenImgFinalPos.setImageBitmap(newImg);
                fullScreenImgFinalPos.invalidate();
                // Recycling waits 700 ms so the view has redrawn with the new bitmap before the
                // old one is freed.
                fullScreenImgFinalPos.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                old.recycle();
                            } catch (Exception e) {
                                Constants.log(LOG_TAG, "error recycling old images: "+e);
                            }
                        }
                }, 700);
                // No animation runs on this path, so the flag is cleared on every branch right
                // away.
                animating=false;
            } catch (Exception e) {
               animating=false;
               e.printStackTrace();
            }
        } else {
           animating=false;
        }
        gfragment.showGallery();
    }
    
    
    //////////////////////////// OVERRIDES /////////////////////////////////////
    //======================================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       boolean ret=false;
       // Back closes full screen while the option buttons are visible instead of leaving the
       // activity; the null check covers key events before the views are wired.
       if (event.getKeyCode()==KeyEvent.KEYCODE_BACK && imageOptionsButtons!=null && imageOptionsButtons.getVisibility()==View.VISIBLE) {
          try {
             cancelFullScreen();
             ret=true;
          } catch (Exception e) {
             // nothing
          }
       } else {
          ret=super.onKeyDown(keyCode, event);
       }
       return ret;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       menu.removeItem(R.id.menu_report);
       // Menu contents and item handling come from the shared MainMenu singleton.
       MainMenu.getInstance().onCreate(menu, this);
       return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Item handling is delegated to the same singleton that built the menu.
       return MainMenu.getInstance().onOptionItemSelected(this, item);
    }
}
