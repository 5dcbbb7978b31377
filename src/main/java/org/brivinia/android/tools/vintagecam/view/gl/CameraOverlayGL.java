/*
 * Shows a live camera preview drawn through OpenGL and takes full-size JPEG pictures. Preview
 * frames from the camera go to a background worker, which converts them from YUV to ARGB and hands
 * them to the GL renderer under the renderer's frame lock. The camera's lifecycle follows the
 * SurfaceHolder callbacks of the plain preview view: surfaceCreated opens the camera,
 * surfaceChanged computes the layout once and then configures the camera and starts the preview
 * when the surface has the chosen size, and surfaceDestroyed stops and releases it. takePicture
 * focuses and captures, and the picture callback writes the JPEG to a temporary file and reports
 * its path to the listener.
 */
package org.brivinia.android.tools.vintagecam.view.gl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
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

public class CameraOverlayGL  extends FrameLayout implements SurfaceHolder.Callback {

    

    public static final String LOG_TAG = "CAMERAOVERLAY";
    /**
     * Receives the saved picture path with the visible width fraction, and the zoom support flag;
     * may be null, in which case both reports are skipped.
     */
    private CameraImageListener listener;
    private GlSurface glSurface;
    private GlRenderer glRenderer;
    /**
     * ARGB pixels of the current frame, sized surfacePreviewWidth * surfacePreviewHeight in
     * calculateLayoutPositionAndWidth and refilled in place by the worker for every frame it
     * converts.
     */
    private int[] rgbBuffer;
    /**
     * Size of the GL surface: its height equals the effect's preview rect height and its width
     * follows the camera preview's aspect ratio; the worker also uses it as the frame size when
     * decoding.
     */
    private int surfacePreviewHeight;
    private int surfacePreviewWidth;
    /**
     * Camera preview size picked in calculateLayoutPositionAndWidth; surfaceChanged only starts
     * the camera once the surface reports exactly this size.
     */
    private int originalPreviewWidth;
    private int originalPreviewHeight;
    private float densityScaling;
    private Camera camera;
    private CameraPreview camPreview;
    private int outputPicWidth;
    private int outputPicHeight;
    private Context ctx;
    /**
     * Set after the first layout pass, even one that threw, so the layout and buffers are computed
     * only once per instance.
     */
    private boolean positionCalculated = false;
    private Camera.ShutterCallback shutter;
    /**
     * Frames the worker accepted since the last once-a-second log; raised in nextFrame and cleared
     * by the preview callback.
     */
    private int frameCount;
    private boolean reversePreview = false;
    private boolean fixToDefaultRes = false;
    /**
     * Share of the GL surface width that falls inside the effect's preview rect, passed to the
     * listener along with each saved picture.
     */
    private float visibleWidthPercentage;
    private ConversionWorker convWorker;
    /**
     * Set once the surface is destroyed so that a focus callback arriving later does not call
     * takePicture on a released camera.
     */
    private boolean cameraReleased = false;
    private View parent;
    
    /**
     * Registered with the camera in surfaceCreated; it only starts getting frames after
     * startPreview in surfaceChanged, by which time the layout pass has allocated rgbBuffer.
     */
    Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        long lastCall = 0L;
        
