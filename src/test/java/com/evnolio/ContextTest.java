/*
 * Tests EncryptionContext built from raw random keys. It covers round trips for each algorithm
 * with AAD, sequential and parallel batches, rejection of wrong keys, algorithms and AAD, and
 * refusal of use after close. Each context is opened in try-with-resources, so it is closed when
 * the block ends.
 */
package com.evnolio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.security.SecureRandom;
import java.util.OptionalLong;
import org.junit.jupiter.api.Test;

class ContextTest {
    static final byte[] DATA = "컨텍스트 기록 🔐".getBytes(UTF_8);
    static final byte[] AAD = "row:7".getBytes(UTF_8);

    /**
     * Returns fresh random bytes on every call, so two contexts built from key(32) hold different
     * keys.
     */
    static byte[] key(int length) {
        byte[] key = new byte[length];
        new SecureRandom().nextBytes(key);
        return key;
    }

    @Test
    void roundTripForEachAlgorithm() throws EvnoLioException {
        // Each case gives the name passed in, the canonical name algorithm() must report, and the
        // key length in bytes.
        String[][] cases = {{"aes-256-gcm", "AES-256-GCM", "32"}, {"AES-128-GCM", "AES-128-GCM", "16"},
            {"CHACHA20-POLY1305", "ChaCha20-Poly1305", "32"}};
        for (String[] c : cases) {
            try (EncryptionContext ctx = EncryptionContext.fromRawKey(key(Integer.parseInt(c[2])), c[0])) {
                assertEquals(c[1], ctx.algorithm());
                byte[] record = ctx.encrypt(DATA, AAD);
                // Every algorithm adds the same 30 bytes to the plaintext.
                assertEquals(DATA.length + 30, record.length);
                assertArrayEquals(DATA, ctx.decrypt(record, AAD));
                // The same record must fail under an empty AAD, so the AAD is bound into each
                // record.
                assertThrows(EvnoLioException.class, () -> ctx.decrypt(record, new byte[0]));
            }
        }
    }

    @Test
    void batchesAndTheFailingRecord() throws EvnoLioException {
        byte[][] inputs = {DATA, new byte[0], {1, 2, 3}};
        byte[][] aads = {AAD, new byte[0], {9}};
        try (EncryptionContext ctx = EncryptionContext.fromRawKey(key(32), "AES-256-GCM")) {
            byte[][] sealed = ctx.encryptBatch(inputs, aads);
            assertArrayEquals(inputs, ctx.decryptBatchParallel(sealed, aads));
            assertArrayEquals(DATA, ctx.decrypt(ctx.encryptBatchParallel(inputs, aads)[0], AAD));
            // Record 2 holds 3 plaintext bytes plus 30 bytes of overhead, so byte 20 lies inside
            // it; flipping one bit there breaks only that record.
            sealed[2][20] ^= 1;
            assertEquals(OptionalLong.of(2), assertThrows(EvnoLioException.class,
                () -> ctx.decryptBatch(sealed, aads)).getRecordIndex());
            assertEquals(OptionalLong.of(2), assertThrows(EvnoLioException.class,
                () -> ctx.decryptBatchParallel(sealed, aads)).getRecordIndex());
        }
    }

    @Test
    void keysAndAlgorithmsMustMatch() throws EvnoLioException {
        // A 16-byte key does not fit AES-256-GCM, and an unknown name is rejected when the context
        // is built.
        assertThrows(EvnoLioException.class, () -> EncryptionContext.fromRawKey(key(16), "AES-256-GCM"));
        assertThrows(EvnoLioException.class, () -> EncryptionContext.fromRawKey(key(32), "AES-512"));
        try (EncryptionContext a = EncryptionContext.fromRawKey(key(32), "AES-256-GCM");
             EncryptionContext b = EncryptionContext.fromRawKey(key(32), "AES-256-GCM");
             EncryptionContext chacha = EncryptionContext.fromRawKey(key(32), "ChaCha20-Poly1305")) {
            byte[] record = a.encrypt(DATA, AAD);
            assertThrows(EvnoLioException.class, () -> b.decrypt(record, AAD));
            // With the same 32-byte key size but another algorithm, the record still fails to
            // decrypt.
            assertThrows(EvnoLioException.class, () -> chacha.decrypt(record, AAD));
        }
    }

    @Test
    void closedContextRefusesUse() throws EvnoLioException {
        EncryptionContext ctx = EncryptionContext.fromRawKey(key(16), "AES-128-GCM");
        byte[] record = ctx.encrypt(DATA, AAD);
        ctx.close();
        assertTrue(ctx.isClosed());
        // Use after close throws IllegalStateException, not EvnoLioException.
        assertThrows(IllegalStateException.class, () -> ctx.decrypt(record, AAD));
    }
}
