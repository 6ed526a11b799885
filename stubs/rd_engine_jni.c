/*
 * Stand-in for RD3's native sound engine (librd_engine_jni), whose source is not part of this
 * project: the natives of com.brivirex.rdengine.RDEngine that the app calls, written from their
 * callers. It stores the patterns, runs the 16-step sequencer, synthesises a simple bass voice
 * (oscillator, resonant low-pass with a decaying envelope) and six sample channels, and renders
 * songs to 44.1 kHz 16-bit stereo WAV files. Samples are written in the host's byte order, which
 * is little-endian on the x86 and Arm machines it is built for.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 44100
#define STEPS 16
#define PATTERNS 4
#define CHANNELS 6
/* savePatterns' layout: all bass notes, all bass flags, then all beat steps, pattern by pattern */
#define PATTERN_BYTES (2 * PATTERNS * STEPS + PATTERNS * CHANNELS * STEPS)
#define EXPORT_STEPS 64
#define EXPORT_BLOCK 4096
#define FN(type, name) JNIEXPORT type JNICALL Java_com_brivirex_rdengine_RDEngine_##name

/* A bass step is a note (0 or less is a rest) and flags (bit 0 accent, bit 1 slide). */
static signed char notes[PATTERNS][STEPS], flags[PATTERNS][STEPS];
static unsigned char beats[PATTERNS][CHANNELS][STEPS];
/* Modes: 0 single, 1 loop, 2 random */
static int rubPattern, beatPattern, rubMode, beatMode;

static int playing, step, stepPending, stepsDone;
static double tempo, stepFrame;

static float bassLevel, distortion, beatsLevel, cutoff, envMod, resonance, accentLevel;
/* Derived from controls 105 (tuning) and 102 (envelope decay) when they are set */
static double tuneFactor, envDecay;
static float channelLevel[CHANNELS];
static int waveform, oversample;

static double freq, targetFreq, oscPhase, env, amp, low, band;
static int gate, accent;

static short *samples[CHANNELS];
static int sampleLength[CHANNELS], samplePos[CHANNELS];

static short *output;
static int outputFrames, renderedFrames;

static FILE *exportFile;
static char exportPath[4096];
static int exportWasPlaying;
static long exportBytes;

/* Guards the sample and output buffers between the audio thread and the UI thread */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void setDecay(float value) {
	envDecay = exp(-1.0 / ((0.05 + 1.5 * value) * RATE));
}

static int nextPattern(int pattern, int mode) {
	if (mode == 1)
		return (pattern + 1) % PATTERNS;
	if (mode == 2)
		return rand() % PATTERNS;
	return pattern;
}

/* Restarts the samples whose step is on and starts the bass note; a slide glides without an attack. */
static void triggerStep(void) {
	int note = notes[rubPattern][step], c;
	for (c = 0; c < CHANNELS; c++)
		if (beats[beatPattern][c][step])
			samplePos[c] = 0;
	if (note <= 0) {
		gate = 0;
		return;
	}
	targetFreq = 440.0 * pow(2.0, (note - 69) / 12.0);
	if (!(flags[rubPattern][step] & 2) || !gate) {
		freq = targetFreq;
		env = 1.0;
	}
	accent = flags[rubPattern][step] & 1;
	gate = 1;
}

/* After step 15 each part takes its next pattern by its mode. */
static void advanceStep(void) {
	stepsDone++;
	if (++step == STEPS) {
		step = 0;
		rubPattern = nextPattern(rubPattern, rubMode);
		beatPattern = nextPattern(beatPattern, beatMode);
	}
	stepPending = 1;
}

/* Chamberlin state-variable low-pass, run oversample times a frame; kept below a sixth of its rate to stay stable */
static double lowPass(double in, double fc) {
	double f = 2.0 * sin(M_PI * fmin(fc, RATE * oversample / 6.0) / (RATE * oversample));
	double q = 1.0 - 0.9 * resonance;
	int i;
	for (i = 0; i < oversample; i++) {
		low += f * band;
		band += f * (in - low - q * band);
	}
	return low;
}

