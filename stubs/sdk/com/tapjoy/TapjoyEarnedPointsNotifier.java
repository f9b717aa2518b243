// Stand-in for the Tapjoy SDK (not served): the callback interface of its requests.
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier
{
	void earnedTapPoints(int amount);
}
