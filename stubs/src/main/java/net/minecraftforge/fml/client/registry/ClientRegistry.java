// Stand-in for Forge 1.12.2's ClientRegistry: only what the mod calls (remembers the key bindings).
package net.minecraftforge.fml.client.registry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.settings.KeyBinding;

public class ClientRegistry {
    private static final List<KeyBinding> KEY_BINDINGS = new ArrayList<>();

    /**
     * Only kept in a list; Forge adds it to the game settings' key bindings.
     */
    public static void registerKeyBinding(KeyBinding key) { KEY_BINDINGS.add(key); }
}
