/* EvnoLio's record, batch and metadata natives: records under the master key's data keys. */
#include "evnolio.h"
#include "com_evnolio_EvnoLio.h"

#include <limits.h>
#include <stdlib.h>
#if defined(__aarch64__)
#include <sys/auxv.h>
#include <asm/hwcap.h>
#endif

#ifndef EVNOLIO_VERSION
#define EVNOLIO_VERSION "unknown"
#endif

/* Flags of this file beside F_IN_STR, F_OUT_STR and F_PAR. */
#define F_ENC 8  /* seal, else open */
#define F_B64 16 /* the sealed side is Base64 */
#define F_ALG 32 /* the call names an algorithm (NULL: the default) */

#define ENC_STR (F_IN_STR | F_OUT_STR | F_ENC | F_B64)
#define DEC_STR (F_IN_STR | F_OUT_STR | F_B64)

/* Fills op for a call under the master key; throws and returns 0 on failure. */
static int master_op(JNIEnv *env, op_t *op, keyset_t *ks, jstring alg, int flags) {
    int err = master_keyset(ks);
    if (err) {
        throw_code(env, err, -1);
        return 0;
    }
    op->ks = ks;
    op->encrypt = flags & F_ENC;
    op->b64 = flags & F_B64;
    op->alg = flags & F_ALG ? jalg(env, alg) : flags & F_ENC ? &ALGS[0] : NULL;
    return !(flags & F_ALG) || op->alg;
}

static jobject one(JNIEnv *env, jobject in, jstring alg, jbyteArray aad, int flags) {
    keyset_t ks = {0};
    op_t op;
    jobject r = master_op(env, &op, &ks, alg, flags) ? run_one(env, &op, in, aad, flags) : NULL;
    wipe(&ks, sizeof ks);
    return r;
}

static jobjectArray many(JNIEnv *env, jobjectArray in, jstring alg, jobjectArray aads, jint chunk,
                         jlong max_bytes, int flags) {
    keyset_t ks = {0};
    op_t op;
    jobjectArray r = master_op(env, &op, &ks, alg, flags)
        ? run_batch(env, &op, in, aads, chunk, max_bytes, flags) : NULL;
    wipe(&ks, sizeof ks);
    return r;
}

