/*
 * Tests of PiGameOnlineScoreloop against the Scoreloop session in Session.sCurrent, which
 * freshServer replaces with a session for the login "player" before each test. Each test seeds the
 * session's users, buddies or terms, launches ServicesGame through loggedIn so the login runs on
 * resume, then calls FromNative* methods and idles so the posted callbacks reach the engine.
 * Checks read the arguments of the most recent recorded engine call; ByteBuffers passed to the
 * engine are flipped and read with Games.readString.
 */
package com.qualario.pigame;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerException;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.TermsOfService;
import com.scoreloop.client.android.core.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScoreloopTest
{
	@Before
	public void freshServer()
	{
		// The session is static, so a fresh one stops users and buddies from earlier tests
		// carrying over.
		Session.sCurrent = new Session("player");
	}

	private static PiGameOnlineScoreloop loggedIn() throws Exception
	{
		PiGameOnlineScoreloop scoreloop = Games.launch(Games.ServicesGame.class).get().m_onlineSystem.Scoreloop;
		// The login callbacks are posted to the main looper and only run on idle.
		Games.idle();
		return scoreloop;
	}

	private static Object arg(String nativeCall, int index)
	{
		// Uses the latest call of that name; Games.last fails the test if there is none.
		return Games.last(nativeCall).args[index];
	}

	@Test
	public void resumeLogsInWithTheUserAndBuddyList() throws Exception
	{
		Session.sCurrent.getUser().mBuddies.add(new User("alice"));
		Session.sCurrent.getUser().mBuddies.add(new User("Zoë"));
		loggedIn();
		assertEquals("player", arg("nativePiOnlineSetUsername", 0));
		// With two buddies seeded, the first two arguments are 1 and 2.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(arg("nativePiOnlineBuddyListFetched", 0), arg("nativePiOnlineBuddyListFetched", 1)));
		ByteBuffer buddies = (ByteBuffer)arg("nativePiOnlineBuddyListFetched", 2);
		// Flipped because the buffer is left at its write position.
		buddies.flip();
		assertEquals(Arrays.asList("alice", "Zoë"), Arrays.asList(Games.readString(buddies), Games.readString(buddies)));
		assertEquals(true, arg("nativePiOnlineLoginReport", 0));
	}

	@Test
	public void declinedTermsMeanNoLogin() throws Exception
	{
		// Pending terms that the player does not accept leave the game with no username and no
		// login report.
		Session.sCurrent.getUsersTermsOfService().mStatus = TermsOfService.Status.PENDING;
		Session.sCurrent.mPlayerAcceptsTerms = false;
		loggedIn();
		assertTrue(Games.calls("nativePiOnlineSetUsername").isEmpty());
		assertTrue(Games.calls("nativePiOnlineLoginReport").isEmpty());
	}

	@Test
	public void uploadedScoresComeBackRankedAndOneFetchRunsAtATime() throws Exception
	{
		PiGameOnlineScoreloop scoreloop = loggedIn();
		assertTrue(scoreloop.FromNativeLeaderboardUpload(1, 500));
		Games.idle();
		assertEquals(true, arg("nativePiOnlineLeaderboardReport", 0));

		assertTrue(scoreloop.FromNativeLeaderboardFetch(1, 0, 0, 10));
		// A second fetch is refused while the first is still pending.
		assertFalse(scoreloop.FromNativeLeaderboardFetch(1, 0, 0, 10));
		Games.idle();
		assertFalse(scoreloop.FromNativeLeaderboardFetch(1, 7, 0, 10));
		assertEquals(1, arg("nativePiOnlineLeaderboardDataFetched", 0));
		ByteBuffer scores = (ByteBuffer)arg("nativePiOnlineLeaderboardDataFetched", 1);
		scores.flip();
		// Each entry is an int, the login string, an int and the score as text, here 1, "player",
		// 1 and "500.0".
		assertEquals(Arrays.asList(1, "player", 1, "500.0"), Arrays.asList(scores.getInt(), Games.readString(scores), scores.getInt(), Games.readString(scores)));
		assertEquals(true, arg("nativePiOnlineLeaderboardDataFetchedReport", 0));
	}

	@Test
	public void usernameChangesAreTakenOrRefused() throws Exception
	{
		// Seeding a user with this login makes the later change to it fail as taken.
		Session.sCurrent.mUsers.put("taken", new User("taken"));
		PiGameOnlineScoreloop scoreloop = loggedIn();
		scoreloop.FromNativeChangeUsername("kami");
		Games.idle();
		assertEquals(1, Games.calls("nativePiOnlineOnUsernameChangeSuccessful").size());
		assertEquals("kami", arg("nativePiOnlineSetUsername", 0));

		scoreloop.FromNativeChangeUsername("taken");
		Games.idle();
		assertEquals("Username already taken", arg("nativePiOnlineOnUsernameChangeFailed", 0));
		// A one-character name is refused as too short.
		scoreloop.FromNativeChangeUsername("k");
		Games.idle();
		assertEquals("Username too short", arg("nativePiOnlineOnUsernameChangeFailed", 0));

		// the server's general refusal, code 0 with none of the known details
		Field observer = RequestController.class.getDeclaredField("mObserver");
		observer.setAccessible(true);
		((RequestControllerObserver)observer.get(scoreloop.m_UserControllerUpdateUser)).requestControllerDidFail(scoreloop.m_UserControllerUpdateUser, new RequestControllerException(0, "Server error"));
		assertEquals("Unknown error", arg("nativePiOnlineOnUsernameChangeFailed", 0));
	}

	@Test
	public void buddiesAreVerifiedThenAddedOrRemoved() throws Exception
	{
		// Only seeded logins are found, so adding an unseeded one fails verification.
		Session.sCurrent.mUsers.put("alice", new User("alice"));
		PiGameOnlineScoreloop scoreloop = loggedIn();
		scoreloop.FromNativeAddBuddy("bob");
		Games.idle();
		assertEquals("Buddy not found", arg("nativePiOnlineOnBuddyVerifyFailed", 0));

		scoreloop.FromNativeAddBuddy("alice");
		Games.idle();
		// After the add, the buddy list is fetched again with 0 and 1 as its first two arguments.
		assertEquals(Arrays.asList(0, 1), Arrays.asList(arg("nativePiOnlineBuddyListFetched", 0), arg("nativePiOnlineBuddyListFetched", 1)));
		assertEquals(1, Games.calls("nativePiOnlineOnBuddyAddSuccessful").size());
		assertEquals("alice", Session.sCurrent.getUser().getBuddyUsers().get(0).getLogin());

		scoreloop.FromNativeRemoveBuddy("alice");
		Games.idle();
		// The removed login is in the second argument's buffer.
		ByteBuffer removed = (ByteBuffer)arg("nativePiOnlineBuddyListRemove", 1);
		removed.flip();
		assertEquals("alice", Games.readString(removed));
		assertEquals(1, Games.calls("nativePiOnlineOnBuddyRemoveSuccessful").size());
		assertTrue(Session.sCurrent.getUser().getBuddyUsers().isEmpty());
	}
}
