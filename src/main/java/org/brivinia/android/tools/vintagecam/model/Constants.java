/*
 * Holds app-wide flags, resolution steps and preference keys, and static helpers that the rest of
 * the app calls for picture storage, gallery loading, settings and an in-memory log. Pictures go
 * to the folder from EnvironmentChecker.getRetroCameraRoot(): storeFile writes a JPEG there and
 * records its path in Storage, getFromStorage reads recorded paths back as small tilted previews,
 * and loadFullScreenImage decodes one picture at screen size. Every setting lives in the one
 * private SharedPreferences file "retrocam"; each getter supplies its own default and each setter
 * writes with a synchronous commit. log sends each line to logcat and also appends it to a shared
 * string that getLog returns. Camera parameters are parsed into Storage once, and again only after
 * setPropertiesParsed(false) clears the stored groups.
 */
package org.brivinia.android.tools.vintagecam.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.qriously.client.android.html.QriouslyStatusListener;
import com.qriously.client.android.html.QriouslyView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.brivinia.android.admob.adapters.MopubAdapter;
import org.brivinia.android.tools.vintagecam.compability.CheckPackageManager;
import org.brivinia.android.tools.vintagecam.compability.EnvironmentChecker;
import org.brivinia.android.tools.vintagecam.model.exif.ExifInterfaceVersioned;
import org.brivinia.android.tools.vintagecam.payed.R;

/**
 * All members are static; the only mutable state is the shared log string and the time of the last
 * log call.
 */
public class Constants {
	public static final boolean DEBUG_MODE = false;
	public static final boolean QRIOUSLY_TEST_MODE = false;
	public static final boolean DEBUG_PREVIEW = false;
	public static final boolean CROP_CENTER = true;
	
	public static final String SDCARD_ROOT_FOLDER_NAME = "retroCamera";
	/**
	 * Resolution ladder walked downward by getNextLowerResolution: 1700 to 1400 to 1024 to 512,
	 * and 512 is the floor.
	 */
	public static final int RESOLUTION_NORMAL = 512;
	public static final int RESOLUTION_HIGH = 1024;
	public static final int RESOLUTION_EXTRA_HIGH = 1400;
	public static final int RESOLUTION_SUPER_HIGH = 1700;
	
	public static final String FACEBOOK_APP_KEY = "YOUR_FACEBOOK_APP_ID";
	
	public static final String SPOGS_API_KEY = "YOUR_SPOGS_API_KEY";
	public static final String SPOGS_APP_KEY = "YOUR_SPOGS_APP_KEY";
	public static final String TWIT_PIC_API_KEY = "YOUR_TWITPIC_API_KEY";

	public static final String TWITTER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	
	public static final String MOPUB_ID = "YOUR_MOPUB_AD_UNIT_ID";
	public static final String ADMOB_MEDIATION_ID = "YOUR_ADMOB_MEDIATION_ID";
	
	public static final String QRIOUSLY_APP_ID_HTML = "YOUR_QRIOUSLY_APP_ID";
	public static final boolean SHOW_ADS = false;
	public static final boolean SHARING_USE_CONTACT_PERMISSION = true;	
	public static final boolean PAYED_VERSION = true;
	
	public static final String LOG_TAG = "CONSTANTS";
	
	/**
	 * Day without a leading zero, full month name and four-digit year, in the default locale; used
	 * by formatDate.
	 */
	public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("d. MMMM yyyy");
	/**
	 * EXIF wants the hour on a 24-hour clock (HH), so 1 pm formats as 13.
	 * These shared SimpleDateFormat instances are not thread-safe if used concurrently.
	 */
	public static final SimpleDateFormat DATE_FORMATTER_EXIF = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	/**
	 * Abbreviated weekday, two-digit day, abbreviated month and year, joined by colons; used by
	 * formatDateGallery.
	 */
	public static final SimpleDateFormat DATE_FORMATTER_GALLERY = new SimpleDateFormat("EE:dd:MMM:yyyy");
	
	/**
	 * Group names under which Storage keeps the camera capabilities found by
	 * CameraParameterParser; setPropertiesParsed(false) clears the preview-size, picture-size and
	 * ISO groups but leaves the flash and focus groups.
	 */
	public static final String STORAGE_PICTURE_SIZE_VALUES = "picture-sizes";
	public static final String STORAGE_PREVIEW_SIZE_VALUES = "preview-sizes";
	public static final String STORAGE_FOCUS_MODE_VALUES = "focus-modes";
	public static final String STORAGE_FLASH_MODE_VALUES = "flash-modes";
	public static final String STORAGE_ISO_MODE_VALUES = "iso-modes"; 
	
	
	/**
	 * Name of the single private SharedPreferences file that every getter and setter below opens.
	 */
	private static final String PREFERENCE_RETROCAM = "retrocam";
	
