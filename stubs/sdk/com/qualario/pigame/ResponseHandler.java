// Stand-in for the market billing client's response handler: keeps the registered observer and
// hands it each answer of the billing service (BillingService) on the observer's handler.
package com.qualario.pigame;

public class ResponseHandler
{
	private static PurchaseObserver sObserver;

	public static synchronized void register(PurchaseObserver observer)
	{
		sObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer)
	{
		if (sObserver == observer)
		{
			sObserver = null;
		}
	}

	private static synchronized void post(final Runnable answer)
	{
		if (sObserver != null)
		{
			sObserver.mHandler.post(answer);
		}
	}

	public static void checkBillingSupportedResponse(final boolean supported)
	{
		final PurchaseObserver observer = sObserver;
		post(new Runnable() { public void run() { observer.onBillingSupported(supported); } });
	}

	public static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode)
	{
		final PurchaseObserver observer = sObserver;
		post(new Runnable() { public void run() { observer.onRequestPurchaseResponse(request, responseCode); } });
	}

	public static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode)
	{
		final PurchaseObserver observer = sObserver;
		post(new Runnable() { public void run() { observer.onRestoreTransactionsResponse(request, responseCode); } });
	}

	public static void purchaseResponse(final Consts.PurchaseState purchaseState, final String itemId,
			final long purchaseTime, final String developerPayload, final int orderId, final String signedData)
	{
		final PurchaseObserver observer = sObserver;
		post(new Runnable() { public void run() {
			observer.onPurchaseStateChange(purchaseState, itemId, 1, purchaseTime, developerPayload, orderId, signedData);
		} });
	}
}
