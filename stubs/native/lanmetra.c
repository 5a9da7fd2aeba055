/*
 * Stand-in for the SDK's native library (libLanmeTra.so), which cannot be had. It implements the
 * native methods of NBLibInterface, NBRecord and NBDetect with plain two-tone FSK: a bit lasts
 * rate / BIT_RATE samples, a 1 plays TONE1 cycles and a 0 TONE0 cycles in that time. A frame is the
 * start marker, idx, length, payload and an 8-bit sum of those three. The app-key check it stands
 * in for cannot be had, so libRegisterKey always refuses.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define BIT_RATE 100
#define TONE0 18
#define TONE1 24
#define AMPLITUDE 16000
#define MARKER 0x1F35		/* the 13-bit Barker code 1111100110101 */
#define MARKER_BITS 13
#define MATCH 10			/* marker score that starts a frame, of MARKER_BITS */
#define GAP_BITS 10			/* silence after each frame */
#define MAX_LENGTH 255
#define ERROR_CHECK_FAILED 1	/* LanmeTra.ERROR_CHECK_FAILED */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int spb;				/* samples a bit */
static double *tab;			/* cos and sin of TONE0, then of TONE1, spb values each */
static short *buf;
static int len, cap, pos;
static int askTimeout = 3000, lastIdx = -1;
static long long lastTime;

