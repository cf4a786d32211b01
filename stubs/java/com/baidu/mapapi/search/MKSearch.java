// Stand-in for Baidu's POI search service (com.baidu.mapapi.search.MKSearch). It answers from the
// place list in poi.json beside it: nearby search by keyword within a radius (haversine, nearest
// first), in-city search by city and keyword, in pages of setPoiPageCapacity. The answer comes
// later on the main thread to the listener's onGetPoiResult, with err 100 when nothing matches.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MKSearch {
	/** The result type passed to onGetPoiResult; the callers do not read it. */
	private static final int TYPE_POI_LIST = 0;
	private static final int ERROR_NONE = 0;
	private static final int ERROR_NOT_FOUND = 100;
	private static final double EARTH_RADIUS_M = 6371000;

	private static int pageCapacity = 10;
	private static List<Place> places;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;
	private List<MKPoiInfo> found;
	private int foundCapacity;

	/** One line of poi.json. */
	private static class Place {
		String name, address, city;
		double lat, lon;
		List<String> tags = new ArrayList<String>();

		boolean matches(String key) {
			if (name.contains(key) || address.contains(key)) {
				return true;
			}
			for (String tag : tags) {
				if (tag.contains(key)) {
					return true;
				}
			}
			return false;
		}

		MKPoiInfo toInfo() {
			MKPoiInfo info = new MKPoiInfo();
			info.name = name;
			info.address = address;
			info.city = city;
			info.pt = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
			return info;
		}
	}

	public void init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
	}

	public static void setPoiPageCapacity(int capacity) {
		pageCapacity = capacity;
	}

	/** Places matching key within radius metres of center, nearest first. Returns 0. */
	public int poiSearchNearBy(String key, GeoPoint center, int radius) {
		final double lat = center.getLatitudeE6() / 1E6;
		final double lon = center.getLongitudeE6() / 1E6;
		List<Place> hits = new ArrayList<Place>();
		for (Place p : places()) {
			if (p.matches(key.trim()) && distance(lat, lon, p.lat, p.lon) <= radius) {
				hits.add(p);
			}
		}
		Collections.sort(hits, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				return Double.compare(distance(lat, lon, a.lat, a.lon),
						distance(lat, lon, b.lat, b.lon));
			}
		});
		answer(hits);
		return 0;
	}

	/** Places matching key in city (any city when city is empty). Returns 0. */
	public int poiSearchInCity(String city, String key) {
		List<Place> hits = new ArrayList<Place>();
		for (Place p : places()) {
			if ((city == null || city.trim().length() == 0 || sameCity(city, p.city))
					&& p.matches(key.trim())) {
				hits.add(p);
			}
		}
		answer(hits);
		return 0;
	}

	/**
	 * Asks for another page of the last search. Returns 0 when the page exists (it then arrives at
	 * the listener), -1 when there was no search or no such page.
	 */
	public int goToPoiPage(int index) {
		if (found == null || found.isEmpty() || index < 0 || index >= pageCount()) {
			return -1;
		}
		deliver(page(index), ERROR_NONE);
		return 0;
	}

	/** Drops the listener: answers still on their way are not delivered. */
	public void destory() {
		listener = null;
		found = null;
	}

	private void answer(List<Place> hits) {
		found = new ArrayList<MKPoiInfo>();
		for (Place p : hits) {
			found.add(p.toInfo());
		}
		foundCapacity = pageCapacity;
		deliver(found.isEmpty() ? null : page(0), found.isEmpty() ? ERROR_NOT_FOUND : ERROR_NONE);
	}

	private int pageCount() {
		return (found.size() + foundCapacity - 1) / foundCapacity;
	}

	private MKPoiResult page(int index) {
		int from = index * foundCapacity;
		int to = Math.min(found.size(), from + foundCapacity);
		return new MKPoiResult(new ArrayList<MKPoiInfo>(found.subList(from, to)), pageCount(),
				index);
	}

	private void deliver(final MKPoiResult result, final int err) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result, TYPE_POI_LIST, err);
				}
			}
		});
	}

	private static boolean sameCity(String a, String b) {
		return stripCitySuffix(a.trim()).equals(stripCitySuffix(b));
	}

	private static String stripCitySuffix(String city) {
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
	}

	private static synchronized List<Place> places() {
		if (places == null) {
			List<Place> list = new ArrayList<Place>();
			try {
				JSONArray array = new JSONArray(read("poi.json"));
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					Place p = new Place();
					p.name = o.getString("name");
					p.address = o.getString("address");
					p.city = o.getString("city");
					p.lat = o.getDouble("lat");
					p.lon = o.getDouble("lon");
					JSONArray tags = o.getJSONArray("tags");
					for (int j = 0; j < tags.length(); j++) {
						p.tags.add(tags.getString(j));
					}
					list.add(p);
				}
			} catch (JSONException e) {
				throw new IllegalStateException("poi.json is not valid", e);
			}
			places = list;
		}
		return places;
	}

	private static String read(String name) {
		InputStream in = MKSearch.class.getResourceAsStream(name);
		if (in == null) {
			throw new IllegalStateException(name + " is missing beside MKSearch");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(name + " cannot be read", e);
		}
	}
}
