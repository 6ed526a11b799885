/*
 * Streams the processor's output to an AudioTrack at 44100 Hz and can capture the microphone at
 * the given rate. Other threads set volatile flags through requestStop and requestRecord. The run
 * loop acts on them between blocks. Each block reads input if recording, then has the processor
 * fill a block. The thread copies that block out and writes it to the track.
 */
package com.brivirex.audioio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;

public final class JavaAudioThread extends Thread {

	/**
	 * These flags are volatile because other threads set them while run reads them.
	 */
	private volatile boolean paused = false,
			running = true,
			recording = false,
			startRecordingRequested = false,
			stopRecordingRequested = false,
			stereo = true;
	private AudioTrack track;
	private AudioRecord recorder;
	private AudioProcessor processor;
	private short[] outBuffer, recordBuffer;
	private int bufferSize, halfBufferSize, sampleRate, minRecordSize,
			recordBufferSize, recordChunk;

	public JavaAudioThread(AudioProcessor processor, boolean stereo, int sampleRate) {
		super();
		this.processor = processor;
		this.stereo = stereo;
		this.sampleRate = sampleRate;
	}

	/**
	 * The loop exits after finishing its current block; run then stops and releases the track.
	 */
	public final void requestStop() {
		running = false;
	}

	public final void requestRecord() {
		if (!recording) {
			// recordBufferSize is computed in run; if this is called before that, it is still 0,
			// and the loop creates the recorder instead.
			if (recordBufferSize > 0) {
				recorder = new AudioRecord(AudioSource.MIC,
						sampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
			}
			startRecordingRequested = true;
		}
	}

	@Override
	public final void run() {
		bufferSize = AudioTrack.getMinBufferSize(44100,
				stereo
						? AudioFormat.CHANNEL_CONFIGURATION_STEREO
						: AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Multiply buffer size:
		if (bufferSize <= 4800) {
			bufferSize *= 3;
		} else if (bufferSize <= 9600) {
			bufferSize *= 2;
		}
		// Create track & buffer (remember, it's 16 bit)
		halfBufferSize = bufferSize / 2;
		// Holds half the byte count in shorts; for example, 12000 bytes give 6000 shorts.
		outBuffer = new short[halfBufferSize];
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
				stereo
						? AudioFormat.CHANNEL_CONFIGURATION_STEREO
						: AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);
		// Create input buffer:
		minRecordSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Scales the block to the input rate; for example, 22050 Hz with 6000 shorts gives 1500,
		// so the record buffer is 3000. The minimum size is used if it is larger.
		recordChunk = sampleRate * halfBufferSize / (2 * 44100);
		recordBufferSize = recordChunk * 2;
		if (recordBufferSize < minRecordSize) recordBufferSize = minRecordSize;

		recordBuffer = new short[recordBufferSize];
		track.play();
		int bufferMultiplier = 0;
		while (running) {
			// Submit to the processor if required:
			if (stereo) bufferMultiplier = 2;
			else bufferMultiplier = 1;
			if (recording) {
				recorder
						.read(recordBuffer, 0, halfBufferSize / bufferMultiplier);
			}
			processor.process(halfBufferSize / bufferMultiplier, recording);
			// Try to write to audio track:
			processor.readOutputBuffer(outBuffer, halfBufferSize
					/ bufferMultiplier);
			// A stream-mode write blocks until the track has room, which paces the loop.
			track.write(outBuffer, 0, halfBufferSize);

			// Check if recording was launched:
			if (startRecordingRequested) {
				startRecordingRequested = false;
				if (recorder == null) {
					recorder = new AudioRecord(AudioSource.MIC, sampleRate,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
				}
				recorder.startRecording();
				recording = true;
			}

			// Check if recording was stopped:
			if (stopRecordingRequested) {
				stopRecordingRequested = false;
				recording = false;
				recorder.stop();
				recorder.release();
			}

			yield();
		}
		track.stop();
		track.release();
		// The recorder is released here only if it is still recording.
		if (recording && (recorder != null)) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}
}
