package com.qualario.pigame;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.qualario.kamiretro.KamiRetro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

//---------------------------------------------------------------

//Starts KamiRetro under Robolectric, doing only the host's part: Android's lifecycle calls, the
//GL thread's surface and frames (landscape 800x480), a touch, a pause and a resume, then destroy.
//The engine stand-in prints each native call; any activity started is printed at the end.

//---------------------------------------------------------------

@RunWith(RobolectricTestRunner.class)
public class KamiRetroStart
{
	@Test
	public void start()
	{
		ShadowLog.stream = System.out;
		ActivityController<KamiRetro> controller = Robolectric.buildActivity(KamiRetro.class).create().start().resume();
		KamiRetro game = controller.get();
		PiGameRenderer renderer = game.m_GLSurface.m_Renderer;

		GL10 gl = Gl10StandIn.create();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		shadowOf(Looper.getMainLooper()).idle();
		for (int frame = 0; frame < 3; frame++)
		{
			renderer.onDrawFrame(gl);
		}

		game.m_GLSurface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 240, 0));
		game.m_GLSurface.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 400, 240, 0));
		controller.pause().resume();
		renderer.onDrawFrame(gl);
		controller.pause().stop().destroy();

		for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null;)
		{
			System.out.println("activity started: " + started.getComponent().getClassName() + " " + started.getExtras());
		}
		System.out.println("KamiRetro finishing: " + game.isFinishing());
	}
}
