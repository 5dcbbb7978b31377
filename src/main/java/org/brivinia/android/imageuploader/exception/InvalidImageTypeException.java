/*
 * An UploadException subtype with no state of its own, catchable by type.
 */
package org.brivinia.android.imageuploader.exception;

public class InvalidImageTypeException extends UploadException {

	private static final long serialVersionUID = 1L;

}
