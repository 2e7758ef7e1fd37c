package com.fennonia.CoreMobile.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.fennonia.sanguo.android.SanguoHost;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class IabHelperTest extends SanguoHost {
	@Test
	public void purchaseMustBeSignedWithTheHelpersKey() throws Exception {
		installPlayService(m_sanguo).addProduct("gold_100", "100 Gold", "A bag of gold", "$0.99");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair play = generator.generateKeyPair();
		String data = "{\"productId\":\"gold_100\",\"purchaseToken\":\"token-7\"}";
		// SHA1withRSA over the raw purchase JSON, Base64-encoded, is the form the
		// INAPP_DATA_SIGNATURE extra carries.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(play.getPrivate());
		signer.update(data.getBytes());
		// a paid answer, which only a test gives
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
			.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.DEFAULT));

		assertEquals("gold_100", purchase(key(play), paid).getSku());
		assertNull(purchase(key(generator.generateKeyPair()), paid));
		assertNull(purchase("", paid));
	}

	private static String key(KeyPair pair) {
		return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
	}

	/** What a helper with base64Key makes of the buy screen's answer. */
	private Purchase purchase(String base64Key, Intent answer) {
		IabHelper helper = new IabHelper(m_sanguo, base64Key);
		IabResult[] result = {null};
		Purchase[] purchase = {null};
		// Setup finishes asynchronously; the one-element arrays let the lambdas store results that
		// the caller then polls.
		helper.startSetup(setup -> result[0] = setup);
		await("the billing setup", () -> result[0] != null);
		helper.launchPurchaseFlow(m_sanguo, "gold_100", 7, (bought, p) -> purchase[0] = p, "");
		// True means the helper took request code 7 as its pending purchase; purchase stays null
		// unless the listener is given a Purchase.
		assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, answer));
		helper.dispose();
		return purchase[0];
	}
}
