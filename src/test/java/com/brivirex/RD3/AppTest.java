/*
 * Robolectric tests of the activity as a whole: its starting state, menu navigation with a layout
 * check of every screen, the about links, and touches routed through dispatchTouchEvent for knob
 * drags and multi-finger taps. They also cover the exit confirmation. Each test starts from
 * AppTestBase's fresh activity after one refresh tick, so the demo song is loaded and the audio
 * thread is running.
 */
package com.brivirex.RD3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivirex.controls.Knob;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class AppTest extends AppTestBase {

	@Test
	public void startsOnTheMixerPlayingTheDemoSong() throws Exception {
		// 0 is MENU_MIXER.
		assertEquals(0, app.currentView);
		assertSame(app.mixerView, shown());
		assertEquals("demo", app.currentSongName);
		// The step moves only if initialize started the audio thread, so this waits up to two
		// seconds for it.
		assertTrue(audioRuns(2000));
	}

	@Test
	public void menuEntriesShowTheirScreensInsideTheWindow() {
		Class<?>[] screens = {MixerView.class, BassLineView.class, DrumComputerView.class, AboutView.class};
		// Running from About down to Mixer makes every click a change, since the app starts on the
		// mixer.
		for (int i = 3; i >= 0; i--) {
			assertTrue(shadowOf(app).clickMenuItem(i));
			assertEquals(i, app.currentView);
			assertSame(screens[i], shown().getClass());
			// A refresh tick runs before positions are checked.
			tick();
			assertInsideTheWindow(shown());
		}
	}

	/** Each view with an id lies inside the window, with its text on one line. */
	private void assertInsideTheWindow(View view) {
		// Only views with ids are measured, but every child is still visited below.
		if (view.getId() != View.NO_ID) {
			String name = app.getResources().getResourceEntryName(view.getId());
			View window = app.getWindow().getDecorView();
			int[] at = new int[2];
			view.getLocationInWindow(at);
			// The resource entry name is the failure message, so a failing view is named.
			assertTrue(name, view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
					&& at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
			// A single line means the text did not wrap.
			if (view instanceof TextView)
				assertEquals(name, 1, ((TextView) view).getLineCount());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				assertInsideTheWindow(((ViewGroup) view).getChildAt(i));
	}

	@Test
	public void aboutLinksOpenTheHomepageAndTheBuyPage() {
		shadowOf(app).clickMenuItem(3);
		click(R.id.VisitHomepage);
		assertEquals("http://www.homepage.example", shadowOf(app).getNextStartedActivity().getDataString());
		click(R.id.Buy);
		assertEquals(app.getString(R.string.url_full_version), shadowOf(app).getNextStartedActivity().getDataString());
		// The large qualifier makes isLargeScreen true, and Buy then opens the HD page.
		RuntimeEnvironment.setQualifiers("+large");
		click(R.id.Buy);
		assertEquals(app.getString(R.string.url_full_version_hd), shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void draggingAKnobUpRaisesItsValue() {
		Knob knob = (Knob) shown().findViewById(R.id.KnobBassline);
		int[] at = new int[2];
		knob.getLocationInWindow(at);
		// 10 pixels in from the knob's corner, so the down lands on it.
		float x = at[0] + 10, y = at[1] + 10;
		long down = SystemClock.uptimeMillis();
		app.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// A drag of 100 pixels upward over 200 ms.
		app.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, x, y - 100, 0));
		app.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, y - 100, 0));
		assertEquals(0.8f, knob.getValue(), 0.001f);
	}

	/** An event of fingers 0 and 1 at the given points. */
	private static MotionEvent fingers(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerCoords first = new MotionEvent.PointerCoords(), second = new MotionEvent.PointerCoords();
		first.x = x0;
		first.y = y0;
		second.x = x1;
		second.y = y1;
		// Pointer count 2 with ids 0 and 1; the remaining arguments are meta state 0, button state
		// 0, precision 1 in x and y, device 0, edge flags 0, source 0 and flags 0.
		return MotionEvent.obtain(0, 0, action, 2, new int[] {0, 1}, new MotionEvent.PointerCoords[] {first, second}, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void onlyTheFirstFingerOutsideKnobsTapsAButton() {
		View startStop = shown().findViewById(R.id.StartStop);
		int[] at = new int[2];
		startStop.getLocationInWindow(at);
		float x = at[0] + 5, y = at[1] + 5, far = y + 150;
		// ACTION_POINTER_DOWN is 5 and the index shift is 8, so this is 5 | 256, finger index 1
		// going down.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// A completed tap on StartStop flips its selected state, so each check compares against
		// this.
		boolean playing = startStop.isSelected();
		// The second finger lifted first does not end the first one's tap.
		app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		app.dispatchTouchEvent(fingers(secondDown, x, y, x, far));
		app.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x, far));
		tick();
		// With only the second finger lifted, the first finger's tap has not ended and nothing
		// toggles.
		assertEquals(playing, startStop.isSelected());
		app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		tick();
		assertEquals(!playing, startStop.isSelected());
		// The second finger's moves do not drag the first one off the button.
		app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		app.dispatchTouchEvent(fingers(secondDown, x, y, x, far));
		app.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, x, y, x + 100, far));
		// Without the index shift this lift is of pointer index 0, and the ACTION_UP that follows
		// ends at the second finger's spot, away from the button.
		app.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, x, y, x + 100, far));
		app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 100, far, 0));
		tick();
		assertEquals(playing, startStop.isSelected());
		// A cancelled touch leaves the next one its tap.
		app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The cancel ends the first touch without a tap, so the next down and up count on their
		// own.
		app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
		app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		tick();
		assertEquals(!playing, startStop.isSelected());
	}

	@Test
	public void exitKillsTheProcessOnlyAfterOk() {
		// 8 is MENU_EXIT.
		shadowOf(app).clickMenuItem(8);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Showing the question alone kills nothing.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The tick runs anything the OK listener posted before the check.
		tick();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
