package org.brivinia.android.imageuploader.exception;

/**
 * Checked exception for an upload that did not succeed.
 */
public class UploadException extends Exception {

	/**
	 * A fixed serial version keeps serialized instances readable across builds of this class.
	 */
	private static final long serialVersionUID = 1L;

}
