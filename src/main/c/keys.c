/* Keys: derivation, AES key wrap, wrapped DEKs under the master KEK, search indexes. */
#include "evnolio.h"
#include "com_evnolio_EncryptionContext.h"
#include "com_evnolio_EvnoLio.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>

#define PBKDF2_ITERATIONS 210000
#define SALT_LEN 16
/* Wrapped DEK header: version, the DEK's algorithm id, kek id. */
#define DEK_HDR (2 + KEK_ID_LEN)
#define DEK_VERSION 1
/* The wrapped DEK's record is sealed with ALGS[0], AES-256-GCM. */
#define WRAP_ALG (&ALGS[0])

static void hex(const unsigned char *b, size_t n, char *out) {
    for (size_t i = 0; i < n; i++) {
        out[2 * i] = "0123456789abcdef"[b[i] >> 4];
        out[2 * i + 1] = "0123456789abcdef"[b[i] & 15];
    }
    out[2 * n] = 0;
}

/* Throws err when it is set, else returns out as a byte[]. */
static jbyteArray result(JNIEnv *env, int err, const unsigned char *out, size_t len) {
    if (!err) return bytes_jarr(env, out, len);
    throw_code(env, err, -1);
    return NULL;
}

/* Copies two byte arrays; returns 0 after a throw. */
static int two_arrays(JNIEnv *env, jbyteArray ja, jbyteArray jb, unsigned char **a, size_t *alen,
                      unsigned char **b, size_t *blen) {
    *a = jarr_bytes(env, ja, alen);
    *b = *a ? jarr_bytes(env, jb, blen) : NULL;
    return *b != NULL;
}

