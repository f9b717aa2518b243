/*
 * Serves as the GL renderer, a screen-lock broadcast receiver and an accelerometer listener for
 * the PiGame activity. The constructor registers the receiver and the sensor; readings are scaled
 * to g and handed to native code each frame. onSurfaceChanged picks a texture pack and, on the
 * first surface, may hand over to the downloader; otherwise it resizes and, once, initialises
 * native code with the data paths, the extra wad files and descriptors for the packaged asset wad.
 * onDrawFrame holds the activity's m_InDrawFunction semaphore around each frame, consumes pending
 * sleep, resume, offer-wall and reload requests, passes them to nativeRender and then releases the
 * matching processed semaphores.
 */
package com.qualario.pigame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//
// Class:	PiGameRenderer
// Purpose:
//			Provides a receiver to catch the intents for the screen turning off
//			and the user unlocking it, tracking whether the lock screen is up.
//			It also contains the main 'onDrawFrame' function which can be called
//			to force a re-render of the screen

class PiGameRenderer extends BroadcastReceiver implements GLSurfaceView.Renderer, SensorListener {
	/**
	 * Counts surface changes that reached the native resize; every one after the first requests a
	 * hardware resource reload.
	 */
	static int m_SurfaceCreatedCount = 0;
	/**
	 * True while the downloader is running after the first surface; frames then only clear to
	 * black.
	 */
	static Boolean m_Downloading = false;
	/**
	 * Guards onDestroy so the receiver is unregistered only once.
	 */
	static Boolean m_ReceiverRegistered = false;
	private PiGame m_Context;
	/**
	 * GL handle from the latest frame, reused by the no-argument onDrawFrame.
	 */
	private GL10 m_LastGl;
	private Boolean m_ScreenOff = false;
	/**
	 * When 1, the next frame passes 1 to nativeRender and resets it to 0.
	 */
	private int m_ReloadHardwareResources = 0;
	/**
	 * One-shot flag copied into the next frame's nativeRender call, then cleared.
	 */
	boolean m_NeedToSendReturnFromOfferWallEvent = false;

	// SENSOR STUFF
	SensorManager m_SensorManager = null;
	/**
	 * Latest accelerometer reading in units of g, written by the sensor callback and read by the
	 * render thread.
	 */
	private float m_SensorX;
	private float m_SensorY;
	private float m_SensorZ;
	
	int 		m_Width = 0;
	int 		m_Height = 0;
	/**
	 * Updated in place by onSurfaceChanged.
	 */
	Resolution 	m_TexturePackResolution = new Resolution();		// texture pack resolution chosen for the current screen
	
	// Native functions
	private static Boolean m_Initialised = false;
	private static native void nativeInitFileName(String assetPath, String dataPath, String dataDir, int resolutionX, int resolutionY, int assetResolutionX, int assetResolutionY);
	private static native void nativeInitFileHandle(String assetPath, String dataPath, String dataDir, FileDescriptor[] wadFileDescriptors, int wadFileDescriptorCount, long startOffset, long length, int resolutionX, int resolutionY, int assetResolutionX, int assetResolutionY);
	private static native void nativeResize(int width, int height);
	private static native void nativeRender(int result, float x, float y, float z, int sendReturnFromOfferWallEvent, int sleepRequested, int resumeRequested);
	public static native void nativeDestroy();
	private static native void nativeSetLoadingScreen(String filename);
	
	public Boolean IsLockScreenUp() {
		return m_ScreenOff;
	}
	
