// Stand-in for Minecraft's ClientIntent: what the handshake asks the server for.
package net.minecraft.network.protocol.handshake;

public enum ClientIntent { LOGIN }
