/*
 * Shows the drum computer, with six channel buttons, each with a level knob, and sixteen step
 * buttons; it sends the user's edits to the engine. A channel click selects that channel, a step
 * click toggles that step in the selected channel, and a knob turn sets that channel's level.
 * loadKit reads six samples from an asset or from external storage into the engine and relabels
 * the channel buttons. saveState and loadState write and read the kit name and the six levels. The
 * engine field must be assigned before any click or knob change arrives. The refresh task reads
 * currentStep, selectedChannel and beatPattern directly.
 */
package com.brivirex.RD3;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.brivirex.controls.Knob;
import com.brivirex.controls.ValueListener;
import com.brivirex.rdengine.RDEngine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// Implements the "beats" view, which displays the drum computer

public final class DrumComputerView extends FrameLayout implements View.OnClickListener,
		ValueListener {
	/**
	 * Name of the last kit that loaded without error; saveState writes it, and it stays empty
	 * until a kit loads.
	 */
	private String kitName = "";

	/**
	 * Scratch buffer with one byte per step, filled from the engine for the selected channel; a
	 * nonzero byte marks an active step.
	 */
	byte[] beatPattern = new byte[16];

	// Display elements
	ToggleButton[] channelButtons = new ToggleButton[6];
	ToggleButton[] stepButtons = new ToggleButton[16];
	/**
	 * Indexed like channelButtons; onValueChanged relies on this to map a knob to its channel.
	 */
	private Knob[] levelKnobs = new Knob[6];

	/**
	 * currentStep is the step highlighted last, so it can be cleared next tick; selectedChannel
	 * stays -1 until onFinishInflate selects channel 0.
	 */
	int currentStep = 0, // Current sequencer step
			selectedChannel = -1; // Selected drum channel

	RDEngine engine;

	public DrumComputerView(Activity context) {
		super(context.getWindow().getContext());

		// Inflating into this attaches the layout's children to this view; the inflater does not
		// call onFinishInflate on an existing root, so it is called here to bind them.
		context.getLayoutInflater().inflate(R.layout.drum_computer, this);
		onFinishInflate();
	}

	private void selectChannel(int index) {
		// The -1 check skips unchecking when no channel was selected yet.
		if (selectedChannel != -1) channelButtons[selectedChannel].setChecked(false);
		selectedChannel = index;
		channelButtons[selectedChannel].setChecked(true);
	}

	private void bindStepButton(int index, int id) {
		stepButtons[index] = (ToggleButton)findViewById(id);
		stepButtons[index].setOnClickListener(this);
	}

	private void bindChannel(int index, String name, int selectButtonId, int levelKnobId) {
		channelButtons[index] = (ToggleButton)findViewById(selectButtonId);
		// The same name goes to all three texts so the label stays the same whether the button is
		// checked or not.
		channelButtons[index].setText(name);
		channelButtons[index].setTextOn(name);
		channelButtons[index].setTextOff(name);
		channelButtons[index].setOnClickListener(this);
		levelKnobs[index] = (Knob)findViewById(levelKnobId);
		levelKnobs[index].setBitmapResource(R.drawable.knob_small_gray);
		levelKnobs[index].setValueListener(this);
	}

	/**
	 * Formats below 3 hold no drum section, so nothing is read and true is returned. The kit name
	 * and all six floats are read even when apply is false, so the stream moves past this section
	 * either way. Any IOException returns false.
	 */
	public boolean loadState(DataInputStream is, int formatVer, boolean apply) {
		if (formatVer >= 3) {
			try {
				String kitName = is.readUTF();
				for (int i = 0; i < 6; i++) {
					float val = is.readFloat();
					if (apply) levelKnobs[i].setValue(val);
				}
				if (apply) {
					// Fall back to the SD card if the kit is not among the assets
					if (loadKit(kitName, true)) {
						loadKit(kitName, false);
					}
				}
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the kit name, then six level floats, in the order loadState reads for format 3 and
	 * up.
	 */
	public boolean saveState(DataOutputStream os) {
		try {
			os.writeUTF(kitName);
			for (int i = 0; i < 6; i++) {
				os.writeFloat(levelKnobs[i].getValue());
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public void onValueChanged(View knob, float value) {
		// Finds the channel by comparing knob identity; a view that is not one of the level knobs
		// is ignored.
		for (int i = 0; i < 6; i++) {
			if (knob == levelKnobs[i]) {
				// 202: channel level control
				engine.setControl(202, i, value);
				break;
			}
		}
	}

	// Loads a kit from an SD card or from the assets catalog; returns true on error
	public boolean loadKit(String name, boolean fromAssets) {
		// Stays true unless every read succeeds, so kitName changes only after a full load.
		boolean error = true;
		InputStream fstr = null;
		try {
			if (!fromAssets) {
				File storage = Environment.getExternalStorageDirectory();
				File kitsFolder = new File(storage, "RD3/kits/");
				File kitFile = new File(kitsFolder, name);
				// The path is the external storage folder, then RD3/kits/, then the name followed
				// by .kit.
				fstr = new FileInputStream(kitFile + ".kit");
			} else {
				fstr = getContext().getAssets().open(name + ".kit");
			}
			DataInputStream dis = new DataInputStream(fstr);
			int i, len;
			byte[] buf = new byte[4];
			String sampleName;
			// The first four bytes are read and discarded.
			dis.readFully(buf);
			// Each of the six records holds a UTF sample name, an int byte length, and then that
			// many bytes. Channels handled before a failure keep their new labels and samples.
			for (i = 0; i < 6; i++) {
				sampleName = dis.readUTF();
				channelButtons[i].setTextOn(sampleName);
				channelButtons[i].setTextOff(sampleName);
				channelButtons[i].setText(sampleName);
				len = dis.readInt();
				// Rejects a negative length, or one larger than the stream reports available,
				// before the buffer is allocated.
				if (len < 0 || len > dis.available()) {
					throw new IOException("Invalid sample length in kit " + name);
				}
				buf = new byte[len];
				dis.readFully(buf);
				// The engine gets half the byte count; for example, 88200 bytes give 44100.
				engine.loadBeatChannel(i, buf, len / 2);
			}
			fstr.close();
			error = false;
		} catch (IOException e) {
			// Ignore, but close the kit
			try {
				if (fstr != null) fstr.close();
			} catch (IOException closeError) {
			}
		}
		if (!error) kitName = name;
		return error;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Channel selection is handled before the step check, so a step click always toggles in
		// the channel selected at that moment.
		boolean channelSelected = false;
		int i;
		// Was a channel selected?
		for (i = 0; i < 6; i++) {
			if (id == channelButtons[i].getId()) {
				channelSelected = true;
				break;
			}
		}
		if (channelSelected) {
			selectChannel(i);
		}
		for (i = 0; i < 16; i++) {
			if (id == stepButtons[i].getId()) {
				engine.toggleBeatStep(selectedChannel, i);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		// These default names stay until a kit replaces them with its sample names.
		bindChannel(0, "Bass", R.id.SelectChan0, R.id.KnobLevelChan0);
		bindChannel(1, "Snare", R.id.SelectChan1, R.id.KnobLevelChan1);
		bindChannel(2, "Claps", R.id.SelectChan2, R.id.KnobLevelChan2);
		bindChannel(3, "Rim", R.id.SelectChan3, R.id.KnobLevelChan3);
		bindChannel(4, "HiHat", R.id.SelectChan4, R.id.KnobLevelChan4);
		bindChannel(5, "Cymbal", R.id.SelectChan5, R.id.KnobLevelChan5);
		bindStepButton(0, R.id.StepButton0);
		bindStepButton(1, R.id.StepButton1);
		bindStepButton(2, R.id.StepButton2);
		bindStepButton(3, R.id.StepButton3);
		bindStepButton(4, R.id.StepButton4);
		bindStepButton(5, R.id.StepButton5);
		bindStepButton(6, R.id.StepButton6);
		bindStepButton(7, R.id.StepButton7);
		bindStepButton(8, R.id.StepButton8);
		bindStepButton(9, R.id.StepButton9);
		bindStepButton(10, R.id.StepButton10);
		bindStepButton(11, R.id.StepButton11);
		bindStepButton(12, R.id.StepButton12);
		bindStepButton(13, R.id.StepButton13);
		bindStepButton(14, R.id.StepButton14);
		bindStepButton(15, R.id.StepButton15);
		// Ensures selectedChannel is valid before any step click reaches onClick.
		selectChannel(0);
	}
}
