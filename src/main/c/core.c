/* Native core: errors, Java conversions, algorithms, master key, AEAD records, batches. */
#include "evnolio.h"

#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/kdf.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

const alg_t ALGS[ALG_COUNT] = {
    {"AES-256-GCM", 1, 32},
    {"AES-128-GCM", 2, 16},
    {"ChaCha20-Poly1305", 3, 32},
};

static const EVP_CIPHER *cipher_of(const alg_t *a) {
    switch (a->id) {
    case 1: return EVP_aes_256_gcm();
    case 2: return EVP_aes_128_gcm();
    default: return EVP_chacha20_poly1305();
    }
}

static const char *const MESSAGES[] = {
    [E_FORMAT] = "암호문 형식이 올바르지 않습니다",
    [E_ALG] = "지원하지 않는 알고리즘입니다",
    [E_MISMATCH] = "암호문의 알고리즘이 지정한 알고리즘과 다릅니다",
    [E_AUTH] = "복호화에 실패했습니다: 인증에 실패했습니다 (키, AAD 또는 데이터가 다릅니다)",
    [E_CRYPTO] = "암호 연산에 실패했습니다",
    [E_BASE64] = "Base64 형식이 올바르지 않습니다",
    [E_NOKEY] = "마스터 키가 없습니다. 먼저 EvnoLio.init()을 호출하세요",
    [E_MEM] = "메모리가 부족합니다",
    [E_KEYLEN] = "키 길이가 올바르지 않습니다",
    [E_REVOKED] = "폐기된 컨텍스트입니다",
    [E_IO] = "파일을 읽거나 쓸 수 없습니다",
    [E_KEK] = "wrapped DEK의 KEK가 현재 마스터 키의 KEK와 다릅니다",
    [E_KEYFILE] = "마스터 키 파일(EVNOLIO_MASTER_KEY_FILE 또는 지정한 경로)을 읽을 수 없거나 파일이 비어 있습니다",
};

static jclass g_string, g_exception;
static jmethodID g_get_bytes, g_new_string, g_ex_init, g_ex_init_idx;
static jstring g_utf8;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    jclass s = (*env)->FindClass(env, "java/lang/String");
    jclass e = s ? (*env)->FindClass(env, "com/evnolio/EvnoLioException") : NULL;
    jstring u = e ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
    if (!u) return JNI_ERR;
    g_string = (*env)->NewGlobalRef(env, s);
    g_exception = (*env)->NewGlobalRef(env, e);
    g_utf8 = (*env)->NewGlobalRef(env, u);
    g_get_bytes = (*env)->GetMethodID(env, s, "getBytes", "(Ljava/lang/String;)[B");
    g_new_string = (*env)->GetMethodID(env, s, "<init>", "([BLjava/lang/String;)V");
    g_ex_init = (*env)->GetMethodID(env, e, "<init>", "(Ljava/lang/String;)V");
    g_ex_init_idx = (*env)->GetMethodID(env, e, "<init>", "(Ljava/lang/String;J)V");
    if (!g_string || !g_exception || !g_utf8 || !g_get_bytes || !g_new_string || !g_ex_init
        || !g_ex_init_idx) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_8;
}

void throw_code(JNIEnv *env, int code, long long idx) {
    if ((*env)->ExceptionCheck(env)) return;
    jstring msg = (*env)->NewStringUTF(env, MESSAGES[code]);
    if (!msg) return;
    jobject ex = idx >= 0
        ? (*env)->NewObject(env, g_exception, g_ex_init_idx, msg, (jlong) idx)
        : (*env)->NewObject(env, g_exception, g_ex_init, msg);
    if (ex) (*env)->Throw(env, (jthrowable) ex);
}

unsigned char *jarr_bytes(JNIEnv *env, jbyteArray a, size_t *len) {
    jsize n = (*env)->GetArrayLength(env, a);
    unsigned char *b = malloc((size_t) n + 1);
    if (!b) {
        throw_code(env, E_MEM, -1);
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) b);
    *len = (size_t) n;
    return b;
}

jbyteArray bytes_jarr(JNIEnv *env, const unsigned char *b, size_t len) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize) len);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, (jsize) len, (const jbyte *) b);
    return a;
}

