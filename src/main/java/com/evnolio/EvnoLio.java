/*
 * Exposes a static Java API over a native encryption library reached through JNI, with no
 * Java-side state beyond the loaded library. Each public method checks its arguments in Java
 * (nulls, null list or array elements, size and range limits) and then makes exactly one call to a
 * matching private native method. The result comes back as is, or wrapped into a fixed-size List
 * through Arrays.asList. The operations fall into pairs: string or binary encryption, with an
 * optional algorithm and AAD, and its decryption; batch, bulk and file variants; key derivation
 * and wrapping; wrapped DEK handling; a search index; and library metadata. Decryption calls must
 * get the same algorithm and AAD that were used for encryption.
 */
package com.evnolio;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * EvnoLio core bridge — loads `libevnolio_jni` via JNI.
 *
 * <p>The native library is loaded when the class is initialized; a load failure
 * is reported as a <code>RuntimeException</code>.
 */
public class EvnoLio {

    static {
        // Loading runs once, when the class is initialized, so every native method below can rely
        // on the library being present. System.loadLibrary maps the bare name "evnolio_jni" to
        // the platform file name, for example libevnolio_jni.so on Linux.
        try {
            System.loadLibrary("evnolio_jni");
        } catch (UnsatisfiedLinkError e) {
            // Because this throw happens inside a static initializer, the JVM wraps it in an
            // ExceptionInInitializerError on first use of the class, and every later use fails
            // with NoClassDefFoundError instead of retrying the load; the UnsatisfiedLinkError is
            // kept as the cause.
            throw new RuntimeException(
                "네이티브 라이브러리를 로드할 수 없습니다. "
                    + "libevnolio_jni.so가 java.library.path에 있는지 확인하세요.",
                e);
        }
    }

    private EvnoLio() {
        // Non-instantiable: all entry points are static.
    }

    // ── Native method declarations ──────────────────────────────────

