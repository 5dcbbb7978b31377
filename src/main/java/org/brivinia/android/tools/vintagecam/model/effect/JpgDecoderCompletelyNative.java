package org.brivinia.android.tools.vintagecam.model.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.brivinia.android.tools.vintagecam.compability.EnvironmentChecker;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.ImageOutOfMemoryException;

/**
 * uses the native crop operation to save crop image
 * into a file instead into m,emory
 * this is completly external to enaable the GC to recognize the memory
 * and not to use up all application memory just for the image itself...
 *
 */
public class JpgDecoderCompletelyNative extends JpgDecoder{

    public static final String LOG_TAG = "JPGDECODCOMPNAT";

    //do loading lib
    static {
        // Loaded once when the class initialises; a missing library fails at that point.
        System.loadLibrary("qcrop");
    }

    //native call to crop image
    private native boolean crop(Bitmap bmp, String filePath, double percent);

    /**
     * private constructor, only to get called by static method
     *
     * @param ctx Context
     * @param e Effect
     * @param fileName String
     * @param previewWidthPercentage float
     */
    private JpgDecoderCompletelyNative(Context ctx, Effect e, String fileName, float previewWidthPercentage){

        //filling members by params
        this.ctx = ctx;
        this.effect = e;
        overlayRatio = e.getOverlayRatio();

        //set out res for normal srt memory res
        outResolution = Constants.RESOLUTION_NORMAL;

	//set according to preference
        if(Constants.isResolutionHigh(ctx)){
            outResolution = Constants.RESOLUTION_SUPER_HIGH;
        }
        this.fileName = fileName;
        this.previewWidthPercentage = previewWidthPercentage;

    }


    /**
     * static method returning the decoded image
     *
     * @param fileName String
     * @param ctx Context
     * @param e Effect
     * @param previewWidthPercentage float
     * @return Bitmap
     */
    public static Bitmap decodeJpg(String fileName, Context ctx, Effect e, float previewWidthPercentage){
        Constants.log(LOG_TAG,"start decoding");

        //instantiate decoder
        JpgDecoderCompletelyNative decoder = new JpgDecoderCompletelyNative(ctx, e, fileName, previewWidthPercentage);

        //start to decode the file in loops
        boolean success = false;
        // Retries from scratch at lower resolutions until it succeeds or 512 fails too. An out of
        // memory error at 512 also ends the loop, leaving no result.
        do{
            try{

                //clear before start to get largest chunk of mem
                decoder.reset();

                //try to decode
                decoder.start();
                success = true;

                //if out of memory, repeat the whole process with the next lower resolution
            }catch(ImageOutOfMemoryException e1){

                //if not lowest already, set next lower quality
                if(decoder.outResolution == Constants.RESOLUTION_NORMAL){
                    Log.e(LOG_TAG,"out of memory error on lowest resolution");

                    //no breaking, just, cause memory is too low, stop here
                    success = true;
                }else{
                    Log.e(LOG_TAG,"memory error, trying next lower: " + decoder.outResolution);
                    // The loop stops only if the steps from getNextLowerResolution eventually
                    // reach exactly 512.
                    decoder.outResolution = Constants.getNextLowerResolution(decoder.outResolution);
                }
            }
        }while(!success);

        //get resulting image
        Bitmap resultingImage = null;

        //keep the original if decoding failed
        if (decoder.getResultingImage() != null) {

            //delete original (if set)
            if(!Constants.isKeepOriginal(ctx)) decoder.deleteFile(fileName);

            resultingImage = decoder.getResultingImage();
        }

        //return result
        return resultingImage;

    }


    /**
     * starts work of decoder
     *
     * @throws ImageOutOfMemoryException
     */
    protected void start() throws ImageOutOfMemoryException{

        //get dimensions
        calculatePictureDimensions(fileName);

        //calculate the best possible (smallest) sample size
        calculateBestSampleSize();
        Constants.log(LOG_TAG,"sample size calculated ("+sampleSize+"/"+outResolution+")");

        //decode orig image
        decodeOriginalImage(fileName, true);

	EnvironmentChecker ec = EnvironmentChecker.getCorrectEnvironmentChecker(ctx);
	File rcRoot = ec.getRetroCameraRoot();
	
	// Assumes a storage root exists; a null rcRoot throws here instead of being handled.
	File pathToCreate = new File(rcRoot.getAbsolutePath() + "/tmp/");

	try {
		pathToCreate.mkdirs();
		File raw = new File(pathToCreate.getAbsoluteFile() + "/raw2.bin");
		raw.createNewFile();

	} catch (IOException e) {

		e.printStackTrace();
	}

	// A failed crop leaves no resulting image, so decodeJpg returns null and keeps the original.
	if (!crop(originalImage, rcRoot.getAbsolutePath() + "/tmp/raw2.bin", previewWidthPercentage)) return;

	Constants.log(LOG_TAG,"jpg decoded: "+originalImage+"/"+fileName);
	Constants.log(LOG_TAG,"get jpg decoded ("+originalImage.getWidth()+"/"+originalImage.getHeight()+")");

	//store old/new img/buffer configs for later, when buffer has to be re-remapped
        originalImageConfig = originalImage.getConfig();
	// Overrides the value read just above: the file written by the native code is always treated
	// as 4 bytes per pixel.
	originalImageConfig = Bitmap.Config.ARGB_8888;

	//store the size of the image to render
        croppedWidth = (int)(originalWidth * previewWidthPercentage);
        // In landscape the width is cropped, in portrait the height. This must match the
        // dimensions of the native crop output, or the mapped size disagrees with the file.
        croppedHeight = originalHeight;

        //if holding device in portrait mode, overlaws need to be ratoted (this is the dimensions a the cropped image after rotating offscreen image)
        if(originalWidth<originalHeight){
                rotateResult = true;
                croppedWidth = originalWidth;
                croppedHeight = (int)(originalHeight * previewWidthPercentage);


        }

        // Recycled before the result bitmap is allocated, so the two never sit in memory together.
        originalImage.recycle();
        originalImage = null;

        Constants.log(LOG_TAG,"buffer remapped");
        createImageFromRemappedBuffer();
        Constants.log(LOG_TAG,"image ready");
    }


    /**
     * nulls bitmaps, recycles and garbage collects
     */
    protected void reset(){
        if(originalImage != null) originalImage.recycle();
        originalImage = null;
        if(resultingImage != null) resultingImage.recycle();
        resultingImage = null;
        System.gc();
    }

}
