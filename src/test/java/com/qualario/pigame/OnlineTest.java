/*
 * Robolectric tests of the PiGameOnline entry points the engine calls: the Tapjoy featured app and
 * points, the offer wall, Gamevil UI states, market and web URL checks, and URL checks and
 * downloads. Each test launches a game through Games.launch, calls FromNative* methods, then runs
 * the main looper with Games.idle or Games.await so that work posted back from other threads
 * completes. Results are read either from ByteBuffers filled in native byte order or from the
 * engine calls recorded in EngineCallLog. serve starts the HttpServer held in m_Server, and
 * stopServer stops it and clears the static Tapjoy featured app after each test.
 */
package com.qualario.pigame;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.FrameLayout;

import com.gamevil.nexus2.xml.NewsViewTask;
import com.qualario.kamiretro.KamiRetro;
import com.sun.net.httpserver.HttpServer;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFeaturedAppObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest
{
	/**
	 * Set by serve; urlsAreCheckedAndDownloaded adds a second context to it, so serve must have
	 * run before that.
	 */
	private HttpServer m_Server;

	// a web server on 127.0.0.1 answering path -> body, with a fixed Last-Modified date
	private String serve(String path, byte[] body) throws Exception
	{
		// Port 0 lets the system pick a free port, read back below so the returned URL matches;
		// backlog 0 means the system default.
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Last-Modified", "Wed, 16 Dec 2026 10:20:30 GMT");
			// A positive length is sent as Content-Length; a length of 0 would switch to chunked
			// encoding, which the chunked download case relies on.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		m_Server.start();
		return "http://127.0.0.1:" + m_Server.getAddress().getPort() + path;
	}

	@After
	public void stopServer()
	{
		// The featured app is static on TapjoyConnect, so it is cleared here or it would carry
		// into the next test.
		TapjoyConnect.setFeaturedApp(null);
		if (m_Server != null)
		{
			m_Server.stop(0);
		}
	}

	private static void connectivity(PiGame game, boolean connected)
	{
		// EXTRA_NO_CONNECTIVITY is the inverse of connected; idling lets receivers registered on
		// the main looper handle the broadcast.
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
		Games.idle();
	}

	private static TapjoyFeaturedAppObject featuredApp(String iconUrl)
	{
		TapjoyFeaturedAppObject app = new TapjoyFeaturedAppObject();
		app.name = "Kami Puzzle";
		app.cost = "Free";
		app.description = "Puzzles";
		app.amount = 20;
		app.iconURL = iconUrl;
		app.redirectURL = "http://www.studio.example/puzzle";
		return app;
	}

	@Test
	public void featuredAppFromTapjoyIsCachedAndWrittenOnceForTheEngine() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 2x2 PNG, so the cached icon file has a non-zero length.
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
		TapjoyConnect.setFeaturedApp(featuredApp(serve("/icon.png", png.toByteArray())));
		Games.ServicesGame game = Games.launch(Games.ServicesGame.class).get();

		ByteBuffer buffer = ByteBuffer.allocate(1024);
		// Polled because the icon is fetched off the main thread; the method returns 1 only once
		// the app and its icon are ready.
		Games.await(() -> game.m_onlineSystem.FromNativeGetFeaturedApplication(buffer) == 1);
		// The buffer is flipped to read back what was written, in native order to match how the
		// ints were put.
		buffer.flip().order(ByteOrder.nativeOrder());
		// Layout: name, cost and description as length-prefixed strings, then the amount as an
		// int, then the icon path and the redirect URL.
		assertEquals(Arrays.asList("Kami Puzzle", "Free", "Puzzles", 20), Arrays.asList(Games.readString(buffer), Games.readString(buffer), Games.readString(buffer), buffer.getInt()));
		File icon = new File(Games.readString(buffer));
		assertTrue(icon.getPath().startsWith(game.GetDataPath() + "/tapjoy/") && icon.length() > 0);
		assertEquals("http://www.studio.example/puzzle", Games.readString(buffer));
		// A second call gets 0: each featured app is handed to the engine once.
		assertEquals(0, game.m_onlineSystem.FromNativeGetFeaturedApplication(ByteBuffer.allocate(1024)));
	}

	@Test
	public void tapjoyRequestsFailedOfflineAreSentAgainOnceTheConnectionIsBack() throws Exception
	{
		ConnectivityManager manager = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored later; a null active network reads as offline.
		NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		TapjoyConnect.setFeaturedApp(featuredApp("file:///no/icon.png"));
		Games.ServicesGame game = Games.launch(Games.ServicesGame.class).get();
		connectivity(game, false);
		// Credits 3 points on the Tapjoy side; they must reach the engine only once the connection
		// is back.
		TapjoyConnect.completeOffer(3);
		// answered in turn: the featured app asked for on create, then the points asked for on resume
		Games.await(() -> ShadowLog.getLogsForTag("PiGame").stream().anyMatch(log -> log.msg.startsWith("getUpdatePointsFailed")));
		// While offline neither the featured app nor the points have reached the engine.
		assertEquals(0, game.m_onlineSystem.FromNativeGetFeaturedApplication(ByteBuffer.allocate(1024)));
		assertTrue(Games.calls("nativeOnlineEarnedPoints").isEmpty());

		shadowOf(manager).setActiveNetworkInfo(network);
		// The reconnect broadcast is what makes the failed requests go out again.
		connectivity(game, true);
		Games.await(() -> !Games.calls("nativeOnlineEarnedPoints").isEmpty());
		assertEquals(3, Games.last("nativeOnlineEarnedPoints").args[0]);
		Games.await(() -> game.m_onlineSystem.FromNativeGetFeaturedApplication(ByteBuffer.allocate(1024)) == 1);
	}

	@Test
	public void offerWallPointsAndPayPerActionReachTapjoyAndTheEngine() throws Exception
	{
		ActivityController<Games.ServicesGame> controller = Games.launch(Games.ServicesGame.class);
		Games.ServicesGame game = controller.get();
		// Data and a first surface let frames render, so nativeRender calls are recorded.
		Games.writeData(game);
		Games.surface(game, 800, 480);
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();

		assertEquals(1, game.m_onlineSystem.FromNativeShowOfferWall());
		assertTrue(tapjoy.mRequests.contains("showOffers"));
		game.m_GLSurface.onWindowFocusChanged(true);
		Games.frame(game);
		// The fifth nativeRender argument is 1 on the first frame after focus returns and 0 on the
		// next.
		assertEquals(1, Games.last("nativeRender").args[4]);
		Games.frame(game);
		assertEquals(0, Games.last("nativeRender").args[4]);

		// an offer completed on the wall reaches the engine with the points asked for on resume
		TapjoyConnect.completeOffer(5);
		// Pausing and resuming makes the game ask for points on resume.
		controller.pause().resume();
		Games.await(() -> !Games.calls("nativeOnlineEarnedPoints").isEmpty());
		assertEquals(5, Games.last("nativeOnlineEarnedPoints").args[0]);
		assertEquals(1, game.m_onlineSystem.FromNativePayPerActionComplete("level-5"));
		assertTrue(tapjoy.mRequests.contains("actionComplete level-5"));
	}

	@Test
	public void gamevilUiStatesShowAndHideTheNewsAndAdViews() throws Exception
	{
		Games.ServicesGame game = Games.launch(Games.ServicesGame.class).get();
		assertEquals(game.m_GLSurface, ((FrameLayout)game.findViewById(R.id.flayout)).getChildAt(0));
		// Parallel arrays: each state pairs with the expected news-view flag and ad view; applying
		// the last state after BACKGROUND brings back the main menu's result.
		int[] states = { PiGameOnline.UI_STATUS_INGAME, PiGameOnline.UI_STATUS_MAINMENU, PiGameOnline.UI_STATUS_BACKGROUND, PiGameOnline.UI_STATUS_APPLY_LAST, PiGameOnline.UI_STATUS_TITLE };
		String[] shown = { "false hidden", "true default", "false hidden", "true default", "true in game" };
		for (int index = 0; index < states.length; index++)
		{
			game.m_onlineSystem.FromNativeSetUiState(states[index]);
			Games.idle();
			assertEquals(shown[index], NewsViewTask.sShowing + " " + game.adView);
		}

		NewsViewTask.hideNewsView();
		// A plain KamiRetro has its services off, so the main menu state shows no news view.
		Games.launch(KamiRetro.class).get().m_onlineSystem.FromNativeSetUiState(PiGameOnline.UI_STATUS_MAINMENU);
		Games.idle();
		assertFalse(NewsViewTask.sShowing);
	}

	@Test
	public void marketAndWebUrlsOpenOnlyWhenSomethingHandlesThem() throws Exception
	{
		KamiRetro game = Games.launch(KamiRetro.class).get();
		String url = "http://www.studio.example/kamiretro";
		// With nothing resolving the intents, both checks report 0.
		assertEquals(0, game.m_onlineSystem.FromNativeIsMarketInstalled());
		assertEquals(0, game.m_onlineSystem.FromNativeLaunchWebUrl(url));

		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		handler.activityInfo.packageName = "com.example.browser";
		handler.activityInfo.name = "Browser";
		// The package manager resolves only registered intents, so one handler is registered for
		// the market details URI and one for the web URL.
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.qualario.kamiretro")), handler);
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), handler);
		assertEquals(1, game.m_onlineSystem.FromNativeIsMarketInstalled());
		assertEquals(1, game.m_onlineSystem.FromNativeLaunchWebUrl(url));
		// The web URL was started as an activity.
		assertEquals(url, shadowOf(game).getNextStartedActivity().getDataString());
	}

	// the server's Last-Modified date as the device formats it
	private static String modified() throws Exception
	{
		// Parses the header in the US locale and reformats it, without zone, in the default locale
		// and time zone, which is the text the game is expected to write.
		return new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss").format(new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US).parse("Wed, 16 Dec 2026 10:20:30 GMT"));
	}

	// FromNativeConnectToUrl's answer: checks the response code, returns the date text up to its zero char
	private static String connect(PiGameOnline online, String url)
	{
		ByteBuffer buffer = ByteBuffer.allocate(256);
		// On success the buffer holds the response code as an int, then the date text ending in a
		// zero byte.
		assertEquals(1, online.FromNativeConnectToUrl(url, buffer));
		buffer.flip().order(ByteOrder.nativeOrder());
		assertEquals(200, buffer.getInt());
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (byte b = buffer.get(); b != 0; b = buffer.get())
		{
			text.write(b);
		}
		return text.toString();
	}

	@Test
	public void urlsAreCheckedAndDownloaded() throws Exception
	{
		PiGameOnline online = Games.launch(KamiRetro.class).get().m_onlineSystem;
		String url = serve("/news.txt", "fresh news".getBytes());
		assertEquals(modified(), connect(online, url));
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.FRANCE);
		try
		{
			// Confirms the French locale changes the expected text, so the next check really
			// covers locale-dependent formatting.
			assertTrue(modified().contains("d\u00e9c."));
			assertEquals(modified(), connect(online, url));
		}
		finally
		{
			// The default locale is JVM-wide, so it is put back even if an assertion fails.
			java.util.Locale.setDefault(locale);
		}

		int closedPort;
		// Binding port 0 and closing the socket yields a port with no listener, so the connect
		// attempt fails and returns 0.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		assertEquals(0, online.FromNativeConnectToUrl("http://127.0.0.1:" + closedPort + "/", ByteBuffer.allocate(256)));

		File file = File.createTempFile("news", ".txt");
		assertEquals(1, online.FromNativeDownloadUrlToFile(url, file.getPath()));
		assertEquals("fresh news", new String(Files.readAllBytes(file.toPath())));
		// a chunked answer has no Content-Length
		m_Server.createContext("/chunked.txt", exchange -> {
			// A response length of 0 makes the JDK HttpServer send the body chunked.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("chunked news".getBytes());
			exchange.close();
		});
		// Swapping the path segment reaches the chunked context on the same server and overwrites
		// the same file.
		assertEquals(1, online.FromNativeDownloadUrlToFile(url.replace("news", "chunked"), file.getPath()));
		assertEquals("chunked news", new String(Files.readAllBytes(file.toPath())));
	}
}
