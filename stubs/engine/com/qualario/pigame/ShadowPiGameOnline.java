// Engine stand-in (see EngineCallLog): records the native calls of PiGameOnline.
package com.qualario.pigame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Earned points are only logged; no total is kept.
 */
@Implements(PiGameOnline.class)
public class ShadowPiGameOnline
{
	@Implementation
	protected static void nativeOnlineEarnedPoints(int iPoints)
	{
		EngineCallLog.record("nativeOnlineEarnedPoints", iPoints);
	}

	@Implementation
	protected static void nativeOnlineInit(PiGameOnline oOnlineSystem)
	{
		EngineCallLog.record("nativeOnlineInit", oOnlineSystem);
	}
}
