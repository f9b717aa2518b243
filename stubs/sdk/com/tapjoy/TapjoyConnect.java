// Stand-in for the Tapjoy SDK and its server (not served): keeps a points balance that
// getTapPoints answers; showOffers, actionComplete, initVideoAd and getFeaturedApp are recorded
// and answer nothing.
package com.tapjoy;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TapjoyConnect
{
	private static TapjoyConnect sInstance = null;

	public final String mAppId;
	public int mPoints = 0;
	public TapjoyEarnedPointsNotifier mEarnedPointsNotifier = null;
	public final List<String> mRequests = new ArrayList<String>();

	private TapjoyConnect(String appId)
	{
		mAppId = appId;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey)
	{
		sInstance = new TapjoyConnect(appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return sInstance;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier)
	{
		mEarnedPointsNotifier = notifier;
	}

	public void initVideoAd(TapjoyVideoNotifier notifier)
	{
		mRequests.add("initVideoAd");
	}

	public void setFeaturedAppDisplayCount(int count)
	{
	}

	public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier)
	{
		mRequests.add("getFeaturedApp");
	}

	public void getTapPoints(TapjoyNotifier notifier)
	{
		notifier.getUpdatePoints("points", mPoints);
	}

	public void showOffers()
	{
		mRequests.add("showOffers");
	}

	public void actionComplete(String actionId)
	{
		mRequests.add("actionComplete " + actionId);
	}
}
