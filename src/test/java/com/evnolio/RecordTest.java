/*
 * Tests the single-record string and byte calls of EvnoLio. It covers default and named
 * algorithms, AAD, library metadata, and rejection of wrong AAD, tampered bytes, bad Base64 and
 * mismatched algorithm names. String calls carry the same record bytes as the byte calls,
 * Base64-encoded.
 */
package com.evnolio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RecordTest {
    static final String TEXT = "안녕하세요, EvnoLio 🔐";
    static final byte[] AAD = "user:42".getBytes(UTF_8);

    @BeforeAll
    static void init() throws EvnoLioException {
        EvnoLio.init();
    }

    @Test
    void defaultAlgorithmStringsAndBytes() throws EvnoLioException {
        assertEquals(TEXT, EvnoLio.decrypt(EvnoLio.encrypt(TEXT)));
        // Encryption is randomized, so two encryptions of the same text give different strings.
        assertNotEquals(EvnoLio.encrypt(TEXT), EvnoLio.encrypt(TEXT));
        byte[] record = EvnoLio.encryptBytes(TEXT);
        // A byte record is the UTF-8 plaintext plus 30 bytes, and its first byte is 1.
        assertEquals(TEXT.getBytes(UTF_8).length + 30, record.length);
        assertEquals(1, record[0]);
        assertEquals(TEXT, EvnoLio.decryptBytes(record));
        // A byte record encoded with the standard Base64 encoder is a valid string record.
        assertEquals(TEXT, EvnoLio.decrypt(Base64.getEncoder().encodeToString(record)));
    }

    @Test
    void namedAlgorithms() throws EvnoLioException {
        for (String algorithm : EvnoLio.supportedAlgorithms()) {
            // Names match without regard to case, and decryptBytes works with no name at all, so
            // each record must identify its own algorithm.
            String encrypted = EvnoLio.encryptWithAlgorithm(TEXT, algorithm.toLowerCase());
            assertEquals(TEXT, EvnoLio.decryptWithAlgorithm(encrypted, algorithm));
            byte[] record = EvnoLio.encryptBytesWithAlgorithm(TEXT, algorithm);
            assertEquals(TEXT, EvnoLio.decryptBytesWithAlgorithm(record, algorithm.toUpperCase()));
            assertEquals(TEXT, EvnoLio.decryptBytes(record));
        }
        // A null name selects the default, which matches a record made by encrypt.
        assertEquals(TEXT, EvnoLio.decryptWithAlgorithm(EvnoLio.encrypt(TEXT), null));
    }

    @Test
    void aadCalls() throws EvnoLioException {
        assertEquals(TEXT, EvnoLio.decryptWithAad(EvnoLio.encryptWithAad(TEXT, AAD), AAD));
        String chacha = EvnoLio.encryptWithAlgorithmAndAad(TEXT, "ChaCha20-Poly1305", AAD);
        assertEquals(TEXT, EvnoLio.decryptWithAlgorithmAndAad(chacha, "chacha20-poly1305", AAD));
        byte[] data = {0, 1, 2, (byte) 255};
        byte[] record = EvnoLio.encryptBytesWithAad(data, AAD);
        assertArrayEquals(data, EvnoLio.decryptBytesWithAad(record, AAD));
        byte[] aes128 = EvnoLio.encryptBytesWithAlgorithmAndAad(data, "AES-128-GCM", new byte[0]);
        assertArrayEquals(data, EvnoLio.decryptBytesWithAad(aes128, new byte[0]));
    }

    @Test
    void metadata() throws EvnoLioException {
        // Both the list and its order are fixed.
        assertEquals(
            List.of("AES-256-GCM", "AES-128-GCM", "ChaCha20-Poly1305"), EvnoLio.supportedAlgorithms());
        assertTrue(EvnoLio.validateKeyStrength());
        assertTrue(EvnoLio.version().matches("\\d+\\.\\d+.*"));
        // Only Linux on x86_64 or aarch64 is expected as the platform.
        assertTrue(EvnoLio.hardwareInfo().platform.matches("linux-(x86_64|aarch64)"));
    }

    @Test
    void rejectsWrongAadAndTamperedRecords() throws EvnoLioException {
        String withAad = EvnoLio.encryptWithAad(TEXT, AAD);
        assertThrows(EvnoLioException.class, () -> EvnoLio.decryptWithAad(withAad, new byte[] {1}));
        // A record sealed with AAD fails when it is decrypted with none.
        assertThrows(EvnoLioException.class, () -> EvnoLio.decrypt(withAad));
        byte[] record = EvnoLio.encryptBytes(TEXT);
        // Flipping one bit at the start, inside the record, or in its last byte must each make
        // decryption fail.
        for (int i : new int[] {0, 1, 5, 20, record.length - 1}) {
            byte[] tampered = record.clone();
            tampered[i] ^= 1;
            assertThrows(EvnoLioException.class, () -> EvnoLio.decryptBytes(tampered));
        }
        // 29 bytes is shorter than the 30-byte overhead of any record, even one with empty
        // plaintext.
        assertThrows(EvnoLioException.class, () -> EvnoLio.decryptBytes(new byte[29]));
    }

    @Test
    void rejectsBadBase64AndAlgorithms() throws EvnoLioException {
        for (String bad : new String[] {"not base64!", "AQE", "AQ=B", "A==="}) {
            // Each string must fail, either as Base64 or, once decoded, as a record.
            assertThrows(EvnoLioException.class, () -> EvnoLio.decrypt(bad));
        }
        assertThrows(EvnoLioException.class, () -> EvnoLio.encryptWithAlgorithm(TEXT, "DES"));
        String aes128 = EvnoLio.encryptWithAlgorithm(TEXT, "AES-128-GCM");
        // The named algorithm is checked against the record: AES-128-GCM output fails under
        // AES-256-GCM, and also under null, which selects the default.
        assertThrows(EvnoLioException.class, () -> EvnoLio.decryptWithAlgorithm(aes128, "AES-256-GCM"));
        assertThrows(EvnoLioException.class, () -> EvnoLio.decryptWithAlgorithm(aes128, null));
    }
}
