/*
 * Tests of PiGameOnline's Facebook and Twitter posting. Facebook's statics hold the tokens the
 * server accepts, the posted wall messages and how the next sign-in ends ("cancel" cancels it),
 * and freshServers clears them; the game keeps its Facebook token under access_token in the
 * "preferences" shared preferences. Post methods return 1 once started and finish off the main
 * thread, so tests wait for the engine callbacks with await. Twitter sign-in goes out as a browser
 * intent, and its callback URI comes back through newIntent; the token is then kept in
 * "twitterPrefs".
 */
package com.qualario.pigame;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.android.Facebook;
import com.qualario.kamiretro.KamiRetro;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialTest
{
	@Before
	public void freshServers()
	{
		Facebook.sTokens.clear();
		Facebook.sWall.clear();
		Facebook.sSignIn = null;
	}

	/**
	 * Counts are cumulative since the last Games.launch, which clears the log.
	 */
	private static void await(String nativeCall, int count) throws Exception
	{
		Games.await(() -> Games.calls(nativeCall).size() >= count);
	}

	@Test
	public void facebookPostsWhenSignedInAndReportsDuplicates() throws Exception
	{
		// A token the server accepts is also stored, so posting needs no sign-in.
		Facebook.sTokens.add("known-token");
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("access_token", "known-token").commit();
		PiGameOnline online = Games.launch(Games.ServicesGame.class).get().m_onlineSystem;

		assertEquals(1, online.FromNativeFacebookWallPost("hello"));
		await("nativeFacebookOnPostSuccessful", 1);
		assertEquals(Arrays.asList("hello"), Facebook.sWall);
		// The same message again is refused as a duplicate.
		online.FromNativeFacebookWallPost("hello");
		await("nativeFacebookOnPostFailed", 1);
		assertEquals("Duplicate message", Games.last("nativeFacebookOnPostFailed").args[0]);
		assertTrue(Games.calls("nativeFacebookOnAuthorisationBegin").isEmpty());
	}

	@Test
	public void facebookSignsInFirstOrReportsACancelledSignIn() throws Exception
	{
		// The cancelled sign-in reports cancellation and posts nothing.
		Facebook.sSignIn = "cancel";
		PiGameOnline online = Games.launch(Games.ServicesGame.class).get().m_onlineSystem;
		online.FromNativeFacebookWallPost("hi");
		await("nativeFacebookOnAuthorisationCancelled", 1);
		assertTrue(Facebook.sWall.isEmpty());

		Facebook.sSignIn = null;
		online.FromNativeFacebookWallPost("hi");
		await("nativeFacebookOnPostSuccessful", 1);
		// One sign-in per post, since no token was stored either time.
		assertEquals(2, Games.calls("nativeFacebookOnAuthorisationBegin").size());
		// The token saved by the successful sign-in is one the server accepts.
		assertTrue(Facebook.sTokens.contains(RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("access_token", null)));
		assertEquals(Arrays.asList("hi"), Facebook.sWall);
	}

	@Test
	public void facebookSignsInAgainOnOAuthErrorsAtMostOncePer30Seconds() throws Exception
	{
		// The clock is moved past 30 seconds before launch, so the first OAuth error may already
		// sign in again.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("access_token", "expired-token").commit();
		PiGameOnline online = Games.launch(Games.ServicesGame.class).get().m_onlineSystem;
		for (int post = 1; post <= 3; post++)
		{
			// Clearing the accepted tokens makes the stored token fail with an OAuth error.
			Facebook.sTokens.clear();
			online.FromNativeFacebookWallPost("post " + post);
			await(post < 3 ? "nativeFacebookOnPostSuccessful" : "nativeFacebookOnPostFailed", post < 3 ? post : 1);
		}
		// Over three posts only two sign-ins begin, and the third post fails with the
		// OAuthException text.
		assertEquals(2, Games.calls("nativeFacebookOnAuthorisationBegin").size());
		assertTrue(((String)Games.last("nativeFacebookOnPostFailed").args[0]).contains("OAuthException"));

		// Another 31 seconds later the OAuth error signs in again, the third time, and the post
		// succeeds.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		Facebook.sTokens.clear();
		online.FromNativeFacebookWallPost("post 4");
		await("nativeFacebookOnPostSuccessful", 3);
		assertEquals(3, Games.calls("nativeFacebookOnAuthorisationBegin").size());
	}

	@Test
	public void twitterSignsInThroughTheBrowserThenTweetsWithTheStoredToken() throws Exception
	{
		TwitterServerStandIn server = TwitterServerStandIn.start();
		ActivityController<Games.ServicesGame> controller = Games.launch(Games.ServicesGame.class);
		PiGame game = controller.get();
		assertEquals(1, game.m_onlineSystem.FromNativeTwitterTweet("hi"));
		// The sign-in URL is fetched off the main thread before the browser intent starts.
		Games.await(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// the player signs in in the browser, which is sent back to the game's callback
		HttpURLConnection page = (HttpURLConnection)new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the 302 Location, the game's callback URI, can be
		// delivered to the game as the browser would.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		await("nativeTwitterOnPostSuccessful", 1);
		assertEquals("hi", server.mStatuses.get(server.mStatuses.size() - 1));
		assertNotNull(game.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE).getString("twitter_access_token", null));

		// The new launch clears the log, so one success is awaited again; the stored token means
		// no browser is opened.
		PiGame again = Games.launch(Games.ServicesGame.class).get();
		again.m_onlineSystem.FromNativeTwitterTweet("again");
		await("nativeTwitterOnPostSuccessful", 1);
		assertEquals("again", server.mStatuses.get(server.mStatuses.size() - 1));
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void twitterReportsAFailedSignIn() throws Exception
	{
		ActivityController<Games.ServicesGame> controller = Games.launch(Games.ServicesGame.class);
		PiGame game = controller.get();
		for (int attempt = 1; attempt <= 2; attempt++)
		{
			game.m_onlineSystem.FromNativeTwitterTweet("hi");
			// getNextStartedActivity consumes the intent, so the second attempt waits for a fresh
			// one.
			Games.await(() -> shadowOf(game).getNextStartedActivity() != null);
			if (attempt == 1)
			{
				// A callback with denied set reports the first failure.
				controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com-qualario-pigame-pigameonlinetwitter-callback:///?denied=yes")));
			}
			else
			{
				Games.writeData(game);
				Games.surface(game, 800, 480);
				// Resuming with no callback intent reports the second failure.
				controller.pause().resume();
			}
			assertEquals(attempt, Games.calls("nativeTwitterOnAuthorisationFailed").size());
		}
	}

	@Test
	public void postsAndTweetsAreRefusedWithTheServicesOff() throws Exception
	{
		PiGameOnline online = Games.launch(KamiRetro.class).get().m_onlineSystem;
		// With the services off, both posts are refused with 0.
		assertEquals(0, online.FromNativeFacebookWallPost("hello"));
		assertEquals(0, online.FromNativeTwitterTweet("hello"));
	}
}
