// Stand-in for Forge 1.12.2's Loader: only what the mod calls.
package net.minecraftforge.fml.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows minecraft, forge and the mod itself (drararia); with the FTB switch also ftblib and ftbquests; then each
 * mod the launcher loaded from a jar in the run folder's mods/ (getSource() is that jar).
 */
public class Loader {
    private static final Loader INSTANCE = new Loader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private Loader() {
        add("minecraft", "Minecraft", "1.12.2");
        add("forge", "Minecraft Forge", "14.23.5.2847");
        add("drararia", "DraraRia", "2.0.0-beta4-quests");
        if (standin.Quests.ON) { // FTB Quests with FTB Library, behind the launcher switch -Dstandin.ftb=true
            add("ftblib", "FTB Library", "stand-in");
            add("ftbquests", "FTB Quests", "stand-in");
        }
        standin.Launcher.jarMods().forEach((c, jar) -> {
            Mod m = c.getAnnotation(Mod.class);
            add(m.modid(), m.name(), m.version(), jar);
        });
    }

    private void add(String id, String name, String version) {
        add(id, name, version, null);
    }

    private void add(String id, String name, String version, File source) {
        mods.put(id, new ModContainer() {
            public String getModId() { return id; }
            public String getName() { return name; }
            public String getVersion() { return version; }
            public File getSource() { return source; }
        });
    }

    public static Loader instance() {
        return INSTANCE;
    }

    public static boolean isModLoaded(String modid) {
        // Always true here; Forge answers true only for a mod it loaded.
        if ("computercraft".equals(modid)) return true; // its API is stood in (dan200.computercraft.api), computers by the launcher
        return modid != null && INSTANCE.mods.containsKey(modid);
    }

    public List<ModContainer> getActiveModList() {
        return Collections.unmodifiableList(new ArrayList<>(mods.values()));
    }

    public Map<String, ModContainer> getIndexedModList() {
        return Collections.unmodifiableMap(mods);
    }
}
