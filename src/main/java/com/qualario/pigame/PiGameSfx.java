/*
 * Plays game sound effects for native code through an Android SoundPool. ClassInit builds the pool
 * and hands this object to nativeSfxInit. Native code then calls the FromNative methods to load
 * sounds from wad files, play them, and pause, resume, stop, update or remove them. Loads are
 * addressed by wad index, byte offset and length, and a successful load is cached under
 * "index:position". Ids that are negative mean failure, and the control calls return 0 on success
 * and -1 otherwise. ClassInit must run before any of these calls, and ClassDestroy releases the
 * pool.
 */
package com.qualario.pigame;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PiGameSfx {
	/**
	 * These counters feed only the debug log lines, which are skipped while kPrintDebugMessage is
	 * false.
	 */
	private int m_NumLoaded = 0;
	private int m_NumUnloaded = 0;
	private int m_NumPlayed = 0;
	private int m_NumStopped = 0;
	final static Boolean kPrintDebugMessage = false;
	
	/**
	 * Maps each SoundPool sound id to its SfxData, so the unload code can tell how long ago that
	 * sound was loaded.
	 */
	HashMap<Integer, SfxData> m_SoundPoolIdToSoundDataArray = new HashMap<Integer, SfxData>();
	/**
	 * Holds sounds whose unload is put off until they have been loaded for more than 5 seconds.
	 */
	List<SfxData> m_ToBeUnloaded = new ArrayList<SfxData>();
	/**
	 * Pairs a sound id with the wall-clock time at which this object was built, which is when the
	 * sound was loaded.
	 */
	private class SfxData
	{
		SfxData(int sfxId) { m_SfxId = sfxId; }
		
		int GetSfxId() { return m_SfxId; }
		float GetTimeElapsedInSeconds()
		{
			// For example, a sound loaded at 1000 ms and checked at 7500 ms gives (7500 - 1000) /
			// 1000 = 6.5 seconds.
			return (System.currentTimeMillis() - m_LoadTime)/1000.0f;
		}
		
		
		private long m_LoadTime = System.currentTimeMillis();
		private int m_SfxId;
	}

	// Unloads queued sounds once they have been loaded for more than 5 seconds
	private void ProcessUnloadQueue()
	{
		
		// Entries are dropped with iter.remove() so the list can shrink during the loop without a
		// ConcurrentModificationException.
		for(Iterator<SfxData> iter = m_ToBeUnloaded.iterator(); iter.hasNext();)
		{
			SfxData nextSfx = iter.next();
			if(nextSfx.GetTimeElapsedInSeconds() > 5)
			{
				m_SoundPool.unload(nextSfx.GetSfxId());
				m_SoundPoolIdToSoundDataArray.remove(nextSfx.GetSfxId());
				iter.remove();
			}
		}
	}

	/**
	 * Returns the new sound id and records its load time, or returns -1 if the pool throws.
	 */
	public int SfxLoadInternal(FileDescriptor in,int off, int len) {
		int SoundPoolId = -1;
		try {
			// The last argument is the load priority.
			SoundPoolId = m_SoundPool.load(in, off, len, 1); 
			m_SoundPoolIdToSoundDataArray.put(SoundPoolId, new SfxData(SoundPoolId));
			m_NumLoaded++;
			if(kPrintDebugMessage)
			{
			Log.d("PiGame", 
					"SfxLoadInternal - loaded : " + Integer.toString(m_NumLoaded) + 
					" - unloaded : " + Integer.toString(m_NumUnloaded) + 
					" - active : " + Integer.toString(m_NumLoaded - m_NumUnloaded));
			}
		} catch(Exception e) {
			System.out.println(e);
			e.printStackTrace();
			SoundPoolId = -1;
		}
		return SoundPoolId;
	}

	SoundPool m_SoundPool;
	HashMap<String, Integer> m_SfxWadEntryToSfxIdMap = new HashMap<String, Integer>();
	
	private AssetFileDescriptor m_AssetFileDescriptor; 
	private boolean m_HasAssetFileDescriptor = false;
	
	private Vector<String> m_WadFilenames;
	/**
	 * With an asset descriptor, wad index 0 means the asset itself and file indices shift up by
	 * one.
	 */
	void ClassInit(AssetFileDescriptor assetFileDescriptor, Vector<String> wadFilenames){
		m_HasAssetFileDescriptor = true;
		m_AssetFileDescriptor = assetFileDescriptor;
		m_WadFilenames = wadFilenames;
		// The pool plays at most 5 streams at once on the music stream.
		m_SoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		// The pool is created first so that native code can use it as soon as it holds this
		// object.
		nativeSfxInit(this);
	}
	void ClassInit(Vector<String> wadFilenames){
		m_WadFilenames = wadFilenames;
		m_SoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		nativeSfxInit(this);
	}
	
	/**
	 * Nulling the field makes a second call do nothing.
	 */
	void ClassDestroy(){
		if(m_SoundPool != null){
		     m_SoundPool.release();
		     m_SoundPool = null;
		}
	}
	
	public void OnPause() {
	}

	public void OnResume() {
	}
	
    public int FromNativeSfxLoad(int wadFileIndex, int position, int length){
    	int nativeSfx = -1;
    	// For example, wad index 2 at position 4096 gives the key "2:4096".
    	String wadEntry = wadFileIndex + ":" + position;
		try {
			// Loads are cached by wad file and position. Only successful loads are stored, so a
			// failed load is tried again next time.
			if(m_SfxWadEntryToSfxIdMap.containsKey(wadEntry))
			{
				nativeSfx = m_SfxWadEntryToSfxIdMap.get(wadEntry);
			}
			else
			{
				if(m_HasAssetFileDescriptor && (wadFileIndex == 0))
				{
					// The asset's start offset is added, so a start offset of 1000 and a position
					// of 200 load from byte 1200.
					nativeSfx = SfxLoadInternal(m_AssetFileDescriptor.getFileDescriptor(), (int)m_AssetFileDescriptor.getStartOffset() + position, length);
				}
				else
				{
					if(m_HasAssetFileDescriptor)
					{
						// Wad index 1 maps to the first filename because index 0 is taken by the
						// asset.
						nativeSfx = SfxLoadInternal(new File(m_WadFilenames.elementAt(wadFileIndex - 1)), position, length);
					}
					else
					{
						nativeSfx = SfxLoadInternal(new File(m_WadFilenames.elementAt(wadFileIndex)), position, length);
					}
				}

				if(nativeSfx != -1)
				{
					m_SfxWadEntryToSfxIdMap.put(wadEntry, nativeSfx);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			nativeSfx = -1;
		}
		return nativeSfx;
    }

    /**
     * Loads the named file under external storage from offset 0. The result isn't cached, so each
     * call loads the file again and gets a new id.
     */
    public int FromNativeSfxLoad(String name){
    	int nativeSfx = -1;
		try {
			 nativeSfx = SfxLoadInternal(new File(
					 Environment.getExternalStorageDirectory(), name), 0, 0);
		} catch(Exception e) {
			e.printStackTrace();
			nativeSfx = -1;
		}
		return nativeSfx;
    }
    
	public int SfxLoadInternal(File file, int position, int length){
    	FileInputStream stream;
    	int result = -1;
    	// Queued unloads are run on each file load, so a put-off unload happens on a later load.
    	ProcessUnloadQueue();
		try {
			stream = new FileInputStream(file.getAbsolutePath());
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			// A file that can't be opened yields -1.
			return result;
		}
        try {
			result = SfxLoadInternal(stream.getFD(), position, length);
			// The pool keeps its own copy of the descriptor, so the stream is closed once loaded.
			stream.close();
		} catch (IOException e) {
			// If closing fails after the load, the sound id already in result is still returned.
			e.printStackTrace();
		}
    	return result;
	}
    
    /**
     * Returns a SoundPool stream id, which is what the pause, resume, stop and update calls
     * expect.
     */
    public int FromNativeSfxPlay(int id, int loop, float volume, float freq){
		int nativeSfx = -1;
		if(id < 0)
		{
			nativeSfx = -1;
		}
		else
		{
			try {
				m_NumPlayed++;
				if(kPrintDebugMessage)Log.d("PiGame", 
						"FromNativeSfxPlay - played : " + Integer.toString(m_NumPlayed) + 
						" - stopped : " + Integer.toString(m_NumStopped) + 
						" - active : " + Integer.toString(m_NumPlayed - m_NumStopped));
					// Both channels use the same volume, and a non-zero loop becomes -1, which
					// repeats forever. freq is the playback rate.
					nativeSfx = m_SoundPool.play(id, volume, volume, 0, (loop != 0) ? -1 : 0, freq);
			} catch(Exception e) {
				System.out.println(e);
				e.printStackTrace();
				nativeSfx = -1;
			}
		}
		return nativeSfx;
    }

    public int FromNativeSfxPause(int id){
		int result = -1;
		if(id < 0)
		{
			result = -1;
		}
		else
		{
			try {
				m_SoundPool.pause(id);
				result = 0;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return result;
    }

    public int FromNativeSfxResume(int id){
    	int result = -1;
		if(id < 0)
		{
			result = -1;
		}
		else
		{
			try {
				m_SoundPool.resume(id);
				result = 0;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return result;
    }

    /**
     * Each stop is counted against plays for the debug log, whether or not the stream is still
     * playing.
     */
    public int FromNativeSfxStop(int id){
    	int result = -1;
		if(id < 0)
		{
			result = -1;
		}
		else
		{
			try {
				m_NumStopped++;
				if(kPrintDebugMessage)Log.d("PiGame", 
						"FromNativeSfxStop - stopped : " + Integer.toString(m_NumStopped) + 
						" - started : " + Integer.toString(m_NumPlayed) + 
						" - active : " + Integer.toString(m_NumPlayed - m_NumStopped));
				
					m_SoundPool.stop(id);
					result = 0;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return result;
    }

    /**
     * Returns 0 for any non-negative id and -1 otherwise, leaving the sound loaded and its cache
     * entry in place.
     */
    public int FromNativeSfxRemove(int id){
    	int result = -1;
		boolean NoUnload = true;
		if(NoUnload)
		{
			if(id < 0)
			{
				result = -1;
			}
			else
			{
				result = 0;
			}
		}
		else
		{
			ProcessUnloadQueue();
			if(id < 0)
			{
				result = -1;
			}
			else
			{
				try {
					int unloadResult = 0;
					m_NumUnloaded++;
					if(kPrintDebugMessage)Log.d("PiGame", 
							"FromNativeSfxRemove - removed : " + Integer.toString(m_NumUnloaded) + 
							" - loaded : " + Integer.toString(m_NumLoaded) + 
							" - active : " + Integer.toString(m_NumLoaded - m_NumUnloaded));

					FromNativeSfxStop(id);
					
					if(m_SoundPoolIdToSoundDataArray.get(id).GetTimeElapsedInSeconds() > 5)
					{
						unloadResult = (m_SoundPool.unload(id)) ? 0 : -1;
					}
					else
					{
						m_ToBeUnloaded.add(m_SoundPoolIdToSoundDataArray.get(id));
					}
					
					m_SoundPoolIdToSoundDataArray.remove(id);
					result = unloadResult;
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
    }

    /**
     * Applies volume, rate and loop to a stream in the same way that FromNativeSfxPlay sets them
     * at start.
     */
    public int FromNativeSfxUpdateState(int id, int loop, float volume, float freq){
    	int result = -1;
		if(id < 0)
		{
			result = -1;
		}
		else
		{
			try {
				m_SoundPool.setVolume(id, volume, volume);
				m_SoundPool.setRate(id, freq);
				m_SoundPool.setLoop(id, (loop == 0) ? 0 : -1);
				result = 0;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
    }
    
    public native static void nativeSfxInit(PiGameSfx sfx);
}
