/* Shared declarations of the native core (libevnolio_jni). */
#ifndef EVNOLIO_H
#define EVNOLIO_H

#include <jni.h>
#include <stddef.h>

#define ALG_COUNT 3
#define MAX_KEY 32
#define NONCE_LEN 12
#define TAG_LEN 16
#define REC_VERSION 1
/* version byte, algorithm id byte, nonce, tag */
#define REC_OVERHEAD (2 + NONCE_LEN + TAG_LEN)
#define KEK_ID_LEN 8
#define KEK_INFO "evnolio-kek"

/* Flags of run_one and run_batch: Java input and output as String (else byte[]), worker threads. */
#define F_IN_STR 1
#define F_OUT_STR 2
#define F_PAR 4

/* Error codes; each names a Korean message in core.c. */
enum {
    E_OK, E_FORMAT, E_ALG, E_MISMATCH, E_AUTH, E_CRYPTO, E_BASE64, E_NOKEY,
    E_MEM, E_KEYLEN, E_REVOKED, E_IO, E_KEK, E_KEYFILE
};

typedef struct {
    const char *name;
    unsigned char id;
    int key_len;
} alg_t;

extern const alg_t ALGS[ALG_COUNT];

/* The keys that a call may use, by algorithm index; have[i] tells which are there. */
typedef struct {
    unsigned char key[ALG_COUNT][MAX_KEY];
    int have[ALG_COUNT];
} keyset_t;

/* What to do with records: seal under alg (or open, expecting alg when it is not NULL),
 * with Base64 on the sealed side when b64 is set. */
typedef struct {
    const keyset_t *ks;
    const alg_t *alg;
    int encrypt;
    int b64;
} op_t;

const alg_t *alg_by_name(const char *name);
const alg_t *alg_by_id(unsigned char id);
int alg_index(const alg_t *a);

/* Errors: throw EvnoLioException with the code's message, with a record index when idx >= 0. */
void throw_code(JNIEnv *env, int code, long long idx);

/* Java strings as standard UTF-8, and byte arrays, copied into malloc'd buffers. */
unsigned char *jstr_bytes(JNIEnv *env, jstring s, size_t *len);
jstring bytes_jstr(JNIEnv *env, const unsigned char *b, size_t len);
unsigned char *jarr_bytes(JNIEnv *env, jbyteArray a, size_t *len);
jbyteArray bytes_jarr(JNIEnv *env, const unsigned char *b, size_t len);
/* A String[] of n C strings (modified UTF-8: plain ASCII here). */
jobjectArray jstr_array(JNIEnv *env, const char *const *items, int n);
/* Resolves a Java algorithm name (NULL means the default); throws and returns NULL if unknown. */
const alg_t *jalg(JNIEnv *env, jstring name);

/* Key material. */
int read_key_file(const char *path, unsigned char **key, size_t *len);
int hkdf(const unsigned char *key, size_t key_len, const unsigned char *salt, size_t salt_len,
         const char *info, size_t info_len, unsigned char *out, size_t out_len);
int master_derive(const char *info, size_t info_len, unsigned char *out, size_t out_len);
int master_keyset(keyset_t *ks);
/* The first KEK_ID_LEN bytes of SHA-256 of a MAX_KEY-byte KEK. */
void kek_id(const unsigned char *kek, unsigned char *id);
void wipe(void *p, size_t len);

/* AEAD with two AAD parts; tag is read (decrypt) or written (encrypt). */
int aead(const alg_t *a, const unsigned char *key, const unsigned char *nonce,
         const unsigned char *aad1, size_t l1, const unsigned char *aad2, size_t l2,
         const unsigned char *in, size_t len, unsigned char *out, unsigned char *tag, int enc);
/* Record format: out holds len + REC_OVERHEAD bytes. */
int rec_seal(const alg_t *a, const unsigned char *key, const unsigned char *aad, size_t aad_len,
             const unsigned char *in, size_t len, unsigned char *out);
/* out holds len - REC_OVERHEAD bytes; expect, when not NULL, must be the record's algorithm. */
int rec_open(const keyset_t *ks, const alg_t *expect, const unsigned char *aad, size_t aad_len,
             const unsigned char *in, size_t len, unsigned char *out, size_t *out_len);

/* One Java record through op; throws and returns NULL on failure. aad may be NULL. */
jobject run_one(JNIEnv *env, const op_t *op, jobject in, jbyteArray aad, int flags);
/* A Java array of records through op, in chunks of at most chunk records and max_bytes input
 * bytes; aads may be NULL. A failing record throws with its index. */
jobjectArray run_batch(JNIEnv *env, const op_t *op, jobjectArray in, jobjectArray aads,
                       jint chunk, jlong max_bytes, int flags);
/* Calls fn(arg, i) for i in [0, n), spread over worker threads. */
void parallel_for(size_t n, void (*fn)(void *arg, size_t i), void *arg);
int worker_count(void);

/* A new context handle for key under a; sets alg_out[0] to a's name. Returns 0 after a throw. */
jlong ctx_new(JNIEnv *env, const alg_t *a, const unsigned char *key, jobjectArray alg_out);

/* Base64 (standard, padded). */
size_t b64_encode(const unsigned char *in, size_t len, unsigned char *out);
int b64_decode(const unsigned char *in, size_t len, unsigned char *out, size_t *out_len);

#endif
