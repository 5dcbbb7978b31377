package org.brivinia.android.tools.vintagecam.model.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.brivinia.android.tools.vintagecam.compability.EnvironmentChecker;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.ImageOutOfMemoryException;

/**
 * abstract class, see derived classes of jpg decoding
 * provides what methods have to be implemented
 *
 */
public abstract class JpgDecoder {

    public static final String LOG_TAG = "JPGDECODERABSTRACT";
    protected Effect effect;
    /**
     * defines the resolution of the resulting preview
     */
    protected int outResolution;
    protected int sampleSize = 1;
    protected boolean rotateResult = false;
    protected String fileName;
    protected float previewWidthPercentage;
    protected int originalWidth;
    protected int originalHeight;
    protected int croppedWidth;
    protected int croppedHeight;
    protected float overlayRatio;
    protected Bitmap originalImage;
    protected Bitmap resultingImage;
    protected Bitmap.Config originalImageConfig;
    protected Context ctx;

    /**
     * Picks a decoder. With the high resolution setting off, or with the memory decoder enabled
     * for high res, the memory decoder runs first; the buffered decoders run only when it is
     * skipped or returns null.
     */
    public static Bitmap decodeJpg(String fileName, Context ctx, Effect e, float previewWidthPercentage) {

        //use memory decoding for low res, or for high res if enabled
	if(!(Constants.isResolutionHigh(ctx)) || Constants.isUseMemoryDecoderForHighres(ctx)) {
            //memory decoding
            Bitmap resultingImage = JpgDecoderMemory.decodeJpg(fileName, ctx, e, previewWidthPercentage);
            // A null from the memory decoder is not final: control falls through to the native or
            // Dalvik path, so the same file can be decoded twice.
            if(resultingImage != null) {
                return resultingImage;
            }
        }

        //standard decoding (with buffer)
        Constants.log(LOG_TAG, "MEMORY ECODER NOT USED");

        //select decoding method depending on preference
        if(Constants.isNativeAcceleration(ctx)) {
            return JpgDecoderCompletelyNative.decodeJpg(fileName, ctx, e, previewWidthPercentage);
        } else {
            return JpgDecoderDalvik.decodeJpg(fileName, ctx, e, previewWidthPercentage);
        }

    }

    /**
     * Frees both bitmaps before a retry, so the next attempt starts with as much heap as possible;
     * recycled bitmaps are nulled so they are never touched again.
     */
    protected void reset() {
        if (originalImage != null)
            originalImage.recycle();
        originalImage = null;
        if (resultingImage != null)
            resultingImage.recycle();
        resultingImage = null;
        //to get memory before it starts
        System.gc();
    }

    /**
     * get the dimensions of the file to decode
     * and store them locally
     * this is done reading just the bounds (as we don't need to allocate
     * important data as we instantiate no new image)
     *
     * @param fileName
     */
    protected void calculatePictureDimensions(String fileName) {

        // Decode just the bounds
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only the header is read, so outWidth and outHeight are filled without allocating pixels;
        // decoded is normally null here.
        opt.inJustDecodeBounds = true;
        Bitmap decoded = BitmapFactory.decodeFile(fileName, opt);

        //get dimensions
        originalWidth = opt.outWidth;
        originalHeight = opt.outHeight;

        //clear it for memory management (shouldn't be necessary, but better safe than sorry)
        if (decoded != null)
            decoded.recycle();
        //to get memory before it starts
        System.gc();
        Thread.yield();

    }

    /**
     * calculates the best (smallest) sample size that can be divided
     * without losing resolution of the rendering
     */
    protected void calculateBestSampleSize() {
        //get int division
        int bestSoFar = 1;

        // calculate scaling factors
        float w = 1.0f / previewWidthPercentage;
        // Horizontal factor grows with the crop: with previewWidthPercentage 0.5, w is 2, so the
        // full width must hold twice outResolution to survive the crop.
        float h = 1.0f;

        //check orientation
        if (originalWidth < originalHeight) {
            //portrait mode
            w = 1.0f;
            // In portrait the crop runs along the height, so the two factors swap.
            h = 1.0f / previewWidthPercentage;
        }

        // Divisors run from 1 to 19. Each must still leave both sides at or above the required
        // size. Example: 3264x2448, outResolution 512, percentage 0.75 (w about 1.33): 3264/4 =
        // 816 >= 683 and 2448/4 = 612 >= 512, but 2448/5 = 489 < 512, so sampleSize is 4.
        for (int divisor = 1; divisor < 20; divisor++) {
            //check if can still divide two coordinates and still render at out resolution
            if (originalWidth / divisor < outResolution * w) {
                break;
            }

            if (originalHeight / divisor < outResolution * h) {
                break;
            }

            bestSoFar = divisor;
        }
        // BitmapFactory may round inSampleSize down to a power of two, so the decoded image can be
        // larger than this value suggests.
        sampleSize = bestSoFar;
    }

