// Engine stand-in (see EngineCallLog): records the native calls of PiGameNativeGui.
package com.qualario.pigame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The text input result is only logged, never handled.
 */
@Implements(PiGameNativeGui.class)
public class ShadowPiGameNativeGui
{
	@Implementation
	protected static void nativeNativeGuiInit(PiGameNativeGui nativeGui)
	{
		EngineCallLog.record("nativeNativeGuiInit", nativeGui);
	}

	@Implementation
	protected static void nativeNativeGuiTextInputBoxResult(int actionType, String returnText)
	{
		EngineCallLog.record("nativeNativeGuiTextInputBoxResult", actionType, returnText);
	}
}