    private static native String nativeEncrypt(String text) throws EvnoLioException;
    private static native String nativeDecrypt(String encryptedBase64) throws EvnoLioException;
    /**
     * The Bytes variants take the same String plaintext as the base64 ones but hand ciphertext
     * across as a raw byte array, so the binary pair skips base64 text on the ciphertext side
     * only.
     */
    private static native byte[] nativeEncryptBytes(String text) throws EvnoLioException;
    private static native String nativeDecryptBytes(byte[] encryptedData) throws EvnoLioException;
    private static native String nativeEncryptWithAlgorithm(String text, String algorithm)
        throws EvnoLioException;
    private static native String nativeDecryptWithAlgorithm(
        String encryptedBase64, String algorithm) throws EvnoLioException;
    private static native byte[] nativeEncryptBytesWithAlgorithm(String text, String algorithm)
        throws EvnoLioException;
    private static native String nativeDecryptBytesWithAlgorithm(
        byte[] encryptedData, String algorithm) throws EvnoLioException;
    /**
     * AAD variants carry the additional authenticated data as a separate byte array, which is not
     * part of the returned ciphertext and has to be passed again on decryption.
     */
    private static native String nativeEncryptWithAad(String text, byte[] aad)
        throws EvnoLioException;
    private static native String nativeDecryptWithAad(String encryptedBase64, byte[] aad)
        throws EvnoLioException;
    private static native String nativeEncryptWithAlgorithmAndAad(
        String text, String algorithm, byte[] aad) throws EvnoLioException;
    private static native String nativeDecryptWithAlgorithmAndAad(
        String encryptedBase64, String algorithm, byte[] aad) throws EvnoLioException;
    /**
     * Batch natives take and return whole String arrays in a single JNI crossing; the public
     * wrappers build these arrays from lists and turn the results back into lists.
     */
    private static native String[] nativeEncryptBatch(String[] texts) throws EvnoLioException;
    private static native String[] nativeDecryptBatch(String[] encryptedList)
        throws EvnoLioException;
    private static native String[] nativeEncryptBatchParallel(String[] texts)
        throws EvnoLioException;
    private static native String[] nativeDecryptBatchParallel(String[] encryptedList)
        throws EvnoLioException;
    private static native byte[] nativeEncryptBytesWithAad(byte[] data, byte[] aad)
        throws EvnoLioException;
    private static native byte[] nativeEncryptBytesWithAlgorithmAndAad(
        byte[] data, String algorithm, byte[] aad) throws EvnoLioException;
    private static native byte[] nativeDecryptBytesWithAad(byte[] encryptedData, byte[] aad)
        throws EvnoLioException;
    private static native String[] nativeEncryptBatchWithAlgorithm(
        String[] texts, String algorithm) throws EvnoLioException;
    private static native String[] nativeDecryptBatchWithAlgorithm(
        String[] encryptedList, String algorithm) throws EvnoLioException;
    private static native String[] nativeEncryptBatchParallelWithAlgorithm(
        String[] texts, String algorithm) throws EvnoLioException;
    private static native String[] nativeDecryptBatchParallelWithAlgorithm(
        String[] encryptedList, String algorithm) throws EvnoLioException;
    /**
     * File natives return nothing: output is written to outputPath by native code, and any failure
     * can only surface as an exception.
     */
    private static native void nativeEncryptFile(
        String inputPath, String outputPath, String algorithm) throws EvnoLioException;
    private static native void nativeDecryptFile(String inputPath, String outputPath)
        throws EvnoLioException;
    private static native byte[] nativeDeriveKey(
        byte[] masterKey, byte[] salt, String algorithm) throws EvnoLioException;
    private static native void nativeInit() throws EvnoLioException;
    private static native boolean nativeValidateKeyStrength() throws EvnoLioException;
    /**
     * These metadata natives declare no checked exception, so their public wrappers expose no
     * throws clause; the wrappers still catch Exception because native code can raise checked
     * exceptions the compiler does not know about.
     */
    private static native HardwareInfo nativeHardwareInfo();
    private static native String[] nativeSupportedAlgorithms();
    private static native byte[] nativeDeriveKeyFromPassword(
        String password, byte[] salt, String algorithm) throws EvnoLioException;
    private static native byte[] nativeGeneratePbeSalt();
    private static native byte[] nativeWrapKey(byte[] dek, byte[] kek) throws EvnoLioException;
    private static native byte[] nativeUnwrapKey(byte[] wrappedDek, byte[] kek)
        throws EvnoLioException;
    private static native void nativeEncryptFileParallel(
        String inputPath, String outputPath, String algorithm) throws EvnoLioException;
    private static native void nativeDecryptFileParallel(String inputPath, String outputPath)
        throws EvnoLioException;
    private static native String nativeVersion();
    /**
     * Bulk natives take one byte array per item, an optional parallel array of per-item AAD, and
     * two chunk limits that the public methods have already checked to be at least 1.
     */
    private static native byte[][] nativeEncryptBatchBytesWithAad(
        byte[][] inputs, String algorithm, byte[][] aads, int chunkSize, long maxChunkBytes)
        throws EvnoLioException;
    private static native byte[][] nativeDecryptBatchBytesWithAad(
        byte[][] encrypted, byte[][] aads, int chunkSize, long maxChunkBytes)
        throws EvnoLioException;
    /**
     * Wrapped-DEK natives take a binding byte array, whose length checkBinding limits before the
     * call.
     */
    private static native byte[] nativeGenerateWrappedDek(byte[] binding, String algorithm)
        throws EvnoLioException;
    private static native byte[] nativeRewrapDek(
        byte[] wrapped, byte[] binding, String newMasterKeyFile) throws EvnoLioException;
    private static native String[] nativeWrappedDekInfo(byte[] wrapped) throws EvnoLioException;
    private static native String nativeMasterKekId() throws EvnoLioException;
    private static native String nativeSearchIndex(String value, String domain)
        throws EvnoLioException;

    // ── Public API — string ─────────────────────────────────────────

    /**
     * Encrypts a string using the default algorithm.
     *
     * @param text plaintext (non-null).
     * @return base64-encoded ciphertext.
     * @throws NullPointerException  when {@code text} is null.
     * @throws EvnoLioException     on native failure.
     */
    public static String encrypt(String text) throws EvnoLioException {
        // Checking before the JNI call makes a missing argument fail as a Java
        // NullPointerException naming the parameter, rather than inside native code; the other
        // methods follow the same pattern.
        if (text == null) {
            throw new NullPointerException("text는 null일 수 없습니다");
        }
        return nativeEncrypt(text);
    }

