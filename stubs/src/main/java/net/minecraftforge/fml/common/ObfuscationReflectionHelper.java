// Stand-in for Forge 1.12.2's ObfuscationReflectionHelper: only what the mod calls.
package net.minecraftforge.fml.common;

import java.lang.reflect.Field;

public class ObfuscationReflectionHelper {
    /** The accessible field of that name declared in the class or a superclass. */
    public static Field findField(Class<?> clazz, String fieldName) {
        // Unlike Forge, searches superclasses and never remaps the name.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look further up
            }
        }
        throw new RuntimeException("No field " + fieldName + " in " + clazz.getName());
    }
}