static void renderFrame(short *out) {
	double stepLength = RATE * 15.0 / tempo, osc, mix;
	int c;
	if (playing) {
		if (stepPending) {
			triggerStep();
			stepPending = 0;
		}
		if (++stepFrame >= stepLength) {
			stepFrame -= stepLength;
			advanceStep();
		}
	}
	freq += (targetFreq - freq) * 0.0005;
	oscPhase += freq * tuneFactor / RATE;
	oscPhase -= floor(oscPhase);
	if (waveform == 0)
		osc = 2.0 * oscPhase - 1.0;
	else
		osc = oscPhase < (waveform == 1 ? 0.25 : 0.5) ? 1.0 : -1.0;
	env *= envDecay;
	amp += ((gate ? 1.0 : 0.0) - amp) * 0.005;
	mix = lowPass(osc, 60.0 * pow(2.0, 7.0 * cutoff + 5.0 * envMod * env)) * amp * (1.0 + accent * accentLevel) * bassLevel * 0.5;
	for (c = 0; c < CHANNELS; c++)
		if (samplePos[c] < sampleLength[c])
			mix += samples[c][samplePos[c]++] / 32768.0 * channelLevel[c] * beatsLevel;
	out[0] = out[1] = (short)(tanh(mix * (1.0 + 4.0 * distortion)) * 32767.0);
}

