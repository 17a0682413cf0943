// Stand-in for Minecraft 1.12.2's NBTTagLongArray: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class NBTTagLongArray extends NBTBase {
    private long[] data;

    public NBTTagLongArray(long[] data) {
        this.data = data;
    }

    public long[] getLongArray() {
        return data;
    }

    @Override
    public byte func_74732_a() {
        return 12;
    }

    @Override
    public NBTTagLongArray func_74737_b() {
        return new NBTTagLongArray(data.clone());
    }

    @Override
    void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override
    void read(DataInput in, int depth) throws IOException {
        // The length is used as read, with no size accounting; Minecraft charges 64 bits per
        // element to its NBTSizeTracker first.
        data = new long[in.readInt()];
        for (int i = 0; i < data.length; i++) data[i] = in.readLong();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagLongArray && Arrays.equals(((NBTTagLongArray) o).data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) sb.append(i > 0 ? "," : "").append(data[i]).append('L');
        return sb.append(']').toString();
    }
}
