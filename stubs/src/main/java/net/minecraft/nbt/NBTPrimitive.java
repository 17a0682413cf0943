// Stand-in for Minecraft 1.12.2's NBTPrimitive (numeric tags): only what the mod calls.
package net.minecraft.nbt;

/**
 * The numeric tags (byte, short, int, long, float, double). Each keeps its own value; the
 * conversions to the other widths, equality and hash are the same for all of them and live here.
 */
public abstract class NBTPrimitive extends NBTBase {
    /** The tag's value, boxed in its own type (Byte for NBTTagByte, Double for NBTTagDouble, …). */
    abstract Number value();

    /** The value as a long: a Java (long) cast of it. */
    public long func_150291_c() {
        return value().longValue();
    }

    /** The value as an int: a Java (int) cast of it. */
    public int func_150287_d() {
        // For float and double tags the int, short and byte views truncate, so -1.5 gives -1;
        // Minecraft floors it to -2.
        return value().intValue();
    }

    /** The value as a short: a Java (short) cast of it. */
    public short func_150289_e() {
        return value().shortValue();
    }

    /** The value as a byte: a Java (byte) cast of it. */
    public byte func_150290_f() {
        return value().byteValue();
    }

    /** The value as a double. */
    public double func_150286_g() {
        return value().doubleValue();
    }

    /** The value as a float: a Java (float) cast of it. */
    public float func_150288_h() {
        return value().floatValue();
    }

    /**
     * Same tag type and {@code ==} values. The long view decides for the whole-number tags (a long
     * is not always exact as a double); the double view decides for float and double (so NaN is
     * unequal to itself and 0.0 equals -0.0, as with {@code ==}).
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        NBTPrimitive other = (NBTPrimitive) o;
        return func_150291_c() == other.func_150291_c() && func_150286_g() == other.func_150286_g();
    }

    /** The hash of the value in its own type (Byte.hashCode for a byte tag, and so on). */
    @Override
    public int hashCode() {
        return value().hashCode();
    }
}
