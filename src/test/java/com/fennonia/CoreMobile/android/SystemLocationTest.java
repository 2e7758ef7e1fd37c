/*
 * Drives SystemLocation through Robolectric's shadow location manager and checks the lines the
 * game receives for each fix or failure. Each test gets a freshly launched Sanguo from SanguoHost.
 * Setup turns off the network and passive providers and grants fine location. Teardown quits
 * SystemLocation's static handler and clears its thread, so the next test starts a new thread. A
 * fix is simulated only after awaitListening sees a GPS request registered, because SystemLocation
 * registers its listener from its own thread and an earlier fix would reach no listener.
 */
package com.fennonia.CoreMobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.fennonia.sanguo.android.SanguoHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

public class SystemLocationTest extends SanguoHost {
	/**
	 * Shadow of the activity's LocationManager; tests switch providers on and off and push fake
	 * fixes through it.
	 */
	ShadowLocationManager m_locations;

	@Before
	public void onlyGps() {
		m_locations = shadowOf((LocationManager) m_sanguo.getSystemService(Context.LOCATION_SERVICE));
		// With network and passive off, isLocationServicesEnabled depends only on the GPS state
		// each test sets.
		m_locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		m_locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		shadowOf((Application) m_sanguo.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** SystemLocation's thread lives as long as the game's process; each test starts a new one. */
	@After
	public void endLocationThread() {
		// Quitting this handler's looper ends the location thread; both statics are then nulled so
		// the next startUpdateLocation creates a new thread instead of posting to a dead one.
		Handler handler = ReflectionHelpers.getStaticField(SystemLocation.class, "m_UserLocationHandler");
		if (handler != null) handler.getLooper().quit();
		ReflectionHelpers.setStaticField(SystemLocation.class, "m_UserLocationHandler", null);
		ReflectionHelpers.setStaticField(SystemLocation.class, "m_work_thread", null);
	}

	@Test
	public void fixesReachTheGameUntilStoppedAndAgainAfterARestart() {
		m_locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(SystemLocation.isLocationServicesEnabled());
		SystemLocation.startUpdateLocation();
		fix(116.5, 39.75);
		assertEquals("SystemLocation.onLocationChanged(116.5, 39.75)", awaitLine("SystemLocation.onLocationChanged"));

		SystemLocation.stopUpdateLocation();
		// An empty GPS request list shows the stop has reached the location thread; without this
		// wait the next fix could still be delivered and the check below would race.
		awaitListening(false);
		m_locations.simulateLocation(location(117.0, 40.0));
		// assertNoLine sleeps 200 ms and idles the main looper first, so a late callback for the
		// 117.0 fix would still be caught.
		assertNoLine("SystemLocation.onLocationChanged");

		SystemLocation.startUpdateLocation();
		fix(118.25, 41.5);
		assertEquals("SystemLocation.onLocationChanged(118.25, 41.5)", awaitLine("SystemLocation.onLocationChanged"));
	}

	@Test
	public void noEnabledProviderOrADisabledOneFails() {
		// GPS off plus the two providers disabled in setup leaves no provider enabled, so both the
		// check and the start report ProviderDisabled.
		m_locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertFalse(SystemLocation.isLocationServicesEnabled());
		SystemLocation.startUpdateLocation();
		assertEquals("SystemLocation.onFailWithError(ProviderDisabled)", awaitLine("SystemLocation.onFailWithError"));

		m_locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The second start is made only once the first start's handler exists on the location
		// thread.
		await("the location thread", () -> ReflectionHelpers.getStaticField(SystemLocation.class, "m_UserLocationHandler") != null);
		SystemLocation.startUpdateLocation();
		fix(116.5, 39.75);
		awaitLine("SystemLocation.onLocationChanged");
		// Disabling GPS while updates are running must also be reported, not only a provider that
		// is off at start.
		m_locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("SystemLocation.onFailWithError(ProviderDisabled)", awaitLine("SystemLocation.onFailWithError"));
	}

	@Test
	public void refusedUpdatesFailAndALaterStartListens() {
		m_locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With the permission denied the request is refused, and the game gets the same
		// ProviderDisabled line as for a disabled provider.
		shadowOf((Application) m_sanguo.getApplicationContext()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SystemLocation.startUpdateLocation();
		assertEquals("SystemLocation.onFailWithError(ProviderDisabled)", awaitLine("SystemLocation.onFailWithError"));

		shadowOf((Application) m_sanguo.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SystemLocation.startUpdateLocation();
		fix(116.5, 39.75);
		assertEquals("SystemLocation.onLocationChanged(116.5, 39.75)", awaitLine("SystemLocation.onLocationChanged"));
	}

	/** A fix from GPS, once SystemLocation's thread listens. */
	private void fix(double longitude, double latitude) {
		awaitListening(true);
		m_locations.simulateLocation(location(longitude, latitude));
	}

	private void awaitListening(boolean listening) {
		// The request list is empty when nothing listens, so the condition holds when its
		// emptiness is the opposite of listening: true waits for a request, false waits for none.
		await("listening " + listening, () -> m_locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty() != listening);
	}

	private static Location location(double longitude, double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setTime(java.lang.System.currentTimeMillis());
		return location;
	}
}
