// Stand-in for Minecraft 1.12.2's server-side I18n. There are no language files here: a key
// translates to itself.
package net.minecraft.util.text.translation;

import java.util.IllegalFormatException;

public class I18n {
    public static String func_74838_a(String key) {
        return key;
    }

    public static String func_74837_a(String key, Object... args) {
        try {
            return String.format(key, args);
        } catch (IllegalFormatException e) {
            return key;
        }
    }

    public static boolean func_94522_b(String key) {
        // Always false; Minecraft is true for keys in its language file.
        return false;
    }
}
