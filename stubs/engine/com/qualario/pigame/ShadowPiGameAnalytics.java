// Engine stand-in (see EngineCallLog): records the native calls of PiGameAnalytics.
package com.qualario.pigame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PiGameAnalytics.class)
public class ShadowPiGameAnalytics
{
	@Implementation
	protected static void nativeAnalyticsInit(PiGameAnalytics theAnalytics)
	{
		EngineCallLog.record("nativeAnalyticsInit", theAnalytics);
	}
}
