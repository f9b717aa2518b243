// Stand-in for the market billing client's constants (the market's in-app billing service is
// not rebuilt here): the purchase states and response codes that PiGameOnlineIap2 reads.
package com.qualario.pigame;

public class Consts
{
	public enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED
	}

	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}
}
