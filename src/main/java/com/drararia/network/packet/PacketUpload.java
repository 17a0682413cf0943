/*
 * Moves a zone upload from client to server as a stream of messages built by start, data, end and
 * cancel, all handled by UploadReceiver.onPacket. Each message writes its type byte and seq int
 * first. START then adds a name and a total, DATA adds a path, an offset and a length-prefixed
 * chunk, and END and CANCEL carry nothing more. The handler calls UploadReceiver directly, without
 * the Runnable wrapper the other player-bound handlers use.
 */
package com.drararia.network.packet;

import com.drararia.network.NetUtil;
import com.drararia.subworld.UploadReceiver;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Поток загрузки зоны игроком на сервер.
 */
public class PacketUpload implements IMessage {

    public static final int START = 0;
    public static final int DATA = 1;
    public static final int END = 2;
    public static final int CANCEL = 3;

    /**
     * Upper bound in bytes for one DATA payload, enforced when decoding.
     */
    public static final int CHUNK = 30000;

    public int type;
    public int seq;
    public String name = "";
    public long total;
    public String path = "";
    public long offset;
    public byte[] data = new byte[0];

    public static PacketUpload start(String name, long total, int files) {
        PacketUpload p = new PacketUpload();
        p.type = START;
        p.name = name;
        p.total = total;
        // For START, the seq field carries the file count rather than a sequence number.
        p.seq = files;
        return p;
    }

    public static PacketUpload data(int seq, String path, long offset, byte[] payload) {
        PacketUpload p = new PacketUpload();
        p.type = DATA;
        p.seq = seq;
        p.path = path;
        p.offset = offset;
        p.data = payload;
        return p;
    }

    public static PacketUpload end(int seq) {
        PacketUpload p = new PacketUpload();
        p.type = END;
        p.seq = seq;
        return p;
    }

    public static PacketUpload cancel() {
        PacketUpload p = new PacketUpload();
        p.type = CANCEL;
        // Leaves seq at 0; a cancel carries no other data.
        return p;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        type = buf.readByte();
        seq = buf.readInt();
        switch (type) {
            case START:
                name = NetUtil.readString(buf);
                total = buf.readLong();
                break;
            case DATA:
                path = NetUtil.readString(buf);
                offset = buf.readLong();
                // The length travels as an unsigned short, so it reads as 0 to 65535 before the
                // checks below.
                int n = buf.readUnsignedShort();
                // Rejects a length over CHUNK or over the bytes left before any array is
                // allocated. A claim of 40000, or a claim of 500 with only 200 bytes remaining,
                // throws here.
                if (n > CHUNK || n > buf.readableBytes()) throw new IllegalArgumentException("upload chunk too big");
                data = new byte[n];
                buf.readBytes(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(type);
        buf.writeInt(seq);
        switch (type) {
            case START:
                NetUtil.writeString(buf, name);
                buf.writeLong(total);
                break;
            case DATA:
                NetUtil.writeString(buf, path);
                buf.writeLong(offset);
                buf.writeShort(data.length);
                buf.writeBytes(data);
                break;
            default:
                break;
        }
    }

    public static class Handler implements IMessageHandler<PacketUpload, IMessage> {
        @Override
        public IMessage onMessage(PacketUpload message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            UploadReceiver.onPacket(player, message);
            return null;
        }
    }
}
