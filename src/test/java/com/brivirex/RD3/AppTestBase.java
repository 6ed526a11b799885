/*
 * Shared setup for the app tests: each one gets an RD3App built and resumed by Robolectric, then
 * one 50 ms idle of the main looper so the refresh task posted in onCreate runs. Teardown destroys
 * the activity and clears TouchDispatcher, a singleton whose targets would otherwise carry over
 * into the next test. Helpers read the shown screen and move the engine by exact frame counts
 * after stopping the audio thread. STEP works out to 661500 / 128 = 5167, plus 1, so 5168 frames
 * always crosses one sixteenth.
 */
package com.brivirex.RD3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.brivirex.controls.TouchDispatcher;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts RD3App as Android does and lets its first refresh tick initialize it; tests that need
 * time to pass stop the audio thread and drive the engine themselves.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Frames of a sixteenth note at the demo song's 128 BPM. */
	static final int STEP = 44100 * 15 / 128 + 1;

	ActivityController<RD3App> controller;
	RD3App app;

	@Before
	public void startApp() {
		// setup runs create, start and resume, as Android would.
		controller = Robolectric.buildActivity(RD3App.class).setup();
		app = controller.get();
		tick();
	}

	@After
	public void stopApp() {
		controller.pause().stop().destroy();
		// Knobs of a destroyed activity would stay registered in the singleton without this.
		TouchDispatcher.getInstance().clearTargets();
	}

	/** A file in the app's RD3 folder on external storage. */
	static File external(String path) {
		return new File(Environment.getExternalStorageDirectory(), "RD3/" + path);
	}

	/** The screen that the activity shows. */
	View shown() {
		// The first child of the content frame is the view given to setContentView.
		return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
	}

	boolean checked(int id) {
		return ((CompoundButton) shown().findViewById(id)).isChecked();
	}

	/**
	 * Stops audio, then stop, a second for sounding samples to end, and start: the sequencer plays
	 * again from step 0.
	 */
	void restart() {
		app.audioPlayer.stop();
		app.mixerView.findViewById(R.id.StartStop).performClick();
		// 44100 frames with the sequencer stopped is one second of engine time.
		app.engine.process(44100, false);
		app.mixerView.findViewById(R.id.StartStop).performClick();
	}

	void click(int id) {
		shown().findViewById(id).performClick();
	}

	/** True when the audio thread moves the sequencer on within the given time. */
	boolean audioRuns(int millis) throws InterruptedException {
		int step = app.engine.getStepPosition();
		// Polls every 10 ms, so 2000 ms means at most 200 polls.
		for (int i = 0; i < millis / 10 && app.engine.getStepPosition() == step; i++)
			Thread.sleep(10);
		return app.engine.getStepPosition() != step;
	}

	/** Runs the UI refresh task once. */
	static void tick() {
		// 50 ms of looper time is enough for one refresh run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Stops audio and moves the engine on by the given number of frames. */
	void play(int frames) {
		app.audioPlayer.stop();
		// The audio thread is stopped first so only this call moves the engine, keeping step
		// positions exact.
		app.engine.process(frames, false);
	}
}
