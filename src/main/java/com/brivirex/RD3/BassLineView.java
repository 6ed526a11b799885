/*
 * Edits a 16-step bass pattern and the synth's sound controls, sending each change to the engine
 * and reading the pattern back from it. Six knobs and three waveform toggles map to engine
 * controls 100 to 106. Step buttons choose the edited step, and the keyboard, octave toggles and
 * accent and slide toggles rewrite that step through setRubStep. refreshFromEngine, called
 * repeatedly, moves the playing marker, follows playback when Follow is checked, and redraws which
 * steps hold notes; setEngine must run before any control is used.
 */
package com.brivirex.RD3;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.brivirex.controls.Keys;
import com.brivirex.controls.Knob;
import com.brivirex.controls.SelectionListener;
import com.brivirex.controls.ValueListener;
import com.brivirex.rdengine.RDEngine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BassLineView extends FrameLayout implements View.OnClickListener, SelectionListener, ValueListener {

	private RDEngine engine;

	private Knob cutOffKnob;
	private Knob decayKnob;
	private Knob envModKnob;
	private Knob resonanceKnob;
	private Knob accentKnob;
	private Knob tuningKnob;

	private Keys keys;

	private ToggleButton accentToggle;
	private ToggleButton slideToggle;
	private ToggleButton upToggle;
	private ToggleButton downToggle;
	private ToggleButton followToggle;

	private ToggleButton sawToggle;
	private ToggleButton pulseToggle;
	private ToggleButton squareToggle;

	private ToggleButton stepButtons[] = new ToggleButton[16];
	private int playingStep = 0;
	private int selectedStep = 0;
	/**
	 * Cached copies of the selected step's flags and note, so updateStepView touches widgets only
	 * when they change; both start at 0, which matches an empty step.
	 */
	private int lastFlags = 0;
	private int lastNote = 0;
	private int waveform = 0;

	/**
	 * Local mirror of the engine pattern, filled by getRubPattern; flag bit 0 is accent, bit 1 is
	 * slide, and a note of 0 or less is drawn as an empty step.
	 */
	private byte notes[] = new byte[16];
	private byte flags[] = new byte[16];
	/**
	 * Last drawn empty or filled state per step, so a button drawable is swapped only when that
	 * state flips.
	 */
	private boolean stepHasNote[] = new boolean[16];

	public BassLineView(Activity owner) {
		super(owner.getWindow().getContext());
		owner.getLayoutInflater().inflate(R.layout.bassline, this);
		onFinishInflate();
	}

	/**
	 * Values 0, 1 and 2 are sent as control 106, and the matching saw, pulse or square toggle is
	 * checked while the other two are cleared.
	 */
	private void setWaveform(int value) {
		waveform = value;
		engine.setControl(106, 0, waveform);
		sawToggle.setChecked(waveform == 0);
		pulseToggle.setChecked(waveform == 1);
		squareToggle.setChecked(waveform == 2);
	}

	private void bindStepButton(int index, int resource) {
		stepButtons[index] = (ToggleButton)findViewById(resource);
		stepButtons[index].setOnClickListener(this);
	}

	private void updateStepView() {
		if (flags[selectedStep] != lastFlags) {
			lastFlags = flags[selectedStep];
			accentToggle.setChecked((lastFlags & 1) != 0);
			slideToggle.setChecked((lastFlags & 2) != 0);
		}
		if (notes[selectedStep] != lastNote) {
			lastNote = notes[selectedStep];
			keys.setPressedKey(lastNote % 12, false);
			// The octave toggles are derived from the note: 1 to 59 checks Down, 72 and above
			// checks Up, and anything else (60 to 71 or empty) clears both; for example, 50 checks
			// Down.
			if ((lastNote > 0) && (lastNote < 60)) {
				upToggle.setChecked(false);
				downToggle.setChecked(true);
			} else
				if (lastNote >= 72) {
					upToggle.setChecked(true);
					downToggle.setChecked(false);
				} else {
					upToggle.setChecked(false);
					downToggle.setChecked(false);
				}
		}
	}

	private void updateStepSelection() {
		for (int i = 0; i < 16; i++)
			stepButtons[i].setChecked(i == selectedStep);
	}

	private void storeStepNote() {
		int k = keys.getPressedKey();
		// The keyboard reports -1 for no key, and that value is stored unchanged as an empty step;
		// a key index becomes a note near 60, so key 3 with Up checked gives 75.
		if (k != -1) {
			k += 60;
			if (upToggle.isChecked())
				k += 12;
			if (downToggle.isChecked())
				k -= 12;
		}
		notes[selectedStep] = (byte)k;
		// The whole step is written back each time, so the engine always receives the note and
		// flags together.
		engine.setRubStep(selectedStep, notes[selectedStep], flags[selectedStep]);
	}

	/**
	 * Reads fields in the order writeState writes them, gated by version: the six knobs exist from
	 * version 3 and the waveform from version 4. With restoreData false the bytes are still
	 * consumed so later readers stay aligned, but nothing is applied; older files that restore get
	 * the saw waveform.
	 */
	public final boolean readState(DataInputStream istr, int version, boolean restoreData) {
		try {
			if (version >= 3) {
				float value = istr.readFloat();
				if (restoreData)
					cutOffKnob.setValue(value);
				value = istr.readFloat();
				if (restoreData)
					resonanceKnob.setValue(value);
				value = istr.readFloat();
				if (restoreData)
					envModKnob.setValue(value);
				value = istr.readFloat();
				if (restoreData)
					decayKnob.setValue(value);
				value = istr.readFloat();
				if (restoreData) {
					accentKnob.setValue(value);
				}
				value = istr.readFloat();
				if (restoreData)
					tuningKnob.setValue(value);
			}
			if (version >= 4) {
				byte savedWaveform = istr.readByte();
				if (restoreData)
					setWaveform(savedWaveform);
			} else if (restoreData)
				setWaveform(0);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public final boolean writeState(DataOutputStream ostr) {
		try {
			ostr.writeFloat(cutOffKnob.getValue());
			ostr.writeFloat(resonanceKnob.getValue());
			ostr.writeFloat(envModKnob.getValue());
			ostr.writeFloat(decayKnob.getValue());
			ostr.writeFloat(accentKnob.getValue());
			ostr.writeFloat(tuningKnob.getValue());
			ostr.writeByte(waveform);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public final void refreshFromEngine() {
		int pos = engine.getStepPosition();
		if (pos != playingStep) {
			stepButtons[playingStep].setSelected(false);
			stepButtons[pos].setSelected(true);
			// Follow may be missing from the layout, hence the null check; when it is checked, the
			// edited step jumps to the playing step.
			if ((followToggle != null) && followToggle.isChecked()) {
				stepButtons[selectedStep].setChecked(false);
				selectedStep = pos;
				stepButtons[selectedStep].setChecked(true);
			}
			playingStep = pos;
		}
		// The pattern is re-read on every refresh, so the view shows whatever the engine now
		// holds, not only local edits.
		engine.getRubPattern(notes, flags);
		updateStepView();
		for (int i = 0; i < 16; i++) {
			boolean hasNote = notes[i] > 0;
			if (hasNote != stepHasNote[i]) {
				stepHasNote[i] = hasNote;
				stepButtons[i].setButtonDrawable(hasNote ? R.drawable.btn_steps_note : R.drawable.btn_steps_note_empty);
			}
		}
	}

	@Override
	public final void onValueChanged(View view, float value) {
		if (view == decayKnob)
			engine.setControl(102,	0,	value);
		else if (view == envModKnob)
			engine.setControl(101,	0,	value);
		else if (view == cutOffKnob)
			engine.setControl(100,	0,	value);
		else if (view == resonanceKnob)
			engine.setControl(103,	0,	value);
		else if (view == accentKnob)
			engine.setControl(104,	0,	value);
		else if (view == tuningKnob)
			engine.setControl(105,	0,	2.0f * value - 1.0f);
	}

	/**
	 * Stores the engine and resets the knobs to their defaults; setWaveform(0) sends control 106
	 * at once, so the engine must be non-null here.
	 */
	public final void setEngine(RDEngine engine) {
		this.engine = engine;
		cutOffKnob.setValue(0.0f);
		decayKnob.setValue(0.0f);
		envModKnob.setValue(1.0f);
		resonanceKnob.setValue(1.0f);
		accentKnob.setValue(0.5f);
		tuningKnob.setValue(0.5f);
		setWaveform(0);
	}

	@Override
	public final void onSelectionChanged() {
		// A keyboard selection rewrites the selected step's note using the current octave toggles.
		storeStepNote();
	}

	@Override
	public final void onClick(View view) {
		int id = view.getId();
		int index = -1;
		// A step button click makes that step the edited one and refreshes the keyboard and
		// toggles before any branch below reads selectedStep.
		for (int i = 0; i < 16; i++)
			if (stepButtons[i].getId() == id) {
				selectedStep = i;
				updateStepView();
				index = selectedStep;
				break;
			}
		if (index != -1)
			updateStepSelection();
		if (view == accentToggle) {
			// Clears bit 0 and sets it from the toggle, leaving slide alone; for example, flags 2
			// with accent checked become 3.
			flags[selectedStep] &= 0xfe;
			flags[selectedStep] |= (accentToggle.isChecked() ? 1 : 0);
			engine.setRubStep(selectedStep, notes[selectedStep], flags[selectedStep]);
		} else if (view == slideToggle) {
			// Mask 0xd clears only bit 1, so accent survives; for example, flags 3 with slide
			// unchecked become 1.
			flags[selectedStep] &= 0xd;
			flags[selectedStep] |= (slideToggle.isChecked() ? 2 : 0);
			engine.setRubStep(selectedStep, notes[selectedStep], flags[selectedStep]);
		} else {
			if (view == upToggle) {
				// Up and Down are kept mutually exclusive before the note is recomputed.
				downToggle.setChecked(false);
				storeStepNote();
			} else
				if (view == downToggle) {
					upToggle.setChecked(false);
					storeStepNote();
				} else
					if (view == sawToggle)
						setWaveform(0);
					else if (view == pulseToggle)
						setWaveform(1);
					else if (view == squareToggle)
						setWaveform(2);
		}
	}

	@Override
	protected final void onFinishInflate() {
		cutOffKnob = (Knob)findViewById(R.id.KnobCutOff);
		cutOffKnob.setBitmapResource(R.drawable.knob128);
		cutOffKnob.setValueListener(this);
		decayKnob = (Knob)findViewById(R.id.KnobDecay);
		decayKnob.setBitmapResource(R.drawable.knob128);
		decayKnob.setValueListener(this);
		envModKnob = (Knob)findViewById(R.id.KnobEnvMod);
		envModKnob.setBitmapResource(R.drawable.knob128);
		envModKnob.setValueListener(this);
		resonanceKnob = (Knob)findViewById(R.id.KnobResonance);
		resonanceKnob.setBitmapResource(R.drawable.knob128);
		resonanceKnob.setValueListener(this);
		accentKnob = (Knob)findViewById(R.id.KnobAccent);
		accentKnob.setBitmapResource(R.drawable.knob128);
		accentKnob.setValueListener(this);
		tuningKnob = (Knob)findViewById(R.id.KnobTuning);
		tuningKnob.setBitmapResource(R.drawable.knob128);
		tuningKnob.setValueListener(this);
		keys = (Keys)findViewById(R.id.Keys);
		keys.loadDrawables();
		keys.setListener(this);
		accentToggle = (ToggleButton)findViewById(R.id.AccentStep);
		accentToggle.setOnClickListener(this);
		slideToggle = (ToggleButton)findViewById(R.id.SlideStep);
		slideToggle.setOnClickListener(this);
		upToggle = (ToggleButton)findViewById(R.id.Up);
		upToggle.setOnClickListener(this);
		downToggle = (ToggleButton)findViewById(R.id.Down);
		downToggle.setOnClickListener(this);
		// Follow gets no click listener because only its checked state is read, in
		// refreshFromEngine.
		followToggle = (ToggleButton)findViewById(R.id.Follow);
		sawToggle = (ToggleButton)findViewById(R.id.OscSaw);
		sawToggle.setOnClickListener(this);
		pulseToggle = (ToggleButton)findViewById(R.id.OscPulse);
		pulseToggle.setOnClickListener(this);
		squareToggle = (ToggleButton)findViewById(R.id.OscSquare);
		squareToggle.setOnClickListener(this);
		bindStepButton(0,  R.id.StepButton0);
		bindStepButton(1,  R.id.StepButton1);
		bindStepButton(2,  R.id.StepButton2);
		bindStepButton(3,  R.id.StepButton3);
		bindStepButton(4,  R.id.StepButton4);
		bindStepButton(5,  R.id.StepButton5);
		bindStepButton(6,  R.id.StepButton6);
		bindStepButton(7,  R.id.StepButton7);
		bindStepButton(8,  R.id.StepButton8);
		bindStepButton(9,  R.id.StepButton9);
		bindStepButton(10, R.id.StepButton10);
		bindStepButton(11, R.id.StepButton11);
		bindStepButton(12, R.id.StepButton12);
		bindStepButton(13, R.id.StepButton13);
		bindStepButton(14, R.id.StepButton14);
		bindStepButton(15, R.id.StepButton15);
		updateStepSelection();
	}
}
