// Engine stand-in (see EngineCallLog): records the native calls of PiGameOnlineScoreloop.
package com.qualario.pigame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Buddy, username and leaderboard callbacks only log their calls; each ByteBuffer is kept in the
 * log as passed and never read, and the printed log shows only its class name.
 */
@Implements(PiGameOnlineScoreloop.class)
public class ShadowPiGameOnlineScoreloop
{
	@Implementation
	protected static void nativePiOnlineBuddyListRemove(int user_login_len, ByteBuffer text_buffer)
	{
		EngineCallLog.record("nativePiOnlineBuddyListRemove", user_login_len, text_buffer);
	}

	@Implementation
	protected static void nativePiOnlineBuddyListFetched(int mode, int list_len, ByteBuffer text_buffer)
	{
		EngineCallLog.record("nativePiOnlineBuddyListFetched", mode, list_len, text_buffer);
	}

	@Implementation
	protected static void nativePiOnlineOnBuddyAddBegin()
	{
		EngineCallLog.record("nativePiOnlineOnBuddyAddBegin");
	}

	@Implementation
	protected static void nativePiOnlineOnBuddyAddSuccessful()
	{
		EngineCallLog.record("nativePiOnlineOnBuddyAddSuccessful");
	}

	@Implementation
	protected static void nativePiOnlineOnBuddyAddFailed(String err)
	{
		EngineCallLog.record("nativePiOnlineOnBuddyAddFailed", err);
	}

	@Implementation
	protected static void nativePiOnlineOnBuddyVerifyBegin()
	{
		EngineCallLog.record("nativePiOnlineOnBuddyVerifyBegin");
	}

	@Implementation
	protected static void nativePiOnlineOnBuddyVerifySuccessful()
	{
		EngineCallLog.record("nativePiOnlineOnBuddyVerifySuccessful");
	}

	@Implementation
	protected static void nativePiOnlineOnBuddyVerifyFailed(String err)
	{
		EngineCallLog.record("nativePiOnlineOnBuddyVerifyFailed", err);
	}

	@Implementation
	protected static void nativePiOnlineOnBuddyRemoveBegin()
	{
		EngineCallLog.record("nativePiOnlineOnBuddyRemoveBegin");
	}

	@Implementation
	protected static void nativePiOnlineOnBuddyRemoveSuccessful()
	{
		EngineCallLog.record("nativePiOnlineOnBuddyRemoveSuccessful");
	}

	@Implementation
	protected static void nativePiOnlineOnBuddyRemoveFailed(String err)
	{
		EngineCallLog.record("nativePiOnlineOnBuddyRemoveFailed", err);
	}

	@Implementation
	protected static void nativePiOnlineLoginReport(boolean bSuccess)
	{
		EngineCallLog.record("nativePiOnlineLoginReport", bSuccess);
	}

	@Implementation
	protected static void nativePiOnlineOnUsernameChangeBegin()
	{
		EngineCallLog.record("nativePiOnlineOnUsernameChangeBegin");
	}

	@Implementation
	protected static void nativePiOnlineOnUsernameChangeSuccessful()
	{
		EngineCallLog.record("nativePiOnlineOnUsernameChangeSuccessful");
	}

	@Implementation
	protected static void nativePiOnlineOnUsernameChangeFailed(String err)
	{
		EngineCallLog.record("nativePiOnlineOnUsernameChangeFailed", err);
	}

	@Implementation
	protected static void nativePiOnlineLeaderboardDataFetched(int list_len, ByteBuffer text_buffer)
	{
		EngineCallLog.record("nativePiOnlineLeaderboardDataFetched", list_len, text_buffer);
	}

	@Implementation
	protected static void nativePiOnlineLeaderboardDataFetchedReport(boolean bSuccess)
	{
		EngineCallLog.record("nativePiOnlineLeaderboardDataFetchedReport", bSuccess);
	}

	@Implementation
	protected static void nativePiOnlineLeaderboardReport(boolean bSuccess)
	{
		EngineCallLog.record("nativePiOnlineLeaderboardReport", bSuccess);
	}

	@Implementation
	protected static void nativeScoreloopInit(PiGameOnlineScoreloop self)
	{
		EngineCallLog.record("nativeScoreloopInit", self);
	}

	@Implementation
	protected static void nativePiOnlineSetUsername(String text)
	{
		EngineCallLog.record("nativePiOnlineSetUsername", text);
	}
}
