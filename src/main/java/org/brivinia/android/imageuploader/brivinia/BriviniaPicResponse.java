package org.brivinia.android.imageuploader.brivinia;

/**
 * The server's answer to an upload.
 */
public class BriviniaPicResponse {

	/**
	 * Where the server serves the uploaded image; the test fetches the bytes back from this URL.
	 */
	private String mMediaUrl;
	private String mErrorCode;

	public void setMediaUrl(String mediaUrl) {
		this.mMediaUrl = mediaUrl;
	}

	public String getMediaUrl() {
		return this.mMediaUrl;
	}

	/**
	 * @return the server's error code, or null when the upload went well.
	 */
	public String getErrorCode() {
		return this.mErrorCode;
	}
}