	public PiGameRenderer(PiGame context) {
		// The flag is static, so resetting it here makes a new renderer initialise native code
		// again on its first accepted surface change.
		m_Initialised = false;
		m_Context = context;
		m_NeedToSendReturnFromOfferWallEvent = false;

		// Setup a filter for the screen turning off and the user unlocking it
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
        m_Context.registerReceiver(this, filter);
		m_ReceiverRegistered = true;
		
        // Setup our sensor
        m_SensorManager = (SensorManager) m_Context.getSystemService(Context.SENSOR_SERVICE);
        // Fastest delivery keeps the per-frame sensor values as fresh as possible.
        m_SensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	/**
	 * Takes effect on the next frame, which clears the request after passing it on.
	 */
	public void RequestReloadHardwareResources() {
		m_ReloadHardwareResources = 1;
	}
	
	// Sensor
	public void onSensorChanged(int sensor, float[] values) {
		// Scale the readings to units of g (9.80665)
		m_SensorX = (values[0] / SensorManager.STANDARD_GRAVITY);
		m_SensorY = (values[1] / SensorManager.STANDARD_GRAVITY);
		m_SensorZ = (values[2] / SensorManager.STANDARD_GRAVITY);
	}

	public void onAccuracyChanged(int sensor, int accuracy) {
		// do nothing
	}
	
	// Screen off
	public void onDestroy() {
		// Unregistering a receiver that is not registered throws, hence the flag.
		if (m_ReceiverRegistered) {
			m_Context.unregisterReceiver(this);
			m_ReceiverRegistered = false;
		}
	}
	
	public void onReceive(Context context, Intent intent) {
        // Only ACTION_USER_PRESENT, sent on unlock, clears the flag; the screen turning back on
        // alone does not.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
           m_ScreenOff = true;
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
           m_ScreenOff = false;
        }
     }
	// Screen rendering
	public void onDrawFrame() {
		// Renders with the last frame's GL handle, which stays null until the first frame has run.
		onDrawFrame(m_LastGl);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    Log.e("PiGameActivity", "onSurfaceCreated");
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Ascertain the best texture pack
		if (m_Context.ScreenDimensionsMatchResourceOrientation(width, height)) {
			Resolution textureResolution = PiGameHelper.AscertainBestTexturePack(m_Context, width, height);
			m_TexturePackResolution.Width = textureResolution.Width;
			m_TexturePackResolution.Height = textureResolution.Height;
			
	    	m_Width = width;
	    	m_Height = height;
	    	Log.i("PiGameActivity", "Texture pack: " + textureResolution.Width + "," + textureResolution.Height);
	    	Log.i("PiGameActivity", "Screen resol: " + m_Width + "," + m_Height);
	    	
			if (m_Context.ShouldUseDownloader() && m_SurfaceCreatedCount == 0) {
				boolean downloadRequired = DownloaderActivity.downloadRequired(m_Context.GetConfigVersion(), m_Context.GetDataPath());
				if (downloadRequired) {
					m_Downloading = true;
					Message msg = new Message();
					msg.arg1 = PiGameHelper.kMsgSurfaceResizedForFirstTime;
					// Packs width into the high 16 bits and height into the low 16: 1280 by 720
					// gives 0x050002D0.
					msg.arg2 = (textureResolution.Width << 16) | textureResolution.Height;
					m_Context.m_Handler.sendMessage(msg);
					// Sets the viewport so that the black clear during downloading fills the
					// screen.
					gl.glViewport(0, 0, width, height);
				} else {
					m_Downloading = false;
				}
			} else {
				m_Downloading = false;
			}

			// Resizing and initialisation run only when no download is holding the app.
			if (!m_Context.ShouldUseDownloader() || !m_Downloading) {
				++m_SurfaceCreatedCount;
				// The first accepted change makes the count 1; a second makes it 2 and requests a
				// reload.
				if (m_SurfaceCreatedCount > 1) {
					m_ReloadHardwareResources = 1;
				}
				gl.glViewport(0, 0, width, height);
				
				nativeResize(width, height);
	
				// Initialise
				if (!m_Initialised) {
					Vector<String> extraWadFiles = new Vector<String>();
					// With the downloader an existing Assets.wad joins the extra wads; without it
					// the file is deleted.
					File additionalAssetsWadFile = new File(m_Context.GetDataPath(), "/Assets.wad");
					if (additionalAssetsWadFile.exists()) {
						if (m_Context.ShouldUseDownloader()) {
							extraWadFiles.add(additionalAssetsWadFile.getAbsolutePath());
						} else {
							additionalAssetsWadFile.delete();
						}
					}
					
					int wadFileNumber = 0;
					while (true) {
						// Probes Update_00.wad, Update_01.wad and so on, stopping at the first
						// missing file or after Update_63.wad.
						String wadFileName = String.format("%s/Update_%02d.wad", m_Context.GetDataPath(), wadFileNumber++);
	                    File wadFile = new File(wadFileName);
	                    if (!wadFile.exists()) {
	                    	break;
	                    }
						if (m_Context.ShouldUseDownloader()) {
							extraWadFiles.add(wadFileName);
						} else {
	                    	wadFile.delete();
						}
	                    
	                    if (wadFileNumber == 64) {
	                    	break;
	                    }
					}

					// When the asset wad is packaged as a raw resource, sound effects and music
					// each get their own descriptor for it as well as the extra wads.
					if (m_Context.m_AssetWadFileSize > 0) {
						m_Context.m_AssetWadFileDescriptorMusic = m_Context.getResources().openRawResourceFd(m_Context.GetResourceRawAssets());
						m_Context.m_AssetWadFileDescriptorSfx = m_Context.getResources().openRawResourceFd(m_Context.GetResourceRawAssets());
						m_Context.m_sfxSystem.ClassInit(m_Context.m_AssetWadFileDescriptorSfx, extraWadFiles);
						m_Context.m_musicSystem.ClassInit(m_Context.m_AssetWadFileDescriptorMusic, extraWadFiles);
					} else {
						m_Context.m_sfxSystem.ClassInit(extraWadFiles);
						m_Context.m_musicSystem.ClassInit(extraWadFiles);
					}
					
					if (m_Context.m_AssetWadFileSize > 0) {
						// Opens 16 separate descriptors onto the same raw resource and hands them
						// to native code with the wad's start offset and size.
						int count = 16;
			            AssetFileDescriptor fileDescriptors[] = new AssetFileDescriptor[count];
			            FileDescriptor wadFileDescriptors[] = new FileDescriptor[count];
			            for (int i = 0; i < count; ++i) {
			            	fileDescriptors[i] = m_Context.getResources().openRawResourceFd(m_Context.GetResourceRawAssets());
			                wadFileDescriptors[i] = fileDescriptors[i].getFileDescriptor();
			            }
						// In portrait the asset resolution is passed with width and height
						// swapped.
						nativeInitFileHandle(m_Context.GetProjectName(), m_Context.GetDataPath(), m_Context.getApplicationContext().getApplicationInfo().dataDir, wadFileDescriptors, count, m_Context.m_AssetWadFileStartPosition, m_Context.m_AssetWadFileSize, width, height, m_Context.IsPortrait() ? textureResolution.Height : textureResolution.Width, m_Context.IsPortrait() ? textureResolution.Width : textureResolution.Height);
					} else {
						nativeInitFileName(m_Context.GetProjectName(), m_Context.GetDataPath(), m_Context.getApplicationContext().getApplicationInfo().dataDir, width, height, m_Context.IsPortrait() ? textureResolution.Height : textureResolution.Width, m_Context.IsPortrait() ? textureResolution.Width : textureResolution.Height);
					}
					nativeSetLoadingScreen(m_Context.GetLoadingScreenFilename());
					m_Initialised = true;
				}
			}
		}
	}
	
