/*
 * Intercepts server-name resolution at its start during proxy sessions so the launch's target host
 * and port resolve to the local proxy instead of going through normal resolution. Other addresses
 * fall through unchanged, and a broker failure aborts with IllegalStateException.
 */
package com.calsavo.access.client.mixin;

import com.calsavo.access.client.Broker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Optional;

import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerNameResolver.class, remap = false)
public class ResolverMixin {
    @Inject(method = "resolveAddress", at = @At("HEAD"), cancellable = true, require = 1)
    private void calsavoRoute(ServerAddress address, CallbackInfoReturnable<Optional<ResolvedServerAddress>> returnable) {
        // Let independent normal launches work; Calsavo is required only for proxy sessions.
        if (System.getProperty("calsavo.access.pipe") == null) return;
        try {
            var context = Broker.context();
            // The host match ignores case, the port must match exactly; the same host on a
            // different port resolves normally.
            if (address.getHost().equalsIgnoreCase(context.host()) && address.getPort() == context.port()) {
                // Setting a return value cancels the original method because the injection is
                // cancellable; the four-byte loopback array is the only address this path ever
                // returns.
                returnable.setReturnValue(Optional.of(ResolvedServerAddress.from(new InetSocketAddress(
                        // Keep the original hostname while routing the connection to the local port.
                        InetAddress.getByAddress(context.host(), new byte[] {127, 0, 0, 1}), context.local_port()
                ))));
            }
        } catch (IOException exception) {
            throw new IllegalStateException("calsavo launcher broker is unavailable; restart the game from the launcher", exception);
        }
    }
}
