// Stand-in for Forge 1.12.2's FMLPreInitializationEvent: only what the mod calls.
package net.minecraftforge.fml.common.event;

import java.io.File;

import net.minecraftforge.fml.common.eventhandler.Event;

public class FMLPreInitializationEvent extends Event {
    private final File configDir;

    /** configDir: the run folder's config directory (e.g. run/config). */
    public FMLPreInitializationEvent(File configDir) {
        this.configDir = configDir;
    }

    public File getModConfigurationDirectory() {
        return configDir;
    }
}