    /**
     * does the actual decoding, based on already found parameters (sample size,...)
     *
     * @param fileName
     * @param rgbConfig
     * @throws ImageOutOfMemoryException
     */
    protected void decodeOriginalImage(String fileName, boolean rgbConfig) throws ImageOutOfMemoryException {

        Constants.log(LOG_TAG, "trying to decode: " + fileName);

        try {
            //check if file exists
            File f = new File(fileName);
            if (!f.exists()) {
                Constants.log(LOG_TAG, "decoding error file does not exist");
            } else if (!f.canRead()) {
                Constants.log(LOG_TAG, "decoding error file is not readable");
            }
            if (f.exists()) Constants.log(LOG_TAG, "decoding file of size: " + f.length());

            //try to decode the file
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDither = true; //always set
            opt.inSampleSize = sampleSize;

            if (rgbConfig) {
		// RGB_565 uses 2 bytes per pixel instead of 4, which halves the decode memory.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
            }

            System.gc();

            Constants.log(LOG_TAG, "decoding: " + fileName + "|" + opt);
            // Heap exhaustion is caught below and turned into ImageOutOfMemoryException. That
            // exception is the signal that makes the callers retry at a lower resolution.
            originalImage = BitmapFactory.decodeFile(fileName, opt);
            Constants.log(LOG_TAG, "file decoded: " + originalImage);

            //get real dimensions
            originalWidth = opt.outWidth;
            // Once decoding with inSampleSize, these hold the sampled size, not the file size. All
            // later crop and buffer math relies on that.
            originalHeight = opt.outHeight;

            //no buffering and no remapping, just decode
        } catch (OutOfMemoryError e) {
            Constants.log(LOG_TAG, "out of memory on decoding");
            throw new ImageOutOfMemoryException("decoding");
        }


    }

    /**
     * creates temp file named "raw" + fileNumber + ".bin" in tmp folder
     *
     * @param deleteIfExists
     * @param fileNumber
     * @return the opened file, or null on error
     */
    protected RandomAccessFile getTempFile(boolean deleteIfExists, int fileNumber) {

        //init vars
        EnvironmentChecker ec = EnvironmentChecker.getCorrectEnvironmentChecker(ctx);
        File rcRoot = ec.getRetroCameraRoot();

        //file returned
        RandomAccessFile rawOut = null;

        //check if root is found
        if (rcRoot != null) {

            //create path
            File pathToCreate = new File(rcRoot, "/tmp/");

            //create folders
            try {

                //create folders
                boolean success = pathToCreate.mkdirs();
                Constants.log(LOG_TAG, "created dirs: " + success);

                //create pixel copy buffer
                File raw = new File(pathToCreate, "raw" + fileNumber + ".bin");

                //create if not exworks
                if (deleteIfExists) {

                    //delete
                    if (raw.exists()) {
                        raw.delete();
                    }

                    //create new file
                    raw.createNewFile();
                } else {

                    //create file if not exists
                    if (!raw.exists()) {
                        raw.createNewFile();
                    }
                }

                //get file to return
                Constants.log(LOG_TAG, "created k: " + raw.getAbsolutePath());
                // The caller owns this handle and has to close it. A null result means no storage
                // root was found, or an error was logged.
                rawOut = new RandomAccessFile(raw, "rw");
                Constants.log(LOG_TAG, "created raf: " + rawOut);

            } catch (Exception e) {

                //error info
                Constants.log(LOG_TAG, "error creating temp file: " + e);
                e.printStackTrace();

            }
        } else {
            Constants.log(LOG_TAG, "external storage is not mounted: ");
        }

        //return
        return rawOut;
    }


