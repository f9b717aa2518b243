// Stand-in for the Tapjoy SDK (not served): the callback interface of its requests.
package com.tapjoy;

public interface TapjoyFeaturedAppNotifier
{
	void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject);
	void getFeaturedAppResponseFailed(String error);
}
