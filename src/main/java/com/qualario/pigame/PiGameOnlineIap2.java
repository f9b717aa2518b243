/*
 * Wraps an in-app billing service for the native game. The constructor registers this object with
 * native code. Initialise creates the billing service and a purchase observer and checks whether
 * billing is supported, and Purchase sends a request only when it is. Results arrive at the inner
 * observer, which maps purchase states and response codes onto the native purchase callbacks and
 * keeps the availability flag current. OnStart and OnStop register and unregister that observer
 * with ResponseHandler, and FinishTransaction confirms a purchase notification with the billing
 * service.
 */
package com.qualario.pigame;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

public class PiGameOnlineIap2
{
	/**
	 * Preference key recording that a restore-transactions request has completed.
	 */
	private static final String DB_INITIALIZED = "db_initialized";

	private PiGame 					m_Context 				= null;
	private BillingService			m_BillingService		= null;
	private PiGamePurchaseObserver	m_PiGamePurchaseObserver= null;
	/**
	 * Set by the check in Initialise and later by onBillingSupported; Purchase sends nothing while
	 * it is false.
	 */
	private boolean					m_IsInAppPurchaseAvailable	= false;
	private Handler					m_Handler				= null;

	public static native void nativeIapInit(PiGameOnlineIap2 iap);
	public static native void nativePurchaseSuccessful(String productId, int transactionId, String signedData);
	public static native void nativePurchaseCancelled(String productId);
	public static native void nativePurchaseFailed(String productId, int transactionId, String signedData, String error, int ErrorCode);
	public static native void nativePurchaseRefunded(String productId, int transactionId, String signedData);

	PiGameOnlineIap2(PiGame playAppContext)
	{
		m_Context = playAppContext;
		m_IsInAppPurchaseAvailable = false;
		// Registers this instance with native code before any billing objects exist, so Initialise
		// must run before Purchase, FinishTransaction or Destroy.
		nativeIapInit(this);
	}

	void Destroy()
	{
		// Unbinds the billing service created in Initialise.
		m_BillingService.unbind();
	}

	boolean FinishTransaction(String productId, int state, String notificationId)
	{
		boolean success = true;
		// A null notification id means there is nothing to confirm, and the result is reported as
		// success.
		if (notificationId != null)
		{
			String[] notifyIds = new String[]{notificationId};
			success = m_BillingService.confirmNotifications(state, notifyIds);
		}
		return success;
	}

	void Initialise()
	{
		// A Handler created here is bound to the calling thread's looper, so observer callbacks
		// posted through it run on that thread.
		m_Handler = new Handler();
		m_PiGamePurchaseObserver = new PiGamePurchaseObserver(m_Context, m_Handler);

		m_BillingService = new BillingService();
        m_BillingService.setContext(m_Context);
        // Registers the observer so responses routed through ResponseHandler reach it; OnStart
        // registers it again.
        ResponseHandler.register(m_PiGamePurchaseObserver);
        
        // The flag comes from this immediate check and may be changed later by onBillingSupported.
        if (!m_BillingService.checkBillingSupported()) 
        {
			Log.i("PiGame", "In-App-Billing is NOT available");
        	m_IsInAppPurchaseAvailable = false;
        } 
        else
        { 
			Log.i("PiGame", "In-App-Billing IS available");
        	m_IsInAppPurchaseAvailable = true;
        }
	}

	boolean IsInAppBillingSupported()
	{
		return m_IsInAppPurchaseAvailable;
	}

    public void OnStart()
    {
        ResponseHandler.register(m_PiGamePurchaseObserver);
    }

    public void OnStop()
    {
        ResponseHandler.unregister(m_PiGamePurchaseObserver);
    }

	boolean Purchase(String productId)
	{
		boolean success = false;

		if (IsInAppBillingSupported())
		{
	        // Requests the purchase with a null developer payload; the outcome arrives later
	        // through onRequestPurchaseResponse and onPurchaseStateChange.
	        return m_BillingService.requestPurchase(productId, null);
		}
		return success;
	}

	/**
	 * Receives billing callbacks and turns them into native callbacks and updates of the
	 * availability flag.
	 */
	private class PiGamePurchaseObserver extends PurchaseObserver 
	{
        public PiGamePurchaseObserver(PiGame activity, Handler handler) 
        {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) 
        {
			Log.i("PiGame", "supported: " + supported);

			if (supported)
			{
				m_IsInAppPurchaseAvailable = true;
			}
			else
			{
				m_IsInAppPurchaseAvailable = false;
			}
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload, int orderID,
                String signedData) 
        {
			Log.i("PiGame", "onPurchaseStateChange() itemId: "+ itemId + " " + purchaseState);

			 // A purchase cancelled by the server is reported as a failure with error code 1; any
			 // state other than these three sends nothing.
			 if (purchaseState == Consts.PurchaseState.PURCHASED)
			 {
	        	 nativePurchaseSuccessful(itemId, orderID, signedData);
			 }
			 else if (purchaseState == Consts.PurchaseState.CANCELED)
			 {
	        	 nativePurchaseFailed(itemId, orderID, signedData, "Canceled by server", 1);
			 }
			 else if (purchaseState == Consts.PurchaseState.REFUNDED)
			 {
	        	 nativePurchaseRefunded(itemId, orderID, signedData);
			 }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) 
		{
	        Log.d("PiGame", request.mProductId + ": " + responseCode);

            // Any response other than success or user cancellation is logged as a failure.
            if (responseCode != Consts.ResponseCode.RESULT_OK && responseCode != Consts.ResponseCode.RESULT_USER_CANCELED)
            {
				Log.i("PiGame", "purchase failed with code : " + responseCode);
            }
			switch (responseCode)
			{
				case RESULT_OK:
					// RESULT_OK only means the request reached the server; the purchase result
					// comes through onPurchaseStateChange.
					Log.i("PiGame", "purchase was successfully sent to server");
					break;
				case RESULT_USER_CANCELED:
					Log.i("PiGame", "user canceled purchase");
					// User cancellation has its own callback, while the errors below report
					// transaction id -1, null signed data and error code 0.
					nativePurchaseCancelled(request.mProductId);
					break;
				case RESULT_SERVICE_UNAVAILABLE:
					nativePurchaseFailed(request.mProductId, -1, null, "Service unavailable", 0);
					break;
				case RESULT_BILLING_UNAVAILABLE:
					nativePurchaseFailed(request.mProductId, -1, null, "Billing unavailable", 0);
					break;
				case RESULT_ITEM_UNAVAILABLE:
					nativePurchaseFailed(request.mProductId, -1, null, "Item unavailable", 0);
					break;
				case RESULT_DEVELOPER_ERROR:
					nativePurchaseFailed(request.mProductId, -1, null, "Developer error", 0);
					break;
				case RESULT_ERROR:
					nativePurchaseFailed(request.mProductId, -1, null, "Unspecified error", 0);
					break;
				default:
					break;
			}
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) 
        {
            if (responseCode == Consts.ResponseCode.RESULT_OK) 
            {
                Log.d("PiGame", "completed RestoreTransactions request");

				// Remember that the transactions database has been initialised
                SharedPreferences prefs = m_Context.getPreferences(Context.MODE_PRIVATE);
                // Records DB_INITIALIZED in the activity's private preferences once the restore
                // has succeeded.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            } 
			else 
            {
                // On error the flag is left unset.
                Log.d("PiGame", "RestoreTransactions error: " + responseCode);
            }
        }
    }
}