    /**
     * Decrypts a base64-encoded ciphertext produced by {@link #encrypt(String)}.
     *
     * @param encryptedBase64 base64 (non-null).
     * @return plaintext.
     * @throws NullPointerException  when {@code encryptedBase64} is null.
     * @throws EvnoLioException     on native failure.
     */
    public static String decrypt(String encryptedBase64) throws EvnoLioException {
        if (encryptedBase64 == null) {
            throw new NullPointerException("encryptedBase64는 null일 수 없습니다");
        }
        return nativeDecrypt(encryptedBase64);
    }

    /** Binary encryption (default algorithm). */
    public static byte[] encryptBytes(String text) throws EvnoLioException {
        if (text == null) {
            throw new NullPointerException("text는 null일 수 없습니다");
        }
        // Plaintext goes in as a String but ciphertext comes out as bytes; decryptBytes reverses
        // this and returns a String.
        return nativeEncryptBytes(text);
    }

    /** Binary decryption paired with {@link #encryptBytes(String)}. */
    public static String decryptBytes(byte[] encryptedData) throws EvnoLioException {
        if (encryptedData == null) {
            throw new NullPointerException("encryptedData는 null일 수 없습니다");
        }
        return nativeDecryptBytes(encryptedData);
    }

    /**
     * Rejects a null list and any null element with a NullPointerException whose message starts
     * with the given argument name; an empty list passes and gives an empty array.
     */
    private static String[] toCheckedArray(final List<String> list, final String name) {
        if (list == null) {
            throw new NullPointerException(name + "는 null일 수 없습니다");
        }
        // Passing a zero-length array lets the list allocate a String array of the right size
        // itself; that array, not the list, is what is scanned and then handed to native code, so
        // the elements checked are exactly the elements sent.
        String[] array = list.toArray(new String[0]);
        for (String element : array) {
            if (element == null) {
                throw new NullPointerException(
                    name + "에 null 요소가 포함되어 있습니다");
            }
        }
        return array;
    }

    /** Base64 batch encryption (default algorithm). */
    public static List<String> encryptBatch(List<String> texts) throws EvnoLioException {
        String[] arr = toCheckedArray(texts, "texts");
        // Arrays.asList wraps the returned array without copying, so the list is fixed-size: set
        // works, while add and remove throw UnsupportedOperationException.
        return Arrays.asList(nativeEncryptBatch(arr));
    }

    /** Base64 batch decryption. */
    public static List<String> decryptBatch(List<String> encryptedList) throws EvnoLioException {
        String[] arr = toCheckedArray(encryptedList, "encryptedList");
        return Arrays.asList(nativeDecryptBatch(arr));
    }

    /** Base64 encryption with explicit algorithm. */
    public static String encryptWithAlgorithm(String text, String algorithm)
        throws EvnoLioException {
        if (text == null) {
            throw new NullPointerException("text는 null일 수 없습니다");
        }
        // Text is checked before algorithm, so when both are null the exception names text.
        if (algorithm == null) {
            throw new NullPointerException("algorithm은 null일 수 없습니다");
        }
        return nativeEncryptWithAlgorithm(text, algorithm);
    }

    /** Base64 decryption with explicit algorithm (must match encryption algorithm). */
    public static String decryptWithAlgorithm(String encryptedBase64, String algorithm)
        throws EvnoLioException {
        if (encryptedBase64 == null) {
            throw new NullPointerException("encryptedBase64는 null일 수 없습니다");
        }
        return nativeDecryptWithAlgorithm(encryptedBase64, algorithm);
    }

    /** Binary encryption with explicit algorithm. */
    public static byte[] encryptBytesWithAlgorithm(String text, String algorithm)
        throws EvnoLioException {
        if (text == null) {
            throw new NullPointerException("text는 null일 수 없습니다");
        }
        if (algorithm == null) {
            throw new NullPointerException("algorithm은 null일 수 없습니다");
        }
        return nativeEncryptBytesWithAlgorithm(text, algorithm);
    }

    /** Binary decryption with explicit algorithm. */
    public static String decryptBytesWithAlgorithm(byte[] encryptedData, String algorithm)
        throws EvnoLioException {
        if (encryptedData == null) {
            throw new NullPointerException("encryptedData는 null일 수 없습니다");
        }
        return nativeDecryptBytesWithAlgorithm(encryptedData, algorithm);
    }

