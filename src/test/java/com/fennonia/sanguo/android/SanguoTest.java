/*
 * Checks that launching Sanguo registers it as the shared activity in CoreMobileHost and in
 * Sanguo's handler, and that start and stop reach the tracker log in that order.
 */
package com.fennonia.sanguo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fennonia.CoreMobile.android.CoreMobileHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SanguoTest extends SanguoHost {
	@Test
	public void launchRegistersSanguoAndReportsStartAndStop() {
		assertSame(m_sanguo, CoreMobileHost.s_obj);
		assertSame(m_sanguo, Sanguo.m_handler.m_Activity.get());
		// Index 0 is the start logged during setup; index 1 is the stop logged after pause and
		// stop.
		assertEquals("activityStart " + Sanguo.class.getName(), ShadowLog.getLogsForTag("EasyTracker").get(0).msg);

		m_controller.pause().stop();
		assertEquals("activityStop " + Sanguo.class.getName(), ShadowLog.getLogsForTag("EasyTracker").get(1).msg);
	}
}
