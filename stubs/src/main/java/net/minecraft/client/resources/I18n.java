// Stand-in for Minecraft 1.12.2's client I18n: only what the mod calls (no language files: keys stay as they are).
package net.minecraft.client.resources;

public class I18n {
    public static String func_135052_a(String key, Object... args) { return key; }

    /**
     * Always false here; Minecraft checks the loaded translations.
     */
    public static boolean func_188566_a(String key) { return false; }
}