    // ── Public API — AAD ────────────────────────────────────────

    /**
     * Encrypts with Additional Authenticated Data (AAD).
     *
     * <p>The same AAD must be supplied on decryption.
     */
    public static String encryptWithAad(String text, byte[] aad) throws EvnoLioException {
        if (text == null) {
            throw new NullPointerException("text는 null일 수 없습니다");
        }
        if (aad == null) {
            throw new NullPointerException("aad는 null일 수 없습니다");
        }
        // Only null is rejected here; an empty aad array passes the check and goes to native code
        // as given.
        return nativeEncryptWithAad(text, aad);
    }

    /**
     * Counterpart of encryptWithAad for base64 ciphertext; both arguments are rejected when null
     * before the native call.
     */
    public static String decryptWithAad(String encryptedBase64, byte[] aad)
        throws EvnoLioException {
        if (encryptedBase64 == null) {
            throw new NullPointerException("encryptedBase64는 null일 수 없습니다");
        }
        if (aad == null) {
            throw new NullPointerException("aad는 null일 수 없습니다");
        }
        return nativeDecryptWithAad(encryptedBase64, aad);
    }

    /** AAD-bearing encryption with an explicit algorithm. */
    public static String encryptWithAlgorithmAndAad(String text, String algorithm, byte[] aad)
        throws EvnoLioException {
        if (text == null) {
            throw new NullPointerException("text는 null일 수 없습니다");
        }
        if (algorithm == null) {
            throw new NullPointerException("algorithm은 null일 수 없습니다");
        }
        if (aad == null) {
            throw new NullPointerException("aad는 null일 수 없습니다");
        }
        return nativeEncryptWithAlgorithmAndAad(text, algorithm, aad);
    }

    /** AAD-bearing decryption with an explicit algorithm. */
    public static String decryptWithAlgorithmAndAad(
        String encryptedBase64, String algorithm, byte[] aad) throws EvnoLioException {
        if (encryptedBase64 == null) {
            throw new NullPointerException("encryptedBase64는 null일 수 없습니다");
        }
        if (aad == null) {
            throw new NullPointerException("aad는 null일 수 없습니다");
        }
        return nativeDecryptWithAlgorithmAndAad(encryptedBase64, algorithm, aad);
    }

    /** Binary encryption with AAD (default algorithm). */
    public static byte[] encryptBytesWithAad(byte[] data, byte[] aad) throws EvnoLioException {
        // Unlike encryptBytes, the plaintext here is a byte array rather than a String, and
        // decryptBytesWithAad returns bytes to match.
        if (data == null) {
            throw new NullPointerException("data는 null일 수 없습니다");
        }
        if (aad == null) {
            throw new NullPointerException("aad는 null일 수 없습니다");
        }
        return nativeEncryptBytesWithAad(data, aad);
    }

    /** Binary encryption with AAD and an explicit algorithm. */
    public static byte[] encryptBytesWithAlgorithmAndAad(
        byte[] data, String algorithm, byte[] aad) throws EvnoLioException {
        if (data == null) {
            throw new NullPointerException("data는 null일 수 없습니다");
        }
        if (algorithm == null) {
            throw new NullPointerException("algorithm은 null일 수 없습니다");
        }
        if (aad == null) {
            throw new NullPointerException("aad는 null일 수 없습니다");
        }
        return nativeEncryptBytesWithAlgorithmAndAad(data, algorithm, aad);
    }

    /** Binary decryption with AAD. */
    public static byte[] decryptBytesWithAad(byte[] encryptedData, byte[] aad)
        throws EvnoLioException {
        // Pairs with both binary AAD encryption methods and returns the plaintext as raw bytes,
        // not as a String.
        if (encryptedData == null) {
            throw new NullPointerException("encryptedData는 null일 수 없습니다");
        }
        if (aad == null) {
            throw new NullPointerException("aad는 null일 수 없습니다");
        }
        return nativeDecryptBytesWithAad(encryptedData, aad);
    }

    // ── Public API — batch extras ───────────────────────────────