		public void onPreviewFrame(byte frame[], Camera cam) {
		    // Every frame is offered to the worker; the count of frames it took is logged and reset
		    // once a second.
		    if (convWorker != null) {
		        convWorker.nextFrame(frame);
		    }
		    if (System.currentTimeMillis() - lastCall > 1000L) {
	            lastCall = System.currentTimeMillis();
		        Log.e("gl", "fps: " + frameCount);
		        frameCount = 0;
		    }
		}
	};
	
	/**
	 * Runs after a capture: turns the system stream back on (takePicture may have muted it),
	 * writes the JPEG bytes to a timestamped file in a tmp folder under the app's root, tells the
	 * listener, and restarts the preview. An empty or null image only shows an error and returns,
	 * leaving the preview stopped.
	 */
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
	    public void onPictureTaken(byte[] imageData, Camera c) {
	        Constants.log(CameraOverlayGL.LOG_TAG, "picture taken: " + imageData);
	        if (imageData != null) {
	            Constants.log(CameraOverlayGL.LOG_TAG, "picture taken with size: " + imageData.length);
	        }
	        try {
	            // Undoes the mute from takePicture; it runs even when sound was never muted, which
	            // just sets the stream to unmuted again.
	            AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
	            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
	        } catch (Exception ex) {
	            Constants.log(CameraOverlayGL.LOG_TAG, "unable to enable audio again: " + ex);
	        }
	        if ((imageData == null) || (imageData.length == 0)) {
	            Toast.makeText(ctx, ctx.getString(R.string.error_invalid_camera_pic), Toast.LENGTH_LONG).show();
	            return;
	        }
	        // Stays null when there is no storage root or when writing fails, and the listener is
	        // still called with that null path.
	        String outputFile = null;
	        EnvironmentChecker eChecker = EnvironmentChecker.getCorrectEnvironmentChecker(ctx);
	        File outputDirOuter = eChecker.getRetroCameraRoot();
	        if (outputDirOuter != null) {
	            File outputDir = new File(outputDirOuter, "/tmp");
	            FileOutputStream os = null;
	            BufferedOutputStream bos = null;
	            try {
	                outputDir.mkdirs();
	                // The name carries the current time in milliseconds, so the delete below only
	                // matters if two captures land in the same millisecond.
	                File outputFileHandle = new File(outputDir, "temp_" + System.currentTimeMillis() + ".jpg");
	                if (outputFileHandle.exists()) {
	                    outputFileHandle.delete();
	                }
	                outputFileHandle.createNewFile();
	                os = new FileOutputStream(outputFileHandle);
	                bos = new BufferedOutputStream(os);
	                bos.write(imageData);
	                outputFile = outputFileHandle.getAbsolutePath();
	            } catch (Exception ex) {
	                Constants.log(CameraOverlayGL.LOG_TAG, "error saving original picture: " + ex);
	                ex.printStackTrace();
	                Toast.makeText(ctx, ctx.getString(R.string.sd_card_error_short), Toast.LENGTH_SHORT).show();
	            } finally {
	                // The buffered stream is closed first so its buffer is flushed to the file
	                // before the underlying stream is closed; closing the file stream afterwards
	                // is then a repeated close.
	                if (bos != null) {
	                    try {
	                        bos.close();
	                    } catch (Exception ex) {
	                        Constants.log(CameraOverlayGL.LOG_TAG, "cannot close file stream: " + ex);
	                    }
	                }
	                if (os != null) {
	                    try {
	                        os.close();
	                    } catch (Exception ex) {
	                        Constants.log(CameraOverlayGL.LOG_TAG, "cannot close file stream: " + ex);
	                    }
	                }
	            }
	        } else {
	            try {
	                Toast.makeText(ctx, ctx.getString(R.string.sd_card_error_short), Toast.LENGTH_SHORT).show();
	            } catch (Exception ex) {
	                Constants.log(CameraOverlayGL.LOG_TAG, "cannot show sd card error toast: " + ex);
	            }
	        }
	        if (listener != null) {
	            listener.pictureTakenAndSaved(outputFile, visibleWidthPercentage);
	        }
	        camera.startPreview();
	    }
	    
	};
    
	
    /**
     * Converts preview frames on its own daemon thread so that YUV decoding does not run on the
     * camera callback thread. run holds the worker's monitor except while inside wait(), so
     * nextFrame can notify only when the worker is idle. Frames that arrive while a conversion is
     * running are dropped rather than queued.
     */
    class ConversionWorker extends Thread {
        private byte[] curFrame;
        private boolean newFrame = false;

        public ConversionWorker() {
            // Daemon status keeps this endless loop from blocking process exit; the thread starts
            // at once from the constructor.
            setDaemon(true);
            start();
        }

        public synchronized void run() {
            setName("ConversionWorker");
            while (true) {
                if(newFrame) {
                    // The flag is cleared before decoding, so only a frame handed over after this
                    // point triggers the next pass.
                    newFrame = false;
                    decodeYUV420SP(rgbBuffer, curFrame, surfacePreviewWidth, surfacePreviewHeight);
                    // The renderer's lock keeps the GL thread from reading rgbBuffer while
                    // setNextFrame swaps it in; the buffer itself is reused for every frame.
                    glRenderer.getFrameLock().lock();
                    glRenderer.setNextFrame(rgbBuffer);
                    glRenderer.getFrameLock().unlock();
                    yield();
                } else {
                    try {
                        // Releases the monitor until nextFrame calls notify; an interrupt just
                        // goes back around the loop and checks the flag.
                        wait();
                    } catch(InterruptedException e) {
                    }
                }
            }
        }

        /**
         * Accepts a frame only when the worker is parked in wait(), so at most one frame is
         * converted at a time and the others are skipped. The camera's byte array is kept by
         * reference, not copied.
         */
        final void nextFrame(byte[] frame) {
            if(getState() == Thread.State.WAITING) {
                curFrame = frame;
                newFrame = true;
                synchronized (this) {
                    notify();
                }
                frameCount++;
            }
        }
    }

    /**
     * Effect id used to look up the on-screen preview rect; when the lookup returns null, the
     * layout pass falls back to the normal rect of the default effect.
     */
    private int cameraEffect = Effect.BAERBL_CAMERA;
    /**
     * Builds the view stack: the camera's own preview view is added first and the GL surface
     * second, so in the FrameLayout the GL output is drawn on top of it. It also reads the density
     * scale, sets per-device flags and registers this object for the preview surface's lifecycle.
     */
    public CameraOverlayGL(Context context, CameraImageListener aListener,
            final SoundPool sp, final int shutterSound, int cameraEffect, View parent) {
        super(context);
        this.ctx = context;
        this.cameraEffect = cameraEffect;
        this.parent = parent;
        camPreview = new CameraPreview(ctx);
        convWorker = new ConversionWorker();
        setBackgroundColor(0xFFFF0000);
        addView(camPreview);
        glSurface = new GlSurface(ctx);
        glRenderer = new GlRenderer();
        glSurface.setRenderer(glRenderer);
        addView(glSurface);
        densityScaling = BitmapDensity.getCorrectBitmapDensity(context).getDensityScale();
        Constants.log(LOG_TAG, "constructing for: " + android.os.Build.BRAND + ":" + android.os.Build.MODEL + ", on SDK: " + android.os.Build.VERSION.SDK);
        Constants.log(LOG_TAG, "density scaling: " + densityScaling);
        Constants.log(LOG_TAG, "small screen: " + Effect.IS_SMALL_SCREEN_LAYOUT);
        // The default-resolution flag comes from the stored preference or from a fixed list of
        // device model names compared without case; a separate single model sets reversePreview,
        // which swaps preview width and height in setCameraParams.
        if (android.os.Build.MODEL != null) {
            if (Constants.isFixToDefaultRes(context)) {
                fixToDefaultRes = true;
            } else if (android.os.Build.MODEL.equalsIgnoreCase("GT-I9000")) {
                fixToDefaultRes = true;
            } else if (android.os.Build.MODEL.equalsIgnoreCase("GT-I9000T")) {
                fixToDefaultRes = true;
            } else if (android.os.Build.MODEL.equalsIgnoreCase("GT-I9000B")) {
                fixToDefaultRes = true;
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I897")) {
                fixToDefaultRes = true;
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SGH-T959")) {
                fixToDefaultRes = true;
            } else if (android.os.Build.MODEL.equalsIgnoreCase("GT-I9000M")) {
                fixToDefaultRes = true;
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SPH-D700")) {
                fixToDefaultRes = true;
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SHW-M110S")) {
                fixToDefaultRes = true;
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SCH-I500")) {
                fixToDefaultRes = true;
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SCH-I800")) {
                fixToDefaultRes = true;
            } else if (android.os.Build.MODEL.equalsIgnoreCase("GT-P1000")) {
                fixToDefaultRes = true;
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SC-02B")) {
                fixToDefaultRes = true;
            }

            if (android.os.Build.MODEL.equalsIgnoreCase("SHW-M100S")) {
                reversePreview = true;
            }

        }
        this.listener = aListener;
        ctx = context;
        // Push-buffer surfaces are the type the camera needs for its preview display on older
        // platform versions.
        camPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        camPreview.getHolder().addCallback(this);
        shutter = new Camera.ShutterCallback() {
            
            public void onShutter() {
                // play the sound
                // if available and enabled
                if (sp != null) {
                    if (Constants.isSound(ctx)) {
                        // Plays the loaded shutter sound at full volume on both channels, once, at
                        // normal rate.
                        sp.play(shutterSound, 1, 1, 20, 0, 1);
                    }
                }
            }
        };
    }

    /**
     * Mutes the system stream when the app's sound setting is off, then autofocuses and captures
     * inside the focus callback whether focusing succeeded or not. The picture callback unmutes
     * the stream again. Only the JPEG callback is given, so no raw data is delivered.
     */
    public void takePicture() {
        Constants.log(LOG_TAG, "takePicture called");
        // force gc before every take
        System.gc();
        if (!Constants.isSound(ctx)) {
            try {
                AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
            } catch (Exception ex) {
                Constants.log(LOG_TAG, "unable to disable audio: " + ex);
            }
        }
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean focused, Camera camera) {
                    Constants.log(LOG_TAG, "focused");
                    if (!cameraReleased) {
                        camera.takePicture(shutter, null, mPictureCallback);
                    }
                }
            });
        } catch (RuntimeException re) {
            // If autofocus throws, the picture is still taken without focusing, unless there is no
            // camera at all.
            if (!cameraReleased && camera != null) {
                camera.takePicture(shutter, null, mPictureCallback);
            }
            Constants.log(LOG_TAG, "error on focus/take pic, maybe camera was already released?");
            Constants.log(LOG_TAG, "error: " + re);
        }
    }

    
    
    /**
     * Opens the default camera and attaches the preview callback; preview size and start are left
     * to surfaceChanged, which needs the surface size. When opening fails, the camera field keeps
     * whatever value it had before and only a toast is shown.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and register the
        // preview callback.
        Constants.log(LOG_TAG, "surface created called");
        boolean isInited = false;
        try {
            camera = Camera.open();
            isInited =true;
        } catch (Exception exInit) {
            Constants.log(LOG_TAG, "error openeing camera: " + exInit);
        }
        if (isInited) {
            Constants.log(LOG_TAG, "surface created: " + camera);
            try {
                camera.setPreviewCallback(mPreviewCallback);
                Constants.log(LOG_TAG, "surface created, set previewhOlder done");
            } catch (Throwable ex2) {
                Constants.log(LOG_TAG, "surface created, cannot set previewholder: " + ex2);
                ex2.printStackTrace();
            }
        } else {
            Toast.makeText(ctx, ctx.getString(R.string.error_opening_cam), Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Chooses the camera preview size and positions both views for the current effect. The GL
     * surface gets the effect rect's height and the preview's aspect ratio, and is centred
     * horizontally on the rect, so parts that stick out past the rect's width are outside it.
     * Example: rect top/left/width/height 0/40/240/200 and a 320x240 preview give a 266x200
     * surface at x = 40 - 13 = 27, a 512 texture, and a visible width of 240/266, about 0.90.
     */
    private void calculateLayoutPositionAndWidth() {

        if (positionCalculated) {
            return;
        }
        
        try {
            Parameters params = camera.getParameters();
            Constants.parseCameraParameters(ctx, params);

            int PREVIEW_TOP, PREVIEW_LEFT, PREVIEW_WIDTH, PREVIEW_HEIGHT;

            // The rect's four entries are read as top, left, width and height in that order.
            int previewRect[] = Effect.getPreviewRectForScale(densityScaling, cameraEffect);

            if (previewRect == null) {
                previewRect = new int[4];
                previewRect[0] = (int)(BaerblEffect.PREVIEW_RECT_NORMAL[0]  * densityScaling);
                previewRect[1] = (int)(BaerblEffect.PREVIEW_RECT_NORMAL[1]  * densityScaling);
                previewRect[2] = (int)(BaerblEffect.PREVIEW_RECT_NORMAL[2]  * densityScaling);
                previewRect[3] = (int)(BaerblEffect.PREVIEW_RECT_NORMAL[3]  * densityScaling);
            }

            
            PREVIEW_TOP = previewRect[0];
            PREVIEW_LEFT = previewRect[1];
            PREVIEW_WIDTH = previewRect[2];
            PREVIEW_HEIGHT = previewRect[3];
            Constants.log(LOG_TAG, "preview size: " + PREVIEW_TOP + "/" + PREVIEW_LEFT + "/" + PREVIEW_WIDTH + "/" + PREVIEW_HEIGHT);

            // estimate preview size
            int closestW = 1000000;
            int closestH = 100000;
            CameraSettings cSettings = CameraSettings.getCorrectCameraSettings(ctx);
            Vector<TwoIntProperty> prevSizes = cSettings.getAvailablePreviewSizes(params);
            if ((prevSizes == null) || (prevSizes.size() == 0)) {
                Constants.log(LOG_TAG, "unable to get preview values, setting static to 320x240");
                closestW = 320;
                closestH = 240;
            } else {
                Constants.log(LOG_TAG, "checking preview sizes: " + prevSizes.size());
                // Among sizes whose ratio the settings helper accepts as matching the picture
                // ratio, keeps the one at least as big as the rect in both dimensions with the
                // smallest width; on equal widths the first one listed wins because the test is
                // strict. Example: for a 240x200 rect, 320x240 beats 640x480 since 320-240 is less
                // than 640-240.
                for (Iterator<TwoIntProperty> iterator = prevSizes.iterator(); iterator.hasNext();) {
                    TwoIntProperty prop = iterator.next();
                    Constants
                        .log(LOG_TAG,
                                "calc testing: " + prop.val1 + "/" + prop.val2 + "//" + (prop.val1 >= PREVIEW_WIDTH) + (prop.val2 >= PREVIEW_HEIGHT)
                                        + (((prop.val1 - PREVIEW_WIDTH) < (closestW - PREVIEW_WIDTH))));
                    if (cSettings.checkIfPreviewRatioHasPictureRatio(params, prop.val1, prop.val2)) {

                        if ((prop.val1 >= PREVIEW_WIDTH) && (prop.val2 >= PREVIEW_HEIGHT) && ((prop.val1 - PREVIEW_WIDTH) < (closestW - PREVIEW_WIDTH))) {
                            Constants.log(LOG_TAG, "calc, taking it");
                            closestW = prop.val1;
                            closestH = prop.val2;
                        }

                    }
                }
            }
            // Still above 2000 only if no size passed the test, because the start value is
            // 1000000, so the fixed 320x240 fallback is used.
            if (closestW > 2000) {
                Constants.log(LOG_TAG, "unable to get preview values 2, setting static to 320x240");
                closestW = 320;
                closestH = 240;
            }

            Constants.log(LOG_TAG, "calcpos final closest: " + closestW + "/" + closestH);

            originalPreviewWidth = closestW;
            originalPreviewHeight = closestH;

            // set camera preview
            android.widget.FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(originalPreviewWidth, originalPreviewHeight);
            flp.gravity = (Gravity.LEFT | Gravity.TOP);
            camPreview.setLayoutParams(flp);

            // calculation the surface width / height
            float ratio = (float)originalPreviewWidth/(float)originalPreviewHeight;
            surfacePreviewHeight = PREVIEW_HEIGHT;
            surfacePreviewWidth = (int)(PREVIEW_HEIGHT * ratio);

            int max = Math.max(surfacePreviewHeight, surfacePreviewWidth);
            // The texture side is the next power of two of the larger surface side, e.g. 266
            // becomes 512.
            int tex = nextPowerOfTwo(max);
            
            glRenderer.setPreviewFrameSize(tex, surfacePreviewWidth, surfacePreviewHeight);

            rgbBuffer = new int[surfacePreviewHeight * surfacePreviewWidth];

            visibleWidthPercentage = (float)PREVIEW_WIDTH

            /(float)surfacePreviewWidth;

            // calculate surface position
            Constants.log(LOG_TAG, "calculating: " + PREVIEW_LEFT + "-(" + surfacePreviewWidth + "-" + PREVIEW_WIDTH + ")/2");
            int surfacePreviewX = PREVIEW_LEFT - (surfacePreviewWidth - PREVIEW_WIDTH) / 2;
            Constants.log(LOG_TAG, "preview is now at: " + surfacePreviewX + "/" + PREVIEW_TOP + "/" + surfacePreviewWidth + "/" + surfacePreviewHeight);

            // set the layout opengl param
            android.widget.FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(surfacePreviewWidth, surfacePreviewHeight);
            lp.gravity = (Gravity.LEFT | Gravity.TOP);
            lp.setMargins(surfacePreviewX, PREVIEW_TOP, 0, 0);
            glSurface.setLayoutParams(lp);

            // The preview display is attached only after both views have their layout, and before
            // setCameraParams and startPreview in surfaceChanged.
            camera.setPreviewDisplay(camPreview.getHolder());

            Thread.yield();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        positionCalculated = true;
    }
    
    
    /**
     * Converts an NV21-style frame: a full Y plane of width*height bytes, then one row of
     * interleaved V,U byte pairs for every two image rows, each pair shared by two neighbouring
     * pixels. Channels are computed in fixed point, clamped to 0..262143 (18 bits), and their top
     * 8 bits are packed into opaque ARGB. Example: Y=128, U=V=128 gives y=112 and r=g=b=133504,
     * and 133504>>10 is 130, so the pixel is 0xFF828282.
     */
    private void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;
        for(int j = 0, yp = 0; j < height; ++j) {
            // Rows j and j+1 share the same chroma row because j>>1 is the same for both; u and v
            // restart at zero on each row.
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for(int i = 0; i < width; ++i, ++yp) {
                int y = (0xff & (yuv420sp[yp])) - 16;
                // Luma below the 16 offset is clamped to 0 so the products below do not go
                // negative on the luma term alone.
                if(y < 0) y = 0;
                // Even columns read a new V,U pair, which the following odd column reuses.
                if((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400  * u);
                int b = (y1192 + 2066 * u);

                if(r < 0) r = 0; else if(r > 262143) r = 262143;
                if(g < 0) g = 0; else if(g > 262143) g = 262143;
                if(b < 0) b = 0; else if(b > 262143) b = 262143;

                // ARGB
                rgba[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }
    
    
    
    /**
     * Applies the chosen preview size and picks a picture size with the preview's aspect ratio,
     * then sets JPEG output, quality 100, the user's flash, focus and ISO modes, auto white
     * balance and banding, and zero zoom, all in one setParameters call. An exception anywhere in
     * the outer block is logged and shown as a toast instead of being passed on.
     */
    private void setCameraParams() {
        Constants.log(LOG_TAG, "SETTING CAMERA PARAMS");
        int tmpW = -1;
        int tmpH = -1;

        try {

            Parameters params = camera.getParameters();

            Constants.parseCameraParameters(ctx, params);

            tmpW = originalPreviewWidth;
            tmpH = originalPreviewHeight;
            if (!reversePreview) {
                params.setPreviewSize(tmpW, tmpH);
            } else {
                params.setPreviewSize(tmpH, tmpW);
            }
            Constants.log(LOG_TAG, "setupparams preview set: " + tmpW + "/" + tmpH);
            Constants.log(LOG_TAG, "setupparams preview set, reversed: " + reversePreview);

            float previewRatio = ((float)originalPreviewWidth/(float)originalPreviewHeight);

            Vector<TwoIntProperty> pictureSizes = CameraSettings.getCorrectCameraSettings(ctx).getAvailablePictureSizes(params);
            if ((pictureSizes != null) && (pictureSizes.size() > 0)) {
                // see if we can get a matching ratio
                TwoIntProperty chosenPictureSize = null;
                // Keeps the widest size that is under 3300 wide and whose ratio is within 0.005 of
                // the preview ratio. Example: for a 320x240 preview, {2048x1536, 2592x1944,
                // 4000x3000, 1920x1080} yields 2592x1944, since 4000 is too wide and 1920x1080 has
                // a different ratio.
                for (TwoIntProperty pic : pictureSizes) {
                    Constants.log(LOG_TAG, "trying pic size: " + pic.val1 + "/" + pic.val2);
                    float tmpRatio = (float)pic.val1/(float)pic.val2;
                    // is approximately the same
                    Constants.log(LOG_TAG, "comparing: " + previewRatio + "/" + tmpRatio);
                    if (((previewRatio - 0.005f) < tmpRatio) && ((previewRatio + 0.005f) > tmpRatio)) {
                        if ((chosenPictureSize == null) && (pic.val1 < 3300)) {
                            chosenPictureSize = pic;
                            Constants.log(LOG_TAG, "taking it");
                        } else if ((chosenPictureSize != null) && (chosenPictureSize.val1 < pic.val1) && (pic.val1 < 3300)) {
                            // take this one, as the other one is smaller
                            chosenPictureSize = pic;
                            Constants.log(LOG_TAG, "taking it");
                        }
                    }
                }
                if (chosenPictureSize != null) {
                    // this is the output image size
                    outputPicWidth = chosenPictureSize.val1;
                    outputPicHeight = chosenPictureSize.val2;
                    Constants.log(LOG_TAG, "setting pic size: " + chosenPictureSize.val1 + "/" + chosenPictureSize.val2);
                } else {
                    // With no match, two exact preview ratios map to fixed picture sizes; any
                    // other ratio keeps the output size this object already holds.
                    if (previewRatio == 1.322314f) {
                        outputPicWidth = 2560;
                        outputPicHeight = 1936;
                        Constants.log(LOG_TAG, "setting pic size (manual): 2560/1936");
                    } else if (previewRatio == 1.35f) {
                        outputPicWidth = 2592;
                        outputPicHeight = 1920;
                        Constants.log(LOG_TAG, "setting pic size (manual): 2592/1920");
                    }
                }
            } else {
                if (previewRatio == 1.322314f) {
                    outputPicWidth = 2560;
                    outputPicHeight = 1936;
                    Constants.log(LOG_TAG, "setting pic size (manual 2): 2560/1936");
                } else if (previewRatio == 1.35f) {
                    outputPicWidth = 2592;
                    outputPicHeight = 1920;
                    Constants.log(LOG_TAG, "setting pic size (manual 2): 2592/1920");
                }
            }
            params.setPictureSize(outputPicWidth, outputPicHeight);
            Constants.log(LOG_TAG, "setupparams image size set: " + outputPicWidth + "/" + outputPicHeight);

            // set 256 == jpg
            try {
                params.setPictureFormat(PixelFormat.JPEG);
                Constants.log(LOG_TAG, "setupparams format set");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // raise jpg quality to 100
            CameraSettings.getCorrectCameraSettings(ctx).setJpgQuality(100, params);

            // The mode setters share one try, so the first one that throws skips those after it,
            // while the parameters gathered so far are still applied below.
            try {
                CameraSettings.getCorrectCameraSettings(ctx).setSelectedFlashMode(params);
                CameraSettings.getCorrectCameraSettings(ctx).setSelectedFocusMode(params);
                CameraSettings.getCorrectCameraSettings(ctx).setSelectedIsoMode(params);

                CameraSettings.getCorrectCameraSettings(ctx).setWhiteBalanceAuto(params);
                CameraSettings.getCorrectCameraSettings(ctx).setAntiBandingAuto(params);

                // reset zoom
                CameraSettings.getCorrectCameraSettings(ctx).setZoom(params, 0);

            } catch (Exception exp2) {
                Constants.log(LOG_TAG, "setupparams error setting param: " + exp2);
                exp2.printStackTrace();
            }

            camera.setParameters(params);

            Thread.yield();

            Constants.log(LOG_TAG, "setupparams new params set starting preview: " + params.flatten());

        } catch (Exception exp) {
            Constants.log(LOG_TAG, "setupparams error: " + exp);
            exp.printStackTrace();
            Toast.makeText(ctx, ctx.getString(R.string.error_initializing_cam), Toast.LENGTH_LONG).show();
        }
    }

    
    
    /**
     * The layout pass sizes the preview view, which triggers another call of this method; only the
     * call whose size equals the chosen preview size configures the camera, starts the preview and
     * reports zoom support.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Constants.log(LOG_TAG, "onsurfchanged called: " + width + "/" + height);
        
        
        calculateLayoutPositionAndWidth();

        if ((width == originalPreviewWidth) && (height == originalPreviewHeight)) {
            try {
                setCameraParams();
                Constants.log(LOG_TAG, "onsurfchanged camera params set and ready to go");

                camera.startPreview();
                Constants.log(LOG_TAG, "onsurfchanged preview started");

                if (listener != null) {
                    listener.reportZoomSupport(CameraSettings.getCorrectCameraSettings(ctx).isZoomSupported(camera.getParameters()));
                }

            } catch (Exception exp) {
                Constants.log(LOG_TAG, "error setting up camera: " + exp);
                exp.printStackTrace();
                Toast.makeText(ctx, ctx.getString(R.string.error_initializing_cam), Toast.LENGTH_LONG).show();
            }
            // Asks the parent to redraw once the camera setup has been attempted, whether it
            // worked or not.
            parent.invalidate();
        } else {
            Constants.log(LOG_TAG, "onsurfchanged, not right yet, waiting for nex call");
        }
    }



    /**
     * Sets cameraReleased before stopping the preview so a pending focus callback will not
     * capture, then releases the camera and clears the field. The two steps have separate try
     * blocks, so a failure while stopping still lets the release be attempted.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Constants.log(LOG_TAG, "onsurfchanged destroyed");
        // Surface will be destroyed when we return, so stop the preview.
        // Because the CameraDevice object is not a shared resource, it's very
        // important to release it when the activity is paused.

        try {
            holder.removeCallback(this);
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
     * Rounds up to a power of two through a floating-point log: 266 gives log2 about 8.06, rounded
     * up to 9, so 512, and an exact power such as 256 stays 256. An input of 0 gives 0, because
     * the log is negative infinity.
     */
    public static final int nextPowerOfTwo(int x) {
        return (int)Math.pow(2, Math.ceil(log2(x)));
    }

    public static final double log2(double x) {
        return Math.log(x)/Math.log(2);
    }
    
}
