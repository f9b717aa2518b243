/*
 * Robolectric tests of the analytics and app-rater code, driven through the FromNative entry
 * points and the activity lifecycle. Each service under test records what it receives in a list,
 * and each test clears those lists after launching so that only its own calls are checked. The
 * app-rater test depends on the order of its steps, because counts and flags in the "apprater"
 * preferences carry over from one launch to the next within the test.
 */
package com.qualario.pigame;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.localytics.android.LocalyticsSession;
import com.qualario.kamiretro.KamiRetro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
	private static void clearServices()
	{
		FlurryAgent.sEvents.clear();
		LocalyticsSession.sUploaded.clear();
		GoogleAnalyticsTracker.getInstance().mEvents.clear();
	}

	@Test
	public void eventsReachEachEnabledServiceAndSessionsFollowPauseAndResume() throws Exception
	{
		ActivityController<Games.ServicesGame> controller = Games.launch(Games.ServicesGame.class);
		Games.writeData(controller.get());
		Games.surface(controller.get(), 800, 480);
		PiGameAnalytics analytics = controller.get().m_analyticsSystem;
		// The session is held in a private field, so it is read through reflection.
		Field field = PiGameAnalytics.class.getDeclaredField("m_LocalyticsSession");
		field.setAccessible(true);
		LocalyticsSession localytics = (LocalyticsSession)field.get(analytics);
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		clearServices();
		localytics.mEvents.clear();

		// The arguments after the event name are name and value pairs. Localytics and Flurry get
		// the name and a map; the tracker gets one path under Generic built from the first pair,
		// or Label and 0 when there are none.
		analytics.FromNativeSendEvent("LevelDone", "Score", "12", "Level", "3");
		analytics.FromNativeSendEvent("Started");
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("Score", "12");
		attributes.put("Level", "3");
		// The expected text is built from a HashMap, so its attribute order matches the map's own
		// toString.
		assertEquals(Arrays.asList("LevelDone " + attributes, "Started"), localytics.mEvents);
		assertEquals(Arrays.asList("LevelDone " + attributes, "Started"), FlurryAgent.sEvents);
		assertEquals(Arrays.asList("Generic/LevelDone/Score/12", "Generic/Started/Label/0"), tracker.mEvents);

		// Pause closes the Localytics session and uploads its events, and it clears the Flurry key
		// and the tracker account; resume opens all three again with the configured keys.
		controller.pause();
		assertFalse(localytics.mOpen);
		assertEquals(Arrays.asList("LevelDone " + attributes, "Started"), LocalyticsSession.sUploaded);
		assertNull(FlurryAgent.sSessionKey);
		assertNull(tracker.mAccountId);
		controller.resume();
		assertTrue(localytics.mOpen);
		assertEquals("flurry-key", FlurryAgent.sSessionKey);
		assertEquals("UA-1234-5", tracker.mAccountId);
	}

	@Test
	public void eventsReachNoServiceWhenTheGameEnablesNone() throws Exception
	{
		// KamiRetro enables no service, so no service receives the event.
		PiGameAnalytics analytics = Games.launch(KamiRetro.class).get().m_analyticsSystem;
		clearServices();
		analytics.FromNativeSendEvent("LevelDone", "Score", "12");
		assertTrue(FlurryAgent.sEvents.isEmpty());
		assertTrue(GoogleAnalyticsTracker.getInstance().mEvents.isEmpty());
	}

	/**
	 * Each launch is a new activity whose OnCreate counts one launch; the online system of the
	 * last launch is returned.
	 */
	private static PiGameOnline launches(int count) throws Exception
	{
		PiGameOnline online = null;
		for (int launch = 0; launch < count; launch++)
		{
			online = Games.launch(KamiRetro.class).get().m_onlineSystem;
		}
		return online;
	}

	/**
	 * Drives both counts to their thresholds again and returns the dialog that appears, after
	 * clearing the dialog recorded before.
	 */
	private static AlertDialog promptAgain() throws Exception
	{
		ShadowAlertDialog.reset();
		PiGameOnline online = launches(AppRater.kLaunchesUntilPrompt);
		for (int event = 0; event < AppRater.kEventsUntilPrompt; event++)
		{
			online.FromNativeUserDidSignificantEvent(event);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void appRaterPromptsOnceLaunchesAndEventsPassTheThresholds() throws Exception
	{
		PiGameOnline online = launches(AppRater.kLaunchesUntilPrompt);
		// The loop starts at 1, so it sends only two events, one short of the threshold.
		for (int event = 1; event < AppRater.kEventsUntilPrompt; event++)
		{
			online.FromNativeUserDidSignificantEvent(event);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		online.FromNativeUserDidSignificantEvent(9);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("KamiRetro", shadowOf(dialog).getTitle());

		// later: the counts start again
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Games.idle();
		ShadowAlertDialog.reset();
		// The neutral button reset both counts to 0, so one event is far from enough.
		online.FromNativeUserDidSignificantEvent(10);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		promptAgain().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Games.idle();
		assertEquals("market://details?id=com.qualario.kamiretro", shadowOf(PiGame.GetContext()).getNextStartedActivity().getDataString());

		// never: not asked again
		PiGame.GetContext().getSharedPreferences("apprater", 0).edit().clear().commit();
		promptAgain().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Games.idle();
		ShadowAlertDialog.reset();
		// With the flag set by the negative button, no dialog appears even past both thresholds.
		launches(AppRater.kLaunchesUntilPrompt).FromNativeUserDidSignificantEvent(1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
