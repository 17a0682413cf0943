// Stand-in for FTBLib's DataIn: only what the mod calls.
package com.feed_the_beast.ftblib.lib.io;

import io.netty.buffer.ByteBuf;
import net.minecraftforge.fml.common.network.ByteBufUtils;

/** Reads what DataOut wrote. */
public class DataIn {
    private final ByteBuf buf;

    public DataIn(ByteBuf buf) {
        this.buf = buf;
    }

    public String readString() {
        return ByteBufUtils.readUTF8String(buf);
    }

    public int readVarInt() {
        return ByteBufUtils.readVarInt(buf);
    }
}
