// Stand-in for Minecraft 1.12.2's NBTTagList: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NBTTagList extends NBTBase implements Iterable<NBTBase> {
    private List<NBTBase> tags = new ArrayList<>();
    private byte tagType = 0;

    public void func_74742_a(NBTBase tag) {
        // A null tag is dropped here, whereas Minecraft throws; end tags and tags of another type
        // are dropped silently, where Minecraft logs a warning.
        if (tag == null || tag.func_74732_a() == 0) return;
        if (tagType == 0) tagType = tag.func_74732_a();
        else if (tagType != tag.func_74732_a()) return;
        tags.add(tag);
    }

    public void func_150304_a(int index, NBTBase tag) {
        // An index out of range or a null tag is ignored silently; Minecraft warns on the first
        // and throws on the second.
        if (index < 0 || index >= tags.size() || tag == null) return;
        if (tagType == 0) tagType = tag.func_74732_a();
        else if (tagType != tag.func_74732_a()) return;
        tags.set(index, tag);
    }

    public NBTBase func_74744_a(int index) {
        return tags.remove(index);
    }

    public NBTBase func_179238_g(int index) {
        return index >= 0 && index < tags.size() ? tags.get(index) : new NBTTagEnd();
    }

    public NBTTagCompound func_150305_b(int index) {
        NBTBase t = func_179238_g(index);
        return t instanceof NBTTagCompound ? (NBTTagCompound) t : new NBTTagCompound();
    }

    public String func_150307_f(int index) {
        NBTBase t = func_179238_g(index);
        return t instanceof NBTTagString ? ((NBTTagString) t).func_150285_a_() : "";
    }

    public int func_186858_c(int index) {
        NBTBase t = func_179238_g(index);
        return t instanceof NBTTagInt ? ((NBTTagInt) t).func_150287_d() : 0;
    }

    public int[] func_150306_c(int index) {
        NBTBase t = func_179238_g(index);
        return t instanceof NBTTagIntArray ? ((NBTTagIntArray) t).func_150302_c() : new int[0];
    }

    public double func_150309_d(int index) {
        NBTBase t = func_179238_g(index);
        return t instanceof NBTTagDouble ? ((NBTTagDouble) t).func_150286_g() : 0;
    }

    public float func_150308_e(int index) {
        NBTBase t = func_179238_g(index);
        return t instanceof NBTTagFloat ? ((NBTTagFloat) t).func_150288_h() : 0;
    }

    public int func_74745_c() {
        return tags.size();
    }

    public int func_150303_d() {
        return tagType;
    }

    @Override
    public boolean func_82582_d() {
        return tags.isEmpty();
    }

    @Override
    public Iterator<NBTBase> iterator() {
        return tags.iterator();
    }

    @Override
    public byte func_74732_a() {
        return 9;
    }

    @Override
    public NBTTagList func_74737_b() {
        NBTTagList l = new NBTTagList();
        l.tagType = tagType;
        for (NBTBase t : tags) l.tags.add(t.func_74737_b());
        return l;
    }

    @Override
    void write(DataOutput out) throws IOException {
        out.writeByte(tags.isEmpty() ? 0 : tagType);
        out.writeInt(tags.size());
        for (NBTBase t : tags) t.write(out);
    }

    @Override
    void read(DataInput in, int depth) throws IOException {
        // Minecraft throws a RuntimeException here, not an IOException, and also rejects a nonzero
        // count with element type 0.
        if (depth > 512) throw new IOException("NBT tree too deep");
        tagType = in.readByte();
        int n = in.readInt();
        tags = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            NBTBase t = NBTBase.create(tagType);
            t.read(in, depth + 1);
            tags.add(t);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NBTTagList)) return false;
        NBTTagList l = (NBTTagList) o;
        return l.tagType == tagType && l.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < tags.size(); i++) sb.append(i > 0 ? "," : "").append(tags.get(i));
        return sb.append(']').toString();
    }
}
