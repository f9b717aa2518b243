// Engine stand-in (see EngineCallLog): records the native calls of PiGameMusic.
package com.qualario.pigame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PiGameMusic.class)
public class ShadowPiGameMusic
{
	@Implementation
	protected static void nativeMusicInit(PiGameMusic music)
	{
		EngineCallLog.record("nativeMusicInit", music);
	}
}
