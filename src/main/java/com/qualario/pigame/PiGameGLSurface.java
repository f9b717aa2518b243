package com.qualario.pigame;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

//---------------------------------------------------------------

//This class represents the Android view; it processes input and passes it on to the
//native code. The majority of the code in this class are actually callbacks
//that inform the class when certain events are required to occur.

//---------------------------------------------------------------

//members used only from native code would otherwise be reported as unused
@SuppressWarnings("unused")

class PiGameGLSurface extends GLSurfaceView {	
	PiGameRenderer m_Renderer;
	private PiGame m_Context;
	
	//constructor
	public PiGameGLSurface(PiGame context) {
		super(context);
		
		// Focus in touch mode lets the view keep receiving key events, so the menu and back
		// handling below still runs after the screen has been touched.
		setDebugFlags(0);
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		// Tries depth 24, then 16, then 32, then any config, all with 8-bit RGB and no alpha or
		// stencil. The first request that yields a config wins, so 32-bit depth is asked for only
		// when 24 and 16 both fail.
		setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser(){
			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display){
				int[] configSpec24 = {
				        EGL10.EGL_RED_SIZE, 		8,
				        EGL10.EGL_GREEN_SIZE, 		8,
				        EGL10.EGL_BLUE_SIZE, 		8,
				        EGL10.EGL_ALPHA_SIZE, 		0,
				        EGL10.EGL_DEPTH_SIZE,		24,
				        EGL10.EGL_STENCIL_SIZE,		0,
				        EGL10.EGL_NONE
				};
				EGLConfig[] configs = new EGLConfig[1];
				int[] numConfig = new int[1];
				// With a capacity of 1, at most one config comes back, and numConfig[0] holds 0 or
				// 1.
				egl.eglChooseConfig(display, configSpec24, configs, 1, numConfig);
				if (numConfig[0] == 1) {
					return configs[0];
				}else{
					int[] configSpec16 = {
					        EGL10.EGL_RED_SIZE, 		8,
					        EGL10.EGL_GREEN_SIZE, 		8,
					        EGL10.EGL_BLUE_SIZE, 		8,
					        EGL10.EGL_ALPHA_SIZE, 		0,
					        EGL10.EGL_DEPTH_SIZE,		16,
					        EGL10.EGL_STENCIL_SIZE,		0,
					        EGL10.EGL_NONE
					};
					// Fresh arrays for each attempt, so the count tested is the one from this
					// request.
					configs = new EGLConfig[1];
					numConfig = new int[1];
					egl.eglChooseConfig(display, configSpec16, configs, 1, numConfig);
					if (numConfig[0] == 1) {
						return configs[0];
					}else{
						int[] configSpec32 = {
						        EGL10.EGL_RED_SIZE, 		8,
						        EGL10.EGL_GREEN_SIZE, 		8,
						        EGL10.EGL_BLUE_SIZE, 		8,
						        EGL10.EGL_ALPHA_SIZE, 		0,
						        EGL10.EGL_DEPTH_SIZE,		32,
						        EGL10.EGL_STENCIL_SIZE,		0,
						        EGL10.EGL_NONE
						};
						configs = new EGLConfig[1];
						numConfig = new int[1];
						egl.eglChooseConfig(display, configSpec32, configs, 1, numConfig);
						if (numConfig[0] == 1) {
							return configs[0];
						}else{
							//auto (no depth, whatever is default)
							int[] configSpecAny = {
									EGL10.EGL_NONE
							};
							configs = new EGLConfig[1];
							numConfig = new int[1];
							egl.eglChooseConfig(display, configSpecAny, configs, 1, numConfig);
							if (numConfig[0] == 1) {
								return configs[0];
							}else{
								//this *REALLY* shouldn't happen... we just don't have any valid configs available.
								Log.e("PiGame", "No valid GL configuratiosn found");
								return configs[0]; //nothing was chosen, so this element is null
							}
						}
					}
				}
			}
		});
		
		//back buffer is a 32bit color display
		getHolder().setFormat(PixelFormat.RGBA_8888);
		
		//set our renderer
		m_Renderer = new PiGameRenderer(context);
		// GLSurfaceView requires the config chooser to be set before setRenderer, which starts the
		// rendering thread, so keep this call after the setup above.
		setRenderer(m_Renderer);
		
		//get a reference to our activity
		m_Context = context;
	}
	
	//function that requests all hardware OpenGL resources to be reloaded
	public void RequestReloadHardwareResources(){		
		m_Renderer.RequestReloadHardwareResources();
	}
	
	//function that is called when the view is going to be destroyed
	public void onDestroy(){
		//tell our rendered we're destroying, if it exists
		if(m_Renderer!=null){
			m_Renderer.onDestroy();
		}
	}
	
	//this function is called when a key is pushed down
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//if the key pressed was the menu and it's new, send the proper event
		if(keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount()==0) {
			//queue our event
			nativeMenuEvent(1);
			
			//all menu events are consumed
			return true;
		}
		
		//if the key pressed was the back and it's new, send the app to the background
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
			//send our app to the background
			m_Context.moveTaskToBack(true);
			
			//all back events are consumed
			return true;
		}
		
		//if we're here, the call processed nothing completely, so call parent
		return super.onKeyDown(keyCode, event);
	}
	
	//this function is called when a key is released
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		//if the key released was the menu, send the proper event
		if(keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount()==0) {
			//queue our event
			nativeMenuEvent(0);
			
			//all menu events are consumed
			return true;
		}
		
		//if we're here, the call processed nothing completely, so call parent
		return super.onKeyUp(keyCode, event);
	}
	
	//this events gets called when the activity is paused
	public void onPause() {
		//pass the message down
		super.onPause();
	}
	
	//this function is called when the activity is resumed
	public void onResume() {
		//pass the message down
		super.onResume();
	}
	
	//these events get called when a operator touches a touch screen device
	public boolean onTouchEvent(MotionEvent event) {
		//get the event type
		int eventType = event.getAction();
		
		//process our enumertion state
		int action = 0;
		// At most one flag is set per event. ACTION_MOVE, ACTION_CANCEL and any other action leave
		// all four false and are reported as motion.
		boolean fingerdown = false, fingerup = false, fingerpointerdown = false, fingerpointerup = false;
		// The mask removes the pointer index bits that POINTER_DOWN and POINTER_UP carry.
		switch(eventType & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				fingerdown = true;
				break;
			case MotionEvent.ACTION_UP:
				fingerup = true;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				fingerpointerdown = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				fingerpointerup = true;
				break;
		}
		
		// Build.VERSION.SDK is a string, hence parseInt. The multi-pointer MotionEvent methods
		// exist from API level 5.
		if(Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.ECLAIR){ //Integer.parseInt(Build.VERSION.SDK) will get the current SDK version as an integer make sure it equals 5 or higher.
		    //Do Multi-Touch
		    //Touch pressed event
		    action = eventType >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		    int pointerCount = event.getPointerCount();
			// iterate through all pointers
			for (int index=0; index < pointerCount; index++)
			{
				//get our id/x/y
				int id = event.getPointerId(index);
				float x = event.getX(index);
				float y = event.getY(index);
				
				//if we were pressed, pressed!
				if(fingerdown || ((action == index) && fingerpointerdown))
				{
					// Every pointer in the event is reported on each call. On ACTION_DOWN or
					// ACTION_UP all pointers are reported as down or up, on POINTER_DOWN or
					// POINTER_UP only the matching pointer is, and the rest are reported as
					// motion.
					nativeFingerDown(x, y, id);
				}

				//if we were released, released!
				else if(fingerup || ((action == index) && fingerpointerup) )
				{
					nativeFingerUp(x, y, id);
				}

				//otherwise, it's a motion
				else
				{
					nativeFingerMotion(x, y, id);
				}
			}
		}else{
			//Singletouch fallback for different android version
			if(fingerdown || fingerpointerdown)
			{
				// There is only one finger, with id 0: a second finger going down or up is
				// reported as if the single finger did.
				nativeFingerDown(event.getX(), event.getY(), 0);
			}
			else if(fingerup || fingerpointerup) 
			{
				nativeFingerUp(event.getX(), event.getY(), 0);
			}
			else {
				nativeFingerMotion(event.getX(), event.getY(), 0);
			}
		}
		
		//event processed completely
		return true;
	}
	
	//this function gets called when the window is focused (or not focused)
	public void onWindowFocusChanged(boolean hasFocus) {
		//pass it up
		super.onWindowFocusChanged(hasFocus);
		
		//if the online system isn't NULL, inform it of our focus
		if(m_Context.m_onlineSystem!=null){
			//if we have an offer wall launched, inform our renderer
			if(m_Context.m_onlineSystem.HasOfferWallBeenLaunched()){
				// Set on every focus change, gained or lost, while an offer wall is reported
				// launched, and before the online system hears of the change.
				m_Renderer.m_NeedToSendReturnFromOfferWallEvent = true;
			}
			
			//inform our online system of the focus change
			m_Context.m_onlineSystem.OnWindowFocusChanged(hasFocus);
		}
	}
	
	/// <summary>
	/// Functions below handle our C++ communication
	/// </summary>
	private static native void nativeMenuEvent(int state);
	/**
	 * x and y are pixels relative to this view, as MotionEvent getX and getY give them. id is the
	 * pointer id, always 0 on the single-touch path.
	 */
	private static native void nativeFingerDown(float x, float y, int id);
	private static native void nativeFingerUp(float x, float y, int id);
	private static native void nativeFingerMotion(float x, float y, int id);
	private static native void nativeSleep(int ms);
}
