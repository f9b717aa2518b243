// Engine stand-in (see EngineCallLog): records the native calls of PiGameGLSurface.
package com.qualario.pigame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Each method only records its name and arguments; touches, menu events and sleeps have no other
 * effect.
 */
@Implements(PiGameGLSurface.class)
public class ShadowPiGameGLSurface extends ShadowGLSurfaceView
{
	@Implementation
	protected static void nativeMenuEvent(int state)
	{
		EngineCallLog.record("nativeMenuEvent", state);
	}

	@Implementation
	protected static void nativeFingerDown(float x, float y, int id)
	{
		EngineCallLog.record("nativeFingerDown", x, y, id);
	}

	@Implementation
	protected static void nativeFingerUp(float x, float y, int id)
	{
		EngineCallLog.record("nativeFingerUp", x, y, id);
	}

	@Implementation
	protected static void nativeFingerMotion(float x, float y, int id)
	{
		EngineCallLog.record("nativeFingerMotion", x, y, id);
	}

	@Implementation
	protected static void nativeSleep(int ms)
	{
		EngineCallLog.record("nativeSleep", ms);
	}
}