static long long now_ms(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* The energy of each tone in the bit that starts at sample o. */
static void energies(int o, double *e0, double *e1) {
	double c0 = 0, s0 = 0, c1 = 0, s1 = 0;
	for (int i = 0; i < spb; i++) {
		double x = buf[o + i];
		c0 += x * tab[i];
		s0 += x * tab[spb + i];
		c1 += x * tab[2 * spb + i];
		s1 += x * tab[3 * spb + i];
	}
	*e0 = c0 * c0 + s0 * s0;
	*e1 = c1 * c1 + s1 * s1;
}

static int bit_at(int o) {
	double e0, e1;
	energies(o, &e0, &e1);
	return e1 > e0;
}

static int byte_at(int o) {
	int v = 0;
	for (int b = 0; b < 8; b++) v = v << 1 | bit_at(o + b * spb);
	return v;
}

/* How well the marker fits at o, whatever the gain: each bit adds from -1 to 1. It stops once
 * MATCH cannot be reached. */
static double marker_score(int o) {
	double score = 0;
	for (int b = 0; b < MARKER_BITS && score + MARKER_BITS - b >= MATCH; b++) {
		double e0, e1;
		energies(o + b * spb, &e0, &e1);
		double d = (e1 - e0) / (e0 + e1 + 1e-9);
		score += (MARKER >> (MARKER_BITS - 1 - b) & 1) ? d : -d;
	}
	return score;
}

static void call(JNIEnv *env, jclass cls, const char *name, const char *sig, ...) {
	va_list args;
	va_start(args, sig);
	(*env)->CallStaticVoidMethodV(env, cls, (*env)->GetStaticMethodID(env, cls, name, sig), args);
	va_end(args);
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libInit(JNIEnv *env, jobject thiz, jint rate) {
	pthread_mutex_lock(&lock);
	spb = rate / BIT_RATE;
	tab = realloc(tab, 4 * spb * sizeof(double));
	for (int i = 0; i < spb; i++) {
		tab[i] = cos(2 * M_PI * TONE0 * i / spb);
		tab[spb + i] = sin(2 * M_PI * TONE0 * i / spb);
		tab[2 * spb + i] = cos(2 * M_PI * TONE1 * i / spb);
		tab[3 * spb + i] = sin(2 * M_PI * TONE1 * i / spb);
	}
	len = pos = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libSetAskTimeout(JNIEnv *env, jobject thiz, jint timeout) {
	askTimeout = timeout;
}

JNIEXPORT jint JNICALL Java_com_lanmetra_sdk_NBLibInterface_libRegisterKey(JNIEnv *env, jobject thiz,
		jstring key, jint appId, jstring packageName) {
	return 0;
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libSend(JNIEnv *env, jobject thiz,
		jbyteArray bytes, jint offset, jint length, jint idx, jint nhops) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	call(env, cls, "ndkStopRecord", "()V");
	int n = length < MAX_LENGTH ? length : MAX_LENGTH;
	unsigned char frame[MAX_LENGTH + 3];
	frame[0] = idx;
	frame[1] = n;
	(*env)->GetByteArrayRegion(env, bytes, offset, n, (jbyte *) frame + 2);
	frame[n + 2] = 0;
	for (int i = 0; i < n + 2; i++) frame[n + 2] += frame[i];
	int hops = nhops > 0 ? nhops : 0, bits = MARKER_BITS + 8 * (n + 3), hop = (bits + GAP_BITS) * spb;
	int total = hop * hops + hop * hops % 2;	/* NBPlay gives the track this many bytes: keep it even */
	short *pcm = calloc(total + 1, sizeof(short));
	for (int h = 0; h < hops; h++) {
		for (int b = 0; b < bits; b++) {
			int k = b - MARKER_BITS;
			int one = k < 0 ? MARKER >> (MARKER_BITS - 1 - b) & 1 : frame[k / 8] >> (7 - k % 8) & 1;
			const double *s = tab + (one ? 3 : 1) * spb;
			for (int i = 0; i < spb; i++) pcm[h * hop + b * spb + i] = (short) (AMPLITUDE * s[i]);
		}
	}
	jshortArray arr = (*env)->NewShortArray(env, total);
	(*env)->SetShortArrayRegion(env, arr, 0, total, pcm);
	free(pcm);
	call(env, cls, "setShortAndPlay", "([SI)V", arr, 0);
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libReset(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	len = pos = 0;
	lastIdx = -1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libSoundPlayed(JNIEnv *env, jobject thiz) {
	call(env, (*env)->GetObjectClass(env, thiz), "ndkStartRecord", "()V");
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBRecord_setShort(JNIEnv *env, jobject thiz,
		jshortArray arr, jint size, jint read) {
	if (size <= 0) return;
	pthread_mutex_lock(&lock);
	if (len + size > cap) {
		cap = 2 * (len + size);
		buf = realloc(buf, cap * sizeof(short));
	}
	(*env)->GetShortArrayRegion(env, arr, 0, size, buf + len);
	len += size;
	pthread_mutex_unlock(&lock);
}

/* Looks for the marker from pos on, then decodes the frame behind it once all of it is here. What
 * has been looked through is dropped. */
JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBDetect_detect(JNIEnv *env, jobject thiz) {
	jclass cls = (*env)->FindClass(env, "com/lanmetra/sdk/NBLibInterface");
	pthread_mutex_lock(&lock);
	while (pos + (MARKER_BITS + 1) * spb <= len) {
		if (marker_score(pos) < MATCH) {
			pos += spb / 8;
			continue;
		}
		int best = pos;
		double top = 0;
		for (int o = pos; o < pos + spb; o += spb / 16) {
			double score = marker_score(o);
			if (score > top) {
				top = score;
				best = o;
			}
		}
		int start = best + MARKER_BITS * spb;
		if (start + 16 * spb > len) break;
		int idx = byte_at(start), n = byte_at(start + 8 * spb), end = start + 8 * (n + 3) * spb;
		if (end > len) break;
		jbyte data[MAX_LENGTH];
		int sum = idx + n;
		for (int i = 0; i < n; i++) sum += (unsigned char) (data[i] = byte_at(start + 8 * (i + 2) * spb));
		if ((sum & 0xFF) != byte_at(start + 8 * (n + 2) * spb)) {
			call(env, cls, "ndkOnReceiveError", "(ILjava/lang/String;)V", ERROR_CHECK_FAILED,
					(*env)->NewStringUTF(env, "A message failed its checksum"));
		} else if (idx != lastIdx || now_ms() - lastTime >= askTimeout) {
			lastIdx = idx;
			lastTime = now_ms();
			jbyteArray arr = (*env)->NewByteArray(env, n);
			(*env)->SetByteArrayRegion(env, arr, 0, n, data);
			call(env, cls, "ndkOnReceiveData", "([B)V", arr);
			(*env)->DeleteLocalRef(env, arr);
		}
		pos = end;
	}
	memmove(buf, buf + pos, (len - pos) * sizeof(short));
	len -= pos;
	pos = 0;
	pthread_mutex_unlock(&lock);
}
