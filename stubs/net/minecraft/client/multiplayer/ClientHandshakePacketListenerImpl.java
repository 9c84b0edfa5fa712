// Stand-in for Minecraft's login handler: hands each login query to the Fabric API receivers.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public class ClientHandshakePacketListenerImpl {
    private final Connection connection;

    public ClientHandshakePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    // No receiver, or a null reply, answers without a payload.
    public void handleCustomQuery(String channel, byte[] data) {
        var name = channel.split(":", 2);
        var receiver = ClientLoginNetworking.RECEIVERS.get(Identifier.fromNamespaceAndPath(name[0], name[1]));
        var reply = receiver == null ? null : receiver.receive(null, this, new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), future -> {}).join();
        byte[] answer = null;
        if (reply != null) reply.readBytes(answer = new byte[reply.readableBytes()]);
        connection.send(Connection.ANSWER, channel, answer);
    }
}
