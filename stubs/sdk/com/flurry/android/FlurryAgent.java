// Stand-in for the Flurry analytics SDK (the served versions lack onStartSession(Context,
// String)): keeps the session and the logged events in memory.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
	public static String sSessionKey = null;
	public static boolean sReportLocation = true;
	public static final List<String> sEvents = new ArrayList<String>();

	public static void setReportLocation(boolean reportLocation)
	{
		sReportLocation = reportLocation;
	}

	public static void onStartSession(Context context, String apiKey)
	{
		sSessionKey = apiKey;
	}

	public static void onEndSession(Context context)
	{
		sSessionKey = null;
	}

	public static void logEvent(String eventId)
	{
		sEvents.add(eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		sEvents.add(eventId + " " + parameters);
	}
}
