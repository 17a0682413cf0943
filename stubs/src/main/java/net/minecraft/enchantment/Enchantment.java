// Stand-in for Minecraft 1.12.2's Enchantment: only what the mod calls.
package net.minecraft.enchantment;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Enchantment {
    private static final List<Enchantment> BY_ID = new ArrayList<>();

    private final String name;

    protected Enchantment(String name) {
        this.name = name;
    }

    /** Registers an enchantment under the next numeric id. */
    public static Enchantment register(String name) {
        Enchantment e = new Enchantment(name);
        BY_ID.add(e);
        return e;
    }

    public String func_77320_a() {
        return "enchantment." + name;
    }

    public static int func_185258_b(Enchantment e) {
        return BY_ID.indexOf(e);
    }

    @Nullable
    public static Enchantment func_185262_c(int id) {
        return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : null;
    }

    String name() {
        return name;
    }
}
