/*
 * Smooths a stream of angles in degrees, or of integer paddings, by averaging up to ten stored
 * readings kept in ring buffers. The padding method keeps its own array but moves the same lastPos
 * and filled as the angle methods, so mixing both kinds of call on one instance shifts each
 * other's slots.
 */
package org.brivinia.android.tools.vintagecam.model;

public class Normalizer {

	private int discardCount = 0;
	
	private int lastPos = 0;
	private boolean filled = false;
	private float[] values = new float[10];
	private int[] paddingValues = new int[10];

	public float getAverageDistanceTo(float nuDir, int maxDiscards){
		
		// Compares against the slot about to be overwritten, the oldest value once full, wrapping
		// the difference into -180 to 180, e.g. 350 - 10 = 340 becomes -20.
		float diff = (values[lastPos] - nuDir);
		if(diff > 180){
			diff = diff-360f;
		}else if(diff < -180){
			diff = diff+360f;
		}
		
		// A reading is stored while the buffer fills, when within 10 degrees, or once maxDiscards
		// readings in a row were dropped.
		if(!filled || !(Math.abs(diff) > 10) || discardCount >= maxDiscards){ //only consider values with a maximum diff of 10 degrees
		discardCount = 0;
		values[lastPos] = nuDir;
		lastPos++;
		
		if(lastPos >= values.length){
			filled = true;
		}
		lastPos = lastPos % values.length;
		
		} else {
			discardCount++;
		}
		
		float sum = 0;
		for(int i = 0; i < (filled ? values.length : lastPos); i++){
			float diff2 = values[i]-nuDir;
			if(diff2 > 180){
				diff2 = diff2-360f;
			}else if(diff2 < -180){
				diff2 = diff2+360f;
			}
			sum += diff2;
		}
		
		if(filled){
			return sum/(float)values.length;
		} else {
			// Before the buffer is full, only the lastPos slots written so far are summed.
			return sum/(float)lastPos;
		}
		
	}
	
	public float getNormalized(float nuDir, int maxDiscards){
		float diff = (values[lastPos] - nuDir);
		if(diff > 180){
			diff = diff-360f;
		}else if(diff < -180){
			diff = diff+360f;
		}
		
		if(!filled || !(Math.abs(diff) > 10) || discardCount >= maxDiscards){
		discardCount = 0;
		values[lastPos] = nuDir;
		lastPos++;
		
		if(lastPos >= values.length){
			filled = true;
		}
		lastPos = lastPos % values.length;
		
		} else {
			discardCount++;
		}
		
		float sum = 0;
		for(int i = 0; i < (filled ? values.length : lastPos); i++){
			float diff2 = values[i]-nuDir;
			if(diff2 > 180){
				diff2 = diff2-360f;
			}else if(diff2 < -180){
				diff2 = diff2+360f;
			}
			sum += diff2;
		}
		
		if(filled){
			// Adding nuDir back turns the mean offset into a smoothed angle that can leave 0 to
			// 360: stored 350 and 355 with nuDir 5 give -12.5 + 5 = -7.5.
			return sum/(float)values.length + nuDir;
		} else {
			return sum/(float)lastPos + nuDir;
		}
	}
	
	/**
	 * Stores every padding with no outlier check; the result is the stored mean, truncated toward
	 * zero.
	 */
	public int getNormalizedPadding(int newPadding){
		paddingValues[lastPos] = newPadding;
		lastPos++;
		
		if(lastPos >= paddingValues.length){
			filled = true;
		}
		lastPos = lastPos % paddingValues.length;
		
		float sum = 0;
		for(int i = 0; i < (filled ? paddingValues.length : lastPos); i++){
			sum += paddingValues[i]-newPadding;
		}
		
		if(filled){
			return (int)(newPadding + sum/(float)paddingValues.length);
		} else {
			return (int)(newPadding + sum/(float)lastPos);
		}
	}
}
