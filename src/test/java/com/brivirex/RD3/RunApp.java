/*
 * Uses the same Robolectric start as the tests but asserts nothing. It advances the main looper
 * and real time together a quarter second at a time, so both the refresh task and the audio thread
 * move on. It then switches through the four screens and prints each one's tree.
 */
package com.brivirex.RD3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts RD3App as Android does, lets it run for two seconds of real time, printing the
 * sequencer's step every quarter second, and prints each screen's view tree;
 * run with mvn -q test -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws InterruptedException {
		ActivityController<RD3App> controller = Robolectric.buildActivity(RD3App.class).setup();
		RD3App app = controller.get();
		System.out.println("RD3 runs: song " + app.currentSongName);
		for (int quarter = 1; quarter <= 8; quarter++) {
			// idleFor runs the posted refresh ticks, while the sleep gives the audio thread real
			// time to render.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(250);
			System.out.println("  step " + app.engine.getStepPosition());
		}
		for (int screen = 0; screen < 4; screen++) {
			// Items 0 to 3 are the four screens.
			shadowOf(app).clickMenuItem(screen);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			print(app.getWindow().getDecorView().findViewById(android.R.id.content), "");
		}
		// Destroying the activity stops the audio thread through onDestroy.
		controller.pause().stop().destroy();
	}

	private static void print(View view, String indent) {
		// Views without an id, which have View.NO_ID (-1), print no name.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String checked = view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " checked" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + checked
				+ (view.isSelected() ? " selected" : ""));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
