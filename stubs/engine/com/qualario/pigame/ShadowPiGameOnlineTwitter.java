// Engine stand-in (see EngineCallLog): records the native calls of PiGameOnlineTwitter.
package com.qualario.pigame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Twitter callbacks only log their calls; no sign-in or post state changes.
 */
@Implements(PiGameOnlineTwitter.class)
public class ShadowPiGameOnlineTwitter
{
	@Implementation
	protected static void nativeTwitterOnAuthorisationBegin()
	{
		EngineCallLog.record("nativeTwitterOnAuthorisationBegin");
	}

	@Implementation
	protected static void nativeTwitterOnAuthorisationFailed()
	{
		EngineCallLog.record("nativeTwitterOnAuthorisationFailed");
	}

	@Implementation
	protected static void nativeTwitterOnAuthorisationSuccessful()
	{
		EngineCallLog.record("nativeTwitterOnAuthorisationSuccessful");
	}

	@Implementation
	protected static void nativeTwitterOnPostBegin()
	{
		EngineCallLog.record("nativeTwitterOnPostBegin");
	}

	@Implementation
	protected static void nativeTwitterOnPostSuccessful()
	{
		EngineCallLog.record("nativeTwitterOnPostSuccessful");
	}

	@Implementation
	protected static void nativeTwitterOnPostFailed()
	{
		EngineCallLog.record("nativeTwitterOnPostFailed");
	}
}
