/*
 * Checked exception built only from a message string, with no extra instance state.
 */
package org.brivinia.android.tools.vintagecam.model;

public class ImageOutOfMemoryException extends Exception {

	private static final long serialVersionUID = -5875823448071671245L;
	
	public ImageOutOfMemoryException(String message){
		super(message);
		
	}

}
