package com.fennonia.sanguo.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Launches Sanguo for each test as a fresh start of the game, and reads the lines that the native
 * stand-in prints for each call into the game.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SanguoHost {
	protected ActivityController<Sanguo> m_controller;
	protected Sanguo m_sanguo;
	private final List<String> m_lines = Collections.synchronizedList(new ArrayList<String>());
	private PrintStream m_out;

	@Before
	public void launch() {
		m_out = java.lang.System.out;
		java.lang.System.setOut(new PrintStream(m_out, true) {
			@Override
			public void println(Object line) {
				m_lines.add(String.valueOf(line));
				super.println(line);
			}
		});
		Sanguo.m_waiting_facebook = Sanguo.m_waiting_googleplay = Sanguo.m_waiting_yinlian = false;
		m_controller = Robolectric.buildActivity(Sanguo.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		m_sanguo = m_controller.get();
	}

	@After
	public void close() {
		if (!m_sanguo.isDestroyed()) m_controller.pause().stop().destroy();
		java.lang.System.setOut(m_out);
	}

	/** The next line the game got for call (class.method), waiting up to five seconds for it. */
	protected String awaitLine(String call) {
		await("a call of " + call + " among " + m_lines, () -> line(call) != null);
		String line = line(call);
		m_lines.remove(line);
		return line;
	}

	private String line(String call) {
		synchronized (m_lines) {
			for (String line : m_lines) {
				if (line.startsWith(call + "(")) return line;
			}
		}
		return null;
	}

	protected void assertNoLine(String call) {
		sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(line(call));
	}

	/** Waits up to five seconds for condition, running the main looper meanwhile. */
	protected static void await(String what, BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("waited for " + what, condition.getAsBoolean());
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Installs the Play billing stand-in as the device's service that answers the billing BIND. */
	public static InAppBillingStandIn installPlayService(Context context) {
		InAppBillingStandIn service = new InAppBillingStandIn(context);
		ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		packageManager.addServiceIfNotPresent(name);
		packageManager.addIntentFilterForService(name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(name, service);
		return service;
	}
}
