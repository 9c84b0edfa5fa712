// Stand-in for Minecraft's ServerNameResolver: a plain name lookup, empty when it fails.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;

public class ServerNameResolver {
    public Optional<ResolvedServerAddress> resolveAddress(ServerAddress address) {
        try {
            return Optional.of(ResolvedServerAddress.from(new InetSocketAddress(InetAddress.getByName(address.getHost()), address.getPort())));
        } catch (UnknownHostException exception) {
            return Optional.empty();
        }
    }
}
