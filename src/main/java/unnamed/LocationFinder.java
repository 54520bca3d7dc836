/*
 * Scans every location provider's last-known fix and keeps the one with the latest timestamp in a
 * static field shared across the process.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Keeps the newest last-known fix of the device's location providers.
 */
public class LocationFinder {
	/**
	 * This is null until a scan finds a fix, and a later scan replaces it only with a strictly
	 * newer one.
	 */
	static Location lastKnownLocation;

	public static void primeLastKnownLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// getAllProviders also lists disabled providers, whose last fix may be old or null.
		for (String provider : manager.getAllProviders()) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (lastKnownLocation == null || location.getTime() > lastKnownLocation.getTime())) {
					lastKnownLocation = location;
				}
			} catch (SecurityException e) {
				// no location permission yet
			}
		}
	}
}
