/*
 * Mixer panel for level knobs, tempo, transport and pattern-slot controls for the bass line and
 * beats, all forwarded to the engine. Knobs send controls 10 to 12, tempo goes through setTempo,
 * and start/stop sends control 1. Pattern buttons ask the engine to switch slots, while
 * refreshFromEngine reads back the current slots and redraws the highlights. readState and
 * writeState share one field order.
 */
package com.brivirex.RD3;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.brivirex.controls.Knob;
import com.brivirex.controls.ValueEdit;
import com.brivirex.controls.ValueListener;
import com.brivirex.rdengine.RDEngine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MixerView extends FrameLayout implements View.OnClickListener, ValueListener {

	RDEngine engine;

	Knob basslineKnob;
	Knob distortionKnob;
	Knob beatsKnob;

	private ValueEdit tempoEdit;

	private Button tempoUpButton;
	private Button tempoDownButton;

	private ToggleButton startStopToggle;

	private ToggleButton singleBassModeToggle;
	private ToggleButton loopBassModeToggle;
	private ToggleButton randomBassModeToggle;

	private ToggleButton singleBeatModeToggle;
	private ToggleButton loopBeatModeToggle;
	private ToggleButton randomBeatModeToggle;

	/**
	 * Starts true, so the start/stop toggle is first drawn as playing; playback is shown by the
	 * toggle's selected state, not its checked state.
	 */
	private boolean playing = true;
	private ToggleButton bassButtons[] = new ToggleButton[4];
	/**
	 * -1 means no slot is known yet, so the first refresh redraws unless the engine also reports
	 * -1.
	 */
	private int selectedBassPattern = -1;
	private ToggleButton beatButtons[] = new ToggleButton[4];
	private int selectedBeatPattern = -1;

	public MixerView(Activity owner) {
		super(owner.getWindow().getContext());
		owner.getLayoutInflater().inflate(R.layout.mixer, this);
		onFinishInflate();
	}

	/**
	 * The engine is still null when onFinishInflate sets the first mode, so only the toggles
	 * change then; modes 0, 1 and 2 check single, loop or random.
	 */
	private void setPatternMode(int mode) {
		if (engine != null)
			engine.setRubPatternMode(mode);
		singleBassModeToggle.setChecked(mode == 0);
		loopBassModeToggle.setChecked(mode == 1);
		randomBassModeToggle.setChecked(mode == 2);
	}

	private void updateBassSelection() {
		for (int i = 0; i < 4; i++)
			bassButtons[i].setChecked(i == selectedBassPattern);
	}

	private void setBeatMode(int mode) {
		if (engine != null)
			engine.setBeatPatternMode(mode);
		singleBeatModeToggle.setChecked(mode == 0);
		loopBeatModeToggle.setChecked(mode == 1);
		randomBeatModeToggle.setChecked(mode == 2);
	}

	private void updateBeatSelection() {
		for (int i = 0; i < 4; i++)
			beatButtons[i].setChecked(i == selectedBeatPattern);
	}

	/**
	 * Modes are read from version 2 and levels from version 3, in the order writeState writes
	 * them. Modes and tempo are applied whatever restoreData says, but the knobs change only when
	 * it is true. The engine must already be set.
	 */
	public final boolean readState(DataInputStream istr, int version, boolean restoreData) {
		try {
			if (version >= 2) {
				setPatternMode(istr.readByte());
				setBeatMode(istr.readByte());
			}
			if (version >= 3) {
				float value = istr.readFloat();
				tempoEdit.setValue(value);
				engine.setTempo(value);
				value = istr.readFloat();
				if (restoreData)
					basslineKnob.setValue(value);
				value = istr.readFloat();
				if (restoreData)
					beatsKnob.setValue(value);
				value = istr.readFloat();
				if (restoreData)
					distortionKnob.setValue(value);
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public final boolean writeState(DataOutputStream ostr) {
		try {
			ostr.writeByte(engine.getRubPatternMode());
			ostr.writeByte(engine.getBeatPatternMode());
			// The tempo is taken from the edit field, which also holds any changes made with the
			// up and down buttons.
			ostr.writeFloat(tempoEdit.value);
			ostr.writeFloat(basslineKnob.getValue());
			ostr.writeFloat(beatsKnob.getValue());
			ostr.writeFloat(distortionKnob.getValue());
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Redraws only when the engine's slot differs from the cached one, so repeated calls stay
	 * cheap.
	 */
	public final void refreshFromEngine() {
		int i = engine.currentRubPattern();
		if (selectedBassPattern != i) {
			selectedBassPattern = i;
			updateBassSelection();
		}
		i = engine.currentBeatPattern();
		if (selectedBeatPattern != i) {
			selectedBeatPattern = i;
			updateBeatSelection();
		}
	}

	@Override
	public final void onValueChanged(View view, float value) {
		if (view == distortionKnob)
			engine.setControl(11, 0, value);
		if (view == basslineKnob)
			engine.setControl(10, 0, value);
		if (view == beatsKnob)
			engine.setControl(12, 0, value);
		if (view == tempoEdit)
			engine.setTempo(value);
	}

	/**
	 * Sets the toggle's selected state rather than its checked state, and sends 1 or 0 on control
	 * 1.
	 */
	public final void setPlaying(boolean isPlaying) {
		playing = isPlaying;
		startStopToggle.setSelected(playing);
		engine.setControl(1, 0, playing ? 1.0f : 0.0f);
	}

	@Override
	public final void onClick(View view) {
		if (view == startStopToggle) {
			playing = !playing;
			setPlaying(playing);
		} else if (view == tempoUpButton) {
			// Each press steps the tempo by 0.1, so 128.0 becomes 128.1, and the same value goes
			// to both the field and the engine.
			float t = tempoEdit.value + 0.1f;
			tempoEdit.setValue(t);
			engine.setTempo(t);
		} else if (view == tempoDownButton) {
			float t = tempoEdit.value - 0.1f;
			tempoEdit.setValue(t);
			engine.setTempo(t);
		} else if (view == singleBassModeToggle)
			setPatternMode(0);
		else if (view == loopBassModeToggle)
			setPatternMode(1);
		else if (view == randomBassModeToggle)
			setPatternMode(2);
		else if (view == singleBeatModeToggle)
			setBeatMode(0);
		else if (view == loopBeatModeToggle)
			setBeatMode(1);
		else if (view == randomBeatModeToggle)
			setBeatMode(2);
		else {
			for (int i = 0; i < 4; i++)
				if (bassButtons[i] == view) {
					// The highlight is drawn from the cached selectedBassPattern, which changes
					// only in refreshFromEngine, so the new slot appears after the next refresh.
					engine.selectRubPattern(i);
					updateBassSelection();
					break;
				}
			// After a bass match the loop breaks and the beat buttons are still scanned, but none
			// of them can match the same view.
			for (int i = 0; i < 4; i++)
				if (beatButtons[i] == view) {
					engine.selectBeatPattern(i);
					updateBeatSelection();
					return;
				}
		}
	}

	@Override
	protected final void onFinishInflate() {
		basslineKnob = (Knob)findViewById(R.id.KnobBassline);
		basslineKnob.setBitmapResource(R.drawable.knob_small_gray);
		basslineKnob.setValueListener(this);
		distortionKnob = (Knob)findViewById(R.id.KnobDistortion);
		distortionKnob.setBitmapResource(R.drawable.knob_small_gray);
		distortionKnob.setValueListener(this);
		beatsKnob = (Knob)findViewById(R.id.KnobBeats);
		beatsKnob.setBitmapResource(R.drawable.knob_small_gray);
		beatsKnob.setValueListener(this);
		tempoEdit = (ValueEdit)findViewById(R.id.EditTempo);
		tempoEdit.setValueListener(this);
		tempoEdit.setValue(128.0f);
		tempoUpButton = (Button)findViewById(R.id.TempoUp);
		tempoUpButton.setOnClickListener(this);
		tempoDownButton = (Button)findViewById(R.id.TempoDown);
		tempoDownButton.setOnClickListener(this);
		startStopToggle = (ToggleButton)findViewById(R.id.StartStop);
		startStopToggle.setOnClickListener(this);
		bassButtons[0] = (ToggleButton)findViewById(R.id.BassA);
		bassButtons[1] = (ToggleButton)findViewById(R.id.BassB);
		bassButtons[2] = (ToggleButton)findViewById(R.id.BassC);
		bassButtons[3] = (ToggleButton)findViewById(R.id.BassD);
		for (int i = 0; i < 4; i++)
			bassButtons[i].setOnClickListener(this);
		singleBassModeToggle = (ToggleButton)findViewById(R.id.BassModeSingle);
		singleBassModeToggle.setOnClickListener(this);
		loopBassModeToggle = (ToggleButton)findViewById(R.id.BassModeLoop);
		loopBassModeToggle.setOnClickListener(this);
		randomBassModeToggle = (ToggleButton)findViewById(R.id.BassModeRandom);
		randomBassModeToggle.setOnClickListener(this);
		// The engine is still null here, so this only draws the single-mode toggle as checked.
		setPatternMode(0);
		beatButtons[0] = (ToggleButton)findViewById(R.id.BeatA);
		beatButtons[1] = (ToggleButton)findViewById(R.id.BeatB);
		beatButtons[2] = (ToggleButton)findViewById(R.id.BeatC);
		beatButtons[3] = (ToggleButton)findViewById(R.id.BeatD);
		for (int i = 0; i < 4; i++)
			beatButtons[i].setOnClickListener(this);
		singleBeatModeToggle = (ToggleButton)findViewById(R.id.BeatModeSingle);
		singleBeatModeToggle.setOnClickListener(this);
		loopBeatModeToggle = (ToggleButton)findViewById(R.id.BeatModeLoop);
		loopBeatModeToggle.setOnClickListener(this);
		randomBeatModeToggle = (ToggleButton)findViewById(R.id.BeatModeRandom);
		randomBeatModeToggle.setOnClickListener(this);
		setBeatMode(0);
		// Draws the toggle as playing to match the initial flag; the engine is not told until
		// setPlaying runs.
		startStopToggle.setSelected(playing);
	}
}
