/*
 * Runs as a repeating UI tick, reposting itself on the app's handler every 50 ms until the
 * activity is finishing. On a tick while app.running is set, it clears the flag and calls
 * initialize instead of refreshing. Otherwise it refreshes the view that is showing. For the beats
 * view, it moves the step highlight, syncs the step buttons with the engine pattern, and marks the
 * playing channels.
 */
package com.brivirex.RD3;

final class UiRefreshTask implements Runnable {

	private RD3App app;

	UiRefreshTask(RD3App app) {
		this.app = app;
	}

	@Override
	public void run() {
		if (app.running) {
			app.running = false;
			app.initialize();
		} else {
			switch (app.currentView) {
			case RD3App.MENU_MIXER:
				app.mixerView.refreshFromEngine();
				break;
			case RD3App.MENU_BASSLINE:
				app.basslineView.refreshFromEngine();
				break;
			case RD3App.MENU_BEATS: {
				DrumComputerView beats = app.beatsView;
				// Move the step highlight to the current sequencer step
				int stepPosition = beats.engine.getStepPosition();
				// The old highlight is cleared before the new one is set; when the step has not
				// moved, both lines hit the same button and it stays selected.
				beats.stepButtons[beats.currentStep].setSelected(false);
				beats.stepButtons[stepPosition].setSelected(true);
				// Sync the step buttons with the selected channel's pattern
				beats.engine.getBeatPattern(beats.selectedChannel, beats.beatPattern);
				for (int i = 0; i < 16; i++) {
					boolean active = beats.beatPattern[i] != 0;
					// Sets the state only when it differs, which avoids redundant view updates.
					if (beats.stepButtons[i].isChecked() != active) {
						beats.stepButtons[i].setChecked(active);
					}
				}
				beats.currentStep = stepPosition;
				// Highlight the channels that are currently playing
				int beatState = beats.engine.currentBeatState();
				for (int i = 0; i < 6; i++) {
					// Bit i marks channel i; for example, a state of 5 (binary 101) lights
					// channels 0 and 2.
					boolean playing = (1 << i & beatState) != 0;
					if (beats.channelButtons[i].isSelected() != playing) {
						beats.channelButtons[i].setSelected(playing);
					}
				}
				break;
			}
			case RD3App.MENU_ABOUT:
			default:
				break;
			}
		}
		if (!app.isFinishing()) app.handler.postDelayed(this, 50);
	}

}
