/*
 * Turns coordinates into an Address through the platform Geocoder, keeping answers in a
 * process-wide cache shared by all instances. The lookup can block on the network, so the cache is
 * checked first.
 */
package com.gartalin.data.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Address of a coordinate through android.location.Geocoder. Answers, also the empty ones, are
 * kept for coordinates rounded to about 100 m, so a repeated lookup does not block again.
 */
public class ReverseGeocoder {

	private static final int MAX_CACHE = 256;

	/**
	 * Access order plus removeEldestEntry make this a least-recently-used cache capped at 256
	 * entries.
	 */
	private static final Map<String, Address> sCache =
			new LinkedHashMap<String, Address>(16, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Address> eldest) {
					return size() > MAX_CACHE;
				}
			};

	private final Context mContext;

	public ReverseGeocoder(Context context) {
		mContext = context;
	}

	/**
	 * The address at lat / lng, or null when the geocoder has no answer.
	 */
	public Address lookupAddress(double lat, double lng, boolean useCache) {
		// Three decimals, about 100 m of latitude: 12.34561, 45.67891 gives "12.346,45.679".
		String key = String.format(Locale.US, "%.3f,%.3f", lat, lng);
		if (useCache) {
			synchronized (sCache) {
				// containsKey tells a cached null answer from a missing entry, so places without
				// an address are not asked again.
				if (sCache.containsKey(key)) {
					return sCache.get(key);
				}
			}
		}
		Address address = null;
		// Without a geocoder the null answer is cached as well.
		if (Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(mContext, Locale.getDefault())
						.getFromLocation(lat, lng, 1);
				if (list != null && !list.isEmpty()) {
					address = list.get(0);
				}
			} catch (IOException e) {
				// no network or no service: no answer now, asked again next time
				return null;
			} catch (IllegalArgumentException e) {
				// coordinates out of range
			}
		}
		synchronized (sCache) {
			sCache.put(key, address);
		}
		return address;
	}
}
