/*
 * Checks how input reaches the engine: touches, hardware keys, the back button, IME text and
 * composition, soft keyboard appear, resize and disappear, and display cutout sizes. Each test
 * drives the surface view or the activity as Android would. dispatched() then lets the engine take
 * the queued messages and returns the lines recorded in engine-calls.log, so the assertions
 * compare the exact order and arguments of the engine calls.
 */
package com.obdemex.pristontalemtw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.eldeto.rcl.R;
import com.eldeto.rcl.RCLMainActivity;
import com.eldeto.rcl.RCLSurfaceView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

/** Jobs 5-8: touch, keys, soft keyboard and IME text, cutout sizes, all through the message queue. */
@RunWith(RobolectricTestRunner.class)
public class InputTest
{
	private MainActivity activity;
	private RCLSurfaceView view;

	@Before
	public void start()
	{
		activity = Engine.launch().get();
		view = activity.rclSurfaceView;
		// Messages queued while the app started are taken and the log is cleared, so each test
		// sees only its own calls.
		RCLMainActivity.dispatch_messages();
		Engine.clearLog(activity);
	}

	/** What the engine received once it took the queued messages. */
	private List<String> dispatched()
	{
		RCLMainActivity.dispatch_messages();
		List<String> log = Engine.log(activity);
		// Clearing after each read lets one test check several steps in turn.
		Engine.clearLog(activity);
		return log;
	}

