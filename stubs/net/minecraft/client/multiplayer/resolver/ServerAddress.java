// Stand-in for Minecraft's ServerAddress: host and port as the player typed them.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String text) {
        int colon = text.lastIndexOf(':');
        return colon < 0 ? new ServerAddress(text, 25565) : new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
