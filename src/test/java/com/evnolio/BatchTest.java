/*
 * Tests the batch calls of EvnoLio against the single-record ones. It covers string batches run
 * sequentially and in parallel, byte batches with per-record AAD, and the record index an
 * exception carries when one record in a batch fails. init runs once for the class before any test
 * calls the library.
 */
package com.evnolio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BatchTest {
    /**
     * Includes an empty string and multi-byte Korean and emoji text, so batches must keep empty
     * records and UTF-8 text intact and in order.
     */
    static final List<String> TEXTS = List.of("하나", "", "three 🔐", "네 번째 기록", "5");

    @BeforeAll
    static void init() throws EvnoLioException {
        EvnoLio.init();
    }

    @Test
    void stringBatches() throws EvnoLioException {
        List<String> encrypted = EvnoLio.encryptBatch(TEXTS);
        assertEquals(TEXTS, EvnoLio.decryptBatch(encrypted));
        // A batch-encrypted item also decrypts as a single record, and a single record decrypts as
        // a one-item batch, so both paths share one record format.
        assertEquals(TEXTS.get(2), EvnoLio.decrypt(encrypted.get(2)));
        assertEquals(
            List.of("하나"), EvnoLio.decryptBatch(List.of(EvnoLio.encrypt("하나"))));
        List<String> chacha = EvnoLio.encryptBatchWithAlgorithm(TEXTS, "ChaCha20-Poly1305");
        // The algorithm name is matched without regard to case.
        assertEquals(TEXTS, EvnoLio.decryptBatchWithAlgorithm(chacha, "chacha20-poly1305"));
        // An empty input list yields an empty list rather than an error.
        assertEquals(List.of(), EvnoLio.encryptBatch(List.of()));
    }

    @Test
    void parallelBatchesMatchTheSequentialOnes() throws EvnoLioException {
        List<String> many = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            many.add("기록 " + i);
        }
        List<String> encrypted = EvnoLio.encryptBatchParallel(many);
        assertEquals(many, EvnoLio.decryptBatch(encrypted));
        // Parallel output decrypts sequentially, and sequential output decrypts in parallel, so
        // only the scheduling differs between them.
        assertEquals(many, EvnoLio.decryptBatchParallel(EvnoLio.encryptBatch(many)));
        List<String> aes128 = EvnoLio.encryptBatchParallelWithAlgorithm(many, "AES-128-GCM");
        assertEquals(many, EvnoLio.decryptBatchParallelWithAlgorithm(aes128, "AES-128-GCM"));
        assertEquals(many, EvnoLio.decryptBatchWithAlgorithm(aes128, "AES-128-GCM"));
    }

    @Test
    void bulkBinaryBatchesInChunks() throws EvnoLioException {
        byte[][] inputs = new byte[TEXTS.size()][];
        byte[][] aads = new byte[TEXTS.size()][];
        for (int i = 0; i < inputs.length; i++) {
            inputs[i] = TEXTS.get(i).getBytes(UTF_8);
            aads[i] = ("record " + i).getBytes(UTF_8);
        }
        // The trailing int arguments differ between these calls, yet every combination gives back
        // the same plaintexts, so results must not depend on them.
        byte[][] encrypted = EvnoLio.encryptBatchBytesWithAad(inputs, "AES-256-GCM", aads, 2, 5);
        assertArrayEquals(inputs, EvnoLio.decryptBatchBytesWithAad(encrypted, aads));
        assertArrayEquals(inputs, EvnoLio.decryptBatchBytesWithAad(encrypted, aads, 3, 1));
        byte[][] noAad = EvnoLio.encryptBatchBytesWithAad(inputs, "ChaCha20-Poly1305", null, 1);
        // A null AAD array encrypts as if each record had an empty AAD.
        assertArrayEquals(inputs[4], EvnoLio.decryptBytesWithAad(noAad[4], new byte[0]));
        assertArrayEquals(inputs, EvnoLio.decryptBatchBytesWithAad(noAad, null, 2, 4));
    }

    @Test
    void failingRecordIsNamedByIndex() throws EvnoLioException {
        List<String> encrypted = new ArrayList<>(EvnoLio.encryptBatch(TEXTS));
        encrypted.set(3, "!!!!");
        assertEquals(OptionalLong.of(3), assertThrows(EvnoLioException.class,
            () -> EvnoLio.decryptBatchParallel(encrypted)).getRecordIndex());
        // Now records 1 and 3 both fail: record 1 needs AAD {1} but is decrypted without it, and
        // the sequential batch reports index 1, the first failure.
        encrypted.set(1, EvnoLio.encryptWithAad("x", new byte[] {1}));
        assertEquals(OptionalLong.of(1), assertThrows(EvnoLioException.class,
            () -> EvnoLio.decryptBatch(encrypted)).getRecordIndex());

        byte[][] inputs = {{1}, {2}, {3}, {4}};
        byte[][] aads = {{1}, {2}, {3}, {4}};
        byte[][] records = EvnoLio.encryptBatchBytesWithAad(inputs, "AES-128-GCM", aads);
        // Flips one bit in the last byte of record 2, so only that record fails authentication.
        records[2][records[2].length - 1] ^= 1;
        assertEquals(OptionalLong.of(2), assertThrows(EvnoLioException.class,
            () -> EvnoLio.decryptBatchBytesWithAad(records, aads, 2)).getRecordIndex());
    }
}
