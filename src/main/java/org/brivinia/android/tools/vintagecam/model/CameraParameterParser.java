/*
 * Reads the preview sizes, picture sizes and focus, flash and ISO modes a camera supports from
 * Camera.Parameters and writes each one as a property row through Storage. Every method except the
 * ISO one first asks the device-specific CameraSettings object for the list and only parses the
 * raw comma-separated parameter string when that list is empty. Each call builds a local Vector,
 * decides which entry is marked selected, then adds each entry to Storage one by one. The methods
 * share no state and return nothing. Preview sizes fall back to a fixed 320x240 entry, while the
 * other methods store nothing when no values are found.
 */
package org.brivinia.android.tools.vintagecam.model;

import android.content.Context;
import android.hardware.Camera.Parameters;

import java.util.Vector;

import org.brivinia.android.tools.vintagecam.compability.CameraSettings;

public class CameraParameterParser {

	/**
	 * Tag passed to every Constants.log call in this class.
	 */
	public static final String LOG_TAG = "CAMPARAMSPARSER";

	/**
	 * Parses a value such as "640x480,320x240" by splitting on commas and then on 'x'; no preview
	 * size is marked selected, and at least one size is always stored.
	 */
	public static void parsePreviewSizes(final Parameters params, final Context ctx) {
		Vector<TwoIntProperty> parsedSizes = new Vector<TwoIntProperty>();
		if(params!=null){
			parsedSizes.addAll(CameraSettings.getCorrectCameraSettings(ctx).getAvailablePreviewSizes(params));// first try the compatibility settings

			if(parsedSizes.size()==0){
				String pSizes = params.get("preview-size-values");
				if(pSizes!=null){
					String[] sizes = pSizes.trim().split(",");
					if(sizes!=null){
						for(String s : sizes){
							String[] wh = s.trim().split("x");
							// A token that does not split into exactly two parts is skipped; a
							// non-numeric part throws inside the try, and that entry is skipped
							// after the stack trace is printed.
							if(wh!=null&&wh.length==2){
								try {
									int width = Integer.valueOf(wh[0].trim()),height = Integer.valueOf(wh[1].trim());
									// Square sizes are dropped, so "640x480,480x480" yields only
									// 640x480.
									if(width!=height){
										TwoIntProperty p = new TwoIntProperty();
										p.selected=false;
										p.val1 = width;
										p.val2 = height;
										p.name = "preview-sizes";
										parsedSizes.add(p);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}else{
					// The key is absent from the parameters, so the fixed 320x240 size is used.
					Constants.log(LOG_TAG,"calcpos no closest static");
					TwoIntProperty p = new TwoIntProperty();
					p.selected=false;
					p.val1 = 320;
					p.val2 = 240;
					p.name = "preview-sizes";
					parsedSizes.add(p);
				}
			}

		}
		// Reached when params is null or when every listed entry was malformed or square, so
		// something is still stored.
		if(parsedSizes.size()==0){//no close formats, so just give the static fallback one
			TwoIntProperty p = new TwoIntProperty();
			p.selected=false;
			p.val1 = 320;
			p.val2 = 240;
			p.name = "preview-sizes";
			parsedSizes.add(p);
		}
		for(TwoIntProperty p : parsedSizes){
			Storage.getInstance(ctx).addTwoIntProperty(p);
		}
	}
	/**
	 * Works like the preview parser, but it has no fixed default: when nothing can be parsed, no
	 * picture size is stored, and otherwise the widest size is marked selected.
	 */
	public static void parsePictureSizes(final Parameters params, final Context ctx) {
		Vector<TwoIntProperty> parsedSizes = new Vector<TwoIntProperty>();
		if(params!=null){
			parsedSizes.addAll(CameraSettings.getCorrectCameraSettings(ctx).getAvailablePictureSizes(params));
			if(parsedSizes.size()==0){
				String iSizes = params.get("picture-size-values");
				Constants.log(LOG_TAG, "parsing picture size values: "+iSizes);
				if(iSizes!=null){
					String[] sizes = iSizes.trim().split(",");
					if(sizes!=null){
						for(String s : sizes){
							Constants.log(LOG_TAG, "parsing pic size: "+s);
							try{
								String[] wh = s.trim().split("x");
								// A token without an 'x' makes wh[1] throw; the catch logs it and
								// moves on to the next token.
								String width = wh[0].trim(),height = wh[1].trim();
								TwoIntProperty p = new TwoIntProperty();
								p.name = "picture-sizes";
								p.val1 = Integer.valueOf(width);
								p.val2 = Integer.valueOf(height);
								p.selected=false;
								Constants.log(LOG_TAG, "parsed pic size: "+p.val1+"/"+p.val2);
								parsedSizes.add(p);	
							}catch(Exception e){
								Constants.log(LOG_TAG, "setupparams pic size error: "+e);
							}
						}
					}
				}else{
					// Null marks "no sizes"; the check below also turns an empty list into null,
					// so one null test guards both selection and storage.
					parsedSizes = null;
					Constants.log(LOG_TAG, "setupparams cannot set pic size, ignoring");
				}
			}
		}
		if(parsedSizes!=null && parsedSizes.size()==0){
			parsedSizes = null;
		}
		{// select the widest picture size and store all of them
			if(parsedSizes!=null){
				// The widest size is chosen by width alone, and the strict comparison keeps the
				// earlier entry on a tie: for "2048x1536,2048x1152,1024x768" the first entry is
				// selected.
				TwoIntProperty biggest = null;
				for(TwoIntProperty p : parsedSizes){
					if(biggest==null){ // first one
						biggest = p;
						continue;
					}else{
						if(biggest.val1<p.val1){
							biggest=p;
						}
					}
					p.selected = false;
				}
				// biggest cannot be null here, because the list is non-null and non-empty.
				biggest.selected=true;
				for(TwoIntProperty p : parsedSizes){
					// insert into db
					Storage.getInstance(ctx).addTwoIntProperty(p);
				}
			}
		}
	}

	/**
	 * Only the fallback path marks "auto" (case-insensitive) as selected; entries from the
	 * compatibility settings are stored as they are returned.
	 */
	public static void parseFocusValue(final Parameters params, final Context ctx) {

		Vector<StringProperty> parsedModes = new Vector<StringProperty>();
		if(params!=null){
			parsedModes.addAll(CameraSettings.getCorrectCameraSettings(ctx).getAvailableFocusModes(params));// first try the compatibility settings
			
			if(parsedModes.size()==0){
				String modeValues = params.get("focus-mode-values");
				if(modeValues!=null){
					String[] modes = modeValues.trim().split(",");
					if(modes!=null){
						for(String s : modes){
							// The length is checked before trimming, so any token of two
							// characters or fewer, counting spaces, is dropped.
							if(s!=null&&s.length()>2){
								s=s.trim();
								StringProperty p = new StringProperty();
								p.name = "focus-modes";
								p.value = s;
								if(s.equalsIgnoreCase("auto")){
										p.selected=true;
								}else{
									p.selected=false;
								}
								parsedModes.add(p);
							}
						}
					}else{
						Constants.log(LOG_TAG,"no focus modes0");
						parsedModes=null;
					}
				}else{
					Constants.log(LOG_TAG,"no focus modes1");
					parsedModes=null;
				}
			}

		}
		if(parsedModes!=null && parsedModes.size()==0){
			parsedModes = null;
		}
		if(parsedModes!=null){
			for(StringProperty p : parsedModes){
				// insert into db
				Storage.getInstance(ctx).addStringProperty(p);
			}
		}
	}
	
	/**
	 * Same as the focus parser except that only empty tokens are dropped, so short modes such as
	 * "on" are kept.
	 */
	public static void parseFlashValue(final Parameters params, final Context ctx) {

		Vector<StringProperty> parsedModes = new Vector<StringProperty>();
		if(params!=null){
			parsedModes.addAll(CameraSettings.getCorrectCameraSettings(ctx).getAvailableFlashModes(params));// first try the compatibility settings
			
			if(parsedModes.size()==0){
				String modeValues = params.get("flash-mode-values");
				Constants.log(LOG_TAG, "parsing flash falues: "+modeValues);
				if(modeValues!=null){
					String[] modes = modeValues.trim().split(",");
					if(modes!=null){
						for(String s : modes){
							if(s!=null&&s.length()>0){
								s=s.trim();
								StringProperty p = new StringProperty();
								p.name = "flash-modes";
								p.value = s;
								if(s.equalsIgnoreCase("auto")){
										p.selected=true;
								}else{
									p.selected=false;
								}
								parsedModes.add(p);
							}
						}
					}else{
						Constants.log(LOG_TAG,"no flash modes0");
						parsedModes=null;
					}
				}else{
					Constants.log(LOG_TAG,"no flash modes1");
					parsedModes=null;
				}
			}

		}
		if(parsedModes!=null && parsedModes.size()==0){
			parsedModes = null;
		}
		if(parsedModes!=null){
			for(StringProperty p : parsedModes){
				// insert into db
				Storage.getInstance(ctx).addStringProperty(p);
			}
		}
	}
	
	/**
	 * ISO values skip the compatibility settings and are read only from the "iso-values"
	 * parameter.
	 */
	public static void parseIsoValue(final Parameters params, final Context ctx) {

		Vector<StringProperty> parsedModes = new Vector<StringProperty>();
		if(params!=null){
			String modeValues = params.get("iso-values");
			if(modeValues!=null){
				String[] modes = modeValues.trim().split(",");
				if(modes!=null){
					for(String s : modes){
						// Same filter as for focus modes: "auto" or "100" pass, while any token of
						// two characters or fewer is dropped.
						if(s!=null&&s.length()>2){
							s=s.trim();
							StringProperty p = new StringProperty();
							p.name = "iso-modes";
							p.value = s;
							if(s.equalsIgnoreCase("auto")){
									p.selected=true;
							}else{
								p.selected=false;
							}
							parsedModes.add(p);
						}
					}
				}else{
					Constants.log(LOG_TAG,"no iso modes0");
					parsedModes=null;
				}
			}else{
				Constants.log(LOG_TAG,"no iso modes1");
				parsedModes=null;
			}
		}
		if(parsedModes!=null && parsedModes.size()==0){
			parsedModes = null;
		}
		if(parsedModes!=null){
			for(StringProperty p : parsedModes){
				// insert into db
				Storage.getInstance(ctx).addStringProperty(p);
			}
		}
	}
}
