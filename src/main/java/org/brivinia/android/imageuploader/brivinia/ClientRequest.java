/*
 * Sends the HTTP requests for an image upload: a GET whose body comes back as text, and a
 * multipart POST that sends two key fields and the image bytes, then wraps the trimmed reply as
 * the media URL. Both request methods build a new DefaultHttpClient from the shared static params,
 * which init sets up once. Each method shuts that client's connection manager down in finally. Any
 * failure becomes a plain UploadException. borrowClient keeps a separate, lazily created static
 * client that neither request method uses.
 */
package org.brivinia.android.imageuploader.brivinia;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.brivinia.android.imageuploader.exception.UploadException;
import org.brivinia.android.imageuploader.multipart.ByteArrayPartSource;
import org.brivinia.android.imageuploader.multipart.FilePart;
import org.brivinia.android.imageuploader.multipart.MultipartEntity;
import org.brivinia.android.imageuploader.multipart.Part;
import org.brivinia.android.imageuploader.multipart.StringPart;

public class ClientRequest {
	/**
	 * Created on the first borrowClient call and reused after that.
	 */
	private static HttpClient httpClient = null;
	/**
	 * Connection settings shared by every client built here. They stay null until init runs, so
	 * setParameter relies on init having run first.
	 */
	private static HttpParams httpParams = null;

	/**
	 * In milliseconds; used for both the connect timeout and the socket read timeout.
	 */
	private static int CONNECTION_TIMEOUT = 8000;

	public static String DOMAIN;

	public static HttpClient borrowClient() {
		if (httpClient == null) {
			init();
			httpClient = new DefaultHttpClient(httpParams);
		}
		return httpClient;
	}

	/**
	 * Only the first call builds the params; later calls do nothing.
	 */
	private static void init() {
		if (httpParams == null) {
			httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					CONNECTION_TIMEOUT);
			HttpConnectionParams
					.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParams,
					CONNECTION_TIMEOUT);
		}
	}

	/**
	 * Returns the whole body with every line ending in "\n", or null when the response has no
	 * entity; for example, a body "abc" comes back as "abc\n".
	 */
	public String executeGet(String url) throws UploadException {
		init();

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

		String mResponse = null;
		HttpResponse response;
		HttpEntity entity;

		try {
			if (null == httpClient) {
				throw new Exception("error");
			}
			HttpGet httpGet = new HttpGet(url);
			response = httpClient.execute(httpGet);
			entity = response.getEntity();
			if (entity != null) {
				mResponse = convertStreamToString(entity.getContent());
			}

		} catch (Exception e) {
			// Every exception, including IO errors and a bad URL, turns into a bare
			// UploadException, so the cause is not passed on.
			throw new UploadException();
		} finally {
			// Runs on success and on failure, so each per-call client releases its connections.
			httpClient.getConnectionManager().shutdown();
		}

		return mResponse;
	}

	/**
	 * Returns a response whose media URL is the trimmed body, or null when there is no entity;
	 * BriviniaPic treats null as error code 0.
	 */
	public BriviniaPicResponse executePost(String url, byte[] picture) throws UploadException {
		init();

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

		BriviniaPicResponse mResponse = null;

		try {
			if (null == httpClient) {
				throw new Exception("error");
			}

			// Parsing through URL makes a malformed address fail here, and it then surfaces as
			// UploadException.
			URL u = new URL(url);
			Log.i("UPLOADER", "uploadURL: " + u.toString());
			HttpPost httpPost = new HttpPost(u.toString());

			// add the parameters to the post form
			Part[] parts = { new StringPart(BriviniaPic.PARAM_API_KEY, "YOUR_API_KEY"),
					new StringPart(BriviniaPic.PARAM_APP_KEY, "YOUR_APP_KEY"),
					new FilePart(BriviniaPic.PARAM_MEDIA, new ByteArrayPartSource(BriviniaPic.PARAM_MEDIA, picture))
			};

			// The image is sent under the field name myFile, next to the two key fields.
			httpPost.setEntity(new MultipartEntity(parts));

			// execute the request and assign the response
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				String body = convertStreamToString(entity.getContent());

				 mResponse = new BriviniaPicResponse();
				 // trim drops the trailing newline that convertStreamToString adds to the last
				 // line.
				 mResponse.setMediaUrl(body.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new UploadException();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return mResponse;
	}

	/**
	 * Decodes with the platform default charset. The stream is closed in finally even when a read
	 * fails; a failure to close is only logged.
	 */
	private static String convertStreamToString(InputStream is) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public void setParameter(String key, byte[] picture) {
		httpParams.setParameter(key, picture);
	}

	public void setParameter(String key, String value) {
		httpParams.setParameter(key, value);
	}
}
