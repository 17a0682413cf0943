// Stand-in for Minecraft 1.12.2's GameRules: only what the mod calls.
package net.minecraft.world;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;

/** Named rules kept as strings, read as boolean or int. */
public class GameRules {
    private final Map<String, String> rules = new LinkedHashMap<>();

    public GameRules() {
        String[][] defaults = {
            {"doFireTick", "true"}, {"mobGriefing", "true"}, {"keepInventory", "false"},
            {"doMobSpawning", "true"}, {"doMobLoot", "true"}, {"doTileDrops", "true"},
            {"doEntityDrops", "true"}, {"commandBlockOutput", "true"}, {"naturalRegeneration", "true"},
            {"doDaylightCycle", "true"}, {"logAdminCommands", "true"}, {"showDeathMessages", "true"},
            {"randomTickSpeed", "3"}, {"sendCommandFeedback", "true"}, {"reducedDebugInfo", "false"},
            {"spectatorsGenerateChunks", "true"}, {"spawnRadius", "10"}, {"disableElytraMovementCheck", "false"},
            {"maxEntityCramming", "24"}, {"doWeatherCycle", "true"}, {"doLimitedCrafting", "false"},
            {"maxCommandChainLength", "65536"}, {"announceAdvancements", "true"}, {"gameLoopFunction", "-"},
        };
        for (String[] d : defaults) rules.put(d[0], d[1]);
    }

    /** Sets a rule, creating it if new. */
    public void func_82764_b(String name, String value) {
        rules.put(name, value);
    }

    public String func_82767_a(String name) {
        String v = rules.get(name);
        return v == null ? "" : v;
    }

    public boolean func_82766_b(String name) {
        // Only the exact string "true" counts here; Minecraft parses with Boolean.parseBoolean, so
        // case does not matter there.
        return "true".equals(rules.get(name));
    }



    public String[] func_82763_b() {
        return rules.keySet().toArray(new String[0]);
    }

    public NBTTagCompound func_82770_a() {
        NBTTagCompound tag = new NBTTagCompound();
        for (Map.Entry<String, String> e : rules.entrySet()) tag.func_74778_a(e.getKey(), e.getValue());
        return tag;
    }

    public void func_82768_a(NBTTagCompound tag) {
        for (String key : tag.func_150296_c()) rules.put(key, tag.func_74779_i(key));
    }
}
