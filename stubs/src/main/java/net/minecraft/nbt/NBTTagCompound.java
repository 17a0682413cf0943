// Stand-in for Minecraft 1.12.2's NBTTagCompound: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class NBTTagCompound extends NBTBase {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    /**
     * Minecraft stores these tags in a HashMap, so its key set, write and toString order follow
     * hashing; this stub keeps insertion order.
     */
    private Map<String, NBTBase> tags = new LinkedHashMap<>();

    public Set<String> func_150296_c() {
        return tags.keySet();
    }

    public int func_186856_d() {
        return tags.size();
    }

    public void func_74782_a(String key, NBTBase value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        tags.put(key, value);
    }

    public void func_74774_a(String key, byte value) {
        tags.put(key, new NBTTagByte(value));
    }

    public void func_74777_a(String key, short value) {
        tags.put(key, new NBTTagShort(value));
    }

    public void func_74768_a(String key, int value) {
        tags.put(key, new NBTTagInt(value));
    }

    public void func_74772_a(String key, long value) {
        tags.put(key, new NBTTagLong(value));
    }

    public void func_74776_a(String key, float value) {
        tags.put(key, new NBTTagFloat(value));
    }

    public void func_74780_a(String key, double value) {
        tags.put(key, new NBTTagDouble(value));
    }

    public void func_74778_a(String key, String value) {
        tags.put(key, new NBTTagString(value));
    }

    public void func_74773_a(String key, byte[] value) {
        tags.put(key, new NBTTagByteArray(value));
    }

    public void func_74783_a(String key, int[] value) {
        tags.put(key, new NBTTagIntArray(value));
    }

    public void func_74757_a(String key, boolean value) {
        func_74774_a(key, (byte) (value ? 1 : 0));
    }

    public void func_186854_a(String key, UUID value) {
        func_74772_a(key + "Most", value.getMostSignificantBits());
        func_74772_a(key + "Least", value.getLeastSignificantBits());
    }

    public UUID func_186857_a(String key) {
        return new UUID(func_74763_f(key + "Most"), func_74763_f(key + "Least"));
    }

    public boolean func_186855_b(String key) {
        return func_150297_b(key + "Most", 99) && func_150297_b(key + "Least", 99);
    }

    public NBTBase func_74781_a(String key) {
        return tags.get(key);
    }

    public byte func_150299_b(String key) {
        NBTBase t = tags.get(key);
        return t == null ? 0 : t.func_74732_a();
    }

    public boolean func_74764_b(String key) {
        return tags.containsKey(key);
    }

    public boolean func_150297_b(String key, int type) {
        int id = func_150299_b(key);
        if (id == type) return true;
        return type == 99 && id >= 1 && id <= 6;
    }

    /** Read in place of a missing or non-numeric tag: every numeric getter then gives 0. */
    private static final NBTPrimitive ABSENT_NUMBER = new NBTTagByte((byte) 0);

    /** The numeric tag under key, or a zero when there is none. */
    private NBTPrimitive num(String key) {
        NBTBase t = tags.get(key);
        return t instanceof NBTPrimitive ? (NBTPrimitive) t : ABSENT_NUMBER;
    }

    public byte func_74771_c(String key) {
        return num(key).func_150290_f();
    }

    public short func_74765_d(String key) {
        return num(key).func_150289_e();
    }

    public int func_74762_e(String key) {
        return num(key).func_150287_d();
    }

    public long func_74763_f(String key) {
        return num(key).func_150291_c();
    }

    public float func_74760_g(String key) {
        return num(key).func_150288_h();
    }

    public double func_74769_h(String key) {
        return num(key).func_150286_g();
    }

    public boolean func_74767_n(String key) {
        return func_74771_c(key) != 0;
    }

    public String func_74779_i(String key) {
        NBTBase t = tags.get(key);
        return t instanceof NBTTagString ? ((NBTTagString) t).func_150285_a_() : "";
    }

    public byte[] func_74770_j(String key) {
        NBTBase t = tags.get(key);
        return t instanceof NBTTagByteArray ? ((NBTTagByteArray) t).func_150292_c() : new byte[0];
    }

    public int[] func_74759_k(String key) {
        NBTBase t = tags.get(key);
        return t instanceof NBTTagIntArray ? ((NBTTagIntArray) t).func_150302_c() : new int[0];
    }

    public NBTTagCompound func_74775_l(String key) {
        NBTBase t = tags.get(key);
        return t instanceof NBTTagCompound ? (NBTTagCompound) t : new NBTTagCompound();
    }

    public NBTTagList func_150295_c(String key, int type) {
        NBTBase t = tags.get(key);
        if (t instanceof NBTTagList) {
            NBTTagList l = (NBTTagList) t;
            if (l.func_74745_c() == 0 || l.func_150303_d() == type) return l;
        }
        return new NBTTagList();
    }

    public void func_82580_o(String key) {
        tags.remove(key);
    }

    public void func_179237_a(NBTTagCompound other) {
        for (Map.Entry<String, NBTBase> e : other.tags.entrySet()) {
            NBTBase v = e.getValue();
            if (v instanceof NBTTagCompound && tags.get(e.getKey()) instanceof NBTTagCompound) {
                ((NBTTagCompound) tags.get(e.getKey())).func_179237_a((NBTTagCompound) v);
            } else {
                tags.put(e.getKey(), v.func_74737_b());
            }
        }
    }

    @Override
    public boolean func_82582_d() {
        return tags.isEmpty();
    }

    @Override
    public byte func_74732_a() {
        return 10;
    }

    @Override
    public NBTTagCompound func_74737_b() {
        NBTTagCompound c = new NBTTagCompound();
        for (Map.Entry<String, NBTBase> e : tags.entrySet()) c.tags.put(e.getKey(), e.getValue().func_74737_b());
        return c;
    }

    @Override
    void write(DataOutput out) throws IOException {
        for (Map.Entry<String, NBTBase> e : tags.entrySet()) {
            out.writeByte(e.getValue().func_74732_a());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    void read(DataInput in, int depth) throws IOException {
        // Minecraft throws a RuntimeException when nesting passes 512; this stub throws
        // IOException and keeps no byte-size limit.
        if (depth > 512) throw new IOException("NBT tree too deep");
        tags = new LinkedHashMap<>();
        byte id;
        while ((id = in.readByte()) != 0) {
            String key = in.readUTF();
            NBTBase t = NBTBase.create(id);
            t.read(in, depth + 1);
            tags.put(key, t);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagCompound && ((NBTTagCompound) o).tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, NBTBase> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String k = e.getKey();
            sb.append(SIMPLE_KEY.matcher(k).matches() ? k : quote(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
