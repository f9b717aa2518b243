package com.qualario.pigame;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

//---------------------------------------------------------------

//This class represents our music streaming class using the Android SDK instead of
//relying on a library.

//---------------------------------------------------------------
	
//members used only from native code would otherwise be reported as unused
@SuppressWarnings("unused")

class PiGameMusic {
	/**
	 * One loaded track: its stream and byte range, its MediaPlayer, and whether OnPause paused it.
	 */
	private class MediaPlayerInternal{
		//file input stream
		private FileInputStream m_FileStream;
		private int m_FileOffset;
		/**
		 * A size of 0 means from the offset to the end of the stream, measured with available()
		 * when the data source is set.
		 */
		private int m_FileSize;
		
		//Android MediaPlayer object
		private MediaPlayer m_MediaPlayer;
		
		//last playing type (should the music restart when the application resume?)
		private Boolean m_PausedByOnPause;
		
		//functiont to get our internal values
		public FileInputStream GetFileInputStream()	{	return m_FileStream;		}
		public int GetFileOffset()	{	return m_FileOffset;		}
		public int GetFileSize()	{	return m_FileSize;			}
		public MediaPlayer GetMediaPlayer()	{	return m_MediaPlayer;		}
		public Boolean GetPausedByOnPause()	{	return m_PausedByOnPause;	}

		//constructor
		public MediaPlayerInternal(FileInputStream stream, int offset, int size)
		{
			//copy over our stream
			m_FileStream = stream;
			m_FileOffset = offset;
			m_FileSize = size;
			// The player stays null until SetDataAndPrepare creates one.
			m_MediaPlayer = null;
			m_PausedByOnPause = false;
		}
		
		//function that calls SetDataSource for the MediaPlayer, may be called more than once
		public Boolean SetDataAndPrepare(Boolean looping)
		{
			//create a new media player object
			m_MediaPlayer = new MediaPlayer();

			//we always load data in using file descriptors
			try {
				//put our input stream in
				m_MediaPlayer.setDataSource(m_FileStream.getFD(), m_FileOffset, (m_FileSize == 0) ? m_FileStream.available() : m_FileSize);
			} catch (IllegalArgumentException e) {
				//error, return FALSE
				e.printStackTrace();
				return false;
			} catch (IllegalStateException e) {
				//error, return FALSE
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				//error, return FALSE
				e.printStackTrace();
				return false;
			}

			//should this file be played in the background as looping?
			if(looping){
				// setAudioStreamType must be called before prepare(), so this block must stay
				// above it. When looping is false, looping and stream type stay at their defaults;
				// MusicLoadInternal always passes true.
				GetMediaPlayer().setLooping(true);
				GetMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
			}

			//prepare the stream
			try {
				// prepare() blocks until the data is ready to play.
				m_MediaPlayer.prepare();
			} catch (IllegalStateException e) {
				//error, return FALSE
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				//error, return FALSE
				e.printStackTrace();
				return false;
			}

			//everything went fine!
			return true;
		}
		
		// functions to modify our internal values
		public void SetFileInputStreamPlayer(FileInputStream stream){	m_FileStream = stream;				}
		public void SetFileOffset(int offset)						{	m_FileOffset = offset;				}
		public void SetFileSize(int size)							{	m_FileSize = size;					}
		public void SetMediaPlayer(MediaPlayer player)				{	m_MediaPlayer = player;				}
		public void SetPausedByOnPause(Boolean pausedByOnPause)		{	m_PausedByOnPause = pausedByOnPause;}
	}
	// end MediaPlayerInternal
	
	//---------------------------------------------------------------
	
	private static final String kPreferenceFilename = "PiGameMusicPrefsFile";
	
	//flag that tells us if we requiring AssetFileDescriptors
	private boolean m_HasAssetFileDescriptor = false;
    
    //asset file descriptor
	private AssetFileDescriptor m_AssetFileDescriptor;
	
	//vector of all wad filenames, used if the asset file is not possible
	private Vector<String> m_WadFilenames;

