// Stand-in for Minecraft 1.12.2's NBTTagLong: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NBTTagLong extends NBTPrimitive {
    private long data;

    public NBTTagLong(long data) {
        this.data = data;
    }

    @Override
    public byte func_74732_a() {
        return 4;
    }

    @Override
    public NBTTagLong func_74737_b() {
        return new NBTTagLong(data);
    }

    @Override
    void write(DataOutput out) throws IOException {
        out.writeLong(data);
    }

    @Override
    void read(DataInput in, int depth) throws IOException {
        // No size accounting here; Minecraft charges each tag read to an NBTSizeTracker.
        data = in.readLong();
    }

    @Override
    Number value() {
        return data;
    }

    @Override
    public String toString() {
        return data + "L";
    }
}
