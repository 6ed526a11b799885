/*
 * Audio callback the threads use to process blocks and reach its buffers.
 */
package com.brivirex.audioio;

public interface AudioProcessor {
	void process(int sampleCount, boolean recording);

	void readOutputBuffer(short[] target, int length);

	long getOutputBufferPtr();

	long getInputBufferPtr();
}