	//vector of media player objects for the music
	Vector<MediaPlayerInternal> m_MediaPlayerInternals = new Vector<MediaPlayerInternal>();
	
	//this function is called when we need to destroy our music
	public void ClassDestroy(PiGame context)
	{
		//we need to loop through the list of sounds
		for(int index=0; index<m_MediaPlayerInternals.size(); index++)
		{
			// Players that are playing are stopped first. Every player is released and its stream
			// closed.
			if (m_MediaPlayerInternals.elementAt(index) != null
				&& m_MediaPlayerInternals.elementAt(index).GetMediaPlayer() != null)
			{
				if (m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().isPlaying())
				{
					//try to stop the MediaPlayer (sometimes this will fail)
					try {m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().stop();				} catch(Exception e) {}
				}
				// Errors are swallowed so one failing player does not stop the rest from being
				// released.
				try {m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().release();			} catch(Exception e) {}
				try {m_MediaPlayerInternals.elementAt(index).GetFileInputStream().close();		} catch(Exception e) {}
				
				//set the items to null
				m_MediaPlayerInternals.elementAt(index).SetMediaPlayer(null);
			}
		}
		
		//clear out our vector
		m_MediaPlayerInternals.clear();
		// Once this is null, the FromNative calls return -1, since they touch the vector inside
		// their try blocks.
		m_MediaPlayerInternals = null;
	}
	
	//this function is called when we get our initial asset file descriptor
	public void ClassInit(AssetFileDescriptor assetFileDescriptor, Vector<String> wadFilenames)
	{
		//we're using an asset file descriptor
		m_HasAssetFileDescriptor = true;
		
		//store the file and asset file descriptor
		m_AssetFileDescriptor = assetFileDescriptor;
		// The list is kept by reference, not copied.
		m_WadFilenames = wadFilenames;
		
		//create our vector by making explicit space for all of the sounds
		m_MediaPlayerInternals.setSize(32);
		
		//since we haven't yet setup our music class, init the class so we have all music callbacks available
		PiGameMusic.nativeMusicInit(this);
	}
	
	//this function is called when we DON'T get our initial asset file descriptor
	public void ClassInit(Vector<String> wadFilenames)
	{
		//copy over vector of wad filenames to streams in
		m_WadFilenames = wadFilenames;
		
		//create our vector by making explicit space for all of the sounds
		m_MediaPlayerInternals.setSize(32);
		
		//since we haven't yet setup our music class, init the class so we have all music callbacks available
		PiGameMusic.nativeMusicInit(this);
	}
	
	//function for the game to set up a MediaPlayerInternal for playing back
	public int FromNativeMusicLoad(int wadIndex, int offset, int size){
		// -1 is the error handle. With an asset descriptor, wad index 0 reads the asset at its
		// start offset plus offset (4096 + 100 gives 4196), and index n reads file n-1. Without
		// one, index n reads file n.
		int returnMusicIndex = -1;
		
		//create our stream and set the data
		try
		{
			//make our stream based upon if we have an asset file descriptor (with one, wad index zero is the asset and the others are shifted by one)
			if(m_HasAssetFileDescriptor && wadIndex == 0)
			{
				//the offset is relative to the start of the asset
				returnMusicIndex = MusicLoadInternal(new FileInputStream(m_AssetFileDescriptor.getFileDescriptor()), (int)m_AssetFileDescriptor.getStartOffset() + offset, size);
			}
			else if(m_HasAssetFileDescriptor)
			{
				//create our internal music object
				returnMusicIndex = MusicLoadInternal(new File(m_WadFilenames.elementAt(wadIndex - 1)), offset, size);
			}
			else
			{
				//create our internal music object
				returnMusicIndex = MusicLoadInternal(new File(m_WadFilenames.elementAt(wadIndex)), offset, size);
			}
		}catch(Exception e)
		{
			// An out-of-range wad index or a file that cannot be opened lands here and gives -1.
			e.printStackTrace();
			returnMusicIndex = -1;
		}
		
		//return our created music stream
		return returnMusicIndex;
	}
	
