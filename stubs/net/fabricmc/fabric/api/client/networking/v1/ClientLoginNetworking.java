// Stand-in for Fabric API's ClientLoginNetworking: keeps the login query receivers by channel for
// the game stand-in to call.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class ClientLoginNetworking {
    public static final Map<Identifier, LoginQueryRequestHandler> RECEIVERS = new ConcurrentHashMap<>();

    public static boolean registerGlobalReceiver(Identifier channel, LoginQueryRequestHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    @FunctionalInterface
    public interface LoginQueryRequestHandler {
        CompletableFuture<FriendlyByteBuf> receive(Object client, ClientHandshakePacketListenerImpl handler, FriendlyByteBuf buf, Consumer<CompletableFuture<?>> synchronizer);
    }

    private ClientLoginNetworking() {}
}
