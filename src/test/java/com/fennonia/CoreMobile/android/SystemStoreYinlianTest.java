/*
 * Checks that the UnionPay plugin's answer travels from the pay screen back through Sanguo to the
 * game. start_upomp_pay must start the plugin for a result, with the order XML as bytes under xml
 * and the command cmd_pay_plugin under action_cmd. The first round uses the plugin screen's own
 * result, and the game gets an empty onReturnWithResult. The second round feeds a RESULT_OK
 * intent, and its xml bytes reach the game as text.
 */
package com.fennonia.CoreMobile.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fennonia.sanguo.android.SanguoHost;
import com.unionpay.upomp.lthj.util.PluginHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SystemStoreYinlianTest extends SanguoHost {
	@Test
	public void payScreenAnswerReachesTheGameThroughSanguo() throws Exception {
		SystemStoreYinlian.start_upomp_pay("<order id=\"7\"/>");
		IntentForResult pay = shadowOf(m_sanguo).getNextStartedActivityForResult();
		assertArrayEquals("<order id=\"7\"/>".getBytes(), pay.intent.getByteArrayExtra("xml"));
		assertEquals("cmd_pay_plugin", pay.intent.getStringExtra("action_cmd"));
		Activity screen = Robolectric.buildActivity(PluginHelper.PayScreen.class, pay.intent).setup().get();
		// receiveResult matches the started intent to its request code and calls Sanguo's
		// onActivityResult, the path a real answer takes.
		shadowOf(m_sanguo).receiveResult(pay.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("SystemStoreYinlian.onReturnWithResult()", awaitLine("SystemStoreYinlian.onReturnWithResult"));

		// a paid answer, which only a test gives
		SystemStoreYinlian.start_upomp_pay("<order id=\"8\"/>");
		pay = shadowOf(m_sanguo).getNextStartedActivityForResult();
		// Sent as UTF-8 bytes and expected back as the same string, so the bytes are decoded
		// before the game sees them.
		shadowOf(m_sanguo).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("xml", "<paid id=\"8\"/>".getBytes("utf-8")));
		assertEquals("SystemStoreYinlian.onReturnWithResult(<paid id=\"8\"/>)", awaitLine("SystemStoreYinlian.onReturnWithResult"));
	}
}
