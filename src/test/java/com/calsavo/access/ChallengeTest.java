package com.calsavo.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ChallengeTest {
    static final Challenge CHALLENGE = new Challenge(1, Challenge.UNBOUND, "s", "proxy", UUID.randomUUID(), "Steve", "ab".repeat(32), 1_700_000_000L);

    @Test
    void decodesWhatItEncodes() throws IOException {
        assertEquals(CHALLENGE, Challenge.decode(CHALLENGE.encode()));
    }

    @Test
    void decodeRefusesWhatIsNotCanonical() {
        var bytes = CHALLENGE.encode();
        var magic = bytes.clone();
        magic[0] = 'X';
        // The server id's length sits after the magic, protocol and context id; its one byte follows.
        var empty = new byte[bytes.length - 1];
        System.arraycopy(bytes, 0, empty, 0, 31);
        System.arraycopy(bytes, 34, empty, 33, bytes.length - 34);
        var ascii = bytes.clone();
        ascii[33] = (byte) 0xE9;
        for (var refused : new byte[][] {magic, new byte[257], Arrays.copyOf(bytes, bytes.length + 1), Arrays.copyOf(bytes, bytes.length - 1), empty, ascii}) {
            assertThrows(IOException.class, () -> Challenge.decode(refused));
        }
    }

    @Test
    void encodeRefusesInvalidFields() {
        for (var invalid : new Challenge[] {
            new Challenge(2, Challenge.UNBOUND, "s", "p", UUID.randomUUID(), "Steve", "ab".repeat(32), 0),
            new Challenge(1, Challenge.UNBOUND, "s", "p", UUID.randomUUID(), "bad name", "ab".repeat(32), 0),
            new Challenge(1, Challenge.UNBOUND, "s", "p", UUID.randomUUID(), "Steve", "AB".repeat(32), 0)}) {
            assertThrows(IllegalArgumentException.class, invalid::encode);
        }
    }
}
