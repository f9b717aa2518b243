// Stand-in for the Localytics analytics SDK (not served): keeps the session state, the events
// tagged and those uploaded in memory.
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class LocalyticsSession
{
	public static final List<String> sUploaded = new ArrayList<String>();

	public final String mAppKey;
	public boolean mOpen = false;
	public final List<String> mEvents = new ArrayList<String>();

	public LocalyticsSession(Context context, String appKey)
	{
		mAppKey = appKey;
	}

	public void open()
	{
		mOpen = true;
	}

	public void close()
	{
		mOpen = false;
	}

	public void tagEvent(String event)
	{
		mEvents.add(event);
	}

	public void tagEvent(String event, Map<String, String> attributes)
	{
		mEvents.add(event + " " + attributes);
	}

	public void upload()
	{
		sUploaded.addAll(mEvents);
		mEvents.clear();
	}
}
