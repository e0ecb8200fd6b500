/* EncryptionContext's natives: a handle holds one algorithm and its key. */
#include "evnolio.h"
#include "com_evnolio_EncryptionContext.h"

#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    const alg_t *alg;
    unsigned char key[MAX_KEY];
    int revoked;
} ctx_t;

/* Guards revoked and key against a revoke on another thread. */
static pthread_mutex_t ctx_lock = PTHREAD_MUTEX_INITIALIZER;

jlong ctx_new(JNIEnv *env, const alg_t *a, const unsigned char *key, jobjectArray alg_out) {
    jstring name = (*env)->NewStringUTF(env, a->name);
    if (!name) return 0;
    (*env)->SetObjectArrayElement(env, alg_out, 0, name);
    ctx_t *c = (*env)->ExceptionCheck(env) ? NULL : calloc(1, sizeof *c);
    if (!c) {
        throw_code(env, E_MEM, -1);
        return 0;
    }
    c->alg = a;
    memcpy(c->key, key, (size_t) a->key_len);
    return (jlong) (intptr_t) c;
}

/* Fills op with a copy of the context's key; throws and returns 0 once it is revoked. */
static int ctx_op(JNIEnv *env, jlong h, op_t *op, keyset_t *ks, int enc) {
    ctx_t *c = (ctx_t *) (intptr_t) h;
    int i = alg_index(c->alg);
    pthread_mutex_lock(&ctx_lock);
    int ok = !c->revoked;
    if (ok) memcpy(ks->key[i], c->key, MAX_KEY);
    pthread_mutex_unlock(&ctx_lock);
    if (!ok) throw_code(env, E_REVOKED, -1);
    ks->have[i] = 1;
    op->ks = ks;
    op->alg = c->alg;
    op->encrypt = enc;
    op->b64 = 0;
    return ok;
}

static jobject one(JNIEnv *env, jlong h, jbyteArray in, jbyteArray aad, int enc) {
    keyset_t ks = {0};
    op_t op;
    jobject r = ctx_op(env, h, &op, &ks, enc) ? run_one(env, &op, in, aad, 0) : NULL;
    wipe(&ks, sizeof ks);
    return r;
}

static jobjectArray many(JNIEnv *env, jlong h, jobjectArray in, jobjectArray aads, int enc,
                         jboolean parallel) {
    keyset_t ks = {0};
    op_t op;
    jobjectArray r = ctx_op(env, h, &op, &ks, enc)
        ? run_batch(env, &op, in, aads, INT_MAX, LLONG_MAX, parallel ? F_PAR : 0) : NULL;
    wipe(&ks, sizeof ks);
    return r;
}

JNIEXPORT jlong JNICALL Java_com_evnolio_EncryptionContext_nativeFromRawKey(
    JNIEnv *env, jclass cls, jbyteArray key, jstring name, jobjectArray alg_out) {
    (void) cls;
    const alg_t *a = jalg(env, name);
    size_t len;
    unsigned char *k = a ? jarr_bytes(env, key, &len) : NULL;
    jlong h = 0;
    if (k && len != (size_t) a->key_len) throw_code(env, E_KEYLEN, -1);
    else if (k) h = ctx_new(env, a, k, alg_out);
    if (k) wipe(k, len);
    free(k);
    return h;
}

JNIEXPORT void JNICALL Java_com_evnolio_EncryptionContext_nativeFree(JNIEnv *env, jclass cls,
                                                                    jlong h) {
    (void) env;
    (void) cls;
    ctx_t *c = (ctx_t *) (intptr_t) h;
    wipe(c, sizeof *c);
    free(c);
}

JNIEXPORT void JNICALL Java_com_evnolio_EncryptionContext_nativeRevoke(JNIEnv *env, jobject self,
                                                                      jlong h) {
    (void) env;
    (void) self;
    ctx_t *c = (ctx_t *) (intptr_t) h;
    pthread_mutex_lock(&ctx_lock);
    wipe(c->key, MAX_KEY);
    c->revoked = 1;
    pthread_mutex_unlock(&ctx_lock);
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EncryptionContext_nativeEncrypt(
    JNIEnv *env, jobject self, jlong h, jbyteArray data, jbyteArray aad) {
    (void) self;
    return one(env, h, data, aad, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EncryptionContext_nativeDecrypt(
    JNIEnv *env, jobject self, jlong h, jbyteArray data, jbyteArray aad) {
    (void) self;
    return one(env, h, data, aad, 0);
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EncryptionContext_nativeEncryptBatch(
    JNIEnv *env, jobject self, jlong h, jobjectArray inputs, jobjectArray aads,
    jboolean parallel) {
    (void) self;
    return many(env, h, inputs, aads, 1, parallel);
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EncryptionContext_nativeDecryptBatch(
    JNIEnv *env, jobject self, jlong h, jobjectArray records, jobjectArray aads,
    jboolean parallel) {
    (void) self;
    return many(env, h, records, aads, 0, parallel);
}
