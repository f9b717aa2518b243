package com.qualario.pigame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

///////////////////////////////////////////////////////
// SUMMARY:
// - interface with the Android system
// - root of extension classes
public abstract class PiGame
extends Activity
{
  /**
   * Each subclass supplies these app-specific values; onCreate and m_Handler call them, so none
   * may depend on state that onCreate sets up later.
   */
  public abstract String GetAppTitle();
  public abstract int GetIcon();
  public abstract String GetLoadingScreenFilename();
  /**
   * Raw resource id of the asset WAD that onCreate opens and keeps open for later reads at
   * offsets.
   */
  public abstract int GetResourceRawAssets();

  public abstract String GetProjectName();
  public abstract int GetResourceRawResolutionList();
  /**
   * Prefix of the downloader config id. m_Handler appends the chosen resolution and a fixed suffix
   * to it.
   */
  public abstract String GetFileConfigUrl();
  public abstract String GetDataPath();

  public abstract ArrayList<Resolution> GetDownloaderResolutionList();
  public abstract String GetConfigVersion();
  /**
   * This is a boxed Boolean that m_Handler unboxes, so returning null throws NullPointerException
   * there.
   */
  public abstract Boolean ShouldUseDownloader();
  public abstract ArrayList<String> GetSafeFiles();

  /**
   * These do nothing by default, so subclasses without an ad view need not override them.
   */
  public void GamevilShowAdViewDefault( ) { }
  public void GamevilShowAdViewInGame( ) { }
  public void GamevilHideAdView( ) { }

  // Semaphore used to notify the renderer thread that it's
  // time for it to freeze. (Then to unfreeze.)
  public final Semaphore m_SleepSignal = new Semaphore(1);
  /**
   * These four start with one permit each, and onCreate takes it, so they begin empty. A release()
   * is needed before the matching acquire() can return.
   */
  public final Semaphore m_SleepProcessed = new Semaphore(1);
  public final Semaphore m_ResumeSignal = new Semaphore(1);
  public final Semaphore m_ResumeProcessed = new Semaphore(1);
  /**
   * onCreate never acquires this one, so it keeps its single permit.
   */
  public final Semaphore m_InDrawFunction = new Semaphore(1);

  // Variables used to retrieve assets from the .apk
  public AssetFileDescriptor m_AssetWadFileDescriptor;
  public AssetFileDescriptor m_AssetWadFileDescriptorSfx;
  public AssetFileDescriptor m_AssetWadFileDescriptorMusic;
  /**
   * The long offset and length are cast to int, so both are only right below 2^31 bytes.
   */
  public int m_AssetWadFileStartPosition;
  public int m_AssetWadFileSize;

  // Reference my GL surface class
  public PiGameGLSurface m_GLSurface;

  public String USER_AGENT = "Android";

  // Now member objects:
  public PiGameSfx m_sfxSystem;
  public PiGameMusic m_musicSystem;
  public PiGameAnalytics m_analyticsSystem;
  public PiGameOnline m_onlineSystem;
  public PiGameNativeGui m_nativeGuiSystem;

  // Handle connection changes with the BroadcastReceiver
  private boolean m_ConnectionReceiverRegistered = false;
  /**
   * A missing EXTRA_NO_CONNECTIVITY counts as connected. onReceive calls m_onlineSystem, so that
   * object must exist before the receiver is registered.
   */
  private BroadcastReceiver m_ConnectionReceiver = new BroadcastReceiver()
  {
    @Override public void onReceive( Context context, Intent intent )
    {
      boolean nodata = intent.getBooleanExtra( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
      m_ConnectedToInternet = ( !nodata );

      // Let all dependent systems know about the new state.
      m_onlineSystem.OnInternetConnectionChange( m_ConnectedToInternet );
    }
  };

  /**
   * These point to the most recently created instance. onCreate sets them first, and onDestroy
   * does not clear them.
   */
  static Activity m_Activity;
  static PiGame  m_Context;
  public static Activity GetActivity  ( ) { return m_Activity; }
  public static PiGame  GetContext    ( ) { return m_Context;  }

  /**
   * This handler is built during construction on the main thread, so its messages are handled on
   * the main thread.
   */
  public Handler m_Handler = new Handler( )
   {
     @Override public void handleMessage( Message msg )
     {
       // Triggered upon first surfaceChanged call (arg1 == 1).
       // The purpose is to take control of the main thread here
       // for downloading data. Since this function is executed on
       // the main thread, no other work is being done.
       if ( msg.arg1 == PiGameHelper.kMsgSurfaceResizedForFirstTime )
       {
         // arg2 packs the surface width in the high 16 bits and the height in the low 16 bits.
         int    sw = ( msg.arg2 & 0xffff0000 ) >> 16;
         // For example, arg2 0x032001E0 gives sw 800 and sh 480. The width is only right up to
         // 32767, because >> carries the sign bit down.
         int    sh = ( msg.arg2 & 0x0000ffff );
         Log.e( "PiGameActivity", "handleMessage - kMsgSurfaceResizedForFirstTime : " + sw + "x" + sh );

         // Use downloader!
         Resolution targetResolution = PiGameHelper.AscertainBestTexturePack( PiGame.GetContext(), sw, sh );
         // For example, a 1280x720 pick gives the prefix followed by
         // "1280x720_download_update_00.config".
         String    uniqueId         = GetFileConfigUrl() + targetResolution.Width + "x" + targetResolution.Height + "_download_update_00.config";
         
         // Do some check here to know if the necessary resolutions and versions are present.
         // And if they are not all here, then either download them or show a message explaining
         // that they are not available.
         Log.d( "DemoActivity", "Checking if required resources are available..." );
         // Because && short-circuits, ensureDownloaded runs only when the downloader is enabled. A
         // true result finishes this activity, and false lets the game continue.
         if ( ShouldUseDownloader( )  &&  ( DownloaderActivity.ensureDownloaded( m_Context, getString( R.string.app_name ), uniqueId, GetConfigVersion(), GetDataPath(), USER_AGENT, GetSafeFiles( ) ) == true ) )
         {
           // Download hasn't finished or is still not launched, we don't want to display anything, stop the activity.
           Log.d( "DemoActivity", "Available, downloader launched, returning from main application..." );
           finish( );
         }
       }
     }
   };

  /**
   * Landscape needs width > height and portrait needs height > width. Square sizes and undefined
   * orientation give false. For example, 800x480 passes in landscape, while 480x800 fails.
   */
  Boolean ScreenDimensionsMatchResourceOrientation( int width, int height )
  {
    Boolean ret = true;

    final int orientation = getResources( ).getConfiguration( ).orientation;
    if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
    {
      if ( width <= height )
        ret = false;
    }
    else if ( orientation == Configuration.ORIENTATION_PORTRAIT )
    {
      if ( height <= width )
        ret = false;
    }
    else
    {
      ret = false;
    }

    return ( ret );
  }

  Boolean IsPortrait( )
  {
    return getResources( ).getConfiguration( ).orientation == Configuration.ORIENTATION_PORTRAIT;
  }
  
  // Overridable methods
  public String GetFacebookApplicationId( )
  {
    // Keys default to null and the ShouldUse flags default to false, so each service stays off
    // until a subclass overrides both its flag and its keys.
    return null;
  }
  
  public String GetTapJoyAppId( )
  {
    return null;
  }
  
  public String GetTapJoySecretKey( )
  {
    return null;
  }
  
  public String GetFlurryKey( )
  {
    return null;
  }
  
  public String GetLocalyticsKey( )
  {
    return null;
  }
  
  public String GetScoreloopSecret( )
  {
    return null;
  }
  
  public String GetGoogleAnalyticsKey( )
  {
    return null;
  }
  
  public String GetTwitterConsumerKey( )
  {
    return null;
  }
  
  public String GetTwitterConsumerSecret( )
  {
    return null;
  }
  
  public boolean ShouldUseFacebook( )
  {
    return false;
  }
  
  public boolean ShouldUseFlurry( )
  {
    return false;
  }
  
  public boolean ShouldUseLocalytics( )
  {
    return false;
  }
  
  public boolean ShouldUseGoogleAnalytics( )
  {
    return false;
  }
  
  public boolean ShouldUseScoreloop( )
  {
    return false;
  }
  
  public boolean ShouldUseTapJoy( )
  {
    return false;
  }
  
  public boolean ShouldUseTwitter( )
  {
    return false;
  }
  
  public boolean ShouldUseGamevil( )
  {
    return false;
  }
  
  /**
   * This is only delivered for changes the manifest lists in configChanges. Any other change
   * recreates the activity and runs onCreate again.
   */
  @Override
  public void onConfigurationChanged( Configuration newConfig )
  {
    super.onConfigurationChanged( newConfig );
  }

  /**
   * This stays false until the end of the first onResume, so the hardware reload is skipped right
   * after onCreate.
   */
  private Boolean m_IsInitialised = false;

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );
    Log.e( "PiGame", "onActivityResult" );
    m_onlineSystem.OnActivityResult( requestCode, resultCode, data );
  }

  // BEGIN activity lifecycle overrides
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    // The statics are set before super.onCreate so that GetContext is valid for everything that
    // follows.
    m_Context = this;
    m_Activity = this;
    Log.e( "PiGameActivity", "onCreate ( )" );
    super.onCreate( savedInstanceState );
    try
    {
      m_SleepSignal.acquire( );
      m_SleepProcessed.acquire( );
      m_ResumeSignal.acquire( );
      m_ResumeProcessed.acquire( );
    }
    catch ( InterruptedException e )
    {
      // After an interrupt, some semaphores may keep their permit, and a later acquire on them
      // then returns without waiting.
      e.printStackTrace( );
    }

    //** Hide the title bar
    requestWindowFeature( Window.FEATURE_NO_TITLE );

    //** Enable full screen
    int fullScreenFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    getWindow( ).setFlags( fullScreenFlags, fullScreenFlags );

    // Open the .WAD file to retrieve data at various offsets later.
    m_AssetWadFileDescriptor = getResources( ).openRawResourceFd( GetResourceRawAssets( ) );
    m_AssetWadFileStartPosition = (int)m_AssetWadFileDescriptor.getStartOffset( );
    m_AssetWadFileSize = (int)m_AssetWadFileDescriptor.getLength( );

    // Time to create the renderer object itself. Re-uses the old renderer if possible.
    if ( m_GLSurface == null )
    {
      m_GLSurface = new PiGameGLSurface( this );
      m_GLSurface.requestFocus( );
      m_GLSurface.setId( 1 );
    }
    if ( ShouldUseGamevil( ) )
    {
      // The GL surface goes inside flayout, and FrameNews is raised above it and given focus.
      setContentView( R.layout.news_main );
      FrameLayout fl = findViewById( R.id.flayout );
      fl.addView( m_GLSurface );
      FrameLayout newsView = findViewById( R.id.FrameNews );
      newsView.bringToFront( );
      newsView.requestFocus( );
    }
    else
    {
      setContentView( m_GLSurface );
    }
    
    // Also create the directory where the game will be able to store
    // some files, such as drawables.
    File piGameDir = new File( GetDataPath( ), "" );
    // The result is ignored, and a directory that already exists is fine.
    piGameDir.mkdirs( );

    // Create the system objects.
    m_sfxSystem = new PiGameSfx( );
    m_musicSystem = new PiGameMusic( );
    m_onlineSystem = new PiGameOnline( );
    m_onlineSystem.OnCreate( this, savedInstanceState );
    registerReceiver( m_ConnectionReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
    m_ConnectionReceiverRegistered = true;
    
    m_analyticsSystem = new PiGameAnalytics( );
    // This must precede the event below, which relies on ClassInit having set m_Context.
    m_analyticsSystem.ClassInit( m_Context );

    // A nonzero result is reported as "Yes", and zero as "No".
    m_analyticsSystem.FromNativeSendEvent( "MarketInstalled", "Answer", m_onlineSystem.FromNativeIsMarketInstalled( ) != 0 ? "Yes" : "No" );
    
    m_nativeGuiSystem = new PiGameNativeGui( this );
    
    m_onlineSystem.OnInitialise( );
  }

  @Override
  protected void onDestroy( )
  {
    Log.e( "PiGameActivity", "onDestroy" );
    super.onDestroy( );
    
    // FIXME: Make deactivating/destroying what's created be systematic.
    
    // FIXME: Use Activity's unchangeable context somehow?
    if ( m_GLSurface != null && m_GLSurface.m_Renderer != null )
    {
      // Native teardown runs only while a renderer exists. Nulling the renderer keeps a second
      // pass from calling nativeDestroy again, so its screen receiver is unregistered first.
      PiGameRenderer.nativeDestroy( );
      m_GLSurface.m_Renderer.onDestroy( );
      m_GLSurface.m_Renderer = null;
    }

    // FIXME: Call destroy methods on all member objects.
    if ( m_musicSystem != null )
    {
      m_musicSystem.ClassDestroy( this );
      m_musicSystem = null;
    }

    if ( m_sfxSystem != null )
    {
      m_sfxSystem.ClassDestroy( );
      m_sfxSystem = null;
    }

    if ( m_GLSurface != null )
    {
      m_GLSurface.onDestroy( );
      m_GLSurface = null;
    }
    
    // This flag prevents a second unregisterReceiver call, which would throw
    // IllegalArgumentException.
    if ( m_ConnectionReceiverRegistered )
    {
      unregisterReceiver( m_ConnectionReceiver );
      m_ConnectionReceiverRegistered = false;
    }
    
    if ( m_onlineSystem != null )
    {
      m_onlineSystem.OnDestroy( );
    }

    // The wad descriptors opened for this instance are closed with it; the sound ones exist
    // only once a surface has initialised the engine.
    try
    {
      m_AssetWadFileDescriptor.close( );
      if ( m_AssetWadFileDescriptorSfx != null ) m_AssetWadFileDescriptorSfx.close( );
      if ( m_AssetWadFileDescriptorMusic != null ) m_AssetWadFileDescriptorMusic.close( );
    }
    catch ( IOException e )
    {
      e.printStackTrace( );
    }

    finish( );
  }

  @Override
  protected void onNewIntent( Intent intent )
  {
    super.onNewIntent( intent );
    m_onlineSystem.OnNewIntent( intent );
  }

  private  boolean m_ConnectedToInternet = false;

  @Override
  protected void onPause( )
  {
    Log.e( "PiGameActivity", "onPause" );
    
    m_analyticsSystem.OnPause( );

    super.onPause( );

    m_onlineSystem.FromNativeSetUiState( PiGameOnline.UI_STATUS_BACKGROUND );
    
    // Cut the renderer thread when we get onPause
    if ( m_GLSurface != null && m_GLSurface.m_Renderer != null )
    {
      // While downloading, no sleep handshake happens and the semaphores are left untouched.
      if ( PiGameRenderer.m_Downloading == false )
      {
        m_SleepSignal.release( );
        try
        {
          // The signal is released before this direct call, so the call can already find it. The
          // main thread then blocks until m_SleepProcessed gets a permit.
          m_GLSurface.m_Renderer.onDrawFrame( );
          m_SleepProcessed.acquire( );
        }
        catch ( InterruptedException e )
        {
          e.printStackTrace( );
        }
      }
    }

    // FIXME: Not really thread safe, is it?
    m_musicSystem.OnPause( );
    m_sfxSystem.OnPause( );

    if ( m_GLSurface != null )
    {
      m_GLSurface.onPause( );
    }
  }

  @Override
  protected void onRestart( )
  {
    Log.e( "PiGameActivity", "onRestart" );
    super.onRestart( );
  }
  
  @Override
  protected void onResume( )
  {
    Log.e( "PiGameActivity", "onResume" );
    // This is false on the resume that directly follows onCreate.
    if ( m_IsInitialised )
    {
      // Coming back from a pause: ask the surface to reload its hardware resources.
      m_GLSurface.RequestReloadHardwareResources( );
    }
    super.onResume( );
    m_analyticsSystem.OnResume( );

    m_GLSurface.onResume( );
    m_sfxSystem.OnResume( );
    m_musicSystem.OnResume( );
    m_onlineSystem.OnResume( );
    // Resume the renderer thread (thread lock) when we get onResume
    if ( m_GLSurface != null && m_GLSurface.m_Renderer != null )
    {
      if ( PiGameRenderer.m_Downloading == false )
      {
        // The resume handshake runs only when the stored size fits the current orientation.
        // Otherwise m_ResumeSignal is not released here.
        if ( m_Context.ScreenDimensionsMatchResourceOrientation( m_GLSurface.m_Renderer.m_Width, m_GLSurface.m_Renderer.m_Height ) )
        {
          m_ResumeSignal.release( );
          try
          {
            m_GLSurface.m_Renderer.onDrawFrame( );
            m_ResumeProcessed.acquire( );
          }
          catch ( InterruptedException e )
          {
            e.printStackTrace( );
          }
        }
      }
    }

    m_IsInitialised = true;
  }

  @Override
  protected void onStart( )
  {
    Log.e( "PiGameActivity", "onStart" );
    super.onStart( );
    m_onlineSystem.OnStart( );
  }

  @Override
  protected void onStop( )
  {
    Log.e( "PiGameActivity", "onStop" );
    super.onStop( );
    m_onlineSystem.OnStop( );
  }

  // END activity lifecycle overrides

}
