/* File encryption: a header, then 64 KiB segments, each sealed under the master key's data key
 * with a nonce of the header's prefix and the segment counter, and an authenticated last flag. */
#include "evnolio.h"
#include "com_evnolio_EvnoLio.h"

#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/rand.h>

#define SEG 65536
#define SLOT (SEG + TAG_LEN)
#define PREFIX_LEN 8
#define HDR_LEN (2 + PREFIX_LEN)
#define FILE_VERSION 1

typedef struct {
    const alg_t *alg;
    const unsigned char *key;
    unsigned char hdr[HDR_LEN];
    int enc, last;
    uint64_t counter;  /* of the first segment in the slots */
    size_t count;      /* segments in the slots */
    unsigned char *in, *out;
    size_t *in_len, *out_len;
    int *err;
} segs_t;

/* Seals or opens segment i of the slots; every plaintext segment but the last is SEG long. */
static void seg_job(void *arg, size_t i) {
    segs_t *s = arg;
    unsigned char nonce[NONCE_LEN], flag = s->last && i == s->count - 1;
    uint64_t n = s->counter + i;
    memcpy(nonce, s->hdr + 2, PREFIX_LEN);
    for (int k = 0; k < 4; k++) nonce[PREFIX_LEN + k] = (unsigned char) (n >> (24 - 8 * k));
    unsigned char *in = s->in + i * SLOT, *out = s->out + i * SLOT;
    size_t len = s->in_len[i];
    if (s->enc) {
        s->out_len[i] = len + TAG_LEN;
        s->err[i] = aead(s->alg, s->key, nonce, s->hdr, HDR_LEN, &flag, 1, in, len, out, out + len, 1);
    } else if (len < TAG_LEN) {
        s->err[i] = E_FORMAT;
    } else {
        s->out_len[i] = len - TAG_LEN;
        s->err[i] = aead(s->alg, s->key, nonce, s->hdr, HDR_LEN, &flag, 1, in, len - TAG_LEN, out,
                         in + len - TAG_LEN, 0);
    }
}

/* Streams in to out, batch segments at a time; returns an error code. */
static int crypt_stream(segs_t *s, FILE *in, FILE *out, size_t batch) {
    size_t want = s->enc ? SEG : SLOT;
    while (!s->last) {
        for (s->count = 0; s->count < batch && !s->last; s->count++) {
            size_t n = fread(s->in + s->count * SLOT, 1, want, in);
            s->in_len[s->count] = n;
            s->last = n < want;
        }
        if (ferror(in)) return E_IO;
        if (s->counter + s->count > UINT32_MAX) return E_CRYPTO;
        if (batch > 1) parallel_for(s->count, seg_job, s);
        else seg_job(s, 0);
        for (size_t i = 0; i < s->count; i++) {
            if (s->err[i]) return s->err[i];
            if (fwrite(s->out + i * SLOT, 1, s->out_len[i], out) != s->out_len[i]) return E_IO;
        }
        s->counter += s->count;
    }
    return E_OK;
}

static void file_crypt(JNIEnv *env, jstring jin, jstring jout, jstring name, int enc, int parallel) {
    segs_t s = {0};
    keyset_t ks = {0};
    size_t batch = parallel ? (size_t) worker_count() * 4 : 1, len;
    FILE *in = NULL, *out = NULL;
    char *in_path = (char *) jstr_bytes(env, jin, &len), *out_path = NULL;
    if (in_path) in_path[len] = 0;
    if (in_path) out_path = (char *) jstr_bytes(env, jout, &len);
    if (out_path) out_path[len] = 0;
    s.enc = enc;
    s.alg = out_path && enc ? jalg(env, name) : NULL;
    /* Without the paths or the algorithm a Java exception is pending, and throw_code keeps it. */
    int err = !out_path || (enc && !s.alg) ? E_FORMAT : master_keyset(&ks);
    if (!err && !(in = fopen(in_path, "rb"))) err = E_IO;
    if (!err && enc) {
        s.hdr[0] = FILE_VERSION;
        s.hdr[1] = s.alg->id;
        if (RAND_bytes(s.hdr + 2, PREFIX_LEN) != 1) err = E_CRYPTO;
    } else if (!err) {
        if (fread(s.hdr, 1, HDR_LEN, in) != HDR_LEN || s.hdr[0] != FILE_VERSION
            || !(s.alg = alg_by_id(s.hdr[1]))) {
            err = E_FORMAT;
        }
    }
    if (!err) {
        s.key = ks.key[alg_index(s.alg)];
        s.in = malloc(batch * SLOT);
        s.out = malloc(batch * SLOT);
        s.in_len = calloc(batch, sizeof(size_t));
        s.out_len = calloc(batch, sizeof(size_t));
        s.err = calloc(batch, sizeof(int));
        if (!s.in || !s.out || !s.in_len || !s.out_len || !s.err) err = E_MEM;
    }
    if (!err && !(out = fopen(out_path, "wb"))) err = E_IO;
    if (!err && enc && fwrite(s.hdr, 1, HDR_LEN, out) != HDR_LEN) err = E_IO;
    if (!err) err = crypt_stream(&s, in, out, batch);
    if (out && fclose(out) != 0 && !err) err = E_IO;
    if (out && err) unlink(out_path);
    if (err) throw_code(env, err, -1);
    if (in) fclose(in);
    if (s.in) wipe(s.in, batch * SLOT);
    if (s.out) wipe(s.out, batch * SLOT);
    wipe(&ks, sizeof ks);
    free(s.in);
    free(s.out);
    free(s.in_len);
    free(s.out_len);
    free(s.err);
    free(in_path);
    free(out_path);
}

JNIEXPORT void JNICALL Java_com_evnolio_EvnoLio_nativeEncryptFile(
    JNIEnv *env, jclass c, jstring in, jstring out, jstring alg) {
    (void) c;
    file_crypt(env, in, out, alg, 1, 0);
}

JNIEXPORT void JNICALL Java_com_evnolio_EvnoLio_nativeDecryptFile(
    JNIEnv *env, jclass c, jstring in, jstring out) {
    (void) c;
    file_crypt(env, in, out, NULL, 0, 0);
}

JNIEXPORT void JNICALL Java_com_evnolio_EvnoLio_nativeEncryptFileParallel(
    JNIEnv *env, jclass c, jstring in, jstring out, jstring alg) {
    (void) c;
    file_crypt(env, in, out, alg, 1, 1);
}

JNIEXPORT void JNICALL Java_com_evnolio_EvnoLio_nativeDecryptFileParallel(
    JNIEnv *env, jclass c, jstring in, jstring out) {
    (void) c;
    file_crypt(env, in, out, NULL, 0, 1);
}
