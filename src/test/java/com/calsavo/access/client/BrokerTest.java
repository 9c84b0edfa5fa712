package com.calsavo.access.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calsavo.access.Challenge;
import com.calsavo.access.client.mixin.ConnectionAccessor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.UUID;

import launcher.Launcher;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Broker caches its context for the JVM: every case here shares this one launch.
class BrokerTest {
    static final UUID ID = UUID.randomUUID();
    static final Challenge CHALLENGE = new Challenge(1, Challenge.UNBOUND, "srv", "proxy", UUID.randomUUID(), "Steve", "ab".repeat(32), 0);
    static ServerSocket proxy;

    // In the game, Mixin makes the handler a ConnectionAccessor.
    static final class Handler extends ClientHandshakePacketListenerImpl implements ConnectionAccessor {
        final Connection connection;
        Handler(Connection connection) { super(connection); this.connection = connection; }
        @Override public Connection calsavoConnection() { return connection; }
    }

    @BeforeAll
    static void launch(@TempDir Path folder) throws Exception {
        var socket = Files.createDirectory(folder.resolve("calsavo-access-" + "0".repeat(32))).resolve("broker.sock");
        proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Launcher.serve(socket, new Broker.Context(ID, "srv", "Steve", "play.example.net", 25565, proxy.getLocalPort()), KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        System.setProperty("calsavo.access.pipe", socket.toString());
        new AccessClient().onInitializeClient();
    }

    static byte[] answer(ServerSocket server) throws IOException {
        try (var client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()); var peer = server.accept()) {
            new Handler(new Connection(client)).handleCustomQuery("calsavo:access", CHALLENGE.encode());
            return new Connection(peer).receive().data();
        }
    }

    @Test
    void answersOnlyTheLocalProxy() throws IOException {
        var answer = answer(proxy);
        assertEquals(80, answer.length);
        assertArrayEquals(Broker.sign(CHALLENGE), answer);
        try (var other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertNull(answer(other));
        }
    }

    @Test
    void refusesChallengesOfAnotherLaunch() {
        for (var other : new Challenge[] {
            new Challenge(1, Challenge.UNBOUND, "other", "proxy", UUID.randomUUID(), "Steve", "ab".repeat(32), 0),
            new Challenge(1, Challenge.UNBOUND, "srv", "proxy", UUID.randomUUID(), "Alex", "ab".repeat(32), 0),
            CHALLENGE.withContext(ID)}) {
            assertThrows(IOException.class, () -> Broker.sign(other));
        }
    }

    @Test
    void refusesAPipePathOfTheWrongForm() {
        var pipe = System.getProperty("calsavo.access.pipe");
        try {
            for (var wrong : new String[] {"broker.sock", pipe.replace("calsavo-access-", "other-")}) {
                System.setProperty("calsavo.access.pipe", wrong);
                assertThrows(IOException.class, () -> Broker.sign(CHALLENGE));
            }
        } finally {
            System.setProperty("calsavo.access.pipe", pipe);
        }
    }
}
