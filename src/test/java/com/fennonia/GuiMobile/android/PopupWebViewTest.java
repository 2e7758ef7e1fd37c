/*
 * Checks the PopupWebView activity that GuiCommon.openWebView starts. It loads the given URL, and
 * each way of leaving it reports GuiCommon.onWebViewCanceled to the game. That line carries the
 * URL for a link in the app's scheme and is empty otherwise. Setup opens the popup through
 * GuiCommon and builds the started activity, so each test works on a live popup and its WebView.
 * Links in other schemes stay inside the popup, and back walks the page history before it closes.
 */
package com.fennonia.GuiMobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.fennonia.sanguo.android.R;
import com.fennonia.sanguo.android.SanguoHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PopupWebViewTest extends SanguoHost {
	static final String SHOP = "http://example.com/shop";
	PopupWebView m_popup;
	WebView m_web;

	@Before
	public void openThroughGuiCommon() {
		GuiCommon.openWebView(SHOP, "sanguo://");
		m_popup = Robolectric.buildActivity(PopupWebView.class, shadowOf(m_sanguo).getNextStartedActivity()).setup().get();
		m_web = (WebView) m_popup.findViewById(R.id.webView);
	}

	@Test
	public void popupLoadsTheUrl() {
		assertEquals(SHOP, shadowOf(m_web).getLastLoadedUrl());
		assertFalse(m_popup.isFinishing());
	}

	@Test
	public void appSchemeLinkEndsThePopupWithThatUrl() {
		// Returning true keeps the WebView from loading the link, so the last loaded URL stays the
		// shop page.
		assertTrue(shadowOf(m_web).getWebViewClient().shouldOverrideUrlLoading(m_web, "sanguo://paid?order=7"));
		assertEquals("GuiCommon.onWebViewCanceled(sanguo://paid?order=7)", awaitLine("GuiCommon.onWebViewCanceled"));
		assertTrue(m_popup.isFinishing());
		assertEquals(SHOP, shadowOf(m_web).getLastLoadedUrl());
	}

	@Test
	public void closeEndsThePopupWithNoUrl() {
		m_popup.findViewById(R.id.button_close).performClick();
		assertEquals("GuiCommon.onWebViewCanceled()", awaitLine("GuiCommon.onWebViewCanceled"));
		assertTrue(m_popup.isFinishing());
	}

	@Test
	public void backAndForwardWalkTheHistoryAndBackWithoutHistoryCloses() {
		// the browser keeps each page that finished loading
		shadowOf(m_web).pushEntryToHistory(SHOP);
		// An ordinary http link is not handed to the game and leaves the popup open.
		shadowOf(m_web).getWebViewClient().shouldOverrideUrlLoading(m_web, "http://example.com/item/1");
		shadowOf(m_web).pushEntryToHistory("http://example.com/item/1");
		m_popup.findViewById(R.id.button_back).performClick();
		assertEquals(SHOP, m_web.getOriginalUrl());
		m_popup.findViewById(R.id.button_forward).performClick();
		assertEquals("http://example.com/item/1", m_web.getOriginalUrl());

		// With two history entries, the first back returns to the shop and the popup stays; the
		// second has no history left and closes it.
		m_popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(SHOP, m_web.getOriginalUrl());
		assertFalse(m_popup.isFinishing());
		m_popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("GuiCommon.onWebViewCanceled()", awaitLine("GuiCommon.onWebViewCanceled"));
		assertTrue(m_popup.isFinishing());
	}

	@Test
	public void confirmExitAsksBeforeClosing() {
		m_popup.ConfirmExit();
		// Showing the dialog does not close the popup; only its positive button ends it.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(m_popup.isFinishing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("GuiCommon.onWebViewCanceled()", awaitLine("GuiCommon.onWebViewCanceled"));
		assertTrue(m_popup.isFinishing());
	}
}
