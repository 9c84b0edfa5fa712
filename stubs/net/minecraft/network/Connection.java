// Stand-in for Minecraft's Connection: a socket speaking plain frames (type, text, data or none)
// in place of the game protocol. The launcher's proxy speaks them too.
package net.minecraft.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.SocketAddress;

import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;

public class Connection {
    public static final int HANDSHAKE = 0, HELLO = 1, QUERY = 2, ANSWER = 3, FINISHED = 4, DISCONNECT = 5;
    public record Frame(int type, String text, byte[] data) {}

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    public SocketAddress getRemoteAddress() {
        return socket.getRemoteSocketAddress();
    }

    // The handshake lambda is this class's first and an instance one, as the mod's mixin expects.
    public void initiateServerboundConnection(String host, int port, ClientIntent intent) {
        runOnceConnected(() -> {
            var packet = new ClientIntentionPacket(767, host, port, intent);
            send(HANDSHAKE, packet.hostName() + ":" + packet.port(), null);
        });
    }

    private void runOnceConnected(Runnable task) {
        task.run();
    }

    public synchronized void send(int type, String text, byte[] data) {
        try {
            out.writeByte(type);
            out.writeUTF(text);
            out.writeInt(data == null ? -1 : data.length);
            if (data != null) out.write(data);
            out.flush();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public Frame receive() throws IOException {
        int type = in.readByte();
        var text = in.readUTF();
        int length = in.readInt();
        return new Frame(type, text, length < 0 ? null : in.readNBytes(length));
    }
}
