// Stand-in for the Tapjoy SDK (not served): the callback interface of its requests.
package com.tapjoy;

public interface TapjoyVideoNotifier
{
	void videoReady();
	void videoError(int errorId);
	void videoComplete();
}
