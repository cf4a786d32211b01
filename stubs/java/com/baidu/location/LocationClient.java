// Stand-in for Baidu's location client (com.baidu.location.LocationClient). It is a device: the fix
// comes from Android's own LocationManager (GPS and network providers), and the address, city and
// district from Android's Geocoder when one is present and answers.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private final Geocoder geocoder;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BDLocation lastKnownLocation;
	private boolean started;

	private final LocationListener providerListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context, Locale.getDefault());
	}

	/** The Geocoder this client asks for addresses (a test sets its answers through its shadow). */
	public Geocoder getGeocoder() {
		return geocoder;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Starts listening to the GPS and network providers. Like a locate request, the device's newest
	 * known fix, if it has one, is delivered at once (posted, so listeners registered right after
	 * start get it too).
	 */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		List<String> available = locationManager.getAllProviders();
		Location newest = null;
		for (String provider : PROVIDERS) {
			if (available.contains(provider)) {
				locationManager.requestLocationUpdates(provider, 1000, 0, providerListener,
						Looper.getMainLooper());
				Location known = locationManager.getLastKnownLocation(provider);
				if (known != null && (newest == null || known.getTime() > newest.getTime())) {
					newest = known;
				}
			}
		}
		if (newest != null) {
			final Location fix = newest;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (started) {
						deliver(fix);
					}
				}
			});
		}
	}

	public void stop() {
		if (started) {
			started = false;
			locationManager.removeUpdates(providerListener);
		}
	}

	/** The newest fix delivered since the client was made, or null. */
	public BDLocation getLastKnownLocation() {
		return lastKnownLocation;
	}

	private void deliver(Location location) {
		BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude(),
				location.hasAccuracy() ? location.getAccuracy() : 0, location.getBearing());
		geocode(fix);
		lastKnownLocation = fix;
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(fix);
		}
	}

	private void geocode(BDLocation fix) {
		if (!Geocoder.isPresent()) {
			return;
		}
		try {
			List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(),
					1);
			if (found == null || found.isEmpty()) {
				return;
			}
			Address a = found.get(0);
			String line = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
			if (line == null) {
				StringBuilder sb = new StringBuilder();
				for (String part : new String[] { a.getAdminArea(), a.getLocality(),
						a.getSubLocality(), a.getThoroughfare(), a.getSubThoroughfare() }) {
					if (part != null) {
						sb.append(part);
					}
				}
				line = sb.length() > 0 ? sb.toString() : null;
			}
			String city = a.getLocality() != null ? a.getLocality() : a.getAdminArea();
			fix.setAddress(line, city, a.getSubLocality());
		} catch (IOException e) {
			// The Geocoder's service is unreachable: the fix keeps no address.
		}
	}
}
