/*
 * Robolectric tests for the first-run download. A game with no data starts DownloaderActivity and
 * finishes. The downloader, pointed at a local server built on the JDK's HttpServer, either saves
 * the listed files, keeps the listed safe files, writes the version marker and starts the game
 * again, or stops with Retry and Quit when a file is missing.
 */
package com.qualario.pigame;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.qualario.kamiretro.KamiRetro;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest
{
	// the game's data server: path -> body; a missing path answers 404
	private final Map<String, String> m_Files = new HashMap<String, String>();
	/**
	 * Records the User-Agent header of the last request for each path.
	 */
	private final Map<String, String> m_UserAgents = new HashMap<String, String>();
	private HttpServer m_Server;

	private String serve() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back from the address below.
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.createContext("/", exchange -> {
			String body = m_Files.get(exchange.getRequestURI().getPath());
			m_UserAgents.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends no body, which is used for the 404 answer.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		m_Server.start();
		// The base URL ends in "/kamiretro/", so relative paths in the config resolve under that
		// folder.
		return "http://127.0.0.1:" + m_Server.getAddress().getPort() + "/kamiretro/";
	}

	@After
	public void stopServer()
	{
		if (m_Server != null)
		{
			m_Server.stop(0);
		}
	}

	// the first landscape surface with no data starts the downloader for the picked pack
	private Intent firstRun(KamiRetro game)
	{
		Games.surface(game, 800, 480);
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(DownloaderActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(game.isFinishing());
		return started;
	}

	@Test
	public void firstRunStartsTheDownloaderAndFinishesTheGame() throws Exception
	{
		KamiRetro game = Games.launch(KamiRetro.class).get();
		Intent started = firstRun(game);

		// The config chosen is the one for the 800x480 pack that matches the surface.
		assertEquals("http://www.studio.example/kamiretro/Android/Data/800x480_download_update_00.config",
				started.getStringExtra(DownloaderActivity.kExtraConfigUrl));
		// While the data is missing, the engine is neither initialised nor rendered.
		assertTrue(Games.calls("nativeInitFileHandle").isEmpty());
		Games.frame(game);
		assertTrue(Games.calls("nativeRender").isEmpty());
	}

	@Test
	public void downloadsTheConfiguredFilesKeepsSafeFilesAndStartsTheGameAgain() throws Exception
	{
		KamiRetro game = Games.launch(KamiRetro.class).get();
		File data = new File(game.GetDataPath());
		// A save slot that must survive the clean-up and an old update that must be deleted.
		Games.write(new File(data, "SaveSlot0.xml"), "saved");
		Games.write(new File(data, "Update_07.wad"), "old");
		Intent intent = firstRun(game);
		// Points the downloader's extras at the local server before the activity is built.
		intent.putExtra(DownloaderActivity.kExtraConfigUrl, serve() + "800x480_download_update_00.config");
		// The blank line is skipped, and "800x480/Assets.wad" is saved as "Assets.wad".
		m_Files.put("/kamiretro/800x480_download_update_00.config", "800x480/Assets.wad\n\nUpdate_00.wad\n");
		m_Files.put("/kamiretro/800x480/Assets.wad", "assets");
		m_Files.put("/kamiretro/Update_00.wad", "update");

		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, intent).create().get();
		assertEquals("KamiRetro", ((TextView)downloader.findViewById(R.id.customText)).getText().toString());
		// The download runs on its own thread, so the test waits for the activity to finish.
		Games.await(() -> downloader.isFinishing());

		assertEquals(KamiRetro.class.getName(), shadowOf(downloader).getNextStartedActivity().getComponent().getClassName());
		assertEquals("assets", new String(Files.readAllBytes(new File(data, "Assets.wad").toPath())));
		assertEquals("update", new String(Files.readAllBytes(new File(data, "Update_00.wad").toPath())));
		assertTrue(new File(data, "SaveSlot0.xml").exists());
		assertFalse(new File(data, "Update_07.wad").exists());
		assertEquals("Android", m_UserAgents.get("/kamiretro/Update_00.wad"));
		// The marker now holds "1.01", so only a different version needs a download.
		assertFalse(DownloaderActivity.downloadRequired("1.01", data.getPath()));
		assertTrue(DownloaderActivity.downloadRequired("1.02", data.getPath()));
	}

	@Test
	public void aMissingFileStopsTheDownloadAndRetryFinishesIt() throws Exception
	{
		KamiRetro game = Games.launch(KamiRetro.class).get();
		Intent intent = firstRun(game);
		intent.putExtra(DownloaderActivity.kExtraConfigUrl, serve() + "800x480_download_update_00.config");
		// Only the config is served, so Update_00.wad gets a 404 and the download fails.
		m_Files.put("/kamiretro/800x480_download_update_00.config", "Update_00.wad\n");

		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, intent).create().get();
		View retry = downloader.findViewById(R.id.start);
		Games.await(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals("Download stopped", ((TextView)downloader.findViewById(R.id.time_remaining)).getText().toString());
		assertEquals(View.VISIBLE, downloader.findViewById(R.id.cancel).getVisibility());
		assertTrue(DownloaderActivity.downloadRequired("1.01", game.GetDataPath()));

		m_Files.put("/kamiretro/Update_00.wad", "update");
		// Retry runs the whole download again, config included.
		retry.performClick();
		Games.await(() -> downloader.isFinishing());
		assertFalse(DownloaderActivity.downloadRequired("1.01", game.GetDataPath()));
	}
}
