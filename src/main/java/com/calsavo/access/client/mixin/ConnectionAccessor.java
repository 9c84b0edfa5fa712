/*
 * Exposes the login listener's connection field so the login handler can check the remote address
 * it is connected to.
 */
package com.calsavo.access.client.mixin;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ClientHandshakePacketListenerImpl.class, remap = false)
public interface ConnectionAccessor {
    @Accessor("connection")
    Connection calsavoConnection();
}