unsigned char *jstr_bytes(JNIEnv *env, jstring s, size_t *len) {
    jbyteArray a = (*env)->CallObjectMethod(env, s, g_get_bytes, g_utf8);
    if (!a) return NULL;
    unsigned char *b = jarr_bytes(env, a, len);
    (*env)->DeleteLocalRef(env, a);
    return b;
}

jstring bytes_jstr(JNIEnv *env, const unsigned char *b, size_t len) {
    jbyteArray a = bytes_jarr(env, b, len);
    if (!a) return NULL;
    jstring s = (*env)->NewObject(env, g_string, g_new_string, a, g_utf8);
    (*env)->DeleteLocalRef(env, a);
    return s;
}

jobjectArray jstr_array(JNIEnv *env, const char *const *items, int n) {
    jobjectArray r = (*env)->NewObjectArray(env, n, g_string, NULL);
    for (int i = 0; r && i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, items[i]);
        if (!s) return NULL;
        (*env)->SetObjectArrayElement(env, r, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return r;
}

const alg_t *alg_by_name(const char *name) {
    for (int i = 0; i < ALG_COUNT; i++) {
        if (strcasecmp(name, ALGS[i].name) == 0) return &ALGS[i];
    }
    return NULL;
}

const alg_t *alg_by_id(unsigned char id) {
    for (int i = 0; i < ALG_COUNT; i++) {
        if (ALGS[i].id == id) return &ALGS[i];
    }
    return NULL;
}

int alg_index(const alg_t *a) {
    return (int) (a - ALGS);
}

const alg_t *jalg(JNIEnv *env, jstring name) {
    if (!name) return &ALGS[0];
    size_t len;
    unsigned char *b = jstr_bytes(env, name, &len);
    if (!b) return NULL;
    b[len] = 0;
    const alg_t *a = strlen((char *) b) == len ? alg_by_name((char *) b) : NULL;
    free(b);
    if (!a) throw_code(env, E_ALG, -1);
    return a;
}

void wipe(void *p, size_t len) {
    OPENSSL_cleanse(p, len);
}

/* ── Master key ─────────────────────────────────────────────── */

static pthread_mutex_t master_lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char *master;
static size_t master_len;
static keyset_t master_ks;

int read_key_file(const char *path, unsigned char **key, size_t *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return E_KEYFILE;
    size_t cap = 64, n = 0;
    unsigned char *b = malloc(cap);
    while (b) {
        n += fread(b + n, 1, cap - n, f);
        if (n < cap) break;
        unsigned char *nb = malloc(cap * 2);
        if (nb) memcpy(nb, b, n);
        wipe(b, n);
        free(b);
        b = nb;
        cap *= 2;
    }
    int bad = !b || ferror(f) || n == 0;
    fclose(f);
    if (bad) {
        if (b) wipe(b, n);
        free(b);
        return b ? E_KEYFILE : E_MEM;
    }
    *key = b;
    *len = n;
    return E_OK;
}

int hkdf(const unsigned char *key, size_t key_len, const unsigned char *salt, size_t salt_len,
         const char *info, size_t info_len, unsigned char *out, size_t out_len) {
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_id(EVP_PKEY_HKDF, NULL);
    int ok = c && EVP_PKEY_derive_init(c) > 0
        && EVP_PKEY_CTX_set_hkdf_md(c, EVP_sha256()) > 0
        && EVP_PKEY_CTX_set1_hkdf_key(c, key, (int) key_len) > 0
        && (salt_len == 0 || EVP_PKEY_CTX_set1_hkdf_salt(c, salt, (int) salt_len) > 0)
        && EVP_PKEY_CTX_add1_hkdf_info(c, (const unsigned char *) info, (int) info_len) > 0
        && EVP_PKEY_derive(c, out, &out_len) > 0;
    EVP_PKEY_CTX_free(c);
    return ok ? E_OK : E_CRYPTO;
}

int master_derive(const char *info, size_t info_len, unsigned char *out, size_t out_len) {
    pthread_mutex_lock(&master_lock);
    int err = master ? hkdf(master, master_len, NULL, 0, info, info_len, out, out_len) : E_NOKEY;
    pthread_mutex_unlock(&master_lock);
    return err;
}

/* Replaces the master key and derives its data keys, once; takes ownership of key. */
static int set_master(unsigned char *key, size_t len) {
    keyset_t ks = {0};
    char info[64];
    int err = E_OK;
    for (int i = 0; !err && i < ALG_COUNT; i++) {
        int n = snprintf(info, sizeof info, "evnolio-data:%s", ALGS[i].name);
        err = hkdf(key, len, NULL, 0, info, (size_t) n, ks.key[i], (size_t) ALGS[i].key_len);
        ks.have[i] = 1;
    }
    if (err) {
        wipe(key, len);
        free(key);
    } else {
        pthread_mutex_lock(&master_lock);
        if (master) {
            wipe(master, master_len);
            free(master);
        }
        master = key;
        master_len = len;
        master_ks = ks;
        pthread_mutex_unlock(&master_lock);
    }
    wipe(&ks, sizeof ks);
    return err;
}

int master_keyset(keyset_t *ks) {
    pthread_mutex_lock(&master_lock);
    int err = master ? E_OK : E_NOKEY;
    if (master) *ks = master_ks;
    pthread_mutex_unlock(&master_lock);
    return err;
}

void kek_id(const unsigned char *kek, unsigned char *id) {
    unsigned char d[SHA256_DIGEST_LENGTH];
    SHA256(kek, MAX_KEY, d);
    memcpy(id, d, KEK_ID_LEN);
}

JNIEXPORT void JNICALL Java_com_evnolio_EvnoLio_nativeInit(JNIEnv *env, jclass cls) {
    (void) cls;
    const char *path = getenv("EVNOLIO_MASTER_KEY_FILE");
    unsigned char *key;
    size_t len;
    int err = path && *path ? read_key_file(path, &key, &len) : E_KEYFILE;
    if (!err) err = set_master(key, len);
    if (err) throw_code(env, err, -1);
}

JNIEXPORT jboolean JNICALL Java_com_evnolio_EvnoLio_nativeValidateKeyStrength(JNIEnv *env,
                                                                             jclass cls) {
    (void) cls;
    pthread_mutex_lock(&master_lock);
    int have = master != NULL, same = 1;
    for (size_t i = 1; have && i < master_len; i++) same &= master[i] == master[0];
    int strong = have && master_len >= 32 && !same;
    pthread_mutex_unlock(&master_lock);
    if (!have) throw_code(env, E_NOKEY, -1);
    return strong ? JNI_TRUE : JNI_FALSE;
}

/* ── AEAD and records ───────────────────────────────────────── */

int aead(const alg_t *a, const unsigned char *key, const unsigned char *nonce,
         const unsigned char *aad1, size_t l1, const unsigned char *aad2, size_t l2,
         const unsigned char *in, size_t len, unsigned char *out, unsigned char *tag, int enc) {
    if (len > INT_MAX || l1 > INT_MAX || l2 > INT_MAX) return E_CRYPTO;
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    if (!c) return E_MEM;
    int n, done = 0;
    int ok = EVP_CipherInit_ex(c, cipher_of(a), NULL, key, nonce, enc) == 1
        && (enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_SET_TAG, TAG_LEN, tag) == 1)
        && (l1 == 0 || EVP_CipherUpdate(c, NULL, &n, aad1, (int) l1) == 1)
        && (l2 == 0 || EVP_CipherUpdate(c, NULL, &n, aad2, (int) l2) == 1)
        && (len == 0 || EVP_CipherUpdate(c, out, &n, in, (int) len) == 1);
    if (ok) {
        done = EVP_CipherFinal_ex(c, out + len, &n) == 1;
        ok = done && (!enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_GET_TAG, TAG_LEN, tag) == 1);
    }
    EVP_CIPHER_CTX_free(c);
    if (ok) return E_OK;
    return enc || done ? E_CRYPTO : E_AUTH;
}