FN(jboolean, init)(JNIEnv *jni, jobject self) {
	int c;
	pthread_mutex_lock(&lock);
	memset(notes, 0, sizeof notes);
	memset(flags, 0, sizeof flags);
	memset(beats, 0, sizeof beats);
	rubPattern = beatPattern = rubMode = beatMode = 0;
	playing = step = stepPending = gate = accent = waveform = 0;
	stepFrame = freq = targetFreq = oscPhase = env = amp = low = band = 0.0;
	tempo = 128.0;
	oversample = 1;
	/* The values the knobs show before anything is set */
	bassLevel = distortion = beatsLevel = cutoff = envMod = resonance = accentLevel = 0.5f;
	setDecay(0.5f);
	tuneFactor = 1.0;
	for (c = 0; c < CHANNELS; c++) {
		channelLevel[c] = 0.5f;
		free(samples[c]);
		samples[c] = NULL;
		sampleLength[c] = samplePos[c] = 0;
	}
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

FN(void, process)(JNIEnv *jni, jobject self, jint frames, jboolean doStats) {
	int i;
	pthread_mutex_lock(&lock);
	if (frames > outputFrames) {
		output = realloc(output, 2 * frames * sizeof(short));
		outputFrames = frames;
	}
	for (i = 0; i < frames; i++)
		renderFrame(output + 2 * i);
	renderedFrames = frames;
	pthread_mutex_unlock(&lock);
}

FN(void, readOutputBuffer)(JNIEnv *jni, jobject self, jshortArray buffer, jint frames) {
	if (frames > renderedFrames)
		frames = renderedFrames;
	(*jni)->SetShortArrayRegion(jni, buffer, 0, 2 * frames, output);
}

FN(jboolean, savePatterns)(JNIEnv *jni, jobject self, jbyteArray buffer) {
	if ((*jni)->GetArrayLength(jni, buffer) < PATTERN_BYTES)
		return JNI_FALSE;
	(*jni)->SetByteArrayRegion(jni, buffer, 0, sizeof notes, (jbyte *)notes);
	(*jni)->SetByteArrayRegion(jni, buffer, sizeof notes, sizeof flags, (jbyte *)flags);
	(*jni)->SetByteArrayRegion(jni, buffer, 2 * sizeof notes, sizeof beats, (jbyte *)beats);
	return JNI_TRUE;
}

FN(jboolean, loadPatterns)(JNIEnv *jni, jobject self, jbyteArray data) {
	if ((*jni)->GetArrayLength(jni, data) < PATTERN_BYTES)
		return JNI_FALSE;
	(*jni)->GetByteArrayRegion(jni, data, 0, sizeof notes, (jbyte *)notes);
	(*jni)->GetByteArrayRegion(jni, data, sizeof notes, sizeof flags, (jbyte *)flags);
	(*jni)->GetByteArrayRegion(jni, data, 2 * sizeof notes, sizeof beats, (jbyte *)beats);
	return JNI_TRUE;
}

FN(void, setTempo)(JNIEnv *jni, jobject self, jfloat bpm) {
	tempo = bpm;
}

/* Bit i is set while channel i's sample sounds */
FN(jint, currentBeatState)(JNIEnv *jni, jobject self) {
	int c, state = 0;
	for (c = 0; c < CHANNELS; c++)
		if (samplePos[c] < sampleLength[c])
			state |= 1 << c;
	return state;
}

FN(jint, currentBeatPattern)(JNIEnv *jni, jobject self) {
	return beatPattern;
}

FN(jint, getBeatPatternMode)(JNIEnv *jni, jobject self) {
	return beatMode;
}

FN(jint, currentRubPattern)(JNIEnv *jni, jobject self) {
	return rubPattern;
}

FN(jint, getRubPatternMode)(JNIEnv *jni, jobject self) {
	return rubMode;
}

FN(void, setBeatPatternMode)(JNIEnv *jni, jobject self, jint mode) {
	beatMode = mode;
}

FN(void, setRubPatternMode)(JNIEnv *jni, jobject self, jint mode) {
	rubMode = mode;
}

FN(void, selectBeatPattern)(JNIEnv *jni, jobject self, jint pattern) {
	beatPattern = pattern;
}

FN(void, selectRubPattern)(JNIEnv *jni, jobject self, jint pattern) {
	rubPattern = pattern;
}

FN(void, toggleBeatStep)(JNIEnv *jni, jobject self, jint channel, jint stepNr) {
	beats[beatPattern][channel][stepNr] ^= 1;
}

FN(jboolean, getBeatPattern)(JNIEnv *jni, jobject self, jint channel, jbyteArray steps) {
	(*jni)->SetByteArrayRegion(jni, steps, 0, STEPS, (jbyte *)beats[beatPattern][channel]);
	return JNI_TRUE;
}

FN(jboolean, getRubPattern)(JNIEnv *jni, jobject self, jbyteArray noteArray, jbyteArray flagArray) {
	(*jni)->SetByteArrayRegion(jni, noteArray, 0, STEPS, notes[rubPattern]);
	(*jni)->SetByteArrayRegion(jni, flagArray, 0, STEPS, flags[rubPattern]);
	return JNI_TRUE;
}

FN(void, setRubStep)(JNIEnv *jni, jobject self, jint stepNr, jbyte note, jbyte stepFlags) {
	notes[rubPattern][stepNr] = note;
	flags[rubPattern][stepNr] = stepFlags;
}

FN(jint, getStepPosition)(JNIEnv *jni, jobject self) {
	return step;
}

/* 1 play (1.0) or stop (0.0); 10-12 bass line, distortion and beats levels; 100-106 the bass
   voice; 202 the level of the channel given as instrument. Playing starts at step 0. */
FN(void, setControl)(JNIEnv *jni, jobject self, jint id, jint instrument, jfloat value) {
	switch (id) {
	case 1:
		if (value > 0.5f && !playing) {
			step = 0;
			stepFrame = 0.0;
			stepPending = 1;
		}
		playing = value > 0.5f;
		if (!playing)
			gate = 0;
		break;
	case 10: bassLevel = value; break;
	case 11: distortion = value; break;
	case 12: beatsLevel = value; break;
	case 100: cutoff = value; break;
	case 101: envMod = value; break;
	case 102: setDecay(value); break;
	case 103: resonance = value; break;
	case 104: accentLevel = value; break;
	case 105: tuneFactor = pow(2.0, value / 12.0); break;
	case 106: waveform = (int)value; break;
	case 202: channelLevel[instrument] = value; break;
	}
}

/* data holds count 16-bit little-endian mono samples */
FN(void, loadBeatChannel)(JNIEnv *jni, jobject self, jint channel, jbyteArray data, jint count) {
	jbyte *bytes = (*jni)->GetByteArrayElements(jni, data, NULL);
	short *sample = malloc(count * sizeof(short) + 1);
	int i;
	for (i = 0; i < count; i++)
		sample[i] = (short)(unsigned short)((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] & 0xff) << 8);
	(*jni)->ReleaseByteArrayElements(jni, data, bytes, JNI_ABORT);
	pthread_mutex_lock(&lock);
	free(samples[channel]);
	samples[channel] = sample;
	sampleLength[channel] = samplePos[channel] = count;
	pthread_mutex_unlock(&lock);
}