	/**
	 * One pointer for each x,y pair, with pointer ids 0, 1 and so on in order. The event time of
	 * 1500 ms reaches the engine as 1.5 seconds.
	 */
	private static MotionEvent touch(int action, float... xy)
	{
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 1500, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngine()
	{
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// The second finger, at index 1, starts pointer 1 only; the move reports both pointers,
		// and each up ends only the pointer its index names.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 300, 400));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 25, 310, 410));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 15, 25, 310, 410));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 15, 25));
		// A cancel carries only the time and no pointers.
		view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 2));
		assertEquals(Arrays.asList(
				"cppHandleTouchBegin 10 20 1.5 0",
				"cppHandleTouchBegin 300 400 1.5 1",
				"cppHandleTouchMove 15 25 1.5 0",
				"cppHandleTouchMove 310 410 1.5 1",
				"cppHandleTouchEnd 310 410 1.5 1",
				"cppHandleTouchEnd 15 25 1.5 0",
				"cppHandleTouchCancel 1.5"), dispatched());
	}

	@Test
	public void keysAreMappedWithModifiersAndText()
	{
		// The times of 3000 and 3100 ms arrive as 3 and 3.1 seconds; the down with shift and ctrl
		// also sends the text C, while the up sends no text.
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_C, new KeyEvent(3000, 3000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_SHIFT_ON | KeyEvent.META_CTRL_ON)));
		assertTrue(view.onKeyUp(KeyEvent.KEYCODE_C, new KeyEvent(3000, 3100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, 0)));
		view.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		// A numpad key built with a scan code and flags still goes through the key map, and it
		// sends no text.
		view.onKeyDown(KeyEvent.KEYCODE_NUMPAD_DOT, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_DOT, 0, 0, 0, 83, 8));
		assertEquals(Arrays.asList(
				"cppHandleKey 67 true 10 3 false",
				"cppHandleText C false 0",
				"cppHandleKey 67 false 0 3.1 false",
				"cppHandleKey 8 true 0 0 false",
				"cppHandleText \b false 0",
				"cppHandleKey 46 true 0 0 false"), dispatched());
		// A volume key returns false and queues nothing for the engine.
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(Arrays.asList(), dispatched());
	}

	@Test
	public void keyMapCoversRangesAndPassesOthersThrough()
	{
		// Digit keys map to 48 plus the digit and F12 maps to 123; a key outside the mapped
		// ranges, such as menu, comes back as its own key code.
		assertEquals(48 + 7, view.GetGUIKeyFromKeyCode(KeyEvent.KEYCODE_7));
		assertEquals(123, view.GetGUIKeyFromKeyCode(KeyEvent.KEYCODE_F12));
		assertEquals(KeyEvent.KEYCODE_MENU, view.GetGUIKeyFromKeyCode(KeyEvent.KEYCODE_MENU));
	}

	@Test
	public void backButtonIsDeviceButton240()
	{
		// The back press reaches the engine as a device button event, not as a key event.
		activity.onBackPressed();
		assertEquals(Arrays.asList("cppHandleDeviceButton 240 0"), dispatched());
	}

	@Test
	public void imeTextReachesTheEngineAndMirrorsTheGame()
	{
		RCLMainActivity.show_or_hide_software_keyboard(true);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		InputConnection ic = view.onCreateInputConnection(new EditorInfo());
		// Composing text is sent with its flag set and committed text with it cleared.
		// deleteSurroundingText(1, 1) becomes a press and release of key 8, with a backspace text,
		// for the character before the cursor, then of key 46 for the character after it.
		ic.setComposingText("ka", 1);
		ic.setComposingRegion(0, 2);
		ic.finishComposingText();
		ic.commitText("hi", 1);
		ic.deleteSurroundingText(1, 1);
		assertEquals(Arrays.asList(
				"cppHandleText ka true 0",
				"cppHandleComposingRegionChanged 0 2",
				"cppHandleFinishComposing",
				"cppHandleText hi false 0",
				"cppHandleKey 8 true 0 0 false",
				"cppHandleText \b false 0",
				"cppHandleKey 8 false 0 0 false",
				"cppHandleKey 46 true 0 0 false",
				"cppHandleKey 46 false 0 0 false"), dispatched());

		// The game's text and selection are mirrored into the input connection, so the IME reads
		// hello with positions 1 to 3, el, selected.
		RCLMainActivity.GUI_textChanged("hello");
		RCLMainActivity.GUI_textSelectionChanged(1, 3, false);
		assertEquals("h|el|lo", ic.getTextBeforeCursor(10, 0) + "|" + ic.getSelectedText(0) + "|" + ic.getTextAfterCursor(10, 0));

		RCLMainActivity.show_or_hide_software_keyboard(false);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void keyboardAppearResizeDisappear()
	{
		// The static flag is reset first, so the first call counts as an appearance whatever an
		// earlier test left behind.
		RCLMainActivity.isSoftwareKeyboardVisible = false;
		RCLMainActivity.SetSoftwareKeyboardVisibility(true, 0, 600, 1920, 480);
		// The repeated identical call adds no event; the changed rectangle is reported as a
		// resize, giving the old rectangle and then the new one.
		RCLMainActivity.SetSoftwareKeyboardVisibility(true, 0, 600, 1920, 480);
		RCLMainActivity.SetSoftwareKeyboardVisibility(true, 0, 500, 1920, 580);
		assertTrue(RCLMainActivity.is_software_keyboard_visible());
		// Releasing back while the keyboard shows is taken before the IME and reported as the
		// keyboard disappearing.
		view.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList(
				"cppHandleSoftwareKeyboardAppear 0 600 1920 480",
				"cppHandleSoftwareKeyboardResize 0 600 1920 480 0 500 1920 580",
				"cppHandleSoftwareKeyboardDisappear"), dispatched());
	}

	@Test
	public void cutoutSizesReachTheEngine()
	{
		View layout = activity.findViewById(R.id.main_layout);
		// Only a left inset of 80 is set, and it arrives as the first of the two sizes.
		DisplayCutout cutout = new DisplayCutout(Insets.of(80, 0, 0, 0), null, null, null, null);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(cutout);
		layout.layout(0, 0, 1000, 500);
		assertEquals(Arrays.asList("cppHandleCutoutSizeChanged 80 0"), dispatched());

		// In multi-window mode the sizes come back as 0 0 even though the display still has a
		// cutout; a new layout pass is what sends the report.
		shadowOf(activity).setInMultiWindowMode(true);
		layout.layout(0, 0, 900, 500);
		assertEquals(Arrays.asList("cppHandleCutoutSizeChanged 0 0"), dispatched());
	}
}