    public static List<String> encryptBatchWithAlgorithm(List<String> texts, String algorithm)
        throws EvnoLioException {
        // Elements are checked before the algorithm, so a null element is reported even when
        // algorithm is null as well.
        String[] arr = toCheckedArray(texts, "texts");
        if (algorithm == null) {
            throw new NullPointerException("algorithm은 null일 수 없습니다");
        }
        return Arrays.asList(nativeEncryptBatchWithAlgorithm(arr, algorithm));
    }

    public static List<String> decryptBatchWithAlgorithm(List<String> encryptedList, String algorithm)
        throws EvnoLioException {
        String[] arr = toCheckedArray(encryptedList, "encryptedList");
        if (algorithm == null) {
            throw new NullPointerException("algorithm은 null일 수 없습니다");
        }
        return Arrays.asList(nativeDecryptBatchWithAlgorithm(arr, algorithm));
    }

    /**
     * At the Java level this differs from encryptBatchWithAlgorithm only in which native method it
     * calls; any parallel work happens in native code.
     */
    public static List<String> encryptBatchParallelWithAlgorithm(List<String> texts, String algorithm)
        throws EvnoLioException {
        String[] arr = toCheckedArray(texts, "texts");
        if (algorithm == null) {
            throw new NullPointerException("algorithm은 null일 수 없습니다");
        }
        return Arrays.asList(nativeEncryptBatchParallelWithAlgorithm(arr, algorithm));
    }

    public static List<String> decryptBatchParallelWithAlgorithm(
        List<String> encryptedList, String algorithm) throws EvnoLioException {
        String[] arr = toCheckedArray(encryptedList, "encryptedList");
        if (algorithm == null) {
            throw new NullPointerException("algorithm은 null일 수 없습니다");
        }
        return Arrays.asList(nativeDecryptBatchParallelWithAlgorithm(arr, algorithm));
    }

    /**
     * Same Java-side contract as encryptBatch, including the fixed-size result list; only the
     * native entry point differs.
     */
    public static List<String> encryptBatchParallel(List<String> texts) throws EvnoLioException {
        String[] arr = toCheckedArray(texts, "texts");
        return Arrays.asList(nativeEncryptBatchParallel(arr));
    }

    public static List<String> decryptBatchParallel(List<String> encryptedList)
        throws EvnoLioException {
        String[] arr = toCheckedArray(encryptedList, "encryptedList");
        return Arrays.asList(nativeDecryptBatchParallel(arr));
    }

    // ── File API ────────────────────────────────────────────────

    public static void encryptFile(String inputPath, String outputPath, String algorithm)
        throws EvnoLioException {
        if (inputPath == null) {
            throw new NullPointerException("inputPath는 null일 수 없습니다");
        }
        if (outputPath == null) {
            throw new NullPointerException("outputPath는 null일 수 없습니다");
        }
        // Paths are handed over as strings; nothing in Java checks that the input exists or that
        // the output location can be written.
        nativeEncryptFile(inputPath, outputPath, algorithm);
    }

    /**
     * Takes no algorithm argument, unlike encryptFile; the native side gets only the two paths.
     */
    public static void decryptFile(String inputPath, String outputPath) throws EvnoLioException {
        if (inputPath == null) {
            throw new NullPointerException("inputPath는 null일 수 없습니다");
        }
        if (outputPath == null) {
            throw new NullPointerException("outputPath는 null일 수 없습니다");
        }
        nativeDecryptFile(inputPath, outputPath);
    }

    // ── KDF / KEK ───────────────────────────────────────────────

    /** Derives a key from a master key and salt. */
    public static byte[] deriveKey(byte[] masterKey, byte[] salt, String algorithm)
        throws EvnoLioException {
        if (masterKey == null) {
            throw new NullPointerException("masterKey는 null일 수 없습니다");
        }
        if (salt == null) {
            throw new NullPointerException("salt는 null일 수 없습니다");
        }
        if (algorithm == null) {
            throw new NullPointerException("algorithm은 null일 수 없습니다");
        }
        // All three arguments are non-null at this point; key and salt lengths are not limited on
        // the Java side.
        return nativeDeriveKey(masterKey, salt, algorithm);
    }

