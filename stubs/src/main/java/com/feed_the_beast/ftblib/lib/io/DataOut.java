// Stand-in for FTBLib's DataOut: only what the mod calls.
package com.feed_the_beast.ftblib.lib.io;

import io.netty.buffer.ByteBuf;
import net.minecraftforge.fml.common.network.ByteBufUtils;

/** Writes quest network data into a buffer. */
public class DataOut {
    private final ByteBuf buf;

    public DataOut(ByteBuf buf) {
        this.buf = buf;
    }

    public void writeString(String s) {
        ByteBufUtils.writeUTF8String(buf, s == null ? "" : s);
    }

    public void writeVarInt(int v) {
        ByteBufUtils.writeVarInt(buf, v);
    }
}
