/*
 * Small network helpers: a connectivity check and a blocking image download.
 */
package com.cyrelia.sei.lorry.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

	private static final String TAG = "NetworkUtils";

	/** true when a network connection is up. */
	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service or no active network both count as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Downloads and decodes an image, blocking; null on any failure. */
	public static Bitmap getBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			// A malformed url throws an IOException subclass and so also ends in null.
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			// Any final status other than 200 gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				// decodeStream itself returns null for data that is no image.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Log.d(TAG, url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				// The connection is released on every path, including the early null returns.
				conn.disconnect();
			}
		}
	}
}
