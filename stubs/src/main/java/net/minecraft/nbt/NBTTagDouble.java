// Stand-in for Minecraft 1.12.2's NBTTagDouble: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A Minecraft NBTTagDouble has no value() method; the base class gives typed getters such as
 * getDouble instead.
 */
public class NBTTagDouble extends NBTPrimitive {
    private double data;

    public NBTTagDouble(double data) {
        this.data = data;
    }

    @Override
    public byte func_74732_a() {
        return 6;
    }

    @Override
    public NBTTagDouble func_74737_b() {
        return new NBTTagDouble(data);
    }

    @Override
    void write(DataOutput out) throws IOException {
        out.writeDouble(data);
    }

    @Override
    void read(DataInput in, int depth) throws IOException {
        // No size accounting here; Minecraft charges every tag read to an NBTSizeTracker.
        data = in.readDouble();
    }

    @Override
    Number value() {
        return data;
    }

    @Override
    public String toString() {
        return data + "d";
    }
}
