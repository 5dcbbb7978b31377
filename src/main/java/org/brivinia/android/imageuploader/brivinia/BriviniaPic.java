package org.brivinia.android.imageuploader.brivinia;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.brivinia.android.imageuploader.exception.ImageNotFoundException;
import org.brivinia.android.imageuploader.exception.ImageTooLargeException;
import org.brivinia.android.imageuploader.exception.InvalidImageTypeException;
import org.brivinia.android.imageuploader.exception.InvalidUsernameOrPasswordException;
import org.brivinia.android.imageuploader.exception.UploadException;

/**
 * Uploads an image in two steps: a GET to GREET_URL returns the upload URL, then the bytes are
 * posted there. The last response is kept in mResponse.
 */
public class BriviniaPic {

	public final static String GREET_URL = "http://images.example/imagehosting/upload";

	public final static String PARAM_API_KEY = "APIKEY";
	public final static String PARAM_APP_KEY = "APPKEY";
	public final static String PARAM_MESSAGE = "message";
	public final static String PARAM_MEDIA = "myFile";

	private BriviniaPicResponse mResponse;

	/**
	 * Uploads a Bitmap as PNG to the webserver. An upload URL is fetched
	 * first, then the image is posted to it as a multipart entity.
	 * 
	 * @param picture
	 *            to be uploaded
	 * @return Object which holds the response of the server.
	 * @throws IOException
	 *             if any IO error occurs
	 */
	public BriviniaPicResponse upload(Bitmap picture) throws IOException, UploadException {

		Log.i("UPLOADER", "---------------------------------");
		
		String uploadURL = new ClientRequest().executeGet(GREET_URL);
		Log.i("UPLOADER", "uploadURL: " + uploadURL);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 is ignored. The whole encoded image is held in
		// memory.
		picture.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] data = baos.toByteArray();

		this.mResponse = new ClientRequest().executePost(uploadURL, data);

		// No response body is reported as code 0, which falls through to the generic
		// UploadException.
		if (this.mResponse == null) {
			handleErrorMessage(0);

		} else if (this.mResponse.getErrorCode() != null) {
			// The error code must be a decimal integer string; any other text throws
			// NumberFormatException instead of an UploadException.
			handleErrorMessage(Integer.parseInt(this.mResponse.getErrorCode()));
		}

		return this.mResponse;
	}
	
	/**
	 * Uploads raw image data to the webserver. An upload URL is fetched
	 * first, then the data is posted to it as a multipart entity.
	 * 
	 * @param picture
	 *            to be uploaded
	 * @return Object which holds the response of the server.
	 * @throws IOException
	 *             if any IO error occurs
	 */
	public BriviniaPicResponse upload(byte[] picture) throws IOException, UploadException {

		Log.i("UPLOADER", "---------------------------------");
		
		String uploadURL = new ClientRequest().executeGet(GREET_URL);
		Log.i("UPLOADER", "uploadURL: " + uploadURL);

		this.mResponse = new ClientRequest().executePost(uploadURL, picture);

		if (this.mResponse == null) {
			handleErrorMessage(0);

		} else if (this.mResponse.getErrorCode() != null) {
			handleErrorMessage(Integer.parseInt(this.mResponse.getErrorCode()));
		}

		return this.mResponse;
	}

	/**
	 * Never returns normally. Codes 1001 to 1004 map to specific exceptions, and every other code
	 * throws UploadException.
	 */
	private void handleErrorMessage(int code) throws UploadException {
		switch (code) {

		case 1001:
			throw new InvalidUsernameOrPasswordException();
			

		case 1002:
			throw new ImageNotFoundException();

		case 1003:
			throw new InvalidImageTypeException();

		case 1004:
			throw new ImageTooLargeException();	

		default:
			throw new UploadException();
		}
	}
}
