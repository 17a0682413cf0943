// Stand-in for Forge 1.12.2's NetworkRegistry: only what the mod calls.
package net.minecraftforge.fml.common.network;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;

public enum NetworkRegistry {
    INSTANCE;

    private final Map<String, SimpleNetworkWrapper> channels = new LinkedHashMap<>();
    private final Map<Object, IGuiHandler> guiHandlers = new LinkedHashMap<>();

    public SimpleNetworkWrapper newSimpleChannel(String name) {
        SimpleNetworkWrapper w = new SimpleNetworkWrapper(name);
        // A reused name replaces the earlier channel; Forge throws instead.
        channels.put(name, w);
        return w;
    }

    /** The channel made under that name, or null. */
    public SimpleNetworkWrapper channel(String name) {
        return channels.get(name);
    }

    /** Every channel made so far (the launcher looks messages up by name in them). */
    public java.util.Collection<SimpleNetworkWrapper> channels() {
        return channels.values();
    }

    public void registerGuiHandler(Object mod, IGuiHandler handler) {
        guiHandlers.put(mod, handler);
    }

    /** What the mod's GUI handler opens on the server for openGui(mod, id, world, x, y, z); null if none. */
    public Object getServerGuiElement(Object mod, int id, EntityPlayer player, World world, int x, int y, int z) {
        IGuiHandler h = guiHandlers.get(mod);
        return h == null ? null : h.getServerGuiElement(id, player, world, x, y, z);
    }
}
