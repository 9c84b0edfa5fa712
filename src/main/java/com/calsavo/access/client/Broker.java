/*
 * Talks to a launcher-side broker over a Unix domain socket on Linux or a named pipe elsewhere,
 * fetching the launch context and asking the broker to sign challenges. Each request opens a fresh
 * connection, writes a one-byte command, reads the reply and then writes a 0 byte before closing,
 * all under a 2.5-second deadline that closes the connection to unblock a stuck read. context
 * caches the first non-null reply in a static field behind the class lock, and sign uses it to
 * check a challenge and bind it before signing.
 */
package com.calsavo.access.client;

import com.calsavo.access.Challenge;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Broker {
    /**
     * Gson fills these components by name from the broker's JSON; context() checks the id, both
     * ports and the nickname, but not host or server_id.
     */
    public record Context(UUID context_id, String server_id, String nickname, String host, int port, int local_port) {}
    /**
     * A single daemon thread runs every request's close timer, so it never keeps the JVM alive.
     */
    private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(runnable -> {
        var thread = new Thread(runnable, "calsavo-broker-deadline");
        thread.setDaemon(true);
        return thread;
    });

    private interface Request<T> {
        T run(IO io) throws IOException;
    }
    private static Context context;

    /**
     * Gives a RandomAccessFile, which is both DataInput and DataOutput, and a socket channel one
     * read/write surface, closing whichever resource it wraps.
     */
    private static final class IO implements Closeable {
        private final DataInput in;
        private final DataOutput out;
        private final Closeable close;
        IO(RandomAccessFile file) { in = file; out = file; close = file; }
        IO(SocketChannel channel) {
            in = new DataInputStream(Channels.newInputStream(channel));
            out = new DataOutputStream(Channels.newOutputStream(channel));
            close = channel;
        }
        void writeByte(int value) throws IOException { out.writeByte(value); }
        void writeShort(int value) throws IOException { out.writeShort(value); }
        void write(byte[] value) throws IOException { out.write(value); }
        int readUnsignedShort() throws IOException { return in.readUnsignedShort(); }
        void readFully(byte[] value) throws IOException { in.readFully(value); }
        @Override public void close() throws IOException { close.close(); }
    }

    private static IO open() throws IOException {
        var target = System.getProperty("calsavo.access.pipe", "");
        // Any os.name not containing linux takes the named-pipe branch below.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")) {
            var address = Path.of(target);
            // The path must be absolute, already normalized, and end in calsavo-access-<32
            // hex>/broker.sock.
            if (!address.isAbsolute() || !address.equals(address.normalize())
                || !address.getFileName().toString().equals("broker.sock")
                || address.getParent() == null
                || !address.getParent().getFileName().toString().matches("calsavo-access-[a-f0-9]{32}")) {
                throw new IOException("Launcher broker is unavailable");
            }
            var channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            try {
                channel.connect(UnixDomainSocketAddress.of(address));
                return new IO(channel);
            } catch (IOException exception) {
                // Closes the channel when connect fails so its descriptor does not leak.
                channel.close();
                throw exception;
            }
        }
        // An empty or differently shaped property fails here before any open is attempted.
        if (!target.matches("\\\\\\\\\\.\\\\pipe\\\\digses-access-[a-f0-9]{32}")) throw new IOException("Launcher broker is unavailable");
        // The named pipe may be busy briefly; retry opening it a limited number of times.
        var attempt = 0;
        // Up to 40 attempts 20 ms apart, about 780 ms of sleeping in total; the 40th
        // FileNotFoundException is rethrown.
        while (attempt < 40) {
            try {
                return new IO(new RandomAccessFile(target, "rw"));
            } catch (FileNotFoundException exception) {
                if (attempt == 39) throw exception;
                try {
                    Thread.sleep(20);
                    attempt++;
                } catch (InterruptedException interrupt) {
                    // Restores the interrupt flag before converting to IOException so callers can
                    // still see it.
                    Thread.currentThread().interrupt();
                    throw new IOException(interrupt);
                }
            }
        }
        throw new IOException("Broker unavailable");
    }

    /**
     * The scheduled close makes a blocked read throw instead of hanging; cancel(false) stops the
     * timer once run returns or throws, and try-with-resources closes the IO in both cases.
     */
    private static <T> T request(Request<T> request) throws IOException {
        try (var io = open()) {
            var deadline = DEADLINES.schedule(() -> {
                try { io.close(); } catch (IOException ignored) {}
            }, 2500, TimeUnit.MILLISECONDS);
            try {
                var value = request.run(io);
                // The trailing 0 byte is sent only after a successful run.
                io.writeByte(0);
                return value;
            } finally {
                deadline.cancel(false);
            }
        }
    }

    /**
     * A JSON null from the broker leaves the cache empty so the next call asks again, but a
     * non-null invalid context stays cached and every later call throws again without contacting
     * the broker.
     */
    public static synchronized Context context() throws IOException {
        if (context == null) {
            context = request(io -> {
                io.writeByte(1);
                var length = io.readUnsignedShort();
                // Bounds the allocation from the two-byte length to at most 2048 bytes.
                if (length < 1 || length > 2048) throw new IOException("Invalid broker response");
                var payload = new byte[length];
                io.readFully(payload);
                return new Gson().fromJson(new String(payload, StandardCharsets.UTF_8), Context.class);
            });
        }
        if (context == null || context.context_id == null || context.local_port < 1 || context.local_port > 65535
            || context.port < 1 || context.port > 65535 || !context.nickname.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IOException("Invalid launch context");
        }
        return context;
    }

    /**
     * Returns 80 bytes: the launch context id as 16 bytes followed by the 64-byte signature.
     */
    public static byte[] sign(Challenge challenge) throws IOException {
        var launched = context();
        if (!challenge.context_id().equals(Challenge.UNBOUND)
            || !challenge.server_id().equals(launched.server_id)
            || !challenge.nickname().equals(launched.nickname)) {
            throw new IOException("Challenge belongs to another launch");
        }

        // The broker signs the challenge re-encoded with the launch's context id in place of
        // UNBOUND, the same id then written ahead of the signature.
        var encoded = challenge.withContext(launched.context_id).encode();
        var signature = request(io -> {
            io.writeByte(2);
            // encode output is at most 237 bytes, so the short length prefix cannot overflow.
            io.writeShort(encoded.length);
            io.write(encoded);
            var value = new byte[64];
            // readFully throws EOFException if the broker closes before all 64 bytes arrive.
            io.readFully(value);
            return value;
        });
        var data = new ByteArrayOutputStream(80);
        var out = new DataOutputStream(data);
        Challenge.uuid(out, launched.context_id);
        out.write(signature);
        return data.toByteArray();
    }

    private Broker() {}
}
