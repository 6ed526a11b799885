/*
 * Exposes an audio engine implemented entirely in native code: every method is declared native and
 * linked from the rd_engine_jni library. The AudioProcessor overrides let callers fetch buffer
 * addresses, run processing and copy out samples, while the remaining methods carry pattern,
 * tempo, control, sample and export calls across JNI.
 */
package com.brivirex.rdengine;

import com.brivirex.audioio.AudioProcessor;

public class RDEngine implements AudioProcessor {
	
	/**
	 * Runs once when the class is initialized, so the native methods are linked before any can be
	 * called; if the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the
	 * class fails to initialize.
	 */
	static
	{
		System.loadLibrary("rd_engine_jni");
	}

	/**
	 * The buffer address comes back as a plain long, which Java code cannot dereference itself.
	 */
	@Override
	public native long getInputBufferPtr();
	
	@Override
	public native long getOutputBufferPtr();

	@Override
	public native void readOutputBuffer(short[] buffer, int numSamples);
	
	public native boolean init();

	@Override
	public native void process(int numSamples, boolean doStats);
	
	public native boolean loadPatterns(byte[] patterns);
	
	public native boolean savePatterns(byte[] buffer);
	
	public native void setTempo(float tempo);
	
	public native int currentBeatState();
	
	public native int currentBeatPattern();
	public native int getBeatPatternMode();
	public native int currentRubPattern();
	public native int getRubPatternMode();
	public native void setBeatPatternMode(int mode);
	public native void setRubPatternMode(int mode);
	public native void selectBeatPattern(int pattern);
	public native void selectRubPattern(int pattern);
	public native void copyBeatPattern();
	public native void pasteBeatPattern();
	public native void copyRubPattern();
	public native void pasteRubPattern();
	public native void clearBeatPattern();
	public native void clearRubPattern();
	
	public native void toggleBeatStep(int drumIndex, int stepNr);
	/**
	 * The caller allocates the array, and the native side writes into it.
	 */
	public native boolean getBeatPattern(int channel, byte[] beatPattern);
	
	public native boolean getRubPattern(byte[] notes, byte[] flags);
	public native void setRubStep(int whichStep, byte note, byte flags);
	
	public native int getStepPosition();
	
	public native void setControl(int controlId, int instrument, float value);
	
	public native void loadBeatChannel(int whichSample, byte[] sampleData, int nrSamples);
	
	public native void setFilterHQMode(int mode);
	
	public native boolean startExport(String fileName);
	public native int processExport();
	public native boolean finishExport(boolean wasAborted);
	
}