int rec_seal(const alg_t *a, const unsigned char *key, const unsigned char *aad, size_t aad_len,
             const unsigned char *in, size_t len, unsigned char *out) {
    out[0] = REC_VERSION;
    out[1] = a->id;
    if (RAND_bytes(out + 2, NONCE_LEN) != 1) return E_CRYPTO;
    unsigned char *ct = out + 2 + NONCE_LEN;
    return aead(a, key, out + 2, out, 2, aad, aad_len, in, len, ct, ct + len, 1);
}

int rec_open(const keyset_t *ks, const alg_t *expect, const unsigned char *aad, size_t aad_len,
             const unsigned char *in, size_t len, unsigned char *out, size_t *out_len) {
    if (len < REC_OVERHEAD || in[0] != REC_VERSION) return E_FORMAT;
    const alg_t *a = alg_by_id(in[1]);
    if (!a) return E_FORMAT;
    if ((expect && a != expect) || !ks->have[alg_index(a)]) return E_MISMATCH;
    size_t n = len - REC_OVERHEAD;
    const unsigned char *ct = in + 2 + NONCE_LEN;
    *out_len = n;
    return aead(a, ks->key[alg_index(a)], in + 2, in, 2, aad, aad_len, ct, n, out,
                (unsigned char *) ct + n, 0);
}

