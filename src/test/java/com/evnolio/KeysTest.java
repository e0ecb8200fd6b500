/*
 * Tests EvnoLio key handling. It covers derived and password-based keys sized for their algorithm,
 * key wrapping checked against a fixed expected output, and wrapped data keys bound to a byte
 * string and moved between master keys. It also checks that search indexes are deterministic. Each
 * derived key is proved usable by a round trip through EncryptionContext.
 */
package com.evnolio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeysTest {
    static final byte[] DATA = "키 관리 🔑".getBytes(UTF_8);
    static final byte[] BINDING = "tenant-1/table-users".getBytes(UTF_8);

    @BeforeAll
    static void init() throws EvnoLioException {
        EvnoLio.init();
    }

    /**
     * Round-trips DATA with BINDING as AAD under a context built from the key, and fails if the
     * key or the algorithm name is rejected.
     */
    static void assertContextWorks(byte[] key, String algorithm) throws EvnoLioException {
        try (EncryptionContext ctx = EncryptionContext.fromRawKey(key, algorithm)) {
            assertArrayEquals(DATA, ctx.decrypt(ctx.encrypt(DATA, BINDING), BINDING));
        }
    }

    @Test
    void derivedKeysFitTheirAlgorithm() throws EvnoLioException {
        byte[] master = "master key material".getBytes(UTF_8), salt = {1, 2, 3};
        byte[] key = EvnoLio.deriveKey(master, salt, "AES-128-GCM");
        assertEquals(16, key.length);
        // Derivation is deterministic and ignores the case of the algorithm name, while a
        // different salt gives a different key.
        assertArrayEquals(key, EvnoLio.deriveKey(master, salt, "aes-128-gcm"));
        assertFalse(java.util.Arrays.equals(key, EvnoLio.deriveKey(master, new byte[] {1, 2}, "AES-128-GCM")));
        assertContextWorks(key, "AES-128-GCM");

        byte[] pbeSalt = EvnoLio.generatePbeSalt();
        assertEquals(16, pbeSalt.length);
        // The same password and salt give the same key, so the salt must be kept to derive that
        // key again.
        byte[] fromPassword = EvnoLio.deriveKeyFromPassword("비밀번호", pbeSalt, "ChaCha20-Poly1305");
        assertArrayEquals(fromPassword, EvnoLio.deriveKeyFromPassword("비밀번호", pbeSalt, "ChaCha20-Poly1305"));
        assertContextWorks(fromPassword, "ChaCha20-Poly1305");
    }

    @Test
    void keyWrapFollowsRfc5649() throws EvnoLioException {
        HexFormat hex = HexFormat.of();
        byte[] kek = hex.parseHex("5840df6e29b02af1ab493b705bf16ea1ae8338f4dcc176a8");
        byte[] key = hex.parseHex("c37b7e6492584340bed12207808941155068f738");
        byte[] wrapped = EvnoLio.wrapKey(key, kek);
        // The wrapped output must equal this exact hex value, so wrapping is deterministic.
        assertEquals("138bdeaa9b8fa7fc61f97742e72248ee5ae6ae5360d1ae6a5f54f373fa543b6a", hex.formatHex(wrapped));
        assertArrayEquals(key, EvnoLio.unwrapKey(wrapped, kek));
        // The lambda sees the mutated array, so unwrapping with a KEK that differs by one bit must
        // fail.
        kek[0] ^= 1;
        assertThrows(EvnoLioException.class, () -> EvnoLio.unwrapKey(wrapped, kek));
        // A 20-byte KEK is rejected.
        assertThrows(EvnoLioException.class, () -> EvnoLio.wrapKey(key, new byte[20]));
    }

    @Test
    void wrappedDekLife(@TempDir Path dir) throws Exception {
        // The lowercase name is stored as AES-128-GCM, and info reports the DEK algorithm, the
        // wrap algorithm and the id of the KEK that wrapped the DEK.
        byte[] wrapped = EvnoLio.generateWrappedDek(BINDING, "aes-128-gcm");
        WrappedDekInfo info = EvnoLio.wrappedDekInfo(wrapped);
        assertEquals("AES-128-GCM", info.algorithm);
        assertEquals("AES-256-GCM", info.wrapAlgorithm);
        assertTrue(EvnoLio.masterKekId().matches("[0-9a-f]{16}"));
        assertEquals(EvnoLio.masterKekId(), info.kekId);
        byte[] record;
        try (EncryptionContext ctx = EncryptionContext.fromWrappedDek(wrapped, BINDING)) {
            assertEquals("AES-128-GCM", ctx.algorithm());
            record = ctx.encrypt(DATA, BINDING);
        }
        // The wrapped DEK is tied to BINDING, and any other binding fails to unwrap it.
        assertThrows(EvnoLioException.class, () -> EncryptionContext.fromWrappedDek(wrapped, new byte[] {1}));

        Path other = Files.write(dir.resolve("other.key"), "another master key, 32 bytes or more".getBytes(UTF_8));
        // Rewrapping under another key file changes the KEK id, and the current master KEK can
        // then no longer open the result.
        byte[] moved = EvnoLio.rewrapDek(wrapped, BINDING, other.toString());
        assertNotEquals(info.kekId, EvnoLio.wrappedDekInfo(moved).kekId);
        assertThrows(EvnoLioException.class, () -> EncryptionContext.fromWrappedDek(moved, BINDING));
        // Assumes EVNOLIO_MASTER_KEY_FILE names the key file behind the current master KEK;
        // rewrapping under it keeps the same DEK, so the record sealed earlier still decrypts.
        byte[] same = EvnoLio.rewrapDek(wrapped, BINDING, System.getenv("EVNOLIO_MASTER_KEY_FILE"));
        try (EncryptionContext ctx = EncryptionContext.fromWrappedDek(same, BINDING)) {
            assertArrayEquals(DATA, ctx.decrypt(record, BINDING));
        }
    }

    @Test
    void searchIndexIsStablePerDomain() throws EvnoLioException {
        String index = EvnoLio.searchIndex("홍길동@example.com", "users.email");
        // The index has a fixed length of 44 characters and changes with either the value or the
        // domain string.
        assertEquals(44, index.length());
        assertEquals(index, EvnoLio.searchIndex("홍길동@example.com", "users.email"));
        assertNotEquals(index, EvnoLio.searchIndex("홍길동@example.com", "users.name"));
        assertNotEquals(index, EvnoLio.searchIndex("김철수@example.com", "users.email"));
    }
}
