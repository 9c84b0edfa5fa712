// Stand-in for the launcher: from "nickname host:port [server_id]" it makes an Ed25519 key and a
// launch context, serves the broker, runs the local proxy, starts the game with the mod and exits 0
// only when the proxy verified the login.
package launcher;

import com.calsavo.access.Challenge;
import com.calsavo.access.client.Broker;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.util.HexFormat;
import java.util.UUID;

import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;

public final class Launcher {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile boolean verified;

    public static void main(String[] args) throws Exception {
        var target = ServerAddress.parseString(args[1]);
        var keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        var folder = Files.createDirectory(Path.of(System.getProperty("java.io.tmpdir"), "calsavo-access-" + HexFormat.of().formatHex(random(16))));
        var socket = folder.resolve("broker.sock");
        int exit;
        try (var proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            var context = new Broker.Context(UUID.randomUUID(), args.length > 2 ? args[2] : target.getHost(), args[0], target.getHost(), target.getPort(), proxy.getLocalPort());
            serve(socket, context, keys.getPrivate());
            var thread = new Thread(() -> proxy(proxy, context, keys.getPublic()), "proxy");
            thread.setDaemon(true);
            thread.start();
            var game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dcalsavo.access.pipe=" + socket,
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.knot.KnotClient",
                "--username", args[0], "--quickPlayMultiplayer", args[1]).inheritIO().start();
            exit = game.waitFor();
            System.out.println("launcher: game exited with " + exit + (verified ? ", login verified" : ", login not verified"));
        } finally {
            Files.deleteIfExists(socket);
            Files.delete(folder);
        }
        System.exit(verified && exit == 0 ? 0 : 1);
    }

    // Broker's layout: 1 answers the context JSON, 2 signs a Challenge bound to this launch; a 0 byte ends each.
    public static void serve(Path socket, Broker.Context context, PrivateKey key) throws Exception {
        var server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        var json = new Gson().toJson(context).getBytes(StandardCharsets.UTF_8);
        var thread = new Thread(() -> {
            while (server.isOpen()) {
                try (var channel = server.accept()) {
                    var in = new DataInputStream(Channels.newInputStream(channel));
                    var out = new DataOutputStream(Channels.newOutputStream(channel));
                    int opcode = in.readByte();
                    if (opcode == 1) {
                        out.writeShort(json.length);
                        out.write(json);
                    } else if (opcode == 2) {
                        var challenge = in.readNBytes(in.readUnsignedShort());
                        if (!Challenge.decode(challenge).context_id().equals(context.context_id())) throw new IllegalArgumentException("challenge of another launch");
                        var signer = Signature.getInstance("Ed25519");
                        signer.initSign(key);
                        signer.update(challenge);
                        out.write(signer.sign());
                    } else {
                        continue;
                    }
                    in.readByte();
                } catch (Exception exception) {
                    System.out.println("broker: refused: " + exception);
                }
            }
        }, "broker");
        thread.setDaemon(true);
        thread.start();
    }

    // One login: the handshake must name the launch's address and the answer verify.
    private static void proxy(ServerSocket proxy, Broker.Context context, PublicKey key) {
        try (var socket = proxy.accept()) {
            var connection = new Connection(socket);
            var handshake = connection.receive().text();
            var nickname = connection.receive().text();
            System.out.println("proxy: handshake names " + handshake + ", hello from " + nickname);
            String reason = null;
            if (!handshake.equals(context.host() + ":" + context.port())) reason = "handshake names " + handshake + ", not " + context.host() + ":" + context.port();
            else {
                var challenge = new Challenge(1, Challenge.UNBOUND, context.server_id(), "local-proxy", UUID.randomUUID(), nickname, HexFormat.of().formatHex(random(32)), Instant.now().getEpochSecond());
                connection.send(Connection.QUERY, "calsavo:access", challenge.encode());
                var answer = connection.receive().data();
                if (answer == null || answer.length != 80) reason = "no signed answer";
                else if (!Challenge.uuid(new DataInputStream(new ByteArrayInputStream(answer))).equals(context.context_id())) reason = "answer names another launch";
                else {
                    var verifier = Signature.getInstance("Ed25519");
                    verifier.initVerify(key);
                    verifier.update(challenge.withContext(context.context_id()).encode());
                    if (!verifier.verify(answer, 16, 64)) reason = "bad signature";
                }
            }
            verified = reason == null;
            System.out.println(verified ? "proxy: verified login of " + nickname : "proxy: refused login: " + reason);
            connection.send(verified ? Connection.FINISHED : Connection.DISCONNECT, verified ? "" : reason, null);
        } catch (Exception exception) {
            System.out.println("proxy: " + exception);
        }
    }

    private static byte[] random(int length) {
        var bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
