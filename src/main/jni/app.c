/*
 * The native codec library "app": 4-bit IMA ADPCM for SoundEncoder and SoundDecoder.
 * 320 16-bit samples (20 ms at 16 kHz) make one 160-byte frame, two samples a byte, the
 * earlier sample in the low nibble. Each encoder and decoder keeps its own predictor state
 * across frames. One lock guards the table, since codecs are created, used and destroyed (by
 * the Java finalizer) on different threads.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int used;
    int predictor;
    int index;
} CodecState;

/* Grows as codecs are created, since the app makes a new pair for every connection. */
static CodecState *codecs = NULL;
static int codec_count = 0;
static pthread_mutex_t codecs_lock = PTHREAD_MUTEX_INITIALIZER;

static const int index_table[16] = {
    -1, -1, -1, -1, 2, 4, 6, 8,
    -1, -1, -1, -1, 2, 4, 6, 8
};

static const int step_table[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
    50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230,
    253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963,
    1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
    3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442,
    11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
    32767
};

static int create_codec(void) {
    pthread_mutex_lock(&codecs_lock);
    int i = 0;
    while (i < codec_count && codecs[i].used) ++i;
    if (i == codec_count) {
        int count = codec_count ? codec_count * 2 : 16;
        CodecState *grown = realloc(codecs, count * sizeof(CodecState));
        if (grown == NULL) {
            pthread_mutex_unlock(&codecs_lock);
            return 0;
        }
        memset(grown + codec_count, 0, (count - codec_count) * sizeof(CodecState));
        codecs = grown;
        codec_count = count;
    }
    memset(&codecs[i], 0, sizeof(codecs[i]));
    codecs[i].used = 1;
    pthread_mutex_unlock(&codecs_lock);
    return i + 1;
}

static CodecState *find_codec(jint id) {
    if (id < 1 || id > codec_count || !codecs[id - 1].used) return NULL;
    return &codecs[id - 1];
}

static void destroy_codec(jint id) {
    pthread_mutex_lock(&codecs_lock);
    CodecState *s = find_codec(id);
    if (s) s->used = 0;
    pthread_mutex_unlock(&codecs_lock);
}

/* Decodes one nibble, updating the predictor state, and returns the sample. */
static int decode_nibble(CodecState *s, int nibble) {
    int step = step_table[s->index];
    int diff = step >> 3;
    if (nibble & 4) diff += step;
    if (nibble & 2) diff += step >> 1;
    if (nibble & 1) diff += step >> 2;
    s->predictor += (nibble & 8) ? -diff : diff;
    if (s->predictor > 32767) s->predictor = 32767;
    if (s->predictor < -32768) s->predictor = -32768;
    s->index += index_table[nibble];
    if (s->index < 0) s->index = 0;
    if (s->index > 88) s->index = 88;
    return s->predictor;
}

static int encode_sample(CodecState *s, int sample) {
    int step = step_table[s->index];
    int diff = sample - s->predictor;
    int nibble = 0;
    if (diff < 0) {
        nibble = 8;
        diff = -diff;
    }
    if (diff >= step) { nibble |= 4; diff -= step; }
    step >>= 1;
    if (diff >= step) { nibble |= 2; diff -= step; }
    step >>= 1;
    if (diff >= step) { nibble |= 1; }
    /* The encoder tracks the decoder's reconstruction, so both stay in step. */
    decode_nibble(s, nibble);
    return nibble;
}

JNIEXPORT jint JNICALL Java_com_fenvidor_sound_SoundEncoder_createEncoder(JNIEnv *env, jobject obj) {
    return create_codec();
}

JNIEXPORT void JNICALL Java_com_fenvidor_sound_SoundEncoder_destroyEncoder(JNIEnv *env, jobject obj, jint id) {
    destroy_codec(id);
}

/* Encodes n samples into encoded; returns the number of bytes written, 0 on error. */
JNIEXPORT jint JNICALL Java_com_fenvidor_sound_SoundEncoder_encode(JNIEnv *env, jobject obj, jint id,
        jshortArray audioSamples, jbyteArray encoded, jint n) {
    pthread_mutex_lock(&codecs_lock);
    CodecState *s = find_codec(id);
    jsize max = (*env)->GetArrayLength(env, encoded) * 2;
    if (s == NULL || n <= 0) {
        pthread_mutex_unlock(&codecs_lock);
        return 0;
    }
    if (n > (*env)->GetArrayLength(env, audioSamples)) n = (*env)->GetArrayLength(env, audioSamples);
    if (n > max) n = max;
    jshort *in = (*env)->GetShortArrayElements(env, audioSamples, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, encoded, NULL);
    for (int i = 0; i < n; ++i) {
        int nibble = encode_sample(s, in[i]);
        if (i % 2 == 0) out[i / 2] = (jbyte) nibble;
        else out[i / 2] = (jbyte) (out[i / 2] | (nibble << 4));
    }
    pthread_mutex_unlock(&codecs_lock);
    (*env)->ReleaseShortArrayElements(env, audioSamples, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, encoded, out, 0);
    return (n + 1) / 2;
}

JNIEXPORT jint JNICALL Java_com_fenvidor_sound_SoundDecoder_createDecoder(JNIEnv *env, jobject obj) {
    return create_codec();
}

JNIEXPORT void JNICALL Java_com_fenvidor_sound_SoundDecoder_destroyDecoder(JNIEnv *env, jobject obj, jint id) {
    destroy_codec(id);
}

/* Decodes n bytes into audioSamples; returns the number of samples written, 0 on error. */
JNIEXPORT jint JNICALL Java_com_fenvidor_sound_SoundDecoder_decode(JNIEnv *env, jobject obj, jint id,
        jbyteArray encoded, jshortArray audioSamples, jint n) {
    pthread_mutex_lock(&codecs_lock);
    CodecState *s = find_codec(id);
    jsize max = (*env)->GetArrayLength(env, audioSamples) / 2;
    if (s == NULL || n <= 0) {
        pthread_mutex_unlock(&codecs_lock);
        return 0;
    }
    if (n > (*env)->GetArrayLength(env, encoded)) n = (*env)->GetArrayLength(env, encoded);
    if (n > max) n = max;
    jbyte *in = (*env)->GetByteArrayElements(env, encoded, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, audioSamples, NULL);
    for (int i = 0; i < n; ++i) {
        out[2 * i] = (jshort) decode_nibble(s, in[i] & 0x0F);
        out[2 * i + 1] = (jshort) decode_nibble(s, (in[i] >> 4) & 0x0F);
    }
    pthread_mutex_unlock(&codecs_lock);
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, audioSamples, out, 0);
    return 2 * n;
}
