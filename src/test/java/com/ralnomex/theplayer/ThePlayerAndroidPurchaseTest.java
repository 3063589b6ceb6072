/*
 * Drives the in-app purchase path of ThePlayerAndroid under Robolectric. Each test starts the
 * activity through Game.start, lets IAP report an unpaid or paid purchase, and reads what the game
 * side received through Game.heard and GameLibrary.received. A paid purchase must lead to one
 * purchaseVerifyJNI call whose fifth value is a JSON array receipt, and a later
 * getRemainTransactionsJNI must not repeat it. A purchase made straight through IAP, with no
 * buyItem, is instead found and verified by the first getRemainTransactionsJNI.
 */
package com.ralnomex.theplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAP;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.GameLibrary;

@RunWith(RobolectricTestRunner.class)
public class ThePlayerAndroidPurchaseTest {
	@Test
	public void anUnpaidPurchaseFails() throws Exception {
		Game.start(false);
		ThePlayerAndroid.buyItem("7", ThePlayerAndroid.getCashItemId(0), 1.1f);
		// With IAP not set paid, the test expects buyItem to answer a single false through
		// purchaserResultJNI and to make no verification call.
		assertEquals(Arrays.asList(false), Game.heard("purchaserResultJNI", 1));
		assertTrue(GameLibrary.received("purchaseVerifyJNI").isEmpty());
	}

	@Test
	public void aPaidPurchaseIsVerifiedAndConsumed() throws Exception {
		Game.start(false);
		IAP.setPaid(true);
		ThePlayerAndroid.buyItem("7", "player_cash_point_001", 1.1f);
		// Values 0 to 2 must be the id given to buyItem, "PU" and the product; value 3 must equal
		// the receipt's marketTID, and value 4 holds the receipt as a JSON array string.
		List<Object> verify = Game.heard("purchaseVerifyJNI", 1);
		assertEquals(Arrays.asList("7", "PU", "player_cash_point_001"), verify.subList(0, 3));
		JSONObject receipt = new JSONArray((String) verify.get(4)).getJSONObject(0);
		assertEquals("7", receipt.getString("transactionId"));
		assertEquals(verify.get(3), receipt.getString("marketTID"));
		assertEquals(receipt.getString("purchaseData"), receipt.getString("receiptData"));
		assertTrue(receipt.getString("signature").length() > 0);

		// Asking again and draining the main looper must leave the count at 1, so an already
		// verified purchase is not reported twice.
		ThePlayerAndroid.getRemainTransactionsJNI();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, GameLibrary.received("purchaseVerifyJNI").size());
	}

	@Test
	public void aPurchaseLeftUnconsumedIsVerifiedOnTheNextAsk() throws Exception {
		ThePlayerAndroid game = Game.start(false).get();
		IAP.setPaid(true);
		// bought before the game was stopped, so never answered
		IAP.purchase(game, 9, "player_cash_point_006", (result, purchase) -> { });
		// This first ask is the only thing that reports purchase 9, with the same three leading
		// values as a buyItem purchase.
		ThePlayerAndroid.getRemainTransactionsJNI();
		assertEquals(Arrays.asList("9", "PU", "player_cash_point_006"), Game.heard("purchaseVerifyJNI", 1).subList(0, 3));

		ThePlayerAndroid.getRemainTransactionsJNI();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, GameLibrary.received("purchaseVerifyJNI").size());
		// Index 5 of the cash items must name the product bought here.
		assertEquals("player_cash_point_006", ThePlayerAndroid.getCashItemId(5));
	}
}