/* ── Base64 ─────────────────────────────────────────────────── */

size_t b64_encode(const unsigned char *in, size_t len, unsigned char *out) {
    return (size_t) EVP_EncodeBlock(out, in, (int) len);
}

int b64_decode(const unsigned char *in, size_t len, unsigned char *out, size_t *out_len) {
    size_t pad = 0;
    while (pad < len && in[len - 1 - pad] == '=') pad++;
    if (len % 4 != 0 || len > INT_MAX || pad > 2 || memchr(in, '=', len - pad)) return E_BASE64;
    int n = EVP_DecodeBlock(out, in, (int) len);
    if (n < 0) return E_BASE64;
    *out_len = (size_t) n - pad;
    return E_OK;
}

/* ── Items, threads and batches ─────────────────────────────── */

#define MAX_WORKERS 16

int worker_count(void) {
    long n = sysconf(_SC_NPROCESSORS_ONLN);
    return n < 1 ? 1 : n > MAX_WORKERS ? MAX_WORKERS : (int) n;
}

typedef struct {
    void (*fn)(void *arg, size_t i);
    void *arg;
    size_t n, next;
} pfor_t;

static void *pfor_worker(void *p) {
    pfor_t *t = p;
    size_t i;
    while ((i = __atomic_fetch_add(&t->next, 1, __ATOMIC_RELAXED)) < t->n) t->fn(t->arg, i);
    return NULL;
}

void parallel_for(size_t n, void (*fn)(void *arg, size_t i), void *arg) {
    pfor_t t = {fn, arg, n, 0};
    pthread_t th[MAX_WORKERS];
    size_t want = (size_t) worker_count() - 1, k = 0;
    if (want + 1 > n) want = n ? n - 1 : 0;
    while (k < want && pthread_create(&th[k], NULL, pfor_worker, &t) == 0) k++;
    pfor_worker(&t); /* the calling thread works too, so a failed pthread_create loses nothing */
    while (k > 0) pthread_join(th[--k], NULL);
}

/* One record of a batch: input, its AAD, and the result or the error. */
typedef struct {
    unsigned char *in;
    size_t in_len;
    unsigned char *aad;
    size_t aad_len;
    unsigned char *out;
    size_t out_len;
    int err;
} item_t;

static void item_run(const op_t *op, item_t *it) {
    if (op->encrypt) {
        size_t n = it->in_len + REC_OVERHEAD;
        unsigned char *rec = malloc(n);
        it->err = rec ? rec_seal(op->alg, op->ks->key[alg_index(op->alg)], it->aad, it->aad_len,
                                 it->in, it->in_len, rec) : E_MEM;
        if (!it->err && op->b64) {
            it->out = malloc(4 * ((n + 2) / 3) + 1);
            if (it->out) it->out_len = b64_encode(rec, n, it->out);
            else it->err = E_MEM;
            free(rec);
        } else if (!it->err) {
            it->out = rec;
            it->out_len = n;
        } else {
            free(rec);
        }
        return;
    }
    unsigned char *src = it->in, *dec = NULL;
    size_t len = it->in_len;
    if (op->b64) {
        dec = malloc(len / 4 * 3 + 1);
        if (!dec) {
            it->err = E_MEM;
            return;
        }
        it->err = b64_decode(it->in, len, dec, &len);
        src = dec;
    }
    if (!it->err) {
        it->out = malloc(len + 1);
        it->err = it->out ? rec_open(op->ks, op->alg, it->aad, it->aad_len, src, len, it->out,
                                     &it->out_len) : E_MEM;
    }
    free(dec);
    if (it->err) {
        free(it->out);
        it->out = NULL;
    }
}

