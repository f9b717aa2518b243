/*
 * Downloads the data files listed in a remote config into a local folder on a worker thread, then
 * starts the calling activity again. ensureDownloaded compares the recorded version with the
 * wanted one and, when they differ, passes every setting as intent extras, which onCreate,
 * Download and Open read back. StartDownload runs Download on a new thread and hands the result to
 * OnDownloadFinished on the UI thread, which either starts the game class named in the extras or
 * shows Retry and Quit. The version marker is written last, so a download that stops part way
 * leaves downloadRequired true.
 */
package com.qualario.pigame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

//---------------------------------------------------------------

//Fetches the game data into the data folder. The config lists one file path a line, relative
//to the config's folder; each file is saved under its last name. Once every file is in, the
//version is recorded in the data folder and the game is started again.

//---------------------------------------------------------------

public class DownloaderActivity extends Activity
{
	static final String kVersionFilename = "downloaded_version.txt";

	static final String kExtraCustomText = "customText";
	static final String kExtraConfigUrl = "configUrl";
	static final String kExtraConfigVersion = "configVersion";
	static final String kExtraDataPath = "dataPath";
	static final String kExtraUserAgent = "userAgent";
	static final String kExtraSafeFiles = "safeFiles";
	static final String kExtraGameClass = "gameClass";

	private TextView m_Status;
	private ProgressBar m_Progress;
	private Button m_Retry;
	private Button m_Quit;

	//starts the downloader unless the data folder already holds this version; true when started
	public static boolean ensureDownloaded(Activity activity, String customText, String configUrl, String configVersion, String dataPath, String userAgent, ArrayList<String> safeFiles)
	{
		if(!downloadRequired(configVersion, dataPath))
		{
			return false;
		}

		Intent intent = new Intent(activity, DownloaderActivity.class);
		intent.putExtra(kExtraCustomText, customText);
		intent.putExtra(kExtraConfigUrl, configUrl);
		intent.putExtra(kExtraConfigVersion, configVersion);
		intent.putExtra(kExtraDataPath, dataPath);
		intent.putExtra(kExtraUserAgent, userAgent);
		intent.putStringArrayListExtra(kExtraSafeFiles, safeFiles);
		// The caller's class name is what OnDownloadFinished starts once the data is in.
		intent.putExtra(kExtraGameClass, activity.getClass().getName());
		activity.startActivity(intent);
		return true;
	}

	//true unless a complete download of this version is recorded in the data folder
	public static boolean downloadRequired(String configVersion, String dataPath)
	{
		try
		{
			// Only the marker's first line is compared. A missing file, an empty file (get(0)
			// throws) or a null version all land in the catch and count as required; with marker
			// "1.01", version "1.02" gives true.
			return !configVersion.equals(ReadLines(new FileInputStream(new File(dataPath, kVersionFilename))).get(0));
		}
		catch(Exception e)
		{
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloader);

		((TextView)findViewById(R.id.customText)).setText(getIntent().getStringExtra(kExtraCustomText));
		m_Status = findViewById(R.id.time_remaining);
		m_Progress = findViewById(R.id.progress);
		m_Retry = findViewById(R.id.start);
		m_Quit = findViewById(R.id.cancel);

		m_Retry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				StartDownload();
			}
		});
		m_Quit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		StartDownload();
	}

	private void StartDownload()
	{
		// Hiding both buttons while a thread runs keeps Retry from starting a second download at
		// the same time.
		m_Retry.setVisibility(View.GONE);
		m_Quit.setVisibility(View.GONE);
		m_Status.setText(R.string.download_activity_connecting);

		new Thread(new Runnable() {
			public void run() {
				final boolean success = Download();
				// Views may only be touched on the UI thread, so the result is posted back there.
				runOnUiThread(new Runnable() {
					public void run() {
						OnDownloadFinished(success);
					}
				});
			}
		}).start();
	}

	private void OnDownloadFinished(boolean success)
	{
		if(success)
		{
			//start the game again, now with its data
			Intent intent = new Intent();
			intent.setClassName(this, getIntent().getStringExtra(kExtraGameClass));
			startActivity(intent);
			finish();
		}
		else
		{
			m_Status.setText(R.string.download_activity_download_stopped);
			m_Retry.setVisibility(View.VISIBLE);
			m_Quit.setVisibility(View.VISIBLE);
		}
	}

	//runs off the UI thread: config, clean-up, files, then the version marker
	private boolean Download()
	{
		Intent intent = getIntent();
		File dataFolder = new File(intent.getStringExtra(kExtraDataPath));
		ArrayList<String> safeFiles = intent.getStringArrayListExtra(kExtraSafeFiles);
		try
		{
			URL configUrl = new URL(intent.getStringExtra(kExtraConfigUrl));
			ArrayList<String> files = new ArrayList<String>();
			// Lines are trimmed and blank ones skipped, so "800x480/Assets.wad\n\nUpdate_00.wad\n"
			// gives two entries.
			for(String line : ReadLines(Open(configUrl)))
			{
				if(line.trim().length() > 0)
				{
					files.add(line.trim());
				}
			}

			//remove what an earlier version left, but keep the player's files
			dataFolder.mkdirs();
			File[] oldFiles = dataFolder.listFiles();
			for(int index=0; oldFiles != null && index<oldFiles.length; index++)
			{
				// Only plain files are deleted; subfolders stay, names in safeFiles stay, and a
				// null list deletes every file. This also deletes an old version marker, so a
				// failure from here on leaves a download required.
				if(oldFiles[index].isFile() && (safeFiles == null || !safeFiles.contains(oldFiles[index].getName())))
				{
					oldFiles[index].delete();
				}
			}

			for(int index=0; index<files.size(); index++)
			{
				String path = files.get(index);
				// Progress is set before each file, so the bar shows how many files have finished.
				SetProgress(index, files.size());
				// Each path resolves against the config URL and is saved under its last name. For
				// example, "800x480/Assets.wad" beside ".../kamiretro/x.config" fetches
				// ".../kamiretro/800x480/Assets.wad" into "Assets.wad"; two paths with the same
				// last name overwrite each other.
				Save(Open(new URL(configUrl, path)), new File(dataFolder, path.substring(path.lastIndexOf('/') + 1)));
			}
			SetProgress(files.size(), files.size());

			OutputStream marker = new FileOutputStream(new File(dataFolder, kVersionFilename));
			marker.write(intent.getStringExtra(kExtraConfigVersion).getBytes("UTF-8"));
			marker.close();
			return true;
		}
		catch(IOException e)
		{
			// Any IOException, including an HTTP error status that makes getInputStream throw,
			// ends the whole download with false.
			Log.e("PiGame", "Download failed : " + e);
			return false;
		}
	}

	private void SetProgress(final int done, final int total)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				m_Progress.setMax(total);
				m_Progress.setProgress(done);
			}
		});
	}

	private InputStream Open(URL url) throws IOException
	{
		URLConnection connection = url.openConnection();
		// With caching off, a retry fetches every file from the server again.
		connection.setUseCaches(false);
		connection.setRequestProperty("User-Agent", getIntent().getStringExtra(kExtraUserAgent));
		return connection.getInputStream();
	}

	private static void Save(InputStream in, File file) throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		// Copies in 8 KB chunks until read returns -1 at end of stream.
		for(int read; (read = in.read(buffer)) != -1;)
		{
			out.write(buffer, 0, read);
		}
		out.close();
		in.close();
	}

	private static ArrayList<String> ReadLines(InputStream in) throws IOException
	{
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for(String line; (line = reader.readLine()) != null;)
		{
			lines.add(line);
		}
		reader.close();
		return lines;
	}
}
