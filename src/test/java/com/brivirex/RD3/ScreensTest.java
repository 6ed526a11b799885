/*
 * Checks screen behavior by clicking controls and moving the engine by exact frame counts with
 * play and restart. The checks cover start and stop, tempo limits, pattern selection and loop
 * mode, editing bass steps with the keys, waveform toggles, and the beats screen's channel, step
 * and playing display. Values shown on screen are checked after a tick, since the refresh task
 * brings them up to date.
 */
package com.brivirex.RD3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ToggleButton;

import com.brivirex.controls.Keys;
import com.brivirex.controls.ValueEdit;

import org.junit.Test;

public class ScreensTest extends AppTestBase {

	@Test
	public void startStopHoldsTheStep() {
		// The demo song is playing at start, so one click stops it.
		click(R.id.StartStop);
		assertFalse(shown().findViewById(R.id.StartStop).isSelected());
		int step = app.engine.getStepPosition();
		// Four sixteenths pass with the sequencer stopped and the step does not change.
		play(4 * STEP);
		assertEquals(step, app.engine.getStepPosition());
		click(R.id.StartStop);
		// STEP plus 10 frames lies just past one sixteenth, so the sequencer is on step 1.
		play(STEP + 10);
		assertEquals(1, app.engine.getStepPosition());
	}

	@Test
	public void tempoButtonsStepByATenthAndTypedTempoStopsAt250() {
		ValueEdit tempo = (ValueEdit) shown().findViewById(R.id.EditTempo);
		click(R.id.TempoUp);
		// Each button press changes the tempo by 0.1 BPM.
		assertEquals(128.1f, tempo.value, 0.001f);
		click(R.id.TempoDown);
		click(R.id.TempoDown);
		assertEquals(127.9f, tempo.value, 0.001f);
		// A typed 300 is held to 250.
		tempo.setText("300");
		tempo.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("250.0", tempo.getText().toString());
		// Empty text keeps the last tempo rather than changing it.
		tempo.setText("");
		tempo.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("250.0", tempo.getText().toString());
		restart();
		// At 250 BPM a sixteenth is 44100 * 15 / 250 = 2646 frames, so 7938 frames plus 10 reach
		// step 3.
		play(3 * 44100 * 15 / 250 + 10);
		assertEquals(3, app.engine.getStepPosition());
	}

	@Test
	public void selectedPatternShowsOnRefreshAndLoopModeMovesOn() {
		// The audio thread is stopped so the pattern cannot move on during the checks.
		app.audioPlayer.stop();
		click(R.id.BassC);
		// Bass pattern C has index 2, counting A as 0.
		assertEquals(2, app.engine.currentRubPattern());
		// The radio buttons show the new pattern only after a refresh.
		tick();
		assertTrue(checked(R.id.BassC));
		assertFalse(checked(R.id.BassA));
		click(R.id.BeatModeLoop);
		assertTrue(checked(R.id.BeatModeLoop));
		assertFalse(checked(R.id.BeatModeSingle));
		// From step 0, 16 sixteenths are one full pattern, so loop mode moves the beats from
		// pattern 0 to 1 while the bass stays on 2.
		restart();
		play(16 * STEP);
		assertEquals(1, app.engine.currentBeatPattern());
		assertEquals(2, app.engine.currentRubPattern());
		tick();
		assertTrue(checked(R.id.BeatB));
	}

	@Test
	public void bassStepStoresKeyOctaveAccentAndSlide() {
		restart();
		shadowOf(app).clickMenuItem(1);
		tick();
		click(R.id.StepButton5);
		Keys keys = (Keys) shown().findViewById(R.id.Keys);
		// A touch at the bottom right edge is key 11.
		keys.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, keys.getWidth() - 1, keys.getHeight() - 5, 0));
		assertEquals(11, keys.getPressedKey());
		// 2.5 white-key widths from the left lands in the middle of the third white key.
		float e = (keys.getWidth() - 6) / 7 * 2.5f;
		keys.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, e, keys.getHeight() - 5, 0));
		click(R.id.Up);
		click(R.id.AccentStep);
		click(R.id.SlideStep);
		byte[] notes = new byte[16], flags = new byte[16];
		app.engine.getRubPattern(notes, flags);
		// Note 76 with flags 3, accent and slide both set, on step 5.
		assertEquals(76, notes[5]);
		assertEquals(3, flags[5]);
		tick();
		ToggleButton step5 = (ToggleButton) shown().findViewById(R.id.StepButton5);
		// Step 5 now uses the drawable for a step holding a note.
		assertEquals(R.drawable.btn_steps_note, shadowOf(step5.getButtonDrawable()).getCreatedFromResId());
		click(R.id.Follow);
		// With Follow on, after 3 steps the edited step follows the playing one, moving from 5 to
		// 3.
		restart();
		play(3 * STEP);
		tick();
		assertTrue(shown().findViewById(R.id.StepButton3).isSelected());
		assertTrue(checked(R.id.StepButton3));
		assertFalse(checked(R.id.StepButton5));
	}

	@Test
	public void waveformTogglesAreExclusive() {
		shadowOf(app).clickMenuItem(1);
		click(R.id.OscPulse);
		assertTrue(checked(R.id.OscPulse));
		assertFalse(checked(R.id.OscSaw));
		click(R.id.OscSquare);
		assertTrue(checked(R.id.OscSquare));
		assertFalse(checked(R.id.OscPulse));
	}

	@Test
	public void beatsShowTheChannelsPatternThePlayingStepAndTheSoundingChannel() {
		shadowOf(app).clickMenuItem(2);
		click(R.id.SelectChan3);
		assertTrue(checked(R.id.SelectChan3));
		assertFalse(checked(R.id.SelectChan0));
		click(R.id.StepButton1);
		byte[] steps = new byte[16];
		// Channel 3's step 1 is now set to 1.
		app.engine.getBeatPattern(3, steps);
		assertEquals(1, steps[1]);
		click(R.id.SelectChan0);
		tick();
		// Channel 0 does not show channel 3's step.
		assertFalse(checked(R.id.StepButton1));
		click(R.id.SelectChan3);
		restart();
		// One sixteenth in, channel 3's hit on step 1 sounds, so its selector lights and channel
		// 1's does not.
		play(STEP + 10);
		tick();
		assertTrue(checked(R.id.StepButton1));
		assertTrue(shown().findViewById(R.id.StepButton1).isSelected());
		assertTrue(shown().findViewById(R.id.SelectChan3).isSelected());
		assertFalse(shown().findViewById(R.id.SelectChan1).isSelected());
	}
}
