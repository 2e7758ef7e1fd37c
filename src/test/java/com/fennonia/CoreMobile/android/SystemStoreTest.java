package com.fennonia.CoreMobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStandIn;
import com.fennonia.sanguo.android.SanguoHost;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowApplication;

public class SystemStoreTest extends SanguoHost {
	/**
	 * Expected lines for the two products added by installPlay: sku, then title, description and
	 * price.
	 */
	static final String GOLD = "SystemStore.onGetProductDetail(gold_100, 100 Gold, A bag of gold, $0.99)";
	static final String GEMS = "SystemStore.onGetProductDetail(gem_10, 10 Gems, A pouch of gems, $1.99)";

	private void installPlay() throws JSONException {
		InAppBillingStandIn play = installPlayService(m_sanguo);
		play.addProduct("gold_100", "100 Gold", "A bag of gold", "$0.99");
		play.addProduct("gem_10", "10 Gems", "A pouch of gems", "$1.99");
	}

	@Test
	public void storeIsEnabledOnlyWithPlayBilling() throws JSONException {
		assertFalse(SystemStore.isStoreEnabled());
		installPlay();
		assertTrue(SystemStore.isStoreEnabled());
	}

	@Test
	public void getProductListsTheKnownProductsEachTimeAndDestroyUnbinds() throws JSONException {
		installPlay();
		SystemStore.getProduct(new String[] {"gold_100", "unknown_sku", "gem_10"});
		assertEquals("SystemStore.onGetProductFinished()", awaitLine("SystemStore.onGetProductFinished"));
		assertEquals(GOLD, awaitLine("SystemStore.onGetProductDetail"));
		assertEquals(GEMS, awaitLine("SystemStore.onGetProductDetail"));
		assertNoLine("SystemStore.onGetProductDetail");

		// A second request reports the details again, so a product is not listed only the first
		// time.
		SystemStore.getProduct(new String[] {"gem_10"});
		awaitLine("SystemStore.onGetProductFinished");
		assertEquals(GEMS, awaitLine("SystemStore.onGetProductDetail"));

		ShadowApplication application = shadowOf(m_sanguo.getApplication());
		// Exactly one bound connection, the billing service; destroying the activity must release
		// it.
		assertEquals(1, application.getBoundServiceConnections().size());
		m_controller.pause().stop().destroy();
		assertEquals(0, application.getBoundServiceConnections().size());
	}

	@Test
	public void getProductWithoutPlayBillingComplains() {
		SystemStore.getProduct(new String[] {"gold_100"});
		// Without installPlay no service answers the billing bind, so setup fails with response 3
		// and the failure reaches the game as a purchase-finished line with empty first fields.
		assertEquals("SystemStore.onPurchaseProductFinished(, , true, false, Problem setting up in-app billing: "
			+ "IabResult: Billing service unavailable on device. (response: 3))", awaitLine("SystemStore.onPurchaseProductFinished"));
	}

	@Test
	public void purchaseScreenAnswersUnpaidAndUnknownProductsAreUnavailable() throws JSONException {
		installPlay();
		SystemStore.getProduct(new String[] {"gold_100"});
		awaitLine("SystemStore.onGetProductFinished");

		SystemStore.purchaseProduct("gold_100", "order-7");
		// Polled with the main looper running, since the purchase flow records the intent sender
		// request only after that work runs.
		await("the buy screen", () -> shadowOf(m_sanguo).getLastIntentSenderRequest() != null);
		IntentSenderRequest buy = shadowOf(m_sanguo).getLastIntentSenderRequest();
		// Sending the pending intent starts BuyScreen with the sku extra that getBuyIntent put on
		// it.
		buy.send();
		Intent screenIntent = shadowOf(m_sanguo.getApplication()).getNextStartedActivity();
		assertEquals("gold_100", screenIntent.getStringExtra("sku"));
		Activity screen = Robolectric.buildActivity(InAppBillingStandIn.BuyScreen.class, screenIntent).setup().get();
		// BuyScreen sets RESULT_CANCELED as soon as it is created; handing that result back under
		// the original request code yields the User canceled error, -1005.
		shadowOf(m_sanguo).callOnActivityResult(buy.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("SystemStore.onPurchaseProductFinished(, , true, false, Error purchasing: IabResult: User canceled. (response: -1005))",
			awaitLine("SystemStore.onPurchaseProductFinished"));

		// getBuyIntent answers RESULT_ITEM_UNAVAILABLE (4) for a sku it does not hold, so no
		// screen is started.
		SystemStore.purchaseProduct("unknown_sku", "order-8");
		assertEquals("SystemStore.onPurchaseProductFinished(, , true, false, Error purchasing: IabResult: Unable to buy item (response: 4))",
			awaitLine("SystemStore.onPurchaseProductFinished"));
	}
}
