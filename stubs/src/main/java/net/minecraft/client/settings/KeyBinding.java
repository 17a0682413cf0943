// Stand-in for Minecraft 1.12.2's KeyBinding: only what the mod calls.
package net.minecraft.client.settings;

/**
 * Key state is never tracked, so both press checks always return false.
 */
public class KeyBinding {
    private final String description;
    private final String category;
    private int keyCode;

    public KeyBinding(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
        this.category = category;
    }

    public String func_151464_g() { return description; }

    public String func_151466_e() { return category; }

    public int func_151463_i() { return keyCode; }

    public boolean func_151470_d() { return false; }

    public boolean func_151468_f() { return false; }
}
