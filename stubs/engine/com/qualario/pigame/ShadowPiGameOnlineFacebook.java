// Engine stand-in (see EngineCallLog): records the native calls of PiGameOnlineFacebook.
package com.qualario.pigame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every callback here only logs its call; no sign-in or post state changes.
 */
@Implements(PiGameOnlineFacebook.class)
public class ShadowPiGameOnlineFacebook
{
	@Implementation
	protected static void nativeFacebookOnAuthorisationBegin()
	{
		EngineCallLog.record("nativeFacebookOnAuthorisationBegin");
	}

	@Implementation
	protected static void nativeFacebookOnAuthorisationSuccessful()
	{
		EngineCallLog.record("nativeFacebookOnAuthorisationSuccessful");
	}

	@Implementation
	protected static void nativeFacebookOnAuthorisationFailed(String error)
	{
		EngineCallLog.record("nativeFacebookOnAuthorisationFailed", error);
	}

	@Implementation
	protected static void nativeFacebookOnAuthorisationCancelled()
	{
		EngineCallLog.record("nativeFacebookOnAuthorisationCancelled");
	}

	@Implementation
	protected static void nativeFacebookOnPostBegin()
	{
		EngineCallLog.record("nativeFacebookOnPostBegin");
	}

	@Implementation
	protected static void nativeFacebookOnPostSuccessful()
	{
		EngineCallLog.record("nativeFacebookOnPostSuccessful");
	}

	@Implementation
	protected static void nativeFacebookOnPostFailed(String error)
	{
		EngineCallLog.record("nativeFacebookOnPostFailed", error);
	}
}
