package com.fennonia.CoreMobile.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device's location service for the tests: as on a device, it refuses updates with a
 * SecurityException while the app lacks ACCESS_FINE_LOCATION (Robolectric's own never refuses).
 */
@Implements(LocationManager.class)
public class ShadowLocations extends ShadowLocationManager {
	@Implementation
	@Override
	protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		if (RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("the app lacks " + Manifest.permission.ACCESS_FINE_LOCATION);
		}
		super.requestLocationUpdates(provider, minTime, minDistance, listener);
	}
}
