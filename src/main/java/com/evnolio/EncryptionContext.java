package com.evnolio;

import java.lang.ref.Cleaner;
import java.lang.ref.Reference;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 암호화 컨텍스트 — 하나의 DEK 핸들을 보유하고, 여러 레코드를 동일 키로 처리한다.
 * 생성 방법에 따라 두 가지가 있다.
 *   - {@link #fromWrappedDek(byte[], byte[])}: wrapped DEK와 바인딩 데이터로부터 생성
 *   - {@link #fromRawKey(byte[], String)}: 키를 직접 주입
 *
 * 사용 예시:
 * <pre>
 * try (EncryptionContext ctx = EncryptionContext.fromRawKey(key, algorithm)) {
 *     byte[] ct = ctx.encrypt(plaintext, aad);
 *     byte[] pt = ctx.decrypt(ct, aad);
 * }
 * </pre>
 */
public final class EncryptionContext implements AutoCloseable {

    static {
        try {
            // The library is loaded once, before any native method of this class can run. If
            // loading fails, class initialization fails, so no context can ever be created.
            System.loadLibrary("evnolio_jni");
        } catch (UnsatisfiedLinkError e) {
            throw new RuntimeException("네이티브 라이브러리를 로드할 수 없습니다. libevnolio_jni.so가 java.library.path에 있는지 확인하세요.", e);
        }
    }

    /**
     * Cleaner에 등록되는 정리 동작. 네이티브 핸들만 보유하고 Context 자체는 참조하지 않으므로,
     * Context가 도달 불가능해지면 GC 후 핸들이 해제될 수 있다.
     */
    private static final class State implements Runnable {
        /**
         * State holds only the handle and never the context. A reference back to the context would
         * keep it reachable from the Cleaner, and it would never be cleaned.
         */
        final long handle;
        private final AtomicBoolean freed = new AtomicBoolean();

        State(long handle) {
            this.handle = handle;
        }

        @Override
        public void run() {
            // compareAndSet : freed == false인 경우에만 한 번 free한다
            if (freed.compareAndSet(false, true)) {
                // run() is reached from the Cleaner and also directly from create(). The flag
                // turns any second call into a no-op.
                nativeFree(handle);
            }
        }
    }

    // 클래스 전체에서 공유하는 Cleaner
    private static final Cleaner CLEANER = Cleaner.create();

    /**
     * algOut is a one-element array that the native side fills with the algorithm name. The
     * returned long is the handle that State takes ownership of.
     */
    private static native long nativeFromWrappedDek(byte[] wrapped, byte[] binding, String[] algOut)
            throws EvnoLioException;
    private static native long nativeFromRawKey(byte[] key, String algorithm, String[] algOut)
            throws EvnoLioException;
    private static native void nativeFree(long h);
    private static native long nativeLiveHandles();

    /**
     * Revoking does not free the handle. Freeing is left to State, so it happens at most once.
     */
    private native void nativeRevoke(long h);
    private native byte[] nativeEncrypt(long h, byte[] plaintext, byte[] aad)
            throws EvnoLioException;
    private native byte[] nativeDecrypt(long h, byte[] ciphertext, byte[] aad)
            throws EvnoLioException;
    private native byte[][] nativeEncryptBatch(long h, byte[][] plaintexts, byte[][] aads,
                                                boolean parallel) throws EvnoLioException;
    private native byte[][] nativeDecryptBatch(long h, byte[][] ciphertexts, byte[][] aads,
                                                boolean parallel) throws EvnoLioException;

    /** 네이티브 핸들과 해제 상태. Cleaner에 등록된다. */
    private final State state;
    private final String algorithm;
    /**
     * Volatile so that a close() on one thread is seen by ensureOpen() on other threads.
     */
    private volatile boolean closed;

    /**
     * {@link #create(long, String)}를 통해서만 호출된다. state를 Cleaner에 등록한다.
     */
    private EncryptionContext(State state, String algorithm) {
        this.state = state;
        // If the native side reported no algorithm name, this throws before register(). create()
        // then frees the handle through State.
        this.algorithm = Objects.requireNonNull(algorithm, "algorithm");
        // Registration is the last step, so a failure earlier in the constructor leaves nothing
        // registered.
        CLEANER.register(this, state);
    }

    /**
     * Once called, this method owns the handle. Every failure path frees it once before
     * rethrowing.
     */
    private static EncryptionContext create(long handle, String algorithm) {
        // State 생성 실패 시 핸들을 직접 해제한다
        State created;
        try {
            created = new State(handle);
        }catch(Throwable t) {
            nativeFree(handle);
            throw t;
        }
        // Context 생성 실패 시 State를 통해 핸들을 해제한다
        try {
            return new EncryptionContext(created, algorithm);
        }catch(Throwable t) {
            created.run();
            throw t;
        }
    }

    /**
     * wrapped 상태의 DEK로부터 컨텍스트를 생성한다.
     *
     * @param wrapped wrapped DEK
     * @param binding 바인딩 데이터 ({@code EvnoLio.checkBinding}으로 검증)
     * @return 언래핑된 DEK로부터 생성한 컨텍스트
     */
    public static EncryptionContext fromWrappedDek(byte[] wrapped, byte[] binding) throws EvnoLioException {
        if (wrapped == null) throw new NullPointerException("wrapped는 null일 수 없습니다");
        if (binding == null) throw new NullPointerException("binding은 null일 수 없습니다");
        // The binding is validated before the native unwrap is attempted.
        EvnoLio.checkBinding(binding);
        String[] name = new String[1];
        long handle = nativeFromWrappedDek(wrapped, binding, name);
        return create(handle, name[0]);
    }

    /**
     * 키를 직접 주입하는 경우 사용한다.
     * @param key DEK
     * @param algorithm 사용할 알고리즘
     */
    public static EncryptionContext fromRawKey(byte[] key, String algorithm)
            throws EvnoLioException {
        if (key == null) throw new NullPointerException("key는 null일 수 없습니다");
        if (algorithm == null) throw new NullPointerException("algorithm은 null일 수 없습니다");
        String[] name = new String[1];
        long handle = nativeFromRawKey(key, algorithm, name);
        return create(handle, name[0]);
    }

    /**
     * 이 컨텍스트의 암호화 방식 (네이티브가 보고한 알고리즘 이름).
     */
    public String algorithm() { return algorithm; }

    /** close() 호출 여부. close 후엔 {@code encrypt}/{@code decrypt}를 호출할 수 없다. */
    public boolean isClosed() { return closed; }

    /**
     * 한 레코드를 암호화한다.
     * @param aad 추가 인증 데이터 (복호화 시 동일 값 필요)
     */
    public byte[] encrypt(byte[] data, byte[] aad) throws EvnoLioException {
        if (data == null) throw new NullPointerException("data는 null일 수 없습니다");
        if (aad == null) throw new NullPointerException("aad는 null일 수 없습니다");
        // The null checks come before the open check. A null argument gives NullPointerException
        // even on a closed context.
        ensureOpen();
        try {
            return nativeEncrypt(state.handle, data, aad);
        } finally {
            // 네이티브 호출이 끝날 때까지 이 객체를 reachable하게 유지해 Cleaner가 핸들을 먼저 해제하지 않도록 한다
            Reference.reachabilityFence(this);
        }
    }

    /**
     * 한 레코드를 복호화한다.
     * @param aad 암호화 할 때 쓴 것과 동일한 데이터
     */
    public byte[] decrypt(byte[] data, byte[] aad) throws EvnoLioException {
        if (data == null) throw new NullPointerException("data는 null일 수 없습니다");
        if (aad == null) throw new NullPointerException("aad는 null일 수 없습니다");
        ensureOpen();
        try {
            return nativeDecrypt(state.handle, data, aad);
        } finally {
            Reference.reachabilityFence(this);
        }
    }

    /**
     * 배치 레코드를 암호화한다 — 모든 레코드가 이 컨텍스트의 DEK를 사용한다.
     */
    public byte[][] encryptBatch(byte[][] inputs, byte[][] aads) throws EvnoLioException {
        // The arguments after aads are encrypt=true and parallel=false.
        return batch(inputs, "inputs", aads, true, /*parallel=*/false);
    }

    /**
     * 배치 레코드 복호화
     */
    public byte[][] decryptBatch(byte[][] encrypted, byte[][] aads)
            throws EvnoLioException {
        return batch(encrypted, "encrypted", aads, false, /*parallel=*/false);
    }

    /**
     * 병렬 배치 암호화.
     */
    public byte[][] encryptBatchParallel(byte[][] inputs, byte[][] aads) throws EvnoLioException {
        return batch(inputs, "inputs", aads, true, /*parallel=*/true);
    }

    /**
     * 병렬 배치 복호화.
     */
    public byte[][] decryptBatchParallel(byte[][] encrypted, byte[][] aads)
            throws EvnoLioException {
        return batch(encrypted, "encrypted", aads, false, /*parallel=*/true);
    }

    /**
     * 컨텍스트를 닫고 네이티브 핸들을 revoke한다. 핸들의 해제는 Cleaner가 수행한다.
     */
    @Override
    public void close() {
        // closed is set before revoking, so later calls fail in ensureOpen() even if nativeRevoke
        // throws.
        closed = true;
        try {
            nativeRevoke(state.handle);
        } finally {
            // 네이티브 호출이 끝날 때까지 이 객체를 reachable하게 유지한다
            Reference.reachabilityFence(this);
        }
    }

    private void ensureOpen() {
        if (closed) throw new IllegalStateException("닫힌 컨텍스트입니다");
    }

    private byte[][] batch(byte[][] records, String name, byte[][] aads, boolean encrypt,
                            boolean parallel) throws EvnoLioException {
        // Checks run in order: records, then aads, then matching lengths, then the open state.
        // Argument errors take precedence over a closed context.
        byte[][] checkedRecords = EvnoLio.checkedBulkArray(records, name);
        byte[][] checkedAads = EvnoLio.checkedBulkArray(aads, "aads");
        EvnoLio.checkAadsLength(checkedRecords.length, checkedAads);
        ensureOpen();
        try {
            return encrypt
                    ? nativeEncryptBatch(state.handle, checkedRecords, checkedAads, parallel)
                    : nativeDecryptBatch(state.handle, checkedRecords, checkedAads, parallel);
        } finally {
            Reference.reachabilityFence(this);
        }
    }
}
