// Stand-in for the Tapjoy SDK and its server (an ad network, not served). Each request is
// answered in turn on the SDK's own daemon worker thread. While the device has no connected
// network (the Context's ConnectivityManager), getTapPoints and getFeaturedApp fail. The server
// keeps the points balance, which grows only when an offer on the wall is completed
// (completeOffer, a test's own call); getTapPoints first reports the growth since its last answer
// to the earned-points notifier. getFeaturedApp answers the app the advertiser put on the server
// (setFeaturedApp, a test's own call) at most the display count times. showOffers,
// actionComplete and initVideoAd are recorded.
package com.tapjoy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TapjoyConnect
{
	private static TapjoyConnect sInstance = null;

	// the server's side
	private static int sBalance = 0;
	private static int sBalanceAnswered = 0;
	private static volatile TapjoyFeaturedAppObject sFeaturedApp = null;

	public final String mAppId;
	private final Context mContext;
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor(runnable -> {
		Thread worker = new Thread(runnable, "Tapjoy");
		worker.setDaemon(true);
		return worker;
	});
	private TapjoyEarnedPointsNotifier mEarnedPointsNotifier = null;
	private int mFeaturedAppDisplayCount = 0;
	private int mFeaturedAppDisplays = 0;
	public final List<String> mRequests = new ArrayList<String>();

	private TapjoyConnect(Context context, String appId)
	{
		mContext = context;
		mAppId = appId;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey)
	{
		sInstance = new TapjoyConnect(context, appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return sInstance;
	}

	// the server's side: the player completed an offer on the wall
	public static synchronized void completeOffer(int points)
	{
		sBalance += points;
	}

	// the advertiser's side: the app the server features
	public static void setFeaturedApp(TapjoyFeaturedAppObject app)
	{
		sFeaturedApp = app;
	}

	private boolean connected()
	{
		NetworkInfo network = ((ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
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
		mFeaturedAppDisplayCount = count;
	}

	public void getFeaturedApp(final TapjoyFeaturedAppNotifier notifier)
	{
		mWorker.execute(() -> {
			TapjoyFeaturedAppObject app = sFeaturedApp;
			if (!connected())
			{
				notifier.getFeaturedAppResponseFailed("No network connection");
			}
			else if (app == null || mFeaturedAppDisplays >= mFeaturedAppDisplayCount)
			{
				notifier.getFeaturedAppResponseFailed("No featured app");
			}
			else
			{
				mFeaturedAppDisplays++;
				notifier.getFeaturedAppResponse(app);
			}
		});
	}

	public void getTapPoints(final TapjoyNotifier notifier)
	{
		mWorker.execute(() -> {
			if (!connected())
			{
				notifier.getUpdatePointsFailed("No network connection");
				return;
			}
			int balance;
			int earned;
			synchronized (TapjoyConnect.class)
			{
				balance = sBalance;
				earned = sBalance - sBalanceAnswered;
				sBalanceAnswered = sBalance;
			}
			if (earned > 0 && mEarnedPointsNotifier != null)
			{
				mEarnedPointsNotifier.earnedTapPoints(earned);
			}
			notifier.getUpdatePoints("points", balance);
		});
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
