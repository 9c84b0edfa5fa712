/*
 * Serializes a login challenge to a fixed big-endian binary layout and parses it back, rejecting
 * any input that does not re-encode to exactly the same bytes. encode validates the protocol,
 * nickname and nonce, then writes the magic, the fields and the timestamp in declaration order.
 * decode reads that same sequence and finishes by calling encode and comparing, so the write order
 * and the read order must stay aligned. Strings carry an unsigned-short length prefix and UUIDs
 * are two longs, most significant half first.
 */
package com.calsavo.access;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

public record Challenge(int protocol, UUID context_id, String server_id, String proxy_id, UUID connection_id, String nickname, String nonce, long issued_at) {
    /**
     * Sentinel context id: Broker.sign accepts only challenges carrying it and replaces it with
     * the launch's own id before encoding.
     */
    public static final UUID UNBOUND = new UUID(0, 0);

    /**
     * Thirteen ASCII bytes with an embedded NUL, compared byte for byte before any field is read.
     */
    private static final byte[] MAGIC = "CALSAVO\0LOGIN".getBytes(StandardCharsets.US_ASCII);

    /**
     * Copies every other component unchanged, so only the context id differs from the original.
     */
    public Challenge withContext(UUID context) {
        return new Challenge(protocol, context, server_id, proxy_id, connection_id, nickname, nonce, issued_at);
    }

    /**
     * Failures surface as IllegalArgumentException from the checks below or as
     * UncheckedIOException wrapping the IOException from string; decode catches both.
     */
    public byte[] encode() {
        // Requiring 64 lowercase hex characters makes parseHex yield exactly the 32 bytes decode
        // reads back, and matches the lowercase output of formatHex so the round trip compares
        // equal.
        if (protocol != 1 || !nickname.matches("[A-Za-z0-9_]{1,16}") || !nonce.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid challenge");
        }

        try {
            var data = new ByteArrayOutputStream();
            var out = new DataOutputStream(data);
            out.write(MAGIC);
            out.writeShort(protocol);
            uuid(out, context_id);
            string(out, server_id, 64);
            string(out, proxy_id, 64);
            uuid(out, connection_id);
            string(out, nickname, 16);
            out.write(HexFormat.of().parseHex(nonce));
            out.writeLong(issued_at);
            return data.toByteArray();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Truncated input fails through EOFException from the DataInputStream reads; bad magic, bad
     * lengths, trailing bytes and fields that encode rejects all fail as IOException.
     */
    public static Challenge decode(byte[] bytes) throws IOException {
        // The largest valid encoding is 237 bytes: 13 + 2 + 16 + 66 + 66 + 16 + 18 + 32 + 8.
        if (bytes.length > 256) throw new IOException("Challenge too large");
        var in = new DataInputStream(new ByteArrayInputStream(bytes));
        // On short input readNBytes returns fewer bytes instead of throwing, so the array
        // comparison fails rather than a read.
        if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)) throw new IOException("Invalid magic");

        // Decode fixed fields first, then require byte-for-byte canonical framing.
        var challenge = new Challenge(
            in.readUnsignedShort(),
            uuid(in),
            string(in, 64),
            string(in, 64),
            uuid(in),
            string(in, 16),
            HexFormat.of().formatHex(in.readNBytes(32)),
            in.readLong()
        );
        try {
            // Re-encoding rejects what the reads cannot, e.g. a protocol other than 1, a nickname
            // outside the pattern, or a non-ASCII byte that decodes to a replacement character and
            // is then refused by string; trailing bytes also make the arrays differ.
            if (in.available() != 0 || !Arrays.equals(challenge.encode(), bytes)) throw new IOException("Noncanonical challenge");
            return challenge;
        } catch (IllegalArgumentException | UncheckedIOException exception) {
            throw new IOException("Invalid fields", exception);
        }
    }

    /**
     * Public so Broker can write the same 16-byte form ahead of a signature.
     */
    public static void uuid(DataOutput out, UUID value) throws IOException {
        out.writeLong(value.getMostSignificantBits());
        out.writeLong(value.getLeastSignificantBits());
    }

    public static UUID uuid(DataInput in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /**
     * The length goes out as a two-byte prefix, e.g. a five-character value is written as 0x0005
     * followed by five ASCII bytes.
     */
    private static void string(DataOutput out, String value, int maximum) throws IOException {
        // Only non-empty ASCII strings without NUL are accepted.
        if (value.isEmpty() || value.length() > maximum || value.chars().anyMatch(character -> character <= 0 || character >= 128)) throw new IOException("Invalid string");
        out.writeShort(value.length());
        out.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    private static String string(DataInputStream in, int maximum) throws IOException {
        int length = in.readUnsignedShort();
        if (length < 1 || length > maximum) throw new IOException("Invalid string length");
        var bytes = in.readNBytes(length);
        // readNBytes stops short at end of stream, so this check turns truncation into
        // EOFException.
        if (bytes.length != length) throw new EOFException();
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
