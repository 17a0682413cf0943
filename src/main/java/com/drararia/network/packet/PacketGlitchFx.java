/*
 * Tells a client to show a glitch effect at a point. The packet gives the effect kind, a distort
 * flag, a self flag and an optional entity id, and the client handler passes it to
 * ClientHooks.onGlitchFx.
 */
package com.drararia.network.packet;

import com.drararia.client.ClientHooks;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Эффекты глюков сервер → клиент. */
public class PacketGlitchFx implements IMessage {

    /**
     * Values for kind, which is sent as a single byte.
     */
    public static final int FALL = 0;
    public static final int ARRIVE = 1;

    public int kind;
    public double x, y, z;
    public boolean distort;

    public boolean self;

    /** id связанной сущности; -1 — без сущности. */
    public int entity = -1;

    public PacketGlitchFx() {}

    /**
     * The constructor leaves entity at -1, so a caller that links an entity must set the field
     * afterwards.
     */
    public PacketGlitchFx(int kind, double x, double y, double z, boolean distort, boolean self) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.z = z;
        this.distort = distort;
        this.self = self;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        kind = buf.readByte();
        x = buf.readDouble();
        y = buf.readDouble();
        z = buf.readDouble();
        distort = buf.readBoolean();
        self = buf.readBoolean();
        entity = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(kind);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeBoolean(distort);
        buf.writeBoolean(self);
        buf.writeInt(entity);
    }

    public static class Handler implements IMessageHandler<PacketGlitchFx, IMessage> {
        @Override
        public IMessage onMessage(PacketGlitchFx message, MessageContext ctx) {
            ClientHooks.onGlitchFx(message);
            return null;
        }
    }
}
