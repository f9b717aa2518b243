/*
 * Robolectric tests that drive the game activity through lifecycle, surface, sensor, touch, key,
 * broadcast and dialog callbacks, and use EngineCallLog's record of native calls to check what
 * reaches the engine. startWithData launches the game, writes its data files and creates a
 * landscape 800x480 surface, which is when the engine is initialised. Most tests start from there;
 * the start-up, lock-screen and text-input tests need only a launch, and the portrait test stops
 * before the surface.
 */
package com.qualario.pigame;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.qualario.kamiretro.KamiRetro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest
{
	private ActivityController<KamiRetro> startWithData() throws Exception
	{
		ActivityController<KamiRetro> controller = Games.launch(KamiRetro.class);
		Games.writeData(controller.get());
		Games.surface(controller.get(), 800, 480);
		return controller;
	}

	private static Object[] args(String name)
	{
		// Arguments of the most recent recorded call with that name.
		return Games.last(name).args;
	}

	@Test
	public void startCreatesTheSystemsAndTheFullScreenGlView() throws Exception
	{
		KamiRetro game = Games.launch(KamiRetro.class).get();

		// The launch alone makes exactly these four native calls, in this order.
		assertEquals(Arrays.asList("nativeOnlineInit", "nativeIapInit", "nativeAnalyticsInit", "nativeNativeGuiInit"),
				Arrays.asList(EngineCallLog.calls().stream().map(call -> call.name).toArray()));
		assertTrue(((ViewGroup)game.findViewById(android.R.id.content)).getChildAt(0) instanceof PiGameGLSurface);
		assertTrue((game.getWindow().getAttributes().flags & 263680) == 263680);
		assertTrue(new File(game.GetDataPath()).isDirectory());
		assertTrue(game.m_AssetWadFileSize > 0);
		// A receiver for connectivity changes is registered at start.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(wrapper -> wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
	}

	@Test
	public void firstSurfaceWithDataInitialisesTheEngineWithTheWads() throws Exception
	{
		KamiRetro game = startWithData().get();

		assertEquals(Arrays.asList(800, 480), Arrays.asList(args("nativeResize")));
		Object[] init = args("nativeInitFileHandle");
		assertEquals("kamicrazyretro", init[0]);
		// Sixteen file descriptors are passed, and argument 4 repeats that count.
		assertEquals(16, ((FileDescriptor[])init[3]).length);
		// Arguments 4 to 10 are the count, the asset wad's start and size as longs, then the width
		// and height twice.
		assertEquals(Arrays.asList(16, (long)game.m_AssetWadFileStartPosition, (long)game.m_AssetWadFileSize, 800, 480, 800, 480),
				Arrays.asList(init).subList(4, 11));
		assertEquals("AndroidStuff.png", args("nativeSetLoadingScreen")[0]);
		assertEquals(1, Games.calls("nativeSfxInit").size());
		assertEquals(1, Games.calls("nativeMusicInit").size());
		// the sfx system reads index 1 from Update_00.wad
		assertNotEquals(-1, game.m_sfxSystem.FromNativeSfxLoad(1, 0, 4));
	}

	@Test
	public void surfacesThatDoNotFitTheOrientationInitialiseNothing() throws Exception
	{
		ActivityController<KamiRetro> controller = Games.launch(KamiRetro.class);
		Games.writeData(controller.get());
		// A portrait 480x800 surface does not fit the landscape game, so nothing is resized or
		// initialised and no surface is counted.
		Games.surface(controller.get(), 480, 800);

		assertTrue(Games.calls("nativeResize").isEmpty());
		assertTrue(Games.calls("nativeInitFileHandle").isEmpty());
		assertEquals(0, PiGameRenderer.m_SurfaceCreatedCount);
	}

	@Test
	public void framesCarryTheAccelerometerAndTheReloadAndSleepRequests() throws Exception
	{
		ActivityController<KamiRetro> controller = startWithData();
		KamiRetro game = controller.get();
		// Readings are divided by standard gravity: 9.80665 becomes 1 and -19.6133 becomes -2 in
		// the next frame's arguments 1 to 3.
		game.m_GLSurface.m_Renderer.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 9.80665f, 0f, -19.6133f });
		Games.frame(game);
		assertEquals(Arrays.asList(0, 1f, 0f, -2f, 0, 0, 0), Arrays.asList(args("nativeRender")));

		controller.pause();
		// Pause itself renders a frame carrying 1 at index 5.
		assertEquals(1, args("nativeRender")[5]);
		controller.resume();
		// Resume renders a frame with 1 at indices 0 and 6; the next frame clears all three, so
		// each request lasts one frame.
		assertEquals(Arrays.asList(1, 1), Arrays.asList(args("nativeRender")[0], args("nativeRender")[6]));
		Games.frame(game);
		assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(args("nativeRender")[0], args("nativeRender")[5], args("nativeRender")[6]));
	}

	@Test
	public void touchesAndKeysReachTheEngineAndBackSendsTheGameAway() throws Exception
	{
		KamiRetro game = startWithData().get();
		PiGameGLSurface view = game.m_GLSurface;
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
		view.onTouchEvent(down);
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[0].id = 0;
		fingers[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10; at[0].y = 20; at[1].x = 30; at[1].y = 40;
		// Shifting 1 by 8 puts pointer index 1 into the action's index bits. The engine gets
		// motion for the other finger, then down or up for the indexed one, tagged with pointer
		// ids.
		view.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 4, MotionEvent.ACTION_UP, 10, 20, 0));
		// pointer indices no longer match ids: the finger with id 0 goes down at index 1
		fingers[0].id = 1;
		fingers[1].id = 0;
		view.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// Menu down and up reach the engine as 1 and 0.
		view.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		view.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Back does not reach the engine; it moves the task to the back.
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		StringBuilder input = new StringBuilder();
		for (EngineCallLog.Call call : EngineCallLog.calls())
		{
			if (call.name.startsWith("nativeFinger") || call.name.equals("nativeMenuEvent"))
			{
				input.append(call).append(' ');
			}
		}
		assertEquals("nativeFingerDown(10.0, 20.0, 0) "
				+ "nativeFingerMotion(10.0, 20.0, 0) nativeFingerDown(30.0, 40.0, 1) "
				+ "nativeFingerMotion(10.0, 20.0, 0) nativeFingerMotion(30.0, 40.0, 1) "
				+ "nativeFingerMotion(10.0, 20.0, 0) nativeFingerUp(30.0, 40.0, 1) "
				+ "nativeFingerUp(10.0, 20.0, 0) nativeFingerMotion(10.0, 20.0, 1) nativeFingerDown(30.0, 40.0, 0) "
				+ "nativeMenuEvent(1) nativeMenuEvent(0) ", input.toString());
		assertTrue(shadowOf(game).isTaskMovedToBack());
	}

	@Test
	public void screenOffThenUserPresentTracksTheLockScreen() throws Exception
	{
		KamiRetro game = Games.launch(KamiRetro.class).get();
		game.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Broadcasts are delivered only when the main looper runs.
		Games.idle();
		assertTrue(game.m_GLSurface.m_Renderer.IsLockScreenUp());
		game.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Games.idle();
		assertFalse(game.m_GLSurface.m_Renderer.IsLockScreenUp());
	}

	@Test
	public void destroyTearsDownEngineSoundsReceiversAndBilling() throws Exception
	{
		ActivityController<KamiRetro> controller = startWithData();
		KamiRetro game = controller.get();
		// Destroy makes one nativeDestroy call, drops the music and sound systems, unregisters
		// every receiver and unbinds billing.
		controller.pause().stop().destroy();

		assertEquals(1, Games.calls("nativeDestroy").size());
		assertEquals(null, game.m_musicSystem);
		assertEquals(null, game.m_sfxSystem);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		assertFalse(BillingService.sBound);
	}

	@Test
	public void soundEffectsLoadPlayStopAndRemove() throws Exception
	{
		PiGameSfx sfx = startWithData().get().m_sfxSystem;
		// Sounds are loaded by wad index, offset and size; loading the same triple again returns
		// the same id.
		int fromAsset = sfx.FromNativeSfxLoad(0, 8, 16);
		int fromUpdate = sfx.FromNativeSfxLoad(1, 0, 4);
		assertNotEquals(-1, fromAsset);
		assertNotEquals(-1, fromUpdate);
		assertEquals(fromAsset, sfx.FromNativeSfxLoad(0, 8, 16));
		// the same position in another wad file is a sound of its own
		assertNotEquals(-1, sfx.FromNativeSfxLoad(1, 8, 4));
		assertEquals(3, sfx.m_SfxWadEntryToSfxIdMap.size());
		// The load of (2, 100, 4) fails with -1 and adds no entry.
		assertEquals(-1, sfx.FromNativeSfxLoad(2, 100, 4));

		// Play returns a stream id, which update and stop take; remove takes the sound id. Each of
		// these returns 0 on success and -1 for the id -1.
		int stream = sfx.FromNativeSfxPlay(fromAsset, 1, 0.5f, 1.5f);
		assertNotEquals(-1, stream);
		assertEquals(0, sfx.FromNativeSfxUpdateState(stream, 0, 1f, 1f));
		assertEquals(0, sfx.FromNativeSfxStop(stream));
		assertEquals(0, sfx.FromNativeSfxRemove(fromAsset));
		assertEquals(-1, sfx.FromNativeSfxPlay(-1, 0, 1f, 1f));
		assertEquals(-1, sfx.FromNativeSfxRemove(-1));
	}

	@Test
	public void musicPlaysPausesWithTheGameStopsAndIsRemoved() throws Exception
	{
		// Giving every source a 10-second length lets the players prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Players are collected in creation order, and track ids 0 and 1 match that order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ActivityController<KamiRetro> controller = startWithData();
		PiGameMusic music = controller.get().m_musicSystem;
		int track = music.FromNativeMusicLoad(0, 0, 16);
		assertEquals(0, track);
		assertEquals(1, music.FromNativeMusicLoad(1, 0, 4));
		assertEquals(0, music.FromNativeMusicPlay(track, 0.8f));
		assertTrue(players.get(track).isPlaying());

		controller.pause();
		assertFalse(players.get(track).isPlaying());
		controller.resume();
		assertTrue(players.get(track).isPlaying());

		assertEquals(0, music.FromNativeMusicStop(track));
		// Stop rewinds the track to position 0 as well as stopping it.
		assertEquals(0, players.get(track).getCurrentPosition());
		assertEquals(0, music.FromNativeMusicSetVolume(track, 0.2f));
		assertEquals(0, music.FromNativeMusicRemove(track));
		assertEquals(-1, music.FromNativeMusicPlay(track, 1f));
		// Loading by a file name that does not exist returns -1.
		assertEquals(-1, music.FromNativeMusicLoad("missing.ogg"));
		// the track that was only loaded is released with the game
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}

	@Test
	public void textInputBoxReportsOkayAndCancelWithTheText() throws Exception
	{
		KamiRetro game = Games.launch(KamiRetro.class).get();
		String[] buttons = { "Okay", "Cancel" };
		// Answers 0 to 3 are Okay, Cancel, the keyboard's Done and cancelling the dialog. The
		// result code is answer % 2, so Okay and Done send 0 and both cancels send 1, each with
		// the typed text.
		for (int answer = 0; answer < 4; answer++)
		{
			game.m_nativeGuiSystem.FromNativeShowTextInputBox("Name", "Who are you?", "Kami");
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("Name", shadowOf(dialog).getTitle());
			List<View> views = new ArrayList<View>();
			// The text field is found by its initial text "Kami".
			dialog.getWindow().getDecorView().findViewsWithText((ArrayList<View>)views, "Kami", View.FIND_VIEWS_WITH_TEXT);
			EditText text = (EditText)views.get(0);
			text.setText("Retro" + answer);
			if (answer < 2)
			{
				// The list still holds the text field, so the matching button lands at index 1.
				dialog.getWindow().getDecorView().findViewsWithText((ArrayList<View>)views, buttons[answer], View.FIND_VIEWS_WITH_TEXT);
				views.get(1).performClick();
			}
			else if (answer == 2)
			{
				text.onEditorAction(EditorInfo.IME_ACTION_DONE);
			}
			else
			{
				dialog.cancel();
				// Idling the looper delivers the cancel callback before the result is checked.
				Games.idle();
			}
			assertEquals(Arrays.asList(answer % 2, "Retro" + answer), Arrays.asList(args("nativeNativeGuiTextInputBoxResult")));
			assertFalse(dialog.isShowing());
		}
	}
}
