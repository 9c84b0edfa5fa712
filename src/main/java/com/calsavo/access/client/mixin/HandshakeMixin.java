package com.calsavo.access.client.mixin;

import com.calsavo.access.client.Broker;

import java.io.IOException;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(value = Connection.class, remap = false)
public class HandshakeMixin {
    // Preserve Minecraft's original server-list address in the handshake while the socket stays local.
    @ModifyArgs(method = "lambda$initiateServerboundConnection$0", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/handshake/ClientIntentionPacket;<init>(ILjava/lang/String;ILnet/minecraft/network/protocol/handshake/ClientIntent;)V"), require = 1)
    private void calsavoOriginalAddress(Args args) {
        // Let independent normal launches work; Calsavo is required only for proxy sessions.
        if (System.getProperty("calsavo.access.pipe") == null) return;
        try {
            var context = Broker.context();
            var host = (String) args.get(1);
            // Arguments follow the packet constructor's order: index 1 is the host and index 2 the
            // port, e.g. localhost on the local port becomes the context host and port.
            if ((int) args.get(2) == context.local_port()
                && (host.equalsIgnoreCase(context.host()) || host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost"))) {
                args.set(1, context.host());
                args.set(2, context.port());
            }
        } catch (IOException exception) {
            throw new IllegalStateException("calsavo launcher broker is unavailable", exception);
        }
    }
}