/* The KEK of wrapped DEKs, derived from the master key. */
static int master_kek(unsigned char *kek) {
    return master_derive(KEK_INFO, strlen(KEK_INFO), kek, MAX_KEY);
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EvnoLio_nativeDeriveKey(
    JNIEnv *env, jclass c, jbyteArray jmaster, jbyteArray jsalt, jstring name) {
    (void) c;
    const alg_t *a = jalg(env, name);
    size_t mlen, slen;
    unsigned char *master = NULL, *salt = NULL, out[MAX_KEY];
    jbyteArray r = NULL;
    if (a && two_arrays(env, jmaster, jsalt, &master, &mlen, &salt, &slen)) {
        int err = hkdf(master, mlen, salt, slen, a->name, strlen(a->name), out, (size_t) a->key_len);
        r = result(env, err, out, (size_t) a->key_len);
        wipe(master, mlen);
        wipe(out, sizeof out);
    }
    free(master);
    free(salt);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EvnoLio_nativeDeriveKeyFromPassword(
    JNIEnv *env, jclass c, jstring jpassword, jbyteArray jsalt, jstring name) {
    (void) c;
    const alg_t *a = jalg(env, name);
    size_t plen, slen = 0;
    unsigned char *pw = a ? jstr_bytes(env, jpassword, &plen) : NULL, out[MAX_KEY];
    unsigned char *salt = pw ? jarr_bytes(env, jsalt, &slen) : NULL;
    jbyteArray r = NULL;
    if (salt) {
        int ok = PKCS5_PBKDF2_HMAC((char *) pw, (int) plen, salt, (int) slen, PBKDF2_ITERATIONS,
                                   EVP_sha256(), a->key_len, out);
        r = result(env, ok ? E_OK : E_CRYPTO, out, (size_t) a->key_len);
        wipe(pw, plen);
        wipe(out, sizeof out);
    }
    free(pw);
    free(salt);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EvnoLio_nativeGeneratePbeSalt(JNIEnv *env,
                                                                           jclass c) {
    (void) c;
    unsigned char salt[SALT_LEN];
    return result(env, RAND_bytes(salt, SALT_LEN) == 1 ? E_OK : E_CRYPTO, salt, SALT_LEN);
}

/* AES key wrap with padding (RFC 5649) under a 16, 24 or 32-byte KEK. */
static jbyteArray key_wrap(JNIEnv *env, jbyteArray jin, jbyteArray jkek, int enc) {
    size_t len = 0, klen = 0;
    unsigned char *in, *kek = NULL;
    two_arrays(env, jin, jkek, &in, &len, &kek, &klen);
    unsigned char *out = kek ? malloc(len + 16) : NULL;
    const EVP_CIPHER *cipher = klen == 16 ? EVP_aes_128_wrap_pad()
        : klen == 24 ? EVP_aes_192_wrap_pad() : klen == 32 ? EVP_aes_256_wrap_pad() : NULL;
    EVP_CIPHER_CTX *x = out && cipher ? EVP_CIPHER_CTX_new() : NULL;
    int n = 0, m = 0;
    int err = !kek ? E_MEM : !cipher ? E_KEYLEN : !x ? E_MEM : E_OK;
    if (!err) {
        EVP_CIPHER_CTX_set_flags(x, EVP_CIPHER_CTX_FLAG_WRAP_ALLOW);
        int ok = EVP_CipherInit_ex(x, cipher, NULL, kek, NULL, enc) == 1
            && EVP_CipherUpdate(x, out, &n, in, (int) len) == 1
            && EVP_CipherFinal_ex(x, out + n, &m) == 1;
        err = ok ? E_OK : enc ? E_CRYPTO : E_AUTH;
    }
    jbyteArray r = kek ? result(env, err, out, (size_t) (n + m)) : NULL;
    EVP_CIPHER_CTX_free(x);
    if (out) wipe(out, len + 16);
    if (in) wipe(in, len);
    if (kek) wipe(kek, klen);
    free(out);
    free(in);
    free(kek);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EvnoLio_nativeWrapKey(
    JNIEnv *env, jclass c, jbyteArray dek, jbyteArray kek) {
    (void) c;
    return key_wrap(env, dek, kek, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EvnoLio_nativeUnwrapKey(
    JNIEnv *env, jclass c, jbyteArray wrapped, jbyteArray kek) {
    (void) c;
    return key_wrap(env, wrapped, kek, 0);
}

/* ── Wrapped DEKs ───────────────────────────────────────────── */

/* Reads a wrapped DEK's header; the length must be the one its algorithm gives. */
static const alg_t *dek_alg(const unsigned char *w, size_t len) {
    const alg_t *a = len >= DEK_HDR && w[0] == DEK_VERSION ? alg_by_id(w[1]) : NULL;
    return a && len == DEK_HDR + (size_t) a->key_len + REC_OVERHEAD ? a : NULL;
}

/* The AAD of a wrapped DEK's record: its header, then the binding. */
static unsigned char *dek_aad(const unsigned char *hdr, const unsigned char *binding, size_t blen) {
    unsigned char *aad = malloc(DEK_HDR + blen);
    if (aad) {
        memcpy(aad, hdr, DEK_HDR);
        memcpy(aad + DEK_HDR, binding, blen);
    }
    return aad;
}

/* Wraps dek of algorithm a under kek, bound to binding; out holds DEK_HDR + key + REC_OVERHEAD. */
static int seal_dek(const alg_t *a, const unsigned char *dek, const unsigned char *kek,
                    const unsigned char *binding, size_t blen, unsigned char *out) {
    out[0] = DEK_VERSION;
    out[1] = a->id;
    kek_id(kek, out + 2);
    unsigned char *aad = dek_aad(out, binding, blen);
    int err = aad ? rec_seal(WRAP_ALG, kek, aad, DEK_HDR + blen, dek, (size_t) a->key_len,
                             out + DEK_HDR) : E_MEM;
    free(aad);
    return err;
}

/* Opens a wrapped DEK under kek and binding: its algorithm into *a, its key into dek. */
static int open_dek(const unsigned char *w, size_t len, const unsigned char *kek,
                    const unsigned char *binding, size_t blen, const alg_t **a,
                    unsigned char *dek) {
    unsigned char id[KEK_ID_LEN];
    size_t n;
    if (!(*a = dek_alg(w, len))) return E_FORMAT;
    kek_id(kek, id);
    if (memcmp(id, w + 2, KEK_ID_LEN) != 0) return E_KEK;
    keyset_t ks = {0};
    memcpy(ks.key[alg_index(WRAP_ALG)], kek, MAX_KEY);
    ks.have[alg_index(WRAP_ALG)] = 1;
    unsigned char *aad = dek_aad(w, binding, blen);
    int err = aad ? rec_open(&ks, WRAP_ALG, aad, DEK_HDR + blen, w + DEK_HDR, len - DEK_HDR, dek,
                             &n) : E_MEM;
    wipe(&ks, sizeof ks);
    free(aad);
    return err;
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EvnoLio_nativeGenerateWrappedDek(
    JNIEnv *env, jclass c, jbyteArray jbinding, jstring name) {
    (void) c;
    const alg_t *a = jalg(env, name);
    size_t blen;
    unsigned char *binding = a ? jarr_bytes(env, jbinding, &blen) : NULL;
    unsigned char kek[MAX_KEY], dek[MAX_KEY], out[DEK_HDR + MAX_KEY + REC_OVERHEAD];
    jbyteArray r = NULL;
    if (binding) {
        int err = master_kek(kek);
        if (!err && RAND_bytes(dek, a->key_len) != 1) err = E_CRYPTO;
        if (!err) err = seal_dek(a, dek, kek, binding, blen, out);
        r = result(env, err, out, DEK_HDR + (size_t) a->key_len + REC_OVERHEAD);
    }
    wipe(kek, sizeof kek);
    wipe(dek, sizeof dek);
    free(binding);
    return r;
}

JNIEXPORT jlong JNICALL Java_com_evnolio_EncryptionContext_nativeFromWrappedDek(
    JNIEnv *env, jclass c, jbyteArray jwrapped, jbyteArray jbinding, jobjectArray alg_out) {
    (void) c;
    unsigned char *w, *binding = NULL, kek[MAX_KEY], dek[MAX_KEY];
    size_t wlen, blen;
    const alg_t *a;
    jlong h = 0;
    if (two_arrays(env, jwrapped, jbinding, &w, &wlen, &binding, &blen)) {
        int err = master_kek(kek);
        if (!err) err = open_dek(w, wlen, kek, binding, blen, &a, dek);
        if (err) throw_code(env, err, -1);
        else h = ctx_new(env, a, dek, alg_out);
    }
    wipe(kek, sizeof kek);
    wipe(dek, sizeof dek);
    free(w);
    free(binding);
    return h;
}

JNIEXPORT jbyteArray JNICALL Java_com_evnolio_EvnoLio_nativeRewrapDek(
    JNIEnv *env, jclass c, jbyteArray jwrapped, jbyteArray jbinding, jstring jpath) {
    (void) c;
    unsigned char *w, *binding = NULL, *path = NULL, *master = NULL, kek[MAX_KEY], dek[MAX_KEY];
    unsigned char out[DEK_HDR + MAX_KEY + REC_OVERHEAD];
    size_t wlen, blen, plen, mlen = 0;
    const alg_t *a = NULL;
    jbyteArray r = NULL;
    if (two_arrays(env, jwrapped, jbinding, &w, &wlen, &binding, &blen)
        && (path = jstr_bytes(env, jpath, &plen))) {
        path[plen] = 0;
        int err = master_kek(kek);
        if (!err) err = open_dek(w, wlen, kek, binding, blen, &a, dek);
        if (!err) err = read_key_file((char *) path, &master, &mlen);
        if (!err) err = hkdf(master, mlen, NULL, 0, KEK_INFO, strlen(KEK_INFO), kek, MAX_KEY);
        if (!err) err = seal_dek(a, dek, kek, binding, blen, out);
        r = result(env, err, out, wlen);
    }
    if (master) wipe(master, mlen);
    wipe(kek, sizeof kek);
    wipe(dek, sizeof dek);
    free(w);
    free(binding);
    free(path);
    free(master);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_com_evnolio_EvnoLio_nativeWrappedDekInfo(
    JNIEnv *env, jclass c, jbyteArray jwrapped) {
    (void) c;
    size_t len;
    unsigned char *w = jarr_bytes(env, jwrapped, &len);
    const alg_t *a = w ? dek_alg(w, len) : NULL;
    char id[2 * KEK_ID_LEN + 1];
    if (a) hex(w + 2, KEK_ID_LEN, id);
    else if (w) throw_code(env, E_FORMAT, -1);
    free(w);
    if (!a) return NULL;
    const char *fields[3] = {a->name, WRAP_ALG->name, id};
    return jstr_array(env, fields, 3);
}

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeMasterKekId(JNIEnv *env, jclass c) {
    (void) c;
    unsigned char kek[MAX_KEY], id[KEK_ID_LEN];
    char text[2 * KEK_ID_LEN + 1];
    int err = master_kek(kek);
    if (err) {
        throw_code(env, err, -1);
        return NULL;
    }
    kek_id(kek, id);
    wipe(kek, sizeof kek);
    hex(id, KEK_ID_LEN, text);
    return (*env)->NewStringUTF(env, text);
}

/* ── Search index ───────────────────────────────────────────── */

JNIEXPORT jstring JNICALL Java_com_evnolio_EvnoLio_nativeSearchIndex(
    JNIEnv *env, jclass c, jstring jvalue, jstring jdomain) {
    (void) c;
    static const char prefix[] = "evnolio-search:";
    size_t vlen, dlen;
    unsigned char *value = jstr_bytes(env, jvalue, &vlen);
    unsigned char *domain = value ? jstr_bytes(env, jdomain, &dlen) : NULL;
    char *info = domain ? malloc(sizeof prefix + dlen) : NULL;
    unsigned char key[MAX_KEY], mac[EVP_MAX_MD_SIZE], text[4 * EVP_MAX_MD_SIZE / 3 + 4];
    unsigned int mlen = 0;
    jstring r = NULL;
    if (info) {
        memcpy(info, prefix, sizeof prefix - 1);
        memcpy(info + sizeof prefix - 1, domain, dlen);
        int err = master_derive(info, sizeof prefix - 1 + dlen, key, MAX_KEY);
        if (!err && !HMAC(EVP_sha256(), key, MAX_KEY, value, vlen, mac, &mlen)) err = E_CRYPTO;
        if (err) throw_code(env, err, -1);
        else r = bytes_jstr(env, text, b64_encode(mac, mlen, text));
    } else if (domain) {
        throw_code(env, E_MEM, -1);
    }
    wipe(key, sizeof key);
    free(value);
    free(domain);
    free(info);
    return r;
}
