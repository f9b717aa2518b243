// Stand-in for the market billing client's purchase observer: the game extends it, and
// ResponseHandler hands it the billing service's answers on its handler's thread.
package com.qualario.pigame;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver
{
	final Activity mActivity;
	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler)
	{
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload, int orderID, String signedData);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