	/**
	 * Keys inside that file; a getter returns its own default when a key is absent, so renaming a
	 * key resets that setting for existing installs.
	 */
	private static final String PREFERENCE_RETROCAM_FIRST_START= "retrocam.firststart";
	
	private static final String PREFERENCE_RETROCAM_USE_MEMORY_DECODER_FOR_HIGHRES= "retrocam.highresmemdecoder";
	private static final String PREFERENCE_RETROCAM_NATIVE_ACCELERATION= "retrocam.usenative";
	private static final String PREFERENCE_RETROCAM_SIZE_LMIT = "retrocam.sizelimit";
	private static final String PREFERENCE_RETROCAM_MIMIC_OLD_SHARING= "retrocam.oldsharing";
	
	private static final String PREFERENCE_RETROCAM_CAMERA_FOLDER = "retrocam.usecamfolder";
	private static final String PREFERENCE_RETROCAM_FIX_DEFAULT_RES = "retrocam.fixres";
	
	private static final String PREFERENCE_RETROCAM_DRAW_BORDER = "retrocam.border";
	private static final String PREFERENCE_RETROCAM_KEEP_ORIGINAL = "retrocam.keeporiginal";
	private static final String PREFERENCE_RETROCAM_LOW_MEMORY_DEVICE = "retrocam.lowmem";
	private static final String PREFERENCE_RETROCAM_SHOW_HELP = "retrocam.helpoverlay";
	private static final String PREFERENCE_RETROCAM_STORE_LOCATION = "retrocam.storelocation";
	private static final String PREFERENCE_RETROCAM_LAST_SELECTED_CAM_POS = "retrocam.lastselected";
	private static final String PREFERENCE_RETROCAM_LAST_SELECTED_COLOR_POS = "retrocam.lastselectedcolor";
	
	private static final String PREFERENCE_RETROCAM_TIMER_VALUE = "retrocam.timer";
	private static final String PREFERENCE_RETROCAM_EMAIL_SENDER = "retrocam.emailsender";
	private static final String PREFERENCE_RETROCAM_SHUTTER_KEY = "retrocam.shutterkey";
	
	private static final String PREFERENCE_RETROCAM_RESOLUTION = "retrocam.resolution";
	private static final String PREFERENCE_RETROCAM_SOUND = "retrocam.sound";
	private static final String PREFERENCE_RETROCAM_PROPERTIES_PARSED= "retrocam.parsed";
	
