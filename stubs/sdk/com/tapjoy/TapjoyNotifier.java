// Stand-in for the Tapjoy SDK (not served): the callback interface of its requests.
package com.tapjoy;

public interface TapjoyNotifier
{
	void getUpdatePoints(String currencyName, int pointTotal);
	void getUpdatePointsFailed(String error);
}
