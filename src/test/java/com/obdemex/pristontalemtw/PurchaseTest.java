/*
 * Tests the shop flow from the engine's static client calls to its logged answers, against a
 * PlayStore that start() resets and fills with two products. start() also requests a list that
 * includes one unknown id. It runs the posted callbacks with Engine.idle() and clears the log
 * first, so the list answer is all each test finds.
 */
package com.obdemex.pristontalemtw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStore;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 23: the product list, buying and consuming, answered to the engine. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	private MainActivity activity;

	@Before
	public void start()
	{
		PlayStore.reset();
		PlayStore.addProduct("gem_100", "NT$30", 30_000_000L, "TWD");
		PlayStore.addProduct("gem_500", "NT$150", 150_000_000L, "TWD");
		activity = Engine.launch().get();
		Engine.clearLog(activity);
		MainActivity.clientShopListUpdateStart();
		MainActivity.clientShopListUpdate("gem_100");
		// gem_unknown isn't in the store, so the answer lists only the two known products, then
		// the end marker.
		MainActivity.clientShopListUpdate("gem_unknown");
		MainActivity.clientShopListUpdate("gem_500");
		MainActivity.clientShopListUpdateEnd();
		Engine.idle();
	}

	@Test
	public void productListReachesTheEngine()
	{
		assertEquals(List.of(
				"clientShopListReceive gem_100 NT$30 30000000 TWD",
				"clientShopListReceive gem_500 NT$150 150000000 TWD",
				"clientShopListEndReceive"), Engine.log(activity));
	}

	@Test
	public void purchaseEndsUnpaidByDefaultAndUnknownProductsFail()
	{
		Engine.clearLog(activity);
		MainActivity.clientShopBuy("gem_100", "nonce-1");
		Engine.idle();
		MainActivity.clientShopBuy("gem_unknown", "nonce-2");
		// An unpaid purchase answers 1, USER_CANCELED. The unknown product fails at once with 4,
		// ITEM_UNAVAILABLE, without idle. The trailing spaces are the empty token, signature and
		// JSON fields.
		assertEquals(List.of(
				"clientShopBuyReceive false 1 gem_100    ",
				"clientShopBuyReceive false 4 gem_unknown    "), Engine.log(activity));
		assertTrue(ShadowLog.getLogsForTag("GameCommon").stream().anyMatch(l -> l.msg.equals("shop buy gem_100 nonce nonce-1")));
	}

	@Test
	public void paidPurchaseIsReportedAndConsumed()
	{
		PlayStore.setPaid(true);
		Engine.clearLog(activity);
		MainActivity.clientShopBuy("gem_500", "nonce-3");
		Engine.idle();
		// The split on spaces works because the purchase JSON holds none. Field 4 comes back in
		// the consume answer, and field 6 is the JSON carrying the nonce.
		String[] bought = Engine.log(activity).get(0).split(" ");
		assertEquals("clientShopBuyReceive true 0 gem_500", String.join(" ", bought[0], bought[1], bought[2], bought[3]));
		assertTrue(bought[6].contains("\"obfuscatedAccountId\":\"nonce-3\""));

		Engine.clearLog(activity);
		MainActivity.clientShopConsume(bought[4], bought[5]);
		Engine.idle();
		assertEquals(List.of("clientShopConsumeReceive true 0 " + bought[4]), Engine.log(activity));
	}
}
