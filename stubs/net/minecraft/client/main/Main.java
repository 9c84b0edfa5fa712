// Stand-in for Minecraft's client main: joins --quickPlayMultiplayer host:port as --username, as a
// player's join does, and prints how the login ended.
package net.minecraft.client.main;

import java.net.Socket;
import java.util.List;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.handshake.ClientIntent;

public class Main {
    public static void main(String[] args) throws Exception {
        var options = List.of(args);
        var name = options.get(options.indexOf("--username") + 1);
        var server = options.get(options.indexOf("--quickPlayMultiplayer") + 1);
        var resolved = new ServerNameResolver().resolveAddress(ServerAddress.parseString(server));
        if (resolved.isEmpty()) {
            System.out.println("game: can't resolve " + server);
            return;
        }
        var address = resolved.get().asInetSocketAddress();
        System.out.println("game: connecting to " + server + " at " + address);
        var connection = new Connection(new Socket(address.getAddress(), address.getPort()));
        connection.initiateServerboundConnection(address.getHostName(), address.getPort(), ClientIntent.LOGIN);
        connection.send(Connection.HELLO, name, null);
        var listener = new ClientHandshakePacketListenerImpl(connection);
        for (var frame = connection.receive(); ; frame = connection.receive()) {
            if (frame.type() != Connection.QUERY) {
                System.out.println(frame.type() == Connection.FINISHED ? "game: joined " + server + " as " + name : "game: disconnected: " + frame.text());
                return;
            }
            listener.handleCustomQuery(frame.text(), frame.data());
        }
    }
}