    public void onDrawFrame(GL10 gl) {
    	try {
	    	// Wait for anything going on to end
    		m_Context.m_InDrawFunction.acquire();

    		// Do this first so that the device gets filled with black anyway if we
    		// happen to jump out early below
    		m_LastGl = gl;
    		
	    	// If downloading, just clear black, waste of valuable power drawing anything else
			if (m_Context.ShouldUseDownloader() && m_Downloading) {
				gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				return;
			}
			
	    	// Make sure if there has been an error with the resource in question, not to render anything (like a huge screen)
			if (!m_Context.ScreenDimensionsMatchResourceOrientation(m_Width, m_Height)) {
				return;
			}
	    	
	    	// Check for the sleep request
	    	Boolean sleepRequested = false;
	    	Boolean resumeRequested = false;
	    	// At most one of sleep or resume is consumed per frame, with sleep checked first; a
	    	// pending resume waits for a later frame.
	    	if (m_Context.m_SleepSignal.tryAcquire()) {
	    		sleepRequested = true;
    		} else if (m_Context.m_ResumeSignal.tryAcquire()) {
		    	resumeRequested = true;
	    	}
	    	
    		// Check for the 'return from offer wall' request
    		boolean sendReturnFromOfferWallEvent = m_NeedToSendReturnFromOfferWallEvent;
    		if (m_NeedToSendReturnFromOfferWallEvent) {
    			m_NeedToSendReturnFromOfferWallEvent = false;
    		}
    		
	    	if (m_ReloadHardwareResources == 1 && m_Context.ScreenDimensionsMatchResourceOrientation(m_Width, m_Height)) {
				// A first argument of 1 asks native code to reload hardware resources this frame.
				nativeRender(1, m_SensorX, m_SensorY, m_SensorZ, (sendReturnFromOfferWallEvent) ? 1 : 0, (sleepRequested) ? 1 : 0, (resumeRequested) ? 1 : 0);
				m_ReloadHardwareResources = 0;
			} else {
				nativeRender(0, m_SensorX, m_SensorY, m_SensorZ, (sendReturnFromOfferWallEvent) ? 1 : 0, (sleepRequested) ? 1 : 0, (resumeRequested) ? 1 : 0);
			}
	    	
	    	// If a sleep request was requested, then now we can release that we have done so
	    	if (sleepRequested) {
	    		// Signalled only after nativeRender has run with the request flag set.
	    		m_Context.m_SleepProcessed.release();
    		} else if (resumeRequested) {
		    	m_Context.m_ResumeProcessed.release();
	    	}
    	} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
    		// Let anything waiting now execute
    		m_Context.m_InDrawFunction.release();
    	}
    }
}
