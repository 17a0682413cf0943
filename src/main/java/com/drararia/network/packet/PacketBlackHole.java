/*
 * Sends black hole data from the server to a client in one of three layouts chosen by op. LIST
 * describes the holes of one dimension with their position, shape and effect parameters. PREVIEW
 * carries one numbered slice of named, versioned data. ENTITIES lists nearby entities with their
 * pose and equipment. toBytes and fromBytes branch on op the same way, so both sides must agree
 * field by field.
 */
package com.drararia.network.packet;

import com.drararia.client.ClientHooks;
import com.drararia.network.NetUtil;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Чёрные дыры сервер → клиент: список дыр мира (LIST), части превью (PREVIEW)
 *  и существа поблизости (ENTITIES). */
public class PacketBlackHole implements IMessage {

    /**
     * Values of op. Both fromBytes and toBytes treat any value other than LIST and PREVIEW as
     * ENTITIES.
     */
    public static final int LIST = 0, PREVIEW = 1, ENTITIES = 2;

    /** Размер одной части. */
    public static final int PART = 480 * 1024;

    /**
     * op travels as one byte. Fields of the other layouts are neither written nor read, so they
     * keep their defaults on the receiving side.
     */
    public int op = LIST;
    /** LIST: в каком мире дыры. */
    public int dim;
    public List<Hole> holes = new ArrayList<>();

    /** PREVIEW: имя, версия и данные части. */
    public String name = "";
    public int version;
    /** Номер части и сколько их всего. */
    public int part, parts;
    /**
     * Starts as an empty array, so a PREVIEW written without data still encodes a zero length.
     */
    public byte[] data = new byte[0];

    /** ENTITIES: существа поблизости. */
    public List<Ent> ents = new ArrayList<>();

    public static class Ent {
        public int id;
        /** 0 — игрок: для него дополнительно передаются uuid и имя. */
        public int kind;
        public String type = "", uuid = "", name = "";
        public float x, y, z, yaw, pitch, headYaw;
        public int flags;
        /**
         * Stacks keep their written order. Received arrays hold no nulls, because toBytes writes
         * an empty stack in place of null.
         */
        public ItemStack[] gear = new ItemStack[0];
    }

    public static class Hole {
        public String name = "";
        public int kind;
        public double x, y, z;
        public float radius, halfU, halfV;
        public int axis, turn;
        public boolean hasView;
        /** Параметры эффекта. */
        public float[] params = new float[0];
    }

    public PacketBlackHole() {}

    @Override
    public void fromBytes(ByteBuf buf) {
        op = buf.readByte();
        if (op == LIST) {
            dim = buf.readInt();
            // Counts and several small values go over the wire as signed shorts or bytes, matching
            // the widths toBytes uses.
            int n = buf.readShort();
            for (int i = 0; i < n; i++) {
                Hole h = new Hole();
                h.name = NetUtil.readString(buf);
                h.kind = buf.readByte();
                h.x = buf.readDouble(); h.y = buf.readDouble(); h.z = buf.readDouble();
                h.radius = buf.readFloat();
                h.axis = buf.readByte(); h.halfU = buf.readFloat(); h.halfV = buf.readFloat();
                h.turn = buf.readByte();
                h.hasView = buf.readBoolean();
                int pc = buf.readShort();
                // храним не больше 256 параметров, лишние дочитываем и отбрасываем
                h.params = new float[Math.max(0, Math.min(pc, 256))];
                for (int k = 0; k < pc; k++) {
                    float v = buf.readFloat();
                    if (k < h.params.length) h.params[k] = v;
                }
                holes.add(h);
            }
        } else if (op == PREVIEW) {
            name = NetUtil.readString(buf);
            version = buf.readInt();
            part = buf.readShort();
            parts = buf.readShort();
            int len = buf.readInt();
            // отрицательная или слишком большая длина — считаем часть пустой
            if (len < 0 || len > 0x000F0000) len = 0;
            data = new byte[len];
            buf.readBytes(data);
        } else {
            name = NetUtil.readString(buf);
            int n = buf.readShort();
            for (int i = 0; i < n; i++) {
                Ent e = new Ent();
                e.id = buf.readInt();
                e.kind = buf.readByte();
                e.type = NetUtil.readString(buf);
                // uuid and name are present only for kind 0, and toBytes uses the same condition
                // so the two sides stay aligned. For other kinds these fields stay empty strings.
                if (e.kind == 0) {
                    e.uuid = NetUtil.readString(buf);
                    e.name = NetUtil.readString(buf);
                }
                e.x = buf.readFloat(); e.y = buf.readFloat(); e.z = buf.readFloat();
                e.yaw = buf.readFloat(); e.pitch = buf.readFloat(); e.headYaw = buf.readFloat();
                e.flags = buf.readByte();
                int g = buf.readByte();
                // A negative gear count gives an empty array, and the loop reads no stacks.
                e.gear = new ItemStack[Math.max(0, g)];
                for (int k = 0; k < g; k++) e.gear[k] = ByteBufUtils.readItemStack(buf);
                ents.add(e);
            }
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(op);
        if (op == LIST) {
            buf.writeInt(dim);
            buf.writeShort(holes.size());
            for (Hole h : holes) {
                NetUtil.writeString(buf, h.name);
                buf.writeByte(h.kind);
                buf.writeDouble(h.x); buf.writeDouble(h.y); buf.writeDouble(h.z);
                buf.writeFloat(h.radius);
                buf.writeByte(h.axis); buf.writeFloat(h.halfU); buf.writeFloat(h.halfV);
                buf.writeByte(h.turn);
                buf.writeBoolean(h.hasView);
                // The params count is written as the full array length, and a receiver keeps at
                // most 256 of them.
                buf.writeShort(h.params.length);
                for (float v : h.params) buf.writeFloat(v);
            }
        } else if (op == PREVIEW) {
            NetUtil.writeString(buf, name);
            buf.writeInt(version);
            buf.writeShort(part);
            buf.writeShort(parts);
            buf.writeInt(data.length);
            buf.writeBytes(data);
        } else {
            NetUtil.writeString(buf, name);
            buf.writeShort(ents.size());
            for (Ent e : ents) {
                buf.writeInt(e.id);
                buf.writeByte(e.kind);
                NetUtil.writeString(buf, e.type);
                if (e.kind == 0) {
                    NetUtil.writeString(buf, e.uuid);
                    NetUtil.writeString(buf, e.name);
                }
                buf.writeFloat(e.x); buf.writeFloat(e.y); buf.writeFloat(e.z);
                buf.writeFloat(e.yaw); buf.writeFloat(e.pitch); buf.writeFloat(e.headYaw);
                buf.writeByte(e.flags);
                buf.writeByte(e.gear.length);
                for (ItemStack s : e.gear)
                    ByteBufUtils.writeItemStack(buf, s == null ? ItemStack.field_190927_a : s);
            }
        }
    }

    public static class Handler implements IMessageHandler<PacketBlackHole, IMessage> {
        @Override public IMessage onMessage(PacketBlackHole msg, MessageContext ctx) {
            // Passes the message on unchanged, whatever its op.
            ClientHooks.onBlackHole(msg);
            return null;
        }
    }
}
