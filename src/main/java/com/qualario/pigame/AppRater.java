/*
 * Keeps two counters and a never-again flag in private shared preferences and shows a three-button
 * rating dialog once both counters reach their thresholds. OnCreate stores the activity and title
 * in static fields that every later call reads, so it must run before any launch or event is
 * counted.
 */
package com.qualario.pigame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

//---------------------------------------------------------------

//Counts launches and significant events; once both pass their thresholds the player is asked
//to rate the game: rate (opens the market page), later (counts start again) or never.

//---------------------------------------------------------------

class AppRater
{
	private static final String kPreferencesName = "apprater";
	private static final String kLaunchCount = "launch_count";
	private static final String kEventCount = "event_count";
	private static final String kDontShowAgain = "dont_show_again";

	static final int kLaunchesUntilPrompt = 3;
	static final int kEventsUntilPrompt = 3;

	private static Activity m_Context;
	private static String m_AppTitle;

	static void OnCreate(Activity context, String appTitle)
	{
		m_Context = context;
		m_AppTitle = appTitle;
		Count(kLaunchCount);
	}

	static void UserDidSignificantEvent(int id)
	{
		Count(kEventCount);
	}

	private static void Count(String key)
	{
		// Once the never-again flag is set, nothing is counted or shown again, whatever the
		// counts.
		final SharedPreferences prefs = m_Context.getSharedPreferences(kPreferencesName, Context.MODE_PRIVATE);
		if(prefs.getBoolean(kDontShowAgain, false))
		{
			return;
		}
		// The check runs on every count, so once both counts are at 3 or more, each further launch
		// or event shows the dialog again until a button resets the counts or sets the flag. For
		// example, after 3 launches and 2 events, nothing shows; the third event shows it.
		prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit();

		if(prefs.getInt(kLaunchCount, 0) >= kLaunchesUntilPrompt && prefs.getInt(kEventCount, 0) >= kEventsUntilPrompt)
		{
			// Posting to the UI thread means the dialog is built there whichever thread did the
			// counting.
			m_Context.runOnUiThread(new Runnable() {
				public void run() {
					ShowRateDialog(prefs);
				}
			});
		}
	}

	private static void ShowRateDialog(final SharedPreferences prefs)
	{
		new AlertDialog.Builder(m_Context)
			.setTitle(m_AppTitle)
			.setMessage("If you enjoy playing " + m_AppTitle + ", please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate " + m_AppTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(kDontShowAgain, true).commit();
					m_Context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + m_Context.getPackageName())));
				}
			})
			.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Both counts go back to 0, so the player is asked only after three more
					// launches and three more events.
					prefs.edit().putInt(kLaunchCount, 0).putInt(kEventCount, 0).commit();
				}
			})
			.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(kDontShowAgain, true).commit();
				}
			})
			.show();
	}
}
