// Stand-in for Minecraft 1.12.2's NBTTagShort: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NBTTagShort extends NBTPrimitive {
    private short data;

    public NBTTagShort(short data) {
        this.data = data;
    }

    @Override
    public byte func_74732_a() {
        return 2;
    }

    @Override
    public NBTTagShort func_74737_b() {
        return new NBTTagShort(data);
    }

    @Override
    void write(DataOutput out) throws IOException {
        out.writeShort(data);
    }

    @Override
    void read(DataInput in, int depth) throws IOException {
        // No size accounting here; Minecraft charges every tag read to an NBTSizeTracker.
        data = in.readShort();
    }

    @Override
    Number value() {
        return data;
    }

    @Override
    public String toString() {
        return data + "s";
    }
}
