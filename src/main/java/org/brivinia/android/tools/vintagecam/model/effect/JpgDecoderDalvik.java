package org.brivinia.android.tools.vintagecam.model.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.ImageOutOfMemoryException;

/**
 * Crops in Java through two temp files. The decoded bitmap is dumped to raw1.bin, the centred crop
 * is copied row by row into raw2.bin, and that file becomes the result.
 */
public class JpgDecoderDalvik extends JpgDecoder{

    public static final String LOG_TAG = "JPGDECODERDALVIK";

    /**
     * private constructor, only to get called by static method
     *
     * @param ctx Context
     * @param e Effect
     * @param fileName String
     * @param previewWidthPercentage float
     */
    private JpgDecoderDalvik(Context ctx, Effect e, String fileName, float previewWidthPercentage){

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
        JpgDecoderDalvik decoder = new JpgDecoderDalvik(ctx, e, fileName, previewWidthPercentage);

        //start to decode the file in loops
        boolean success = false;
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
                    decoder.outResolution = Constants.getNextLowerResolution(decoder.outResolution);
                }
            }
        }while(!success);

        //delete original if not desired, and only once there is a resulting image
        if(!Constants.isKeepOriginal(ctx) && decoder.getResultingImage() != null) decoder.deleteFile(fileName);

        //return result
        return decoder.getResultingImage();

    }


    /**
     * starts work of decoder
     *
     * @throws ImageOutOfMemoryException
     */
    protected void start() throws ImageOutOfMemoryException{

        //get dimensions
        calculatePictureDimensions(fileName);
        Constants.log(LOG_TAG,"get jpg size");

        //calculate the best possible (smallest) sample size
        calculateBestSampleSize();
        Constants.log(LOG_TAG,"sample size calculated ("+sampleSize+"/"+outResolution+")");

        //decode orig image
        decodeOriginalImage(fileName, false);

        Constants.log(LOG_TAG,"jpg decoded: "+originalImage+"/"+fileName);
        Constants.log(LOG_TAG,"get jpg decoded ("+originalImage.getWidth()+"/"+originalImage.getHeight()+")");

        //copy the decoded bitmap into the first temp file
        bufferOriginalImage();
        Constants.log(LOG_TAG,"original buffered");

        //remap buffer
        remapBufferCenter();
        Constants.log(LOG_TAG,"buffer remapped");

        //copy pixels from remapped buffer into resulting image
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

    /**
     * buffers the original image and prepares for remapping
     */
    private void bufferOriginalImage(){

        Constants.log(LOG_TAG,"buffering original image");

        //get file
        RandomAccessFile originalFile = getTempFile(true, 1);

        //test if not null
        if(originalFile!=null){

            //get file channel for mapping
            FileChannel originalFileChannel = originalFile.getChannel();
            Constants.log(LOG_TAG,"got file channel: "+(originalFileChannel));

            //try to buffer
            try{

                //4 bytes representing ARGB
                int pixelSize = 4;


                //get mapped byte buffer
                MappedByteBuffer originalBuffer = originalFileChannel.map(FileChannel.MapMode.READ_WRITE, 0, originalWidth*originalHeight*pixelSize);

                //store old/new img/buffer configs for later, when buffer has to be re-remapped
                originalImageConfig = originalImage.getConfig();

                //copy pixels from original to buffered 1st file without cropping
                originalImage.copyPixelsToBuffer(originalBuffer);

                //free the bitmap memory
                originalImage.recycle();
                originalImage = null;

                System.gc();
                Thread.yield();


            }catch(Exception e){
                Constants.log(LOG_TAG,"error buffer original: "+e);
                e.printStackTrace();
                //cropping would go on with empty data
                throw new RuntimeException(e);
            }finally{
                //also closes the channel
                try{ originalFile.close(); }catch(Exception e){ }
            }

        }else{
            Constants.log(LOG_TAG,"original file is null");
        }

    }

    /**
     * copies the centered crop area of the first temp file into the second temp file
     */
    private void remapBufferCenter(){
        //get normal files
        File original = getTempAsNormalFile(1, false);
        // File 1 must keep what bufferOriginalImage wrote, so it is not recreated; file 2 is
        // truncated for new output.
        File newFile = getTempAsNormalFile(2, true);

        //4 bytes representing ARGB
        int pixelSize = 4;
        if(originalImageConfig == Bitmap.Config.ARGB_8888) pixelSize = 4;
        else if(originalImageConfig == Bitmap.Config.ARGB_4444) pixelSize = 2;
        else if(originalImageConfig == Bitmap.Config.RGB_565) pixelSize = 2;

        InputStream in = null;
        OutputStream out = null;
        try{

            croppedWidth = (int)(originalWidth * previewWidthPercentage);
            croppedHeight = originalHeight;

            //if holding device in portrait mode, overlays need to be ratoted (this is the dimensions a the cropped image after rotating offscreen image)
            if(originalWidth<originalHeight){
                rotateResult = true;
                croppedWidth = originalWidth;
                croppedHeight = (int)(originalHeight * previewWidthPercentage);

                Constants.log(LOG_TAG,"rotating image");
            }

            Constants.log(LOG_TAG,"cropped w/h: "+croppedWidth+"/"+croppedHeight);
            in = new FileInputStream(original);
            out = new FileOutputStream(newFile);

            //offsets of the centered crop area
            int paddingLR;
            int paddingUD;

            long toSkip;
            long skipped;

            //holds one row of the crop area
            byte[] localBuffer;

            //padding added to the width
            int currentPaddingLR;


            //area of image to crop
            int cropTop;
            int cropLeft;

            if(!rotateResult) {
                // Centres the crop. Example: width 816 with a crop of 612 skips 102 pixels on each
                // side.
                paddingLR = (originalWidth - croppedWidth) / 2;
                paddingUD = (originalHeight - croppedHeight) / 2;
                localBuffer = new byte[croppedWidth * pixelSize];

                currentPaddingLR = 0;

                //area of image to crop
                cropTop = paddingUD;
                cropLeft = paddingLR;

            //if rotated, the full width is kept and the height is cut
            }else{
                paddingLR = 0;
                paddingUD = (originalHeight - croppedHeight) / 2;
                
                // With paddingLR 0 this array is empty and unused.
                byte[] paddingPixels = new byte[paddingLR * pixelSize];
                for(int i = 0; i<paddingPixels.length; i++) {
                    paddingPixels[i] = 0;
                }

                localBuffer = new byte[croppedWidth * pixelSize];

                currentPaddingLR = 0;

                //area of image to crop
                cropTop = paddingUD;
                cropLeft = paddingLR;
            }

            //copy the cropped rows
            for(int i = cropTop; i<cropTop+croppedHeight; i++){

                //calc skip
                if(i==cropTop){
                    // The first skip jumps over cropTop whole rows plus the left margin. Later
                    // skips only cover the right margin plus the next row's left margin, which
                    // together are the width difference.
                    toSkip = ((originalWidth*cropTop) + cropLeft) * pixelSize;
                }else{
                    toSkip = (originalWidth - croppedWidth) * pixelSize;
                }

                //do full skip
                skipped = in.skip(toSkip);
                // skip may return fewer bytes than asked, so this loops until the full gap is
                // consumed. At end of file it may never reach zero.
                while(skipped != toSkip){
                    toSkip-=skipped;
                    skipped = in.skip(toSkip);
                }

                //read new content
                in.read(localBuffer);

                //write to out stream
                out.write(localBuffer);

            }

            //add width padding if rotated
            if(rotateResult){
                // currentPaddingLR is always 0, so in portrait the width simply goes back to the
                // full original width.
                croppedWidth = originalWidth+currentPaddingLR;
            }

            in.close();
            out.close();

            // File 1 is removed only on success; after an exception it stays and is recreated on
            // the next run.
            original.delete();


        }catch(Exception e){
            e.printStackTrace();
            //the result would be built from a missing or partial file
            throw new RuntimeException(e);
        }finally{
            //closes the streams on an error too
            try{ if(in != null) in.close(); }catch(Exception e){ }
            try{ if(out != null) out.close(); }catch(Exception e){ }
        }
    }
}
