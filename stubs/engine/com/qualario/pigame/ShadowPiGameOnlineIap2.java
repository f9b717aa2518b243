// Engine stand-in (see EngineCallLog): records the native calls of PiGameOnlineIap2.
package com.qualario.pigame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Purchase outcomes are only logged; nothing is granted, refunded or checked against signedData.
 */
@Implements(PiGameOnlineIap2.class)
public class ShadowPiGameOnlineIap2
{
	@Implementation
	protected static void nativeIapInit(PiGameOnlineIap2 iap)
	{
		EngineCallLog.record("nativeIapInit", iap);
	}

	@Implementation
	protected static void nativePurchaseSuccessful(String productId, int transactionId, String signedData)
	{
		EngineCallLog.record("nativePurchaseSuccessful", productId, transactionId, signedData);
	}

	@Implementation
	protected static void nativePurchaseCancelled(String productId)
	{
		EngineCallLog.record("nativePurchaseCancelled", productId);
	}

	@Implementation
	protected static void nativePurchaseFailed(String productId, int transactionId, String signedData, String error, int errorCode)
	{
		EngineCallLog.record("nativePurchaseFailed", productId, transactionId, signedData, error, errorCode);
	}

	@Implementation
	protected static void nativePurchaseRefunded(String productId, int transactionId, String signedData)
	{
		EngineCallLog.record("nativePurchaseRefunded", productId, transactionId, signedData);
	}
}
