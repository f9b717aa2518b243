// Stand-in for the Google Analytics v1 tracker (not served): one tracker that keeps its
// session's account and the tracked events in memory.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	public String mAccountId = null;
	public final List<String> mEvents = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance()
	{
		return sInstance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context)
	{
		mAccountId = accountId;
	}

	public void stopSession()
	{
		mAccountId = null;
	}

	public void trackEvent(String category, String action, String label, int value)
	{
		mEvents.add(category + "/" + action + "/" + label + "/" + value);
	}
}