    /**
     * returns the temp file "raw" + fileNumber + ".bin" in tmp folder
     *
     * @param fileNumber
     * @param deleteIfExists
     * @return the file, or null on error
     */
    protected File getTempAsNormalFile(int fileNumber, boolean deleteIfExists) {

        EnvironmentChecker ec = EnvironmentChecker.getCorrectEnvironmentChecker(ctx);
        File rcRoot = ec.getRetroCameraRoot();

        if (rcRoot != null) {

            //create path
            File pathToCreate = new File(rcRoot, "/tmp/");

            //create folders
            try {

                //create folders
                pathToCreate.mkdirs();

                //fetch file
                File tempFile = new File(pathToCreate, "raw" + fileNumber + ".bin");

                //create if not exworks
                if (deleteIfExists) {

                    //delete
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    //create new file
                    tempFile.createNewFile();
                } else {

                    //create file if not exists
                    if (!tempFile.exists()) {
                        tempFile.createNewFile();
                    }
                }

                //return temp file
                return tempFile;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }


    protected void deleteFile(String fileName) {
        try {
            File f = new File(fileName);
            if (f.exists()) f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads temp file 2 as raw pixels in row order, croppedWidth by croppedHeight + padding, in
     * the layout of originalImageConfig. The file must already hold that many bytes, or the
     * mapping grows it and the extra pixels read as zero.
     */
    protected void createImageFromRemappedBuffer() throws ImageOutOfMemoryException {
        //fetch file
        RandomAccessFile croppedFile = getTempFile(false, 2);

        //test if not null
        if (croppedFile != null) {

            //get file channel
            FileChannel croppedFileChannel = croppedFile.getChannel();

            //try to buffer
            try {
                //remap the buffer
                int pixelSize = 4;//4 bytes representing ARGB
                // These bytes-per-pixel values must match the Bitmap config, or
                // copyPixelsFromBuffer fails on a size mismatch.
                if (originalImageConfig == Bitmap.Config.ARGB_8888)
                    pixelSize = 4;
                if (originalImageConfig == Bitmap.Config.ARGB_4444)
                    pixelSize = 2;
                if (originalImageConfig == Bitmap.Config.RGB_565)
                    pixelSize = 2;

                Constants.log(LOG_TAG, "bytes per pixel: " + pixelSize);

                //overlays size for preview
                //fetch the vert. padding if overlay larger (ange verticaly, ie. portrait)
                int padding = 0;

                // Overlays taller than the crop add empty rows at the bottom. Example:
                // croppedHeight 600 with ratio 1.2 gives a padding of 120.
                if (overlayRatio != 1 && overlayRatio > 1) {
                    padding = (int) (croppedHeight * overlayRatio - croppedHeight);
                    Constants.log(LOG_TAG, "overlay ratio: " + overlayRatio + "/" + padding + "/" + croppedHeight + "/" + croppedWidth);
                }

                //get mapped byte buffer
                MappedByteBuffer remappedBuffer = croppedFileChannel.map(FileChannel.MapMode.READ_WRITE, 0, croppedWidth * (croppedHeight + padding) * pixelSize);

                //instantiate resulting image
                try {
                    resultingImage = Bitmap.createBitmap(croppedWidth, croppedHeight + padding, originalImageConfig);
                } catch (OutOfMemoryError e) {
                    //try to clear
                    if (resultingImage != null) resultingImage.recycle();

                    //throw exception
                    Constants.log(LOG_TAG, "out of memory on creating remapped");
                    throw new ImageOutOfMemoryException("remapped copying");
                }

                // Copies pixels starting at the buffer position, which is 0 on a fresh mapping.
                resultingImage.copyPixelsFromBuffer(remappedBuffer);
                if (rotateResult) {
                    Bitmap rotated = null;
                    try {
                        // Turned on its side the crop is croppedHeight wide and croppedWidth tall,
                        // with the padding rows below it grown in the same proportion.
                        rotated = Bitmap.createBitmap(croppedHeight, croppedWidth + croppedWidth * padding / croppedHeight, Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError e) {
                        //try to clear
                        if (rotated != null) rotated.recycle();

                        //throw exception
                        Constants.log(LOG_TAG, "out of memory on creating remapped");
                        throw new ImageOutOfMemoryException("rotate copying");
                    }
                    if (rotated != null) {
                        Canvas canvas = new Canvas(rotated);
                        // Rotating about (croppedWidth / 2, croppedWidth / 2) puts the turned crop
                        // at the top left of the target. Changing the pivot or the target's sizes
                        // moves the image within the bitmap.
                        canvas.rotate(-90, croppedWidth / 2f, croppedWidth / 2f);
                        canvas.drawBitmap(resultingImage, 0, 0, null);
                        resultingImage.recycle();
                        resultingImage = rotated;
                    }
                }

                Constants.log(LOG_TAG, "got remaped image: " + resultingImage.getWidth() + "/" + resultingImage.getHeight());

                //clear file structures
                croppedFileChannel.close();
                croppedFile.close();


                //to get memory before it starts
                System.gc();
                Thread.yield();

            } catch (NullPointerException e) {
                Constants.log(LOG_TAG, "error in remapping: " + e);
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                //also closes the channel when leaving early, e.g. on out of memory
                try {
                    croppedFile.close();
                } catch (IOException e) {
                }
            }

        }
    }


    protected Bitmap getResultingImage() {
        return resultingImage;
    }


}