	private static final String PREFERENCE_RETROCAM_TWITTER_TOKEN = "retrocam.twittertoken";
	private static final String PREFERENCE_RETROCAM_TWITTER_TOKEN_SECRET = "retrocam.twittertokensecret";
	
	
	/**
	 * The Calendar round trip yields the same instant as new Date(time); the text uses the default
	 * time zone and locale.
	 */
	public static String formatDate(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time) );
		return DATE_FORMATTER.format(c.getTime());
	}
	
	public static String formatDateExif(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time) );
		return DATE_FORMATTER_EXIF.format(c.getTime());
	}
	
	public static String formatDateGallery(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time) );
		return DATE_FORMATTER_GALLERY.format(c.getTime());
	}
	

	/**
	 * Writes img as a JPEG at quality 100 into the app's picture root, optionally adds EXIF tags,
	 * then records the file in the database. It throws when no storage root is available, and
	 * passes on an IOException from writing the picture or its EXIF data, with no database entry.
	 */
	public static void storeFile(Bitmap img, String filename, Context ctx, boolean recycle, HashMap<String, String> metadata, boolean sendMediaBroadcast) throws Exception {
		// The root is looked up on every call; null means no usable storage and aborts before any
		// file is touched.
		EnvironmentChecker checker = EnvironmentChecker.getCorrectEnvironmentChecker(ctx);
		File retroFolder = checker.getRetroCameraRoot();
		if (retroFolder == null) {
			log(LOG_TAG, "storeFile not mounted");
			throw new Exception("not mounted");
		}
		
		log(LOG_TAG, "storeFile to: " + retroFolder.getAbsolutePath());
		try {
			// Creates the folder on first use; the false result when it already exists is ignored.
			retroFolder.mkdirs();
			
			// The name is used as given plus ".jpg", so an existing file of that name is
			// overwritten: createNewFile then returns false and the stream truncates the file.
			File imageFile = new File(retroFolder,  filename + ".jpg");
			imageFile.createNewFile();
			
			log(LOG_TAG, "storeFile file created");
			
			FileOutputStream fos = new FileOutputStream(imageFile);
			// compress reports failure by returning false rather than throwing; the stream is
			// closed first so the file handle is not left open when this becomes an IOException.
			if (!img.compress(CompressFormat.JPEG, 100, fos)) {
				fos.close();
				throw new IOException("could not write " + imageFile);
			}
			log(LOG_TAG, "storeFile compressed");
			fos.close();
			
			//do other exif stuff
			log(LOG_TAG, "has metadata: " + metadata);
			// EXIF tags are set only after the JPEG stream is closed, because the EXIF interface
			// opens the file by path. Each map key is passed as a tag name, e.g. "Model", and
			// saveAttributes runs once after all keys.
			if (metadata != null) {
				ExifInterfaceVersioned exif = ExifInterfaceVersioned.getInterface(imageFile.getAbsolutePath());
				log(LOG_TAG, "got exif: " + exif);
				Set<String> keys = metadata.keySet();
				for(String key:keys) {
					log(LOG_TAG, "saving exif: " + key + "/" + metadata.get(key));
					exif.setAttribute(key, metadata.get(key));
				}
				
				exif.saveAttributes();
			}
			
			// The database entry, stamped with the current time, is what getFromStorage lists; a
			// file that never reaches this line is only found again by updateDatabaseToVersion4,
			// which runs only when the database returns no paths.
			Storage.getInstance(ctx).addFileToDatabase(imageFile.getAbsolutePath(), System.currentTimeMillis());
			if (sendMediaBroadcast) {
				checker.notifyMediaScanner(imageFile.toString());
			}
			// Recycling comes last so the bitmap stays valid for the whole write; on an exception
			// it is not recycled and stays with the caller.
			if (recycle) {
				img.recycle();
			}
		} catch (IOException e) {
			log(LOG_TAG, "storeFile exception: " + e);
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Builds the gallery strip: up to 10 existing recorded pictures, in the order Storage returns
	 * them, each shrunk to roughly 128 pixels wide and tilted by -5 or +5 degrees, followed by one
	 * placeholder tile. Synchronized on the class, so two callers never decode at the same time.
	 */
	public static synchronized Vector<Photo> getFromStorage(Context ctx) throws Exception {
		EnvironmentChecker checker = EnvironmentChecker.getCorrectEnvironmentChecker(ctx);
		File retroFolder = checker.getRetroCameraRoot();
		// At most 10 previews are decoded while 20 paths are fetched, so paths to missing files
		// that get dropped can be made up by later paths.
		int maxPics = 10;
		if (retroFolder == null) {
			throw new Exception("not mounted");
		}
		System.gc();
		// Two shared matrices; -5 tilts counter-clockwise on screen and +5 clockwise.
		Matrix leftRot = new Matrix();
		leftRot.postRotate(-5);
		Matrix rightRot = new Matrix();
		rightRot.postRotate(5);
		
		Vector<Photo> toReturn = new Vector<Photo>();
		
		try {
			retroFolder.mkdirs();
			
			
			String[] fileNames = Storage.getInstance(ctx).getFilesFromDatabase(20);
			// An empty result is taken as a database that was never filled, so the last 50 folder
			// files are imported and the query is run again.
			if (fileNames == null || fileNames.length == 0) {
				//import the last 50 files from the folder
				log(LOG_TAG, "updating db to version 4");
				updateDatabaseToVersion4(ctx);
				fileNames = Storage.getInstance(ctx).getFilesFromDatabase(20);
			}
			
			log(LOG_TAG, "got from db: " + fileNames.length);

			
			int picsTaken = 0;
			boolean lastWasLeft = false;
			for(int i=0;i<fileNames.length;i++) {
				File file = new File(fileNames[i]);
				// Paths whose file is gone are removed from the database here and do not count
				// toward maxPics.
				if (!file.exists()) {
					Storage.getInstance(ctx).removeFileToDatabase(fileNames[i]);
				} else {
					try {
						// Two-pass decode: with inJustDecodeBounds set, the first pass only fills
						// outWidth and outHeight without allocating pixels.
						Options opt = new Options();
						opt.inJustDecodeBounds = true;
						
						BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
						
						// Integer division, e.g. a 2048-wide JPEG gives 2048/128+1 = 17, which the
						// decoder rounds down to the power of two 16, giving a 128-wide preview; a
						// 100-wide file gives 1 and is decoded in full.
						opt.inSampleSize = opt.outWidth / 128 + 1;
						opt.inDither = false;
						opt.inJustDecodeBounds = false;
						

						log(LOG_TAG, "opt sample: " + opt.inSampleSize);
						Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
						if (b != null) {
							log(LOG_TAG, "resulting imate: " + b.getWidth());
						}
						// rotate this shit
						Matrix m = rightRot;
						// The tilt follows the path index i, not the count of previews kept, so
						// when a path is skipped two neighbouring previews can share a tilt;
						// lastWasLeft records the tilt last chosen.
						if (i % 2 == 0) {
							m = leftRot;
							lastWasLeft = true;
						} else {
							lastWasLeft = false;
						}
						// With a rotation matrix, createBitmap returns a bitmap sized to the
						// rotated bounds, with filtering on; the unrotated b is recycled once
						// copied.
						Bitmap rotated = Bitmap.createBitmap(b
								,0,0
								,b.getWidth(),b.getHeight()
								, m
								, true);
						
						Photo p = new Photo();
						p.setLastModified(file.lastModified());
						// The camera name comes from the file's "Model" EXIF tag, a tag name
						// storeFile can write from its metadata map.
						p.setCameraName(ExifInterfaceVersioned.getInterface(file.getAbsolutePath()).getAttribute("Model"));
						
						p.setPreview(rotated);
						p.setPath(file.getAbsolutePath());
						
						toReturn.add(p);
						
						b.recycle();
						picsTaken++;
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Error e) {
						e.printStackTrace();
					}
				}
				
				// Checked after every path, kept or not, so the loop stops as soon as 10 previews
				// exist.
				if (picsTaken >= maxPics) {
					break;
				}
			}
			
			//add the placeholder image at the end
			if (picsTaken > 0) {

				// The placeholder is added only when at least one real preview exists, so an empty
				// gallery returns an empty vector. It is a 200x200 rendering of a drawable
				// resource, tilted opposite to the last real preview, and its path is null, unlike
				// every real entry.
				try {
					Drawable d = ctx.getResources().getDrawable(R.drawable.gallery_last_image);
					Bitmap b = Bitmap.createBitmap(200, 200, Config.ARGB_8888);
					
					d.setBounds(new Rect(0, 0, 200, 200));
					Canvas c = new Canvas(b);
					d.draw(c);
					
					
					Matrix m = rightRot;
					if (!lastWasLeft) {
						m = leftRot;
					}
					
					Bitmap rotated = Bitmap.createBitmap(b
							, 0,0
							,b.getWidth(),b.getHeight()
							, m, true);
					
					Photo p = new Photo();
				
					p.setPreview(rotated);
					p.setPath(null);
					toReturn.add(p);
					
					b.recycle();
					
					System.gc();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			
			}
			
			
		} catch (Exception e) {
			// A failure outside the per-picture block, such as from Storage, is only printed; the
			// previews built so far are returned instead of an exception.
			e.printStackTrace();
		}
		
		log(LOG_TAG, "returning images: " + toReturn.size());
		return toReturn;
	}
	
	/**
	 * Seeds the database from the folder. It takes files whose names contain "jpg" anywhere, sorts
	 * them by path and adds the last 50, from the end backwards, each with its modification time.
	 * Returns false only when there is no storage root.
	 */
	public static boolean updateDatabaseToVersion4(Context ctx) {
		boolean ret = false;		
		EnvironmentChecker checker = EnvironmentChecker.getCorrectEnvironmentChecker(ctx);
		File retroFolder = checker.getRetroCameraRoot();
		if (retroFolder != null) {
			retroFolder.mkdirs();
			
			FileFilter ff = new FileFilter() {
				@Override
				public boolean accept(File f) {
					return f.isFile() && f.getName().contains("jpg");
				}
			};
			
			File[] files = retroFolder.listFiles(ff);
			Arrays.sort(files);
			
			int maxPics = 50;
			// Start index of the range to import, e.g. with 120 files it is 70 and indices 119
			// down to 70 are added; with 30 files it is 0 and all are added.
			maxPics = Math.max(files.length - maxPics, 0);
			for(int i=files.length - 1;i>=maxPics;i--) {
				File file = files[i];
				Storage.getInstance(ctx).addFileToDatabase(file.getAbsolutePath(), file.lastModified());
			}
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Decodes the picture at roughly 512 pixels wide and also sets it on the Photo through
	 * setBigImage, so the Photo and the caller share one bitmap. An Error on the first attempt
	 * leads to one retry at roughly 256 wide.
	 */
	public static Bitmap loadFullScreenImage(Photo p, Context ctx) throws Exception {

		
		EnvironmentChecker checker = EnvironmentChecker.getCorrectEnvironmentChecker(ctx);
		File retroFolder = checker.getRetroCameraRoot();
		if (retroFolder == null) {
			throw new Exception("not mounted");
		}
		
		System.gc();
		try {
			
			Options opt = new Options();
			opt.inJustDecodeBounds = true;
			
			// With inJustDecodeBounds set this returns null and only fills opt; b is reassigned by
			// the real decode.
			Bitmap b = BitmapFactory.decodeFile(p.getPath(), opt);
			// e.g. a 2048-wide file gives 2048/512+1 = 5, used by the decoder as 4, so 512 wide;
			// the retry below gives 2048/256+1 = 9, used as 8, so 256 wide.
			opt.inSampleSize = opt.outWidth / 512 + 1;

			log(LOG_TAG, "trying to load: " + opt.outWidth + "/" + opt.inSampleSize);
			opt.inJustDecodeBounds = false;
			b = BitmapFactory.decodeFile(p.getPath(), opt);
			p.setBigImage(b);
			
			log(LOG_TAG, "full screen image loaded: " + b.getWidth() + "/" + b.getHeight());
			
			return b;
		} catch (Exception e) {
			throw e;
		}  catch (Error er) {
			log(LOG_TAG, "error loading full screen image: " + er);
			
			try {
				
				Options opt = new Options();
				opt.inJustDecodeBounds = true;
				
				BitmapFactory.decodeFile(p.getPath(), opt);
				opt.inSampleSize = opt.outWidth / 256 + 1;
				opt.inJustDecodeBounds = false;
				
				Bitmap b = BitmapFactory.decodeFile(p.getPath(), opt);
				p.setBigImage(b);
				
				return b;
			} catch (Error e) {
				log(LOG_TAG, "error loading full screen image still: " + er);
			}
		}
		// Reached when the retry after an Error finishes without returning; an Exception from the
		// first attempt is passed on as it is.
		throw new Exception("not enough memory");
	}
	
	/**
	 * Only the file is removed; its database row stays until getFromStorage finds the path missing
	 * and drops it. The storage-root check makes this throw "not mounted" like the other file
	 * helpers, even though the path comes from the Photo.
	 */
	public static void deleteImage(Photo p, Context ctx) throws Exception {
		EnvironmentChecker checker = EnvironmentChecker.getCorrectEnvironmentChecker(ctx);
		File retroFolder = checker.getRetroCameraRoot();
		if (retroFolder == null) {
			throw new Exception("not mounted");
		}
		
		File f = new File(p.getPath());
		if (f.exists()) {
			f.delete();
		}
	}
	
	/**
	 * True until setFirstStart(ctx, false) has been committed.
	 */
	public static boolean isFirstStart(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_FIRST_START, true);
	}
	
	public static void setFirstStart(Context ctx, boolean onOff) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_FIRST_START, onOff);
		
		e.commit();
	}
	
	public static boolean isUseMemoryDecoderForHighres(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_USE_MEMORY_DECODER_FOR_HIGHRES, false);
	}
	
	public static void setUseMemoryDecoderForHighres(Context ctx, boolean onOff) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_USE_MEMORY_DECODER_FOR_HIGHRES, onOff);
		
		e.commit();
	}
	
	/**
	 * Returns false whenever the environment reports no native support, whatever is stored;
	 * otherwise the stored value defaults to true. So the setter only has an effect on capable
	 * devices.
	 */
	public static boolean isNativeAcceleration(Context ctx) {
		if (EnvironmentChecker.getCorrectEnvironmentChecker(ctx).canDoNative()) {
			SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
			return preferences.getBoolean(PREFERENCE_RETROCAM_NATIVE_ACCELERATION, true);
		} else {
			return false;
		}
	}
	
	public static void setNativeAcceleration(Context ctx, boolean onOff) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_NATIVE_ACCELERATION, onOff);
		
		e.commit();
	}
	
	public static boolean isSizeLimit(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_SIZE_LMIT, false);
	}
	
	public static void setSizeLimit(Context ctx, boolean onOff) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_SIZE_LMIT, onOff);
		
		e.commit();
	}
	
	public static boolean isOldSharing(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_MIMIC_OLD_SHARING, false);
	}
	
	public static void setOldSharing(Context ctx, boolean onOff) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_MIMIC_OLD_SHARING, onOff);
		
		e.commit();
	}
	
	public static boolean isUseDefaultCameraFolder(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_CAMERA_FOLDER, false);
	}
	
	public static void setUseDefaultCameraFolder(Context ctx, boolean onOff) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_CAMERA_FOLDER, onOff);
		
		e.commit();
	}
	
	public static boolean isFixToDefaultRes(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_FIX_DEFAULT_RES, false);
	}
	
	public static void setFixToDefaultRes(Context ctx, boolean onOff) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_FIX_DEFAULT_RES, onOff);
		
		e.commit();
	}
	
	/**
	 * Border drawing defaults to on.
	 */
	public static boolean isDrawBorder(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_DRAW_BORDER, true);
	}
	
	public static void setDrawBorder(Context ctx, boolean onOff) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_DRAW_BORDER, onOff);
		
		e.commit();
	}
	
	public static boolean isKeepOriginal(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_KEEP_ORIGINAL, false);
	}
	
	public static void setKeepOriginal(Context ctx, boolean onOff) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_KEEP_ORIGINAL, onOff);
		
		e.commit();
	}
	
	/**
	 * Defaults to true, so a device counts as low-memory until false is stored.
	 */
	public static boolean isLowMemoryDevice(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_LOW_MEMORY_DEVICE, true);
	}
	
	public static void setLowMemoryDevice(Context ctx, boolean onOff) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_LOW_MEMORY_DEVICE, onOff);
		
		e.commit();
	}
	/**
	 * The help overlay is shown until false is stored.
	 */
	public static boolean isShowHelpOverlay(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_SHOW_HELP, true);
	}
	
	public static void setShowHelpOverlay(Context ctx, boolean onOff) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_SHOW_HELP, onOff);
		
		e.commit();
	}
	public static boolean isStoreLocation(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_STORE_LOCATION, false);
	}
	
	public static void setStoreLocation(Context ctx, boolean onOff) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_STORE_LOCATION, onOff);
		
		e.commit();
	}
	/**
	 * Position index defaults to 1 when nothing is stored.
	 */
	public static int getLastSelectedCam(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getInt(PREFERENCE_RETROCAM_LAST_SELECTED_CAM_POS, 1);
	}
	
	public static void setLastSelectedCam(Context ctx, int cam) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putInt(PREFERENCE_RETROCAM_LAST_SELECTED_CAM_POS, cam);
		
		e.commit();
	}
	/**
	 * Color position defaults to 2 when nothing is stored.
	 */
	public static int getLastSelectedColor(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getInt(PREFERENCE_RETROCAM_LAST_SELECTED_COLOR_POS, 2);
	}
	
	public static void setLastSelectedColor(Context ctx, int color) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putInt(PREFERENCE_RETROCAM_LAST_SELECTED_COLOR_POS, color);
		
		e.commit();
	}
	/**
	 * -1 is returned when no timer value was ever stored.
	 */
	public static int getTimerValue(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getInt(PREFERENCE_RETROCAM_TIMER_VALUE, -1);
	}
	
	public static void setTimerValue(Context ctx, int value) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putInt(PREFERENCE_RETROCAM_TIMER_VALUE, value);
		
		e.commit();
	}
	
	
	/**
	 * Null when no sender name was stored.
	 */
	public static String getEmailSenderName(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_RETROCAM_EMAIL_SENDER, null);
	}
	
	public static void setEmailSenderName(Context ctx, String value) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putString(PREFERENCE_RETROCAM_EMAIL_SENDER, value);
		
		e.commit();
	}
	
	
	/**
	 * Integer.MIN_VALUE is returned when nothing was stored, a value callers can compare against
	 * to see that no key was chosen.
	 */
	public static int getShutterKey(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getInt(PREFERENCE_RETROCAM_SHUTTER_KEY, Integer.MIN_VALUE);
	}
	
	public static void setShutterKey(Context ctx, int shutterKey) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putInt(PREFERENCE_RETROCAM_SHUTTER_KEY, shutterKey);
		
		e.commit();
	}
	
	/**
	 * Whether high resolution was chosen. It is false by default.
	 */
	public static boolean isResolutionHigh(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_RESOLUTION, false);
	}
	
	public static void setResolutionHigh(Context ctx, boolean resolutionHigh) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_RESOLUTION, resolutionHigh);
		e.commit();
	}
	
	/**
	 * Steps down one rung of the ladder; 512 and any value off the ladder both map to 512, e.g.
	 * 1400 gives 1024 and 800 gives 512.
	 */
	public static int getNextLowerResolution(int resolution) {
		if (resolution == RESOLUTION_SUPER_HIGH) {
			return RESOLUTION_EXTRA_HIGH;
		} else if (resolution == RESOLUTION_EXTRA_HIGH) {
			return RESOLUTION_HIGH;
		} else if (resolution == RESOLUTION_HIGH) {
			return RESOLUTION_NORMAL;
		} else if (resolution == RESOLUTION_NORMAL) {
			return RESOLUTION_NORMAL;
		}
		//if not set for some reason
		return RESOLUTION_NORMAL;
	}
	
	/**
	 * Sound defaults to on.
	 */
	public static boolean isSound(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_SOUND, true);
	}
	
	public static void setSound(Context ctx, boolean sound) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_SOUND, sound);
		e.commit();
	}
	
	/**
	 * The gate for parseCameraParameters: false until a full parse has been recorded.
	 */
	public static boolean isPropertiesParsed(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_RETROCAM_PROPERTIES_PARSED, false);
	}
	
	public static void setPropertiesParsed(Context ctx, boolean parsed) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putBoolean(PREFERENCE_RETROCAM_PROPERTIES_PARSED, parsed);
		// The flag is committed before the stored groups are cleared.
		e.commit();
		
		// Resetting to false empties the preview-size, picture-size and ISO groups so they are
		// parsed afresh; flash and focus values are kept, and parseCameraParameters re-parses
		// those only when they are empty.
		if (!parsed) {
			Storage.getInstance(ctx).removeAllTwoIntProperties(STORAGE_PREVIEW_SIZE_VALUES);
			Storage.getInstance(ctx).removeAllTwoIntProperties(STORAGE_PICTURE_SIZE_VALUES);
			Storage.getInstance(ctx).removeAllStringProperties(STORAGE_ISO_MODE_VALUES);
		}
	}
	
	/**
	 * Runs CameraParameterParser once per reset of the parsed flag: preview sizes, picture sizes
	 * and ISO are always parsed, flash and focus only when Storage holds none, and then the flag
	 * is set so later calls return at once.
	 */
	public static void parseCameraParameters(Context ctx, Camera.Parameters params) {
		if (!Constants.isPropertiesParsed(ctx)) {
			CameraParameterParser.parsePreviewSizes(params, ctx);
			CameraParameterParser.parsePictureSizes(params, ctx);
			
			Vector<StringProperty> props = Storage.getInstance(ctx).getStringProperties(Constants.STORAGE_FLASH_MODE_VALUES, false);
			if (props == null || props.size() == 0) {
				CameraParameterParser.parseFlashValue(params, ctx);
			}
			
			props = Storage.getInstance(ctx).getStringProperties(Constants.STORAGE_FOCUS_MODE_VALUES, false);
			if (props == null || props.size() == 0) {
				CameraParameterParser.parseFocusValue(params, ctx);
			}
			
			CameraParameterParser.parseIsoValue(params, ctx);
			
			Constants.setPropertiesParsed(ctx, true);
		}
	}
	
	/**
	 * Returns the pair only when both token and secret are stored; a half-stored pair yields null,
	 * the same as none.
	 */
	public static String[] getTwitterAccess(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		String token = preferences.getString(PREFERENCE_RETROCAM_TWITTER_TOKEN, null);
		String secret = preferences.getString(PREFERENCE_RETROCAM_TWITTER_TOKEN_SECRET, null);
		
		if (token != null && secret != null) {
			return new String[] {token, secret};
		} else {
			return null;
		}
	}
	
	/**
	 * access needs at least two entries: index 0 is stored as the token and index 1 as the secret,
	 * both written in one commit.
	 */
	public static void setTwitterAccess(Context ctx, String[] access) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.putString(PREFERENCE_RETROCAM_TWITTER_TOKEN, access[0]);
		e.putString(PREFERENCE_RETROCAM_TWITTER_TOKEN_SECRET, access[1]);
		e.commit();
	}
	
	/**
	 * Removing both keys in one commit makes getTwitterAccess return null afterwards.
	 */
	public static void clearTwitterAccess(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_RETROCAM, Context.MODE_PRIVATE);
		Editor e = preferences.edit();
		e.remove(PREFERENCE_RETROCAM_TWITTER_TOKEN);
		e.remove(PREFERENCE_RETROCAM_TWITTER_TOKEN_SECRET);
		e.commit();
	}
	
	/**
	 * Takes a number and pads it to a string of 3 length
	 */
	public static String padNumber(int number) {
		if (number < 10) {
			return "00" + number;
		} else if (number < 100) {
			return "0" + number;
		} else if (number < 1000) {
			return "" + number;
		} else if (number > 1000) {
			return padNumber(number - 1000);
			
		}
		return "000";
	}

	
	/**
	 * In two's complement, -value & value keeps only the lowest set bit, which equals value only
	 * when a single bit is set, e.g. 8 (1000b) gives 8 but 12 (1100b) gives 4. Zero is ruled out
	 * first because 0 & 0 equals 0.
	 */
	public static boolean isPowerOfTwo(int value) {
		if (value == 0) {
			return false;
		}
	   return (-value & value) == value;
	}
	
	/**
	 * Rounds up through logarithms, e.g. 100 has log2 of about 6.64, ceil gives 7, and the result
	 * is 128.
	 */
	public static int nextPowerOfTwo(int x) {
		return (int) Math.pow(2, Math.ceil(log2(x)));
	}
	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
	
	/**
	 * logString collects every log line for getLog; lastLog is the time of the previous log call,
	 * so each logcat line ends with the milliseconds since that call, and the first shows the
	 * current time plus one.
	 */
	private static String logString = "";
	private static long lastLog = -1;
	public static void log(String where, String line) {
		// Past 50,000 characters the buffer is emptied rather than trimmed, so getLog then holds
		// only lines logged since the reset.
		if (logString != null && logString.length() > 50000) {
			logString = "";
		}
		
		logString += where + ":" + line + "\n";
		android.util.Log.d(where, line + ": " + (System.currentTimeMillis() - lastLog));
		lastLog = System.currentTimeMillis();
	}
	
	/**
	 * Appends raw text with no prefix, newline or size check, and nothing goes to logcat.
	 */
	public static void reportLog(String logPart) {
		logString += logPart;
	}
	public static void resetLog() {
		logString = "";
	}
	public static String getLog() {
		return logString;
	}
	

	
	/**
	 * Neither setupAds overload has a body; a call returns without touching the layout.
	 */
	public static void setupAds(Activity activity, LinearLayout adLayout) {
	}
	
	public static void setupAds(Activity activity, FrameLayout adLayout) {
	}
	
	/**
	 * Builds a QriouslyView that asks for an ad at once, using banner size 2 on tablets. On no
	 * fill it empties parent and puts a banner from setupAdmobMediation there in its place.
	 */
	private static View setupAdView(final Activity activity, boolean tablet, int maxTabletWidth, final ViewGroup parent) {
		QriouslyView qv = new QriouslyView(activity, QRIOUSLY_APP_ID_HTML, false);
		if (tablet) {
			qv.setBannerSize(2);
		}
		
		qv.setListener(new QriouslyStatusListener() {
			
			@Override
			public void onQuestionAvailable() {
				Log.e("Qriously", "Qriously, new ad available");
			}
			
			@Override
			public void onNoFill(int arg0, String message) {
				Log.i("Qriously", "Qriously: " + message);
				parent.removeAllViews();
				setupAdmobMediation(activity, parent);
				
			}
			
			@Override
			public void onNewAdReceived() {
				Log.i("Qriously", "new ad received");
			}
		});
		qv.requestFreshAd();
		return qv;
	}
	
	/**
	 * Forwards to MopubAdapter.onDestroyLastView.
	 */
	public static void onDestroyAdViews() {
		MopubAdapter.onDestroyLastView();
	}
	
	/**
	 * Adds the banner to parent before requesting it, attaches a last known location when the
	 * package manager reports location support, and loads with a fixed keyword list.
	 */
	private static void setupAdmobMediation(final Activity activity, ViewGroup parent){
		AdView adView = new AdView(activity, AdSize.BANNER, ADMOB_MEDIATION_ID);
		parent.addView(adView);
		
		AdRequest ar = new AdRequest();
		//add location
		PackageManager pm = activity.getPackageManager();
		if (CheckPackageManager.getCorrectOne().hasLocation(pm)) {
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// GPS is tried first; null means no cached fix, so the network provider's fix is
			// tried, and no location is sent when both are null.
			if (loc == null){
				loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			
			if (loc != null) {
				ar.setLocation(loc);
			}
		}
		
		ar.addKeyword("photography");
		ar.addKeyword("vintage");
		ar.addKeyword("antiques");
		ar.addKeyword("retro");
		ar.addKeyword("art");
		ar.addKeyword("design");
		ar.addKeyword("photo");
		ar.addKeyword("camera");
		ar.addKeyword("nostalgia");
		
		adView.loadAd(ar);
 
	}
	
}