    /** Derives a key from a password and salt. */
    public static byte[] deriveKeyFromPassword(String password, byte[] salt, String algorithm)
        throws EvnoLioException {
        if (password == null) {
            throw new NullPointerException("password는 null일 수 없습니다");
        }
        if (salt == null) {
            throw new NullPointerException("salt는 null일 수 없습니다");
        }
        if (algorithm == null) {
            throw new NullPointerException("algorithm은 null일 수 없습니다");
        }
        // The password is passed as a String, so its characters stay in an immutable String object
        // the caller cannot clear.
        return nativeDeriveKeyFromPassword(password, salt, algorithm);
    }

    /** Generates a fresh salt for {@link #deriveKeyFromPassword}. */
    public static byte[] generatePbeSalt() {
        try {
            return nativeGeneratePbeSalt();
        } catch (RuntimeException e) {
            // Unchecked exceptions are rethrown unchanged, so the following clause only ever sees
            // checked exceptions.
            throw e;
        } catch (Exception e) {
            // A checked exception can only come from native code here, because the native method
            // declares none; wrapping it as IllegalStateException keeps the original as the cause.
            // Errors such as UnsatisfiedLinkError are not Exceptions and pass through both clauses
            // untouched.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** KEK-wrap a data encryption key. */
    public static byte[] wrapKey(byte[] dek, byte[] kek) throws EvnoLioException {
        if (dek == null) {
            throw new NullPointerException("dek는 null일 수 없습니다");
        }
        if (kek == null) {
            throw new NullPointerException("kek는 null일 수 없습니다");
        }
        // Only null is rejected here; the sizes of dek and kek are left to native code.
        return nativeWrapKey(dek, kek);
    }

    /** KEK-unwrap a data encryption key. */
    public static byte[] unwrapKey(byte[] wrappedDek, byte[] kek) throws EvnoLioException {
        if (wrappedDek == null) {
            throw new NullPointerException("wrappedDek는 null일 수 없습니다");
        }
        if (kek == null) {
            throw new NullPointerException("kek는 null일 수 없습니다");
        }
        return nativeUnwrapKey(wrappedDek, kek);
    }

    /**
     * Same checks as encryptFile; whether work is split across threads is decided in native code.
     */
    public static void encryptFileParallel(String inputPath, String outputPath, String algorithm)
        throws EvnoLioException {
        if (inputPath == null) {
            throw new NullPointerException("inputPath는 null일 수 없습니다");
        }
        if (outputPath == null) {
            throw new NullPointerException("outputPath는 null일 수 없습니다");
        }
        nativeEncryptFileParallel(inputPath, outputPath, algorithm);
    }

    public static void decryptFileParallel(String inputPath, String outputPath)
        throws EvnoLioException {
        if (inputPath == null) {
            throw new NullPointerException("inputPath는 null일 수 없습니다");
        }
        if (outputPath == null) {
            throw new NullPointerException("outputPath는 null일 수 없습니다");
        }
        nativeDecryptFileParallel(inputPath, outputPath);
    }

    // ── Bulk binary batch with per-element AAD ──────────────────

    static byte[][] checkedBulkArray(final byte[][] array, final String name) {
        // Package-private so that other code in the package can reuse the checks; a null outer
        // array or any null element raises NullPointerException naming the argument.
        if (array == null) {
            throw new NullPointerException(name + "는 null일 수 없습니다");
        }
        // clone copies only the outer array, so later writes to the caller's array cannot swap
        // elements after the null scan; the inner byte arrays are still the caller's own objects.
        byte[][] arr = array.clone();
        for (byte[] element : arr) {
            if (element == null) {
                throw new NullPointerException(
                    name + "에 null 요소가 포함되어 있습니다");
            }
        }
        return arr;
    }

    /**
     * Combines the AAD length rule with the two chunk limits; for example, 3 inputs, 3 aads,
     * chunkSize 2 and maxChunkBytes 1024 pass, while chunkSize 0 throws IllegalArgumentException.
     */
    static void checkBulkValues(
        final int count,
        final byte[][] aads,
        final int chunkSize,
        final long maxChunkBytes
    ) {
        checkAadsLength(count, aads);
        if (chunkSize < 1) {
            throw new IllegalArgumentException("chunkSize는 1 이상이어야 합니다");
        }
        if (maxChunkBytes < 1) {
            throw new IllegalArgumentException("maxChunkBytes는 1 이상이어야 합니다");
        }
    }

    /**
     * A null aads array is accepted for any count; otherwise lengths must match exactly. For
     * example, 3 inputs with 2 aads throws IllegalArgumentException with both lengths in the
     * message, while 0 inputs with an empty aads array passes.
     */
    static void checkAadsLength(final int count, final byte[][] aads) {
        if (aads != null && aads.length != count) {
            throw new IllegalArgumentException(
                "aads 길이 " + aads.length + ", 입력 길이 " + count + " 불일치");
        }
    }

    public static byte[][] encryptBatchBytesWithAad(
        byte[][] inputs, String algorithm, byte[][] aads) throws EvnoLioException {
        // Uses the largest int and long values as the chunk limits and delegates to the
        // five-argument overload, so every check happens in one place.
        return encryptBatchBytesWithAad(inputs, algorithm, aads, Integer.MAX_VALUE, Long.MAX_VALUE);
    }

    public static byte[][] encryptBatchBytesWithAad(
        byte[][] inputs, String algorithm, byte[][] aads, int chunkSize) throws EvnoLioException {
        // Leaves only maxChunkBytes at its largest long value.
        return encryptBatchBytesWithAad(inputs, algorithm, aads, chunkSize, Long.MAX_VALUE);
    }

    public static byte[][] encryptBatchBytesWithAad(
        byte[][] inputs, String algorithm, byte[][] aads, int chunkSize, long maxChunkBytes)
        throws EvnoLioException {
        // Order matters for which exception a caller sees: inputs are checked first, then
        // algorithm, then aads elements, and only then the lengths and limits, so a null element
        // wins over a length mismatch.
        byte[][] checkedInputs = checkedBulkArray(inputs, "inputs");
        if (algorithm == null) {
            throw new NullPointerException("algorithm은 null일 수 없습니다");
        }
        // A null aads stays null all the way to native code, meaning no per-item AAD, while a
        // non-null one is cloned and scanned like inputs.
        byte[][] checkedAads = aads == null ? null : checkedBulkArray(aads, "aads");
        checkBulkValues(checkedInputs.length, checkedAads, chunkSize, maxChunkBytes);
        return nativeEncryptBatchBytesWithAad(
            checkedInputs, algorithm, checkedAads, chunkSize, maxChunkBytes);
    }

    public static byte[][] decryptBatchBytesWithAad(byte[][] encrypted, byte[][] aads)
        throws EvnoLioException {
        // Decryption overloads take no algorithm and otherwise use the same largest-value chunk
        // defaults as encryption.
        return decryptBatchBytesWithAad(encrypted, aads, Integer.MAX_VALUE, Long.MAX_VALUE);
    }

    public static byte[][] decryptBatchBytesWithAad(byte[][] encrypted, byte[][] aads, int chunkSize)
        throws EvnoLioException {
        return decryptBatchBytesWithAad(encrypted, aads, chunkSize, Long.MAX_VALUE);
    }

    public static byte[][] decryptBatchBytesWithAad(
        byte[][] encrypted, byte[][] aads, int chunkSize, long maxChunkBytes)
        throws EvnoLioException {
        // Same check order as encryption, minus the algorithm: ciphertexts first, then aads
        // elements, then lengths and limits.
        byte[][] checkedEncrypted = checkedBulkArray(encrypted, "encrypted");
        byte[][] checkedAads = aads == null ? null : checkedBulkArray(aads, "aads");
        checkBulkValues(checkedEncrypted.length, checkedAads, chunkSize, maxChunkBytes);
        return nativeDecryptBatchBytesWithAad(
            checkedEncrypted, checkedAads, chunkSize, maxChunkBytes);
    }

    // ── Wrapped DEK ─────────────────────────────────────────────

    static void checkBinding(final byte[] binding) {
        // Bounds are inclusive: a 1-byte or 65536-byte binding passes, while an empty array or one
        // of 65537 bytes throws IllegalArgumentException. Callers must rule out null first,
        // because a null binding fails at the length read.
        if (binding.length < 1 || binding.length > 65536) {
            throw new IllegalArgumentException(
                "binding 은 1바이트 이상 65536바이트 이하여야 합니다");
        }
    }

    /**
     * Binding must be non-null and between 1 and 65536 bytes long; the returned bytes are what
     * rewrapDek and wrappedDekInfo take as wrapped.
     */
    public static byte[] generateWrappedDek(byte[] binding, String algorithm)
        throws EvnoLioException {
        if (binding == null) {
            throw new NullPointerException("binding은 null일 수 없습니다");
        }
        if (algorithm == null) {
            throw new NullPointerException("algorithm은 null일 수 없습니다");
        }
        checkBinding(binding);
        return nativeGenerateWrappedDek(binding, algorithm);
    }

    public static byte[] rewrapDek(byte[] wrapped, byte[] binding, String newMasterKeyFile)
        throws EvnoLioException {
        if (wrapped == null) {
            throw new NullPointerException("wrapped는 null일 수 없습니다");
        }
        if (binding == null) {
            throw new NullPointerException("binding은 null일 수 없습니다");
        }
        if (newMasterKeyFile == null) {
            throw new NullPointerException("newMasterKeyFile은 null일 수 없습니다");
        }
        checkBinding(binding);
        // A fresh encoder is made on each call because CharsetEncoder instances keep state;
        // canEncode returns false for text UTF-8 cannot represent, such as an unpaired surrogate,
        // so only non-empty, fully encodable paths reach native code.
        if (newMasterKeyFile.isEmpty()
            || !StandardCharsets.UTF_8.newEncoder().canEncode(newMasterKeyFile)) {
            throw new IllegalArgumentException(
                "newMasterKeyFile은 비어 있지 않은 UTF-8 경로여야 합니다");
        }
        return nativeRewrapDek(wrapped, binding, newMasterKeyFile);
    }

    public static WrappedDekInfo wrappedDekInfo(byte[] wrapped) throws EvnoLioException {
        if (wrapped == null) {
            throw new NullPointerException("wrapped는 null일 수 없습니다");
        }
        // The native result is read positionally: its first three entries become the three
        // WrappedDekInfo constructor arguments in order, and an array with fewer than three
        // entries would raise ArrayIndexOutOfBoundsException here.
        String[] fields = nativeWrappedDekInfo(wrapped);
        return new WrappedDekInfo(fields[0], fields[1], fields[2]);
    }

    public static String masterKekId() throws EvnoLioException {
        // Takes no input and returns the native result unchanged, so failures surface only as
        // EvnoLioException.
        return nativeMasterKekId();
    }

    // ── Search index ────────────────────────────────────────────

    public static String searchIndex(String value, String domain) throws EvnoLioException {
        if (value == null) {
            throw new NullPointerException("value는 null일 수 없습니다");
        }
        if (domain == null) {
            throw new NullPointerException("domain은 null일 수 없습니다");
        }
        // The limit counts UTF-8 bytes, not characters: "ab" is 2 bytes, and a 3-byte Hangul
        // character counts as 3, so 85 of them (255 bytes) pass while 86 (258 bytes) fail. An
        // empty domain is 0 bytes and is rejected.
        int domainBytes = domain.getBytes(StandardCharsets.UTF_8).length;
        if (domainBytes < 1 || domainBytes > 256) {
            throw new IllegalArgumentException(
                "domain은 UTF-8 1바이트 이상 256바이트 이하여야 합니다");
        }
        return nativeSearchIndex(value, domain);
    }

    // ── Lifecycle / metadata ────────────────────────────────────

    /** Initializes the native library. */
    public static void init() throws EvnoLioException {
        // Unlike the metadata getters below, this declares EvnoLioException, so native failures
        // reach the caller as a checked exception.
        nativeInit();
    }

    /** Validates the strength of the native key. */
    public static boolean validateKeyStrength() throws EvnoLioException {
        return nativeValidateKeyStrength();
    }

    /**
     * Same unchecked-passthrough and checked-wrapping pattern as generatePbeSalt.
     */
    public static HardwareInfo hardwareInfo() {
        try {
            return nativeHardwareInfo();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static List<String> supportedAlgorithms() {
        try {
            // The returned list is a fixed-size view of the native array, the same as the batch
            // results.
            return Arrays.asList(nativeSupportedAlgorithms());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static String version() {
        try {
            // Any checked exception from native code is rewrapped below as IllegalStateException,
            // so callers only need to handle unchecked ones.
            return nativeVersion();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
