package com.qualario.kamiretro;

import android.os.Environment;
import android.util.Log;

import com.qualario.pigame.PiGame;
import com.qualario.pigame.R;
import com.qualario.pigame.Resolution;

import java.io.File;
import java.util.ArrayList;

public class KamiRetro extends PiGame
{
	
	//-----------------------------------------
	// Loads native library
	//-----------------------------------------
	static {
		// Runs once when the class is initialised. If the library cannot be found, loadLibrary
		// throws UnsatisfiedLinkError and the END line is never logged.
		Log.d("pigame", "BEGIN : Import pigame native code");
    	System.loadLibrary("pigame");
    	Log.d("pigame", "END   : Import pigame native code");
    }
	
	public String GetFileConfigUrl()
	{
		return "http://www.studio.example/kamiretro/Android/Data/";
	}
	
	public String GetConfigVersion()
	{
		return "1.01";
	}
	
	//-----------------------------------------
	// return data path based on external directory
	//-----------------------------------------
	public String GetDataPath()
	{
		// Resolved afresh on each call from the external storage root. The directory is neither
		// created nor checked here.
		File rep = new File(Environment.getExternalStorageDirectory(), "data/kamicrazyretro");
		return rep.getAbsolutePath();
	}
	
	//-----------------------------------------
	// return list of files that should be kept safe
	//-----------------------------------------
	public ArrayList<String> GetSafeFiles()
	{
		// A new list is built on each call, so callers may change it without affecting later
		// calls.
		ArrayList<String> toReturn=  new ArrayList<String>();
		toReturn.add("Achievments.txt");
		toReturn.add("SaveSlot0.xml");
		toReturn.add("SaveSlot0.bk0");
		toReturn.add("SaveSlot0.bk1");
		return toReturn;
	}

	//-----------------------------------------
	// Return resource id to Layout 
	//-----------------------------------------
	public int GetResourceLayoutMain()
	{
		return R.layout.main ;
	}
	
	//-----------------------------------------
	// Return resource id to raw assets file
	//-----------------------------------------
	public int GetResourceRawAssets() 
	{
		return R.raw.assets;
	}

	//-----------------------------------------
	// Return project name
	//-----------------------------------------
	public String GetProjectName()
	{
		// Same name as the last folder in GetDataPath.
		return "kamicrazyretro";
	}
	
	//-----------------------------------------
	// return file name for loading screen
	//-----------------------------------------
	public String GetLoadingScreenFilename()
	{
		return "AndroidStuff.png";
	}

	//-----------------------------------------
	// Android resource id to FrameLayout object  
	//-----------------------------------------
	public int GetResourceIdFLayout(){
		return R.id.flayout;
	}
	
	//-----------------------------------------
	// Android resource id to FrameNews object  
	//-----------------------------------------
	public int GetResourceIdFrameNews() {
		return R.id.FrameNews ; 
	}
	
	//-----------------------------------------
	// Android resource id to the news layout
	//-----------------------------------------
	public  int GetResourceLayoutNewsMain(){
		return R.layout.news_main;
	}
	
	//-----------------------------------------
	// Return application title
	//-----------------------------------------
	public String GetAppTitle()
	{
		return getString(R.string.app_name);
	}
	
	//-----------------------------------------
	// Return resource id to the application icon
	//-----------------------------------------
	public int GetIcon()
	{
		return R.drawable.icon;
	}
	
	//-----------------------------------------
	// Return resource id to raw resolution list
	//-----------------------------------------
	public int GetResourceRawResolutionList()
	{
		return R.raw.resolution_list;
	}
	
	//-----------------------------------------
	// return texture pack resolutions the downloader offers (landscape)
	//-----------------------------------------
	public ArrayList<Resolution> GetDownloaderResolutionList()
	{
		ArrayList<Resolution> toReturn = new ArrayList<Resolution>();
		toReturn.add(new Resolution(480, 320));
		toReturn.add(new Resolution(800, 480));
		toReturn.add(new Resolution(1280, 720));
		return toReturn;
	}
	
	//-----------------------------------------
	// The game data comes from the downloader
	//-----------------------------------------
	public Boolean ShouldUseDownloader()
	{
		return true;
	}
	
}