#define ALL INT_MAX, LLONG_MAX

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeEncrypt(JNIEnv *env, jclass c,
                                                                 jstring text) {
    (void) c;
    return one(env, text, NULL, NULL, ENC_STR);
}

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeDecrypt(JNIEnv *env, jclass c,
                                                                 jstring b64) {
    (void) c;
    return one(env, b64, NULL, NULL, DEC_STR);
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EvnoLio_nativeEncryptBytes(JNIEnv *env, jclass c,
                                                                         jstring text) {
    (void) c;
    return one(env, text, NULL, NULL, F_IN_STR | F_ENC);
}

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeDecryptBytes(JNIEnv *env, jclass c,
                                                                      jbyteArray data) {
    (void) c;
    return one(env, data, NULL, NULL, F_OUT_STR);
}

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeEncryptWithAlgorithm(
    JNIEnv *env, jclass c, jstring text, jstring alg) {
    (void) c;
    return one(env, text, alg, NULL, ENC_STR | F_ALG);
}

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeDecryptWithAlgorithm(
    JNIEnv *env, jclass c, jstring b64, jstring alg) {
    (void) c;
    return one(env, b64, alg, NULL, DEC_STR | F_ALG);
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EvnoLio_nativeEncryptBytesWithAlgorithm(
    JNIEnv *env, jclass c, jstring text, jstring alg) {
    (void) c;
    return one(env, text, alg, NULL, F_IN_STR | F_ENC | F_ALG);
}

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeDecryptBytesWithAlgorithm(
    JNIEnv *env, jclass c, jbyteArray data, jstring alg) {
    (void) c;
    return one(env, data, alg, NULL, F_OUT_STR | F_ALG);
}

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeEncryptWithAad(
    JNIEnv *env, jclass c, jstring text, jbyteArray aad) {
    (void) c;
    return one(env, text, NULL, aad, ENC_STR);
}

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeDecryptWithAad(
    JNIEnv *env, jclass c, jstring b64, jbyteArray aad) {
    (void) c;
    return one(env, b64, NULL, aad, DEC_STR);
}

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeEncryptWithAlgorithmAndAad(
    JNIEnv *env, jclass c, jstring text, jstring alg, jbyteArray aad) {
    (void) c;
    return one(env, text, alg, aad, ENC_STR | F_ALG);
}

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeDecryptWithAlgorithmAndAad(
    JNIEnv *env, jclass c, jstring b64, jstring alg, jbyteArray aad) {
    (void) c;
    return one(env, b64, alg, aad, DEC_STR | F_ALG);
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EvnoLio_nativeEncryptBytesWithAad(
    JNIEnv *env, jclass c, jbyteArray data, jbyteArray aad) {
    (void) c;
    return one(env, data, NULL, aad, F_ENC);
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EvnoLio_nativeEncryptBytesWithAlgorithmAndAad(
    JNIEnv *env, jclass c, jbyteArray data, jstring alg, jbyteArray aad) {
    (void) c;
    return one(env, data, alg, aad, F_ENC | F_ALG);
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EvnoLio_nativeDecryptBytesWithAad(
    JNIEnv *env, jclass c, jbyteArray data, jbyteArray aad) {
    (void) c;
    return one(env, data, NULL, aad, 0);
}

/* ── Batches ────────────────────────────────────────────────── */

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EvnoLio_nativeEncryptBatch(
    JNIEnv *env, jclass c, jobjectArray texts) {
    (void) c;
    return many(env, texts, NULL, NULL, ALL, ENC_STR);
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EvnoLio_nativeDecryptBatch(
    JNIEnv *env, jclass c, jobjectArray list) {
    (void) c;
    return many(env, list, NULL, NULL, ALL, DEC_STR);
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EvnoLio_nativeEncryptBatchParallel(
    JNIEnv *env, jclass c, jobjectArray texts) {
    (void) c;
    return many(env, texts, NULL, NULL, ALL, ENC_STR | F_PAR);
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EvnoLio_nativeDecryptBatchParallel(
    JNIEnv *env, jclass c, jobjectArray list) {
    (void) c;
    return many(env, list, NULL, NULL, ALL, DEC_STR | F_PAR);
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EvnoLio_nativeEncryptBatchWithAlgorithm(
    JNIEnv *env, jclass c, jobjectArray texts, jstring alg) {
    (void) c;
    return many(env, texts, alg, NULL, ALL, ENC_STR | F_ALG);
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EvnoLio_nativeDecryptBatchWithAlgorithm(
    JNIEnv *env, jclass c, jobjectArray list, jstring alg) {
    (void) c;
    return many(env, list, alg, NULL, ALL, DEC_STR | F_ALG);
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EvnoLio_nativeEncryptBatchParallelWithAlgorithm(
    JNIEnv *env, jclass c, jobjectArray texts, jstring alg) {
    (void) c;
    return many(env, texts, alg, NULL, ALL, ENC_STR | F_ALG | F_PAR);
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EvnoLio_nativeDecryptBatchParallelWithAlgorithm(
    JNIEnv *env, jclass c, jobjectArray list, jstring alg) {
    (void) c;
    return many(env, list, alg, NULL, ALL, DEC_STR | F_ALG | F_PAR);
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EvnoLio_nativeEncryptBatchBytesWithAad(
    JNIEnv *env, jclass c, jobjectArray inputs, jstring alg, jobjectArray aads, jint chunk,
    jlong max_bytes) {
    (void) c;
    return many(env, inputs, alg, aads, chunk, max_bytes, F_ENC | F_ALG);
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EvnoLio_nativeDecryptBatchBytesWithAad(
    JNIEnv *env, jclass c, jobjectArray encrypted, jobjectArray aads, jint chunk,
    jlong max_bytes) {
    (void) c;
    return many(env, encrypted, NULL, aads, chunk, max_bytes, 0);
}

/* ── Metadata ───────────────────────────────────────────────── */

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeVersion(JNIEnv *env, jclass c) {
    (void) c;
    return (*env)->NewStringUTF(env, EVNOLIO_VERSION);
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EvnoLio_nativeSupportedAlgorithms(JNIEnv *env,
                                                                                 jclass c) {
    (void) c;
    const char *names[ALG_COUNT];
    for (int i = 0; i < ALG_COUNT; i++) names[i] = ALGS[i].name;
    return jstr_array(env, names, ALG_COUNT);
}

JNIEXPORT jobject JNICALL Java_com_evnolio_EvnoLio_nativeHardwareInfo(JNIEnv *env, jclass c) {
    (void) c;
#if defined(__x86_64__)
    __builtin_cpu_init();
    jboolean aes = __builtin_cpu_supports("aes") != 0;
    jboolean pmul = __builtin_cpu_supports("pclmul") != 0;
    const char *platform = "linux-x86_64";
#elif defined(__aarch64__)
    unsigned long hw = getauxval(AT_HWCAP);
    jboolean aes = (hw & HWCAP_AES) != 0;
    jboolean pmul = (hw & HWCAP_PMULL) != 0;
    const char *platform = "linux-aarch64";
#else
#error "libevnolio_jni builds on x86_64 and aarch64"
#endif
    jclass cls = (*env)->FindClass(env, "com/evnolio/HardwareInfo");
    jmethodID init = cls ? (*env)->GetMethodID(env, cls, "<init>", "(ZZLjava/lang/String;)V")
                         : NULL;
    jstring p = init ? (*env)->NewStringUTF(env, platform) : NULL;
    return p ? (*env)->NewObject(env, cls, init, aes, pmul, p) : NULL;
}
