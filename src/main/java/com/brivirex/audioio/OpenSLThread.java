/*
 * Drives the processor through a native OpenSL player in blocks of 1024 frames. run sets up the
 * native side with the processor's buffer pointers and raises its own priority. It then loops,
 * processing each block and writing its output, until requestStop. After the loop it shuts the
 * native side down. Recording switches on through a flag that the loop checks after each block.
 * enableOutput receives the stereo flag from AudioEngine.
 */
package com.brivirex.audioio;

import android.os.Process;

public class OpenSLThread extends Thread {
	/**
	 * These flags are volatile because other threads set them and the loop reads them.
	 */
	private volatile boolean recording = false,
			enableOutput = true,
			recordRequested = false,
			stopRequested = false,
			running = true;

	private AudioProcessor callback;

	public OpenSLThread(AudioProcessor callback, boolean enableOutput) {
		super();
		this.enableOutput = enableOutput;
		this.callback = callback;
	}

	// JNI methods

	private native void initOpenSL();

	private native void shutdown();

	private native void createBufferQueueAudioPlayer(int framesPerBuf, boolean enableOutput,
			long outBuffer, long inBuffer);

	private native boolean createAudioRecorder();

	private native void readInput();

	private native void writeOutput(boolean ready);

	private native boolean enableRecording(boolean recording);

	static {
		// Loads the native library when the class loads, before any native method can run.
		System.loadLibrary("open-sl-thread-jni");
	}

	// Control Methods:

	public final void requestStop() {
		running = false;
	}

	public final void requestRecord() {
		// The flag is handled after the current block finishes.
		if (!recording) {
			recordRequested = true;
		}
	}

	@Override
	public void run() {
		// Initialize OpenSL:
		initOpenSL();

		// Pass buffers to OpenSL:
		createBufferQueueAudioPlayer(1024, enableOutput,
				callback.getOutputBufferPtr(), callback.getInputBufferPtr());

		createAudioRecorder();

		// Set priority
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		// Main loop:
		while (running) {
			if (recording) {
				// Input is read before process, so the block sees fresh microphone data.
				readInput();
				callback.process(1024, true);
				writeOutput(true);
			} else {
				callback.process(1024, false);
				writeOutput(true);
			}
			if (recordRequested) {
				recording = true;
				enableRecording(true);
				recordRequested = false;
			}
			if (stopRequested) {
				recording = false;
				enableRecording(false);
				stopRequested = false;
			}
		}

		shutdown();
	}

}
