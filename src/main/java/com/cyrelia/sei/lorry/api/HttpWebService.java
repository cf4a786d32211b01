/*
 * Every public call names its action and passes alternating field names and values to the private
 * post method. post builds a new DefaultHttpClient for that request and sends the fields. Numeric
 * arguments go through String.valueOf first, so a latitude of 31.2 is sent as "31.2" and a kind of
 * 2 as "2". Calls share nothing but the constants, and each call shuts down its own connection
 * manager before it returns.
 */
package com.cyrelia.sei.lorry.api;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Name: HttpWebService
 * <p/>
 * Description: Posts each call's parameters, form-encoded, to SERVER + name + ".action" and
 * returns the body of an HTTP 200 reply; any other status or an I/O error gives null.
 */
public class HttpWebService implements WebService {

	private static final String TAG = "HttpWebService";

	/** The Compass server address (ending in "/"), read once from the system property lorry.server. */
	public static final String SERVER = System.getProperty("lorry.server",
			"http://203.0.113.10/Compass/");

	/**
	 * Thirty seconds in milliseconds (30 * 1000 = 30000), used both for connecting and for each
	 * socket read.
	 */
	private static final int TIMEOUT = 30 * 1000;

	public HttpWebService() {
	}

	/**
	 * @param params name, value, name, value ...; a null value is left out.
	 */
	private String post(String action, String... params) {
		// UTF-8 and both timeouts go into the params before the client is built from them, so they
		// apply to this request.
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// Reads the varargs two at a time: params[i] is the field name and params[i + 1] its
			// value; a call with no params, such as getYunyingP, posts an empty form.
			for (int i = 0; i < params.length; i += 2) {
				// A null argument leaves its field out of the form entirely rather than sending it
				// as an empty value.
				if (params[i + 1] != null) {
					pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
				}
			}
			// SERVER ends in "/", so the action "login" posts to SERVER + "login.action".
			HttpPost post = new HttpPost(SERVER + action + ".action");
			post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
			HttpResponse response = client.execute(post);
			// Only status 200 yields a body; any other status is logged and falls through to the
			// null at the end.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}
			Log.d(TAG, action + ": " + response.getStatusLine());
		} catch (IOException e) {
			Log.d(TAG, action + ": " + e);
		} finally {
			// Runs on every path, including the early return of the body, so each call releases
			// its client's connections.
			client.getConnectionManager().shutdown();
		}
		// Reached after a non-200 status or an IOException.
		return null;
	}

	@Override
	public String checkUpdateInfo(String versionName, String channel) {
		return post("checkUpdateInfo", "versionName", versionName, "channel", channel);
	}

	@Override
	public String login(String user, String pwd, String phoneType, String longitude,
			String latitude, String address) {
		return post("login", "user", user, "pwd", pwd, "phoneType", phoneType,
				"longitude", longitude, "latitude", latitude, "address", address);
	}

	@Override
	public String getCaptcha(String phone) {
		return post("getCaptcha", "phone", phone);
	}

	@Override
	public String getPwdCaptcha(String phone) {
		return post("getPwdCaptcha", "phone", phone);
	}

	@Override
	public String modifyPwd(String phone, String pwd) {
		return post("modifyPwd", "phone", phone, "pwd", pwd);
	}

	@Override
	public String getYunyingP() {
		return post("getYunyingP");
	}

	@Override
	public String getYunying(String province) {
		return post("getYunying", "province", province);
	}

	@Override
	public String getPersonalInfo(String uid) {
		return post("getPersonalInfo", "uid", uid);
	}

	@Override
	public String getTruckInfo(String userId) {
		return post("getTruckInfo", "userId", userId);
	}

	@Override
	public String getPublishTrucks(double lat, double lon) {
		// lat and lon are sent as decimal strings produced by String.valueOf.
		return post("getPublishTrucks", "lat", String.valueOf(lat), "lon", String.valueOf(lon));
	}

	@Override
	public String getPublishGoods(double lat, double lon) {
		return post("getPublishGoods", "lat", String.valueOf(lat), "lon", String.valueOf(lon));
	}

	@Override
	public String getMyPublish(String userId, int kind) {
		return post("getMyPublish", "userId", userId, "kind", String.valueOf(kind));
	}

	@Override
	public String getDetailGood(String id) {
		return post("getDetailGood", "id", id);
	}

	@Override
	public String getDetailTruck(String id) {
		return post("getDetailTruck", "id", id);
	}

	@Override
	public String finishGood(String userId, String id) {
		return post("finishGood", "userId", userId, "id", id);
	}

	@Override
	public String finishTruck(String userId, String id) {
		return post("finishTruck", "userId", userId, "id", id);
	}

	@Override
	public String getMallCategory() {
		return post("getMallCategory");
	}

	@Override
	public String getMallInfo(int categoryId) {
		return post("getMallInfo", "categoryId", String.valueOf(categoryId));
	}

	@Override
	public String getMallDetail(String id) {
		return post("getMallDetail", "id", id);
	}

	@Override
	public String contactMe(String userId, String id) {
		return post("contactMe", "userId", userId, "id", id);
	}

	@Override
	public String leaveMsg(String id, String name, String phone, String ps) {
		return post("leaveMsg", "id", id, "name", name, "phone", phone, "ps", ps);
	}

	@Override
	public String getRoadCondition(double lat, double lon) {
		return post("getRoadCondition", "lat", String.valueOf(lat), "lon", String.valueOf(lon));
	}

	@Override
	public String uploadRoadConditon(String userId, double lat, double lon, int state,
			String addr) {
		// The coordinates and state are sent as decimal strings; a null userId or addr drops only
		// that field.
		return post("uploadRoadConditon", "userId", userId, "lat", String.valueOf(lat),
				"lon", String.valueOf(lon), "state", String.valueOf(state), "addr", addr);
	}
}
