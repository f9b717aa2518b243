/*
 * Robolectric tests for in-app billing. Purchase and finish calls from native code return 1, and
 * each market answer, chosen with BillingService.setAnswer, reaches the engine as the matching
 * native callback with its arguments.
 */
package com.qualario.pigame;

import android.content.Context;

import com.qualario.kamiretro.KamiRetro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	@After
	public void unpaidAgain()
	{
		// Restores the cancelled answer, which the first purchase in a test that sets no answer
		// expects.
		BillingService.setAnswer(Consts.ResponseCode.RESULT_USER_CANCELED, null);
	}

	private static Object[] purchase(PiGameOnline online, String nativeCall)
	{
		assertEquals(1, online.FromNativePurchase("coins_100"));
		Games.idle();
		// Runs the queued work so the callback has been recorded, then returns the arguments of
		// the latest call with that name.
		return Games.last(nativeCall).args;
	}

	@Test
	public void purchasesReachTheEngineAsTheMarketAnswers() throws Exception
	{
		PiGameOnline online = Games.launch(KamiRetro.class).get().m_onlineSystem;
		assertEquals(1, online.FromNativeIsInAppBillingAvailable());
		assertEquals(Arrays.asList("coins_100"), Arrays.asList(purchase(online, "nativePurchaseCancelled")));

		BillingService.setAnswer(Consts.ResponseCode.RESULT_OK, Consts.PurchaseState.PURCHASED);
		Object[] paid = purchase(online, "nativePurchaseSuccessful");
		assertEquals("coins_100", paid[0]);
		// The third argument is the purchase data; it holds an orderId equal to the second
		// argument.
		assertTrue(((String)paid[2]).contains("\"orderId\":" + paid[1]));

		BillingService.setAnswer(Consts.ResponseCode.RESULT_OK, Consts.PurchaseState.REFUNDED);
		assertEquals("coins_100", purchase(online, "nativePurchaseRefunded")[0]);
		BillingService.setAnswer(Consts.ResponseCode.RESULT_OK, Consts.PurchaseState.CANCELED);
		Object[] cancelled = purchase(online, "nativePurchaseFailed");
		assertEquals(Arrays.asList("Canceled by server", 1), Arrays.asList(cancelled).subList(3, 5));
		BillingService.setAnswer(Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE, null);
		// An unavailable item yields -1 and null where a purchase would carry its order data, plus
		// the reason text and 0.
		assertEquals(Arrays.asList("coins_100", -1, null, "Item unavailable", 0), Arrays.asList(purchase(online, "nativePurchaseFailed")));
	}

	@Test
	public void finishingConfirmsTheNotificationAndRestoreMarksTheDatabase() throws Exception
	{
		KamiRetro game = Games.launch(KamiRetro.class).get();
		BillingService.sConfirmedNotifications.clear();
		assertEquals(1, game.m_onlineSystem.FromNativeFinishTransaction("coins_100", 0, "notification-7"));
		// A null notification id still returns 1, but it is not sent for confirmation.
		assertEquals(1, game.m_onlineSystem.FromNativeFinishTransaction("coins_100", 0, null));
		assertEquals(Arrays.asList("notification-7"), BillingService.sConfirmedNotifications);

		// A successful restore response marks the database as initialised in the activity's
		// preferences.
		ResponseHandler.responseCodeReceived(new BillingService.RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		Games.idle();
		assertTrue(game.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
	}
}
