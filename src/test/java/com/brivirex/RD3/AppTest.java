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
		assertEquals(0, app.currentView);
		assertSame(app.mixerView, shown());
		assertEquals("demo", app.currentSongName);
		assertTrue(audioRuns(2000));
	}

	@Test
	public void menuEntriesShowTheirScreensInsideTheWindow() {
		Class<?>[] screens = {MixerView.class, BassLineView.class, DrumComputerView.class, AboutView.class};
		for (int i = 3; i >= 0; i--) {
			assertTrue(shadowOf(app).clickMenuItem(i));
			assertEquals(i, app.currentView);
			assertSame(screens[i], shown().getClass());
			tick();
			assertInsideTheWindow(shown());
		}
	}

	/** Each view with an id lies inside the window, with its text on one line. */
	private void assertInsideTheWindow(View view) {
		if (view.getId() != View.NO_ID) {
			String name = app.getResources().getResourceEntryName(view.getId());
			View window = app.getWindow().getDecorView();
			int[] at = new int[2];
			view.getLocationInWindow(at);
			assertTrue(name, view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
					&& at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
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
		RuntimeEnvironment.setQualifiers("+large");
		click(R.id.Buy);
		assertEquals(app.getString(R.string.url_full_version_hd), shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void draggingAKnobUpRaisesItsValue() {
		Knob knob = (Knob) shown().findViewById(R.id.KnobBassline);
		int[] at = new int[2];
		knob.getLocationInWindow(at);
		float x = at[0] + 10, y = at[1] + 10;
		long down = SystemClock.uptimeMillis();
		app.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		app.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, x, y - 100, 0));
		app.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, y - 100, 0));
		assertEquals(0.8f, knob.getValue(), 0.001f);
	}

	@Test
	public void exitKillsTheProcessOnlyAfterOk() {
		shadowOf(app).clickMenuItem(8);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tick();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
