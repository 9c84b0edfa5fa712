// Stand-in for Minecraft's ResolvedServerAddress: the socket address a server name resolved to.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetSocketAddress;

public interface ResolvedServerAddress {
    InetSocketAddress asInetSocketAddress();

    static ResolvedServerAddress from(InetSocketAddress address) {
        return () -> address;
    }
}