FN(void, setFilterHQMode)(JNIEnv *jni, jobject self, jint mode) {
	oversample = mode ? 2 : 1;
}

/* Opens the WAV file, its header left for finishExport, and plays from step 0 */
FN(jboolean, startExport)(JNIEnv *jni, jobject self, jstring fileName) {
	static const char header[44];
	const char *path = (*jni)->GetStringUTFChars(jni, fileName, NULL);
	snprintf(exportPath, sizeof exportPath, "%s", path);
	(*jni)->ReleaseStringUTFChars(jni, fileName, path);
	exportFile = fopen(exportPath, "wb");
	if (!exportFile)
		return JNI_FALSE;
	fwrite(header, 1, sizeof header, exportFile);
	exportBytes = 0;
	exportWasPlaying = playing;
	playing = stepPending = 1;
	step = stepsDone = 0;
	stepFrame = 0.0;
	return JNI_TRUE;
}

/* Renders the next block; returns the percent done of EXPORT_STEPS steps */
FN(jint, processExport)(JNIEnv *jni, jobject self) {
	short block[2 * EXPORT_BLOCK];
	int frames = 0;
	if (!exportFile)
		return 100;
	pthread_mutex_lock(&lock);
	while (frames < EXPORT_BLOCK && stepsDone < EXPORT_STEPS)
		renderFrame(block + 2 * frames++);
	pthread_mutex_unlock(&lock);
	fwrite(block, 2 * sizeof(short), frames, exportFile);
	exportBytes += 2 * sizeof(short) * frames;
	return stepsDone * 100 / EXPORT_STEPS;
}

static void put32(unsigned char *p, unsigned long value) {
	p[0] = value;
	p[1] = value >> 8;
	p[2] = value >> 16;
	p[3] = value >> 24;
}

/* Writes the header's sizes and closes the file, or deletes it when aborted */
FN(jboolean, finishExport)(JNIEnv *jni, jobject self, jboolean wasAborted) {
	unsigned char header[44];
	if (!exportFile)
		return JNI_FALSE;
	if (!wasAborted) {
		memcpy(header, "RIFF", 4);
		put32(header + 4, 36 + exportBytes);
		memcpy(header + 8, "WAVEfmt ", 8);
		put32(header + 16, 16);
		put32(header + 20, 1 | 2 << 16); /* PCM, two channels */
		put32(header + 24, RATE);
		put32(header + 28, RATE * 4);
		put32(header + 32, 4 | 16 << 16); /* four bytes a frame, 16 bits a sample */
		memcpy(header + 36, "data", 4);
		put32(header + 40, exportBytes);
		fseek(exportFile, 0, SEEK_SET);
		fwrite(header, 1, sizeof header, exportFile);
	}
	fclose(exportFile);
	exportFile = NULL;
	if (wasAborted)
		remove(exportPath);
	playing = exportWasPlaying;
	if (!playing)
		gate = 0;
	return JNI_TRUE;
}
