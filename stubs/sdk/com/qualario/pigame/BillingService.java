// Stand-in for the market's in-app billing client and service (billing is not rebuilt here).
// Billing is always supported; a purchase answers unpaid (RESULT_USER_CANCELED) unless a test's
// own call to setAnswer chooses another answer. Confirmed notifications are recorded.
package com.qualario.pigame;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingService
{
	private static Consts.ResponseCode sResponse = Consts.ResponseCode.RESULT_USER_CANCELED;
	private static Consts.PurchaseState sPurchaseState = null;
	private static int sNextOrderId = 1;

	public static final List<String> sConfirmedNotifications = new ArrayList<String>();
	public static boolean sBound = false;

	public class RequestPurchase
	{
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload)
		{
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions
	{
	}

	// For tests only: the answer to the next purchases; with RESULT_OK the purchase then changes
	// to purchaseState.
	public static void setAnswer(Consts.ResponseCode response, Consts.PurchaseState purchaseState)
	{
		sResponse = response;
		sPurchaseState = purchaseState;
	}

	public void setContext(Context context)
	{
		sBound = true;
	}

	public boolean checkBillingSupported()
	{
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload)
	{
		RequestPurchase request = new RequestPurchase(productId, developerPayload);
		ResponseHandler.responseCodeReceived(request, sResponse);
		if (sResponse == Consts.ResponseCode.RESULT_OK && sPurchaseState != null)
		{
			int orderId = sNextOrderId++;
			String signedData = "{\"orderId\":" + orderId + ",\"productId\":\"" + productId
					+ "\",\"purchaseState\":" + sPurchaseState.ordinal() + "}";
			ResponseHandler.purchaseResponse(sPurchaseState, productId, System.currentTimeMillis(), developerPayload, orderId, signedData);
		}
		return true;
	}

	public boolean confirmNotifications(int startId, String[] notifyIds)
	{
		for (String notifyId : notifyIds)
		{
			sConfirmedNotifications.add(notifyId);
		}
		return true;
	}

	public void unbind()
	{
		sBound = false;
	}
}
