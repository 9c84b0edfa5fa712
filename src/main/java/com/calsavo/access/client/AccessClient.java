/*
 * Registers a client login-query handler on the calsavo:access channel that answers a server
 * challenge with a signature from the launcher broker. The payload is copied synchronously, then
 * decoding and signing run on the common async pool. An oversized payload, a peer that is not
 * loopback on the launch's local port, any exception, or no result within three seconds all
 * complete with a null response.
 */
package com.calsavo.access.client;

import com.calsavo.access.Challenge;
import com.calsavo.access.client.mixin.ConnectionAccessor;

import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class AccessClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientLoginNetworking.registerGlobalReceiver(Identifier.fromNamespaceAndPath("calsavo", "access"), (client, handler, buffer, synchronizer) -> {
            if (buffer.readableBytes() > 256) return CompletableFuture.completedFuture(null);
            // The bytes are copied on the calling thread so the async task works only on its own
            // array.
            var payload = new byte[buffer.readableBytes()];
            buffer.readBytes(payload);
            return CompletableFuture.<FriendlyByteBuf>supplyAsync(() -> {
                try {
                    // Sign only a login that originated from the launcher-owned local proxy.
                    Broker.Context context = Broker.context();
                    if (!(((ConnectionAccessor) handler).calsavoConnection().getRemoteAddress() instanceof InetSocketAddress remote)
                        || !remote.getAddress().isLoopbackAddress()
                        || remote.getPort() != context.local_port()) return null;
                    return new FriendlyByteBuf(Unpooled.wrappedBuffer(Broker.sign(Challenge.decode(payload))));
                } catch (Exception ignored) {
                    return null;
                }
            }).completeOnTimeout(null, 3, TimeUnit.SECONDS);
        });
    }
}
