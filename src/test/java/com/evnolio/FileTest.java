/*
 * Tests file encryption through EvnoLio. It covers round trips over several 64 KiB segments and
 * over an empty file, and checks that sequential and parallel calls read each other's output. It
 * also feeds damaged and missing inputs. Decrypting any damaged file must fail without leaving an
 * output file behind.
 */
package com.evnolio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTest {
    /**
     * Plaintext bytes per sealed segment, which the size checks below rely on.
     */
    static final int SEGMENT = 65536;

    @TempDir
    Path dir;

    @BeforeAll
    static void init() throws EvnoLioException {
        EvnoLio.init();
    }

    private Path write(String name, byte[] data) throws IOException {
        return Files.write(dir.resolve(name), data);
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        // Seeds by size, so equal sizes give equal data and every run is repeatable.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    void roundTripOfSeveralSegments() throws Exception {
        byte[] data = random(3 * SEGMENT + 1000);
        Path plain = write("plain", data), sealed = dir.resolve("sealed"), back = dir.resolve("back");
        EvnoLio.encryptFile(plain.toString(), sealed.toString(), null);
        // 3 * 65536 + 1000 = 197608 bytes span four segments; the expected size is a 10-byte
        // header, plus the data, plus 16 bytes per segment, which comes to 197682.
        assertEquals(10 + data.length + 4 * 16, Files.size(sealed));
        EvnoLio.decryptFile(sealed.toString(), back.toString());
        assertArrayEquals(data, Files.readAllBytes(back));

        Path empty = write("empty", new byte[0]);
        // An empty input still encrypts, here under AES-128-GCM, and decrypts in parallel to an
        // empty file.
        EvnoLio.encryptFile(empty.toString(), sealed.toString(), "AES-128-GCM");
        EvnoLio.decryptFileParallel(sealed.toString(), back.toString());
        assertEquals(0, Files.size(back));
    }

    @Test
    void parallelAndSequentialCallsShareTheFormat() throws Exception {
        byte[] data = random(20 * SEGMENT);
        Path plain = write("plain", data), sealed = dir.resolve("sealed"), back = dir.resolve("back");
        EvnoLio.encryptFileParallel(plain.toString(), sealed.toString(), "ChaCha20-Poly1305");
        EvnoLio.decryptFile(sealed.toString(), back.toString());
        assertArrayEquals(data, Files.readAllBytes(back));
        EvnoLio.encryptFile(plain.toString(), sealed.toString(), "AES-256-GCM");
        EvnoLio.decryptFileParallel(sealed.toString(), back.toString());
        assertArrayEquals(data, Files.readAllBytes(back));
    }

    @Test
    void damagedFilesLeaveNoOutput() throws Exception {
        Path plain = write("plain", random(2 * SEGMENT)), sealed = dir.resolve("sealed");
        EvnoLio.encryptFile(plain.toString(), sealed.toString(), null);
        byte[] good = Files.readAllBytes(sealed);
        byte[][] damaged = {
            Arrays.copyOf(good, good.length - 1),
            Arrays.copyOf(good, 10 + 2 * (SEGMENT + 16)),
            Arrays.copyOf(good, good.length + 1),
            random(good.length),
        };
        Path back = dir.resolve("back");
        for (byte[] file : damaged) {
            Path bad = write("bad", file);
            assertThrows(EvnoLioException.class, () -> EvnoLio.decryptFile(bad.toString(), back.toString()));
            assertThrows(EvnoLioException.class,
                () -> EvnoLio.decryptFileParallel(bad.toString(), back.toString()));
            // Neither call may leave a partial output file.
            assertFalse(Files.exists(back));
        }
        // A missing input shows up as EvnoLioException rather than as an IOException.
        assertThrows(EvnoLioException.class,
            () -> EvnoLio.encryptFile(dir.resolve("missing").toString(), back.toString(), null));
    }
}