typedef struct {
    const op_t *op;
    item_t *items;
} items_job_t;

static void items_job(void *arg, size_t i) {
    items_job_t *j = arg;
    item_run(j->op, &j->items[i]);
}

/* Runs op on each item; returns the first failing index or -1. */
static long long run_items(const op_t *op, item_t *items, size_t n, int parallel) {
    items_job_t job = {op, items};
    if (parallel) parallel_for(n, items_job, &job);
    else for (size_t i = 0; i < n; i++) item_run(op, &items[i]);
    for (size_t i = 0; i < n; i++) {
        if (items[i].err) return (long long) i;
    }
    return -1;
}

static void free_item(item_t *it) {
    if (it->in) wipe(it->in, it->in_len);
    if (it->out) wipe(it->out, it->out_len);
    free(it->in);
    free(it->aad);
    free(it->out);
    memset(it, 0, sizeof *it);
}

/* Copies a Java input (String or byte[]) and its AAD (may be NULL) into an item. */
static int load_item(JNIEnv *env, item_t *it, jobject in, jbyteArray aad, int flags) {
    it->in = flags & F_IN_STR ? jstr_bytes(env, in, &it->in_len) : jarr_bytes(env, in, &it->in_len);
    if (it->in && aad) it->aad = jarr_bytes(env, aad, &it->aad_len);
    return it->in && (!aad || it->aad);
}

static jobject item_result(JNIEnv *env, item_t *it, int flags) {
    return flags & F_OUT_STR ? (jobject) bytes_jstr(env, it->out, it->out_len)
                             : (jobject) bytes_jarr(env, it->out, it->out_len);
}

jobject run_one(JNIEnv *env, const op_t *op, jobject in, jbyteArray aad, int flags) {
    item_t it = {0};
    jobject r = NULL;
    if (load_item(env, &it, in, aad, flags)) {
        if (run_items(op, &it, 1, 0) >= 0) throw_code(env, it.err, -1);
        else r = item_result(env, &it, flags);
    }
    free_item(&it);
    return r;
}

jobjectArray run_batch(JNIEnv *env, const op_t *op, jobjectArray in, jobjectArray aads,
                       jint chunk, jlong max_bytes, int flags) {
    size_t n = (size_t) (*env)->GetArrayLength(env, in), start = 0, loaded = 0;
    item_t *items = calloc(n + 1, sizeof *items);
    jclass cls = flags & F_OUT_STR ? g_string : (*env)->FindClass(env, "[B");
    jobjectArray res = items && cls ? (*env)->NewObjectArray(env, (jsize) n, cls, NULL) : NULL;
    if (!items) throw_code(env, E_MEM, -1);
    while (res && start < n) {
        size_t end = start, bytes = 0;
        while (end < n && end - start < (size_t) chunk) {
            if (end == loaded) {
                jobject e = (*env)->GetObjectArrayElement(env, in, (jsize) end);
                jobject a = aads ? (*env)->GetObjectArrayElement(env, aads, (jsize) end) : NULL;
                int ok = load_item(env, &items[end], e, a, flags);
                (*env)->DeleteLocalRef(env, e);
                (*env)->DeleteLocalRef(env, a);
                if (!ok) goto fail;
                loaded++;
            }
            if (end > start && bytes + items[end].in_len > (unsigned long long) max_bytes) break;
            bytes += items[end].in_len;
            end++;
        }
        long long bad = run_items(op, items + start, end - start, flags & F_PAR);
        if (bad >= 0) {
            throw_code(env, items[start + bad].err, (long long) start + bad);
            goto fail;
        }
        for (; start < end; start++) {
            jobject r = item_result(env, &items[start], flags);
            if (!r) goto fail;
            (*env)->SetObjectArrayElement(env, res, (jsize) start, r);
            (*env)->DeleteLocalRef(env, r);
            free_item(&items[start]);
        }
    }
    free(items);
    return res;
fail:
    for (size_t i = start; i < loaded; i++) free_item(&items[i]);
    free(items);
    return NULL;
}
