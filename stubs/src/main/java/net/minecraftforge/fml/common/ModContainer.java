// Stand-in for Forge 1.12.2's ModContainer: only what the mod calls.
package net.minecraftforge.fml.common;

import java.io.File;

public interface ModContainer {
    String getModId();

    String getName();

    String getVersion();

    /** The mod's jar or folder; null when unknown. */
    File getSource();
}