	//function for the game to set up a MediaPlayerInternal for playing back from a external file
	public int FromNativeMusicLoad(String filePathOnSdcard){
		// The path is relative to external storage. Offset 0 and size 0 play the whole file.
		int returnMusicIndex = -1;
		
		//create our stream and set the data
		try
		{
			//create our internal music object
			returnMusicIndex = MusicLoadInternal(new File(Environment.getExternalStorageDirectory(), filePathOnSdcard), 0, 0);
		}catch(Exception e)
		{
			e.printStackTrace();
			returnMusicIndex = -1;
		}
		
		//return our created music stream
		return returnMusicIndex;
	}
	
	//function for the game to pause a MediaPlayerInternal for playing back
	public int FromNativeMusicPause(int musicIndex){
		// A bad index, a removed slot or a player in the wrong state gives -1 instead of letting
		// an exception reach native code. The other FromNative calls follow the same rule.
		try
		{
			//call the media player's pause
			m_MediaPlayerInternals.elementAt(musicIndex).GetMediaPlayer().pause();
		}catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		
		//all worked well!
		return 0;
	}
	
	//function for the game to play a MediaPlayerInternal for playing back
	public int FromNativeMusicPlay(int musicIndex, float volume){
		// The same volume is applied to both channels, and MediaPlayer takes 0.0 to 1.0. It is set
		// before start so playback begins at this level.
		try
		{
			//set our volume
			m_MediaPlayerInternals.elementAt(musicIndex).GetMediaPlayer().setVolume(volume, volume);
		
			//call the media player's start
			m_MediaPlayerInternals.elementAt(musicIndex).GetMediaPlayer().start();
		}catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		
		//all worked well!
		return 0;
	}
	
	//function for the game to destroy a MediaPlayerInternal for playing back
	public int FromNativeMusicRemove(int musicIndex){
		//return value, success by default
		 int returnValue = 0;
		 
		 //release all of our resources
		 try {m_MediaPlayerInternals.elementAt(musicIndex).GetMediaPlayer().release();
			m_MediaPlayerInternals.elementAt(musicIndex).GetFileInputStream().close();
			// Nulling the slot frees its index for the next load. Until a later load reuses that
			// index, the old handle returns -1 from every call.
			m_MediaPlayerInternals.elementAt(musicIndex).SetMediaPlayer(null);
			m_MediaPlayerInternals.set(musicIndex, null);
		} catch(Exception e) {e.printStackTrace(); return -1;}
		 		 
		//now that we've released the stream,
		return returnValue;
	}
	
	//function for the game to change the volume for a MediaPlayerInternal for playing back
	public int FromNativeMusicSetVolume(int musicIndex, float volume){
		try
		{
			//set our volume for the channel
			m_MediaPlayerInternals.elementAt(musicIndex).GetMediaPlayer().setVolume(volume, volume);
		}catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		
		//all worked well!
		return 0;
	}
	
	//function for the game to stop a MediaPlayerInternal for playing back
	public int FromNativeMusicStop(int musicIndex){		
		//stop the stream
		try
		{
			//stop the music, prepare it again and rewind it
			m_MediaPlayerInternals.elementAt(musicIndex).GetMediaPlayer().stop();
			// A stopped MediaPlayer cannot start again until it is prepared, so prepare() must
			// follow stop(). seekTo(0) then rewinds.
			m_MediaPlayerInternals.elementAt(musicIndex).GetMediaPlayer().prepare();
			m_MediaPlayerInternals.elementAt(musicIndex).GetMediaPlayer().seekTo(0);
		}catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		
		//all worked well!
		return 0;
	}
	
