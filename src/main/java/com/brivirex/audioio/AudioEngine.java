/*
 * Keeps at most one audio thread running: OpenSLThread when engineType is 1, or JavaAudioThread
 * otherwise. start always stops the current thread first, then stores the settings and launches
 * the new thread. restart repeats start with the stored processor and settings.
 */
package com.brivirex.audioio;

import android.media.AudioFormat;
import android.media.AudioRecord;

public final class AudioEngine {

	private OpenSLThread openSLThread;
	private JavaAudioThread javaThread;
	private AudioProcessor processor;
	private boolean started = false,
			recordPending,
			stereo = true;
	private int sampleRate,
			engineType = 0;

	public AudioEngine() {
	}

	public final boolean restart() {
		// Returns false without starting anything if start was never called.
		return (processor != null)
				? start(processor, engineType, stereo, sampleRate)
				: false;
	}

	// Steps down to a sample rate usable for recording, or 0 if none is found
	private int validate(int rate) {
		// Steps down through the listed rates until recording accepts one. For example, if 48000
		// fails the code tries 44100, 22050, 16000 and 11025. A rate outside the list, such as
		// 8000, jumps to 44100 once and repeats the chain. A second miss below 16000 gives 0.
		boolean first = true;
		while ((rate != 0) && !(AudioRecord.getMinBufferSize(rate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT) > 0)) {
			if (rate > 44100) {
				rate = 44100;
			} else if (rate == 44100) {
				rate = 22050;
			} else if (rate == 22050) {
				rate = 16000;
			} else if (rate == 16000) {
				rate = 11025;
			} else if (first) {
				rate = 44100;
				first = false;
			} else {
				rate = 0;
			}
		}
		return rate;
	}

	public final boolean start(AudioProcessor processor, int engineType, boolean stereo, int sampleRate) {
		// stop runs before engineType is overwritten, so it shuts down the thread type that was
		// actually started.
		stop();
		this.processor = processor;
		this.engineType = engineType;
		this.stereo = stereo;

		// The validated rate can be 0; only the Java thread receives it.
		sampleRate = validate(sampleRate);
		this.sampleRate = sampleRate;
		started = true;

		if (this.engineType == 1) {
			openSLThread = new OpenSLThread(this.processor, this.stereo);
			openSLThread.start();
		} else {
			javaThread = new JavaAudioThread(this.processor, this.stereo, this.sampleRate);
			javaThread.start();
		}

		if (recordPending && (this.sampleRate > 0)) {
			recordPending = true;
			if (this.engineType == 1) {
				if (openSLThread != null) openSLThread.requestRecord();
			} else {
				if (javaThread != null) javaThread.requestRecord();
			}
		}

		return started;
	}

	public final void stop() {
		if (started) {
			started = false;

			if (engineType == 1) {
				openSLThread.requestStop();
				try {
					openSLThread.join();
				} catch (InterruptedException e) {
					// Ignore
				}
				openSLThread = null;
			} else {
				javaThread.requestStop();
				try {
					javaThread.join();
				} catch (InterruptedException e) {
					// Ignore
				}
				javaThread = null;
			}
		}
	}

}
