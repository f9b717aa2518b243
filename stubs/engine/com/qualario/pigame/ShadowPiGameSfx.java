// Engine stand-in (see EngineCallLog): records the native calls of PiGameSfx.
package com.qualario.pigame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PiGameSfx.class)
public class ShadowPiGameSfx
{
	@Implementation
	protected static void nativeSfxInit(PiGameSfx sfx)
	{
		EngineCallLog.record("nativeSfxInit", sfx);
	}
}
