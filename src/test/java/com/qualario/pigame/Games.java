package com.qualario.pigame;

import android.os.Looper;

import com.qualario.kamiretro.KamiRetro;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Starts games as Android does and does the GL thread's part, for the tests.
final class Games
{
	// KamiRetro with every service on, as a game of KamiRetro's would enable them
	public static class ServicesGame extends KamiRetro
	{
		public boolean ShouldUseFacebook() { return true; }
		public boolean ShouldUseTwitter() { return true; }
		public boolean ShouldUseFlurry() { return true; }
		public boolean ShouldUseLocalytics() { return true; }
		public boolean ShouldUseGoogleAnalytics() { return true; }
		public boolean ShouldUseScoreloop() { return true; }
		public boolean ShouldUseTapJoy() { return true; }
		public boolean ShouldUseGamevil() { return true; }
		public String GetFacebookApplicationId() { return "fb-app"; }
		public String GetTwitterConsumerKey() { return "tw-key"; }
		public String GetTwitterConsumerSecret() { return "tw-secret"; }
		public String GetFlurryKey() { return "flurry-key"; }
		public String GetLocalyticsKey() { return "localytics-key"; }
		public String GetGoogleAnalyticsKey() { return "UA-1234-5"; }
		public String GetScoreloopSecret() { return "scoreloop-secret"; }
		public String GetTapJoyAppId() { return "tapjoy-app"; }
		public String GetTapJoySecretKey() { return "tapjoy-secret"; }
		public String adView = "none";
		public void GamevilShowAdViewDefault() { adView = "default"; }
		public void GamevilShowAdViewInGame() { adView = "in game"; }
		public void GamevilHideAdView() { adView = "hidden"; }
	}

	// created, started and resumed, with the engine's log and the renderer's statics fresh
	static <T extends PiGame> ActivityController<T> launch(Class<T> game) throws IOException
	{
		if (ServicesGame.class.isAssignableFrom(game))
		{
			TwitterServerStandIn.start();
		}
		EngineCallLog.clear();
		PiGameRenderer.m_SurfaceCreatedCount = 0;
		PiGameRenderer.m_Downloading = false;
		PiGameOnline.sLastUiStatus = -1;
		return Robolectric.buildActivity(game).create().start().resume();
	}

	// the downloaded game data: the version marker and one update wad
	static void writeData(PiGame game) throws IOException
	{
		File folder = new File(game.GetDataPath());
		folder.mkdirs();
		write(new File(folder, DownloaderActivity.kVersionFilename), game.GetConfigVersion());
		write(new File(folder, "Update_00.wad"), "update wad");
	}

	static void write(File file, String text) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	// the GL thread's first surface, then the main thread's turn
	static void surface(PiGame game, int width, int height)
	{
		game.m_GLSurface.m_Renderer.onSurfaceCreated(Gl10StandIn.create(), null);
		game.m_GLSurface.m_Renderer.onSurfaceChanged(Gl10StandIn.create(), width, height);
		idle();
	}

	static void frame(PiGame game)
	{
		game.m_GLSurface.m_Renderer.onDrawFrame(Gl10StandIn.create());
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// a string as PiMisc writes it: the length with the terminating zero, the bytes, the zero
	static String readString(ByteBuffer buffer)
	{
		byte[] text = new byte[buffer.getInt() - 1];
		buffer.get(text);
		buffer.get();
		return new String(text);
	}

	static List<EngineCallLog.Call> calls(String name)
	{
		return EngineCallLog.calls(name);
	}

	static EngineCallLog.Call last(String name)
	{
		List<EngineCallLog.Call> calls = EngineCallLog.calls(name);
		assertTrue("no " + name + " in " + EngineCallLog.calls(), !calls.isEmpty());
		return calls.get(calls.size() - 1);
	}

	// runs the main looper until the condition holds (work on other threads posts back to it)
	static void await(Callable<Boolean> condition) throws Exception
	{
		for (int wait = 0; !condition.call(); wait++)
		{
			assertTrue("timed out; engine calls: " + EngineCallLog.calls(), wait < 2000);
			Thread.sleep(10);
			idle();
		}
	}
}