	//internal function to load music stream based upon a file
	public int MusicLoadInternal(File mediaFile, int offset, int size) {
		//load a file input stream
		FileInputStream fileInputStream;
		// A missing file gives -1 without creating a slot.
		try {
			//create our file input stream based upon the file
			fileInputStream = new FileInputStream(mediaFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}

		//load based upon the input stream and return the value
		return MusicLoadInternal(fileInputStream, offset, size);
	}
	
	//internal function to load music stream based upon the file input stream
	public int MusicLoadInternal(FileInputStream fileInputStream, int offset, int size) {		
		//try to create our music stream
		MediaPlayerInternal nextMediaPlayerInternal;
		try {
			nextMediaPlayerInternal = new MediaPlayerInternal(fileInputStream, offset, size);
		} catch (IllegalArgumentException e) {
			//error, return an invalid handle
			e.printStackTrace();
			return -1;
		} catch (IllegalStateException e) {
			//error, return an invalid handle
			e.printStackTrace();
			return -1;
		}
		
		//setup our data
		if(nextMediaPlayerInternal.SetDataAndPrepare(true) == false)
		{
			// On failure no slot is taken, and the player and stream are let go.
			try {nextMediaPlayerInternal.GetMediaPlayer().release(); fileInputStream.close();} catch(Exception e) {}
			return -1;
		}
		
		//set the next position (-1 == error)
		int foundSoundPosition = -1;
		
		//try locating an empty position for the sound object
		for(int index=0; index<m_MediaPlayerInternals.size(); index++)
		{
			// Handles are vector indices. The first free slot is reused, so the indices of live
			// tracks never move. When all 32 slots are taken, the next track gets index 32 and the
			// vector grows to 64.
			if(m_MediaPlayerInternals.elementAt(index) == null){
				foundSoundPosition = index;
				break;
			}
		}
		
		//if we couldn't find anything, insert a new position
		if(foundSoundPosition == -1){
			//set the vector position to the current size
			foundSoundPosition = m_MediaPlayerInternals.size();
			
			//grow the vector by 32 positions
			m_MediaPlayerInternals.setSize(m_MediaPlayerInternals.size() + 32);
		}
		
		//set the values
		nextMediaPlayerInternal.SetFileInputStreamPlayer(fileInputStream);
		// Cleared so OnResume does not start a freshly loaded track.
		nextMediaPlayerInternal.SetPausedByOnPause(false);
		
		//throw it in our vector of streams
		m_MediaPlayerInternals.set(foundSoundPosition, nextMediaPlayerInternal);

		//return the position that we created this stream at
		return foundSoundPosition;
	}
	
	//function that is incharge of pausing all music playing
	public void OnPause(){
		//loop through all the music that we're playing
		for(int index=0; index<m_MediaPlayerInternals.size(); index++){
			//stop playing music
			if (m_MediaPlayerInternals.elementAt(index) != null 
				&& m_MediaPlayerInternals.elementAt(index).GetMediaPlayer() != null)
			{
				try {
					// Only tracks playing now are flagged, so a track the game paused itself stays
					// paused after OnResume.
					if(m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().isPlaying()){
						//pause, then tick the flag that tells us we need to resume when we resume
						m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().pause();
						m_MediaPlayerInternals.elementAt(index).SetPausedByOnPause(true);
					}
				} catch (IllegalStateException e) {
					// Caught per track so one player in an error state does not stop the loop.
					e.printStackTrace();
				}
			}
		}
	}
	
	//function that is incharge of resuming previously playing music
	public void OnResume(){
		//loop through all the music that we're playing
		for(int index=0; index<m_MediaPlayerInternals.size(); index++){
			//resume playing music
			if (m_MediaPlayerInternals.elementAt(index) != null
				&& m_MediaPlayerInternals.elementAt(index).GetMediaPlayer() != null
				&& m_MediaPlayerInternals.elementAt(index).GetPausedByOnPause() == true)
			{
				// The flag is cleared after start, so a second OnResume starts nothing again.
				try {
					//playing, then untick the flag
					m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().start();
					m_MediaPlayerInternals.elementAt(index).SetPausedByOnPause(false);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	//---------------------------------------------------------------
	
	public static native void nativeMusicInit(PiGameMusic music);
}
