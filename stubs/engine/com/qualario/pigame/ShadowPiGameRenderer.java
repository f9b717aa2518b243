// Engine stand-in (see EngineCallLog): records the native calls of PiGameRenderer.
package com.qualario.pigame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.io.FileDescriptor;

/**
 * The init, render and resize calls only log, so no frame is drawn and no wad is loaded; the file
 * descriptors are never read, and the log shows only how many there are.
 */
@Implements(PiGameRenderer.class)
public class ShadowPiGameRenderer extends ShadowBroadcastReceiver
{
	@Implementation
	protected static void nativeInitFileName(String assetPath, String dataPath, String dataDir, int resolutionX, int resolutionY, int assetResolutionX, int assetResolutionY)
	{
		EngineCallLog.record("nativeInitFileName", assetPath, dataPath, dataDir, resolutionX, resolutionY, assetResolutionX, assetResolutionY);
	}

	@Implementation
	protected static void nativeInitFileHandle(String assetPath, String dataPath, String dataDir, FileDescriptor[] wadFileDescriptors, int wadFileDescriptorCount, long startOffset, long length, int resolutionX, int resolutionY, int assetResolutionX, int assetResolutionY)
	{
		EngineCallLog.record("nativeInitFileHandle", assetPath, dataPath, dataDir, wadFileDescriptors, wadFileDescriptorCount, startOffset, length, resolutionX, resolutionY, assetResolutionX, assetResolutionY);
	}

	@Implementation
	protected static void nativeResize(int width, int height)
	{
		EngineCallLog.record("nativeResize", width, height);
	}

	@Implementation
	protected static void nativeRender(int result, float x, float y, float z, int sendReturnFromOfferWallEvent, int sleepRequested, int resumeRequested)
	{
		EngineCallLog.record("nativeRender", result, x, y, z, sendReturnFromOfferWallEvent, sleepRequested, resumeRequested);
	}

	@Implementation
	protected static void nativeDestroy()
	{
		EngineCallLog.record("nativeDestroy");
	}

	@Implementation
	protected static void nativeSetLoadingScreen(String filename)
	{
		EngineCallLog.record("nativeSetLoadingScreen", filename);
	}
}
