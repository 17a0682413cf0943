// Stand-in for Minecraft 1.12.2's NBTTagFloat: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NBTTagFloat extends NBTPrimitive {
    private float data;

    public NBTTagFloat(float data) {
        this.data = data;
    }

    @Override
    public byte func_74732_a() {
        return 5;
    }

    @Override
    public NBTTagFloat func_74737_b() {
        return new NBTTagFloat(data);
    }

    @Override
    void write(DataOutput out) throws IOException {
        out.writeFloat(data);
    }

    @Override
    void read(DataInput in, int depth) throws IOException {
        // No size accounting here; Minecraft charges every tag read to an NBTSizeTracker.
        data = in.readFloat();
    }

    @Override
    Number value() {
        return data;
    }

    @Override
    public String toString() {
        return data + "f";
    }
}
