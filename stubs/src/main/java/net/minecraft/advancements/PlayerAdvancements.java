// Stand-in for Minecraft 1.12.2's PlayerAdvancements: only what the mod calls.
package net.minecraft.advancements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

/** One player's progress per advancement; the earned ones are kept in world/advancements/UUID.json. */
public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    private final EntityPlayerMP player;
    private final File file;

    public PlayerAdvancements(EntityPlayerMP player, File file) {
        this.player = player;
        this.file = file;
        if (file == null || !file.isFile()) return;
        try {
            JsonObject saved = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, com.google.gson.JsonElement> e : saved.entrySet()) {
                Advancement a = player.field_71133_b.func_191949_aK().func_192778_a(new ResourceLocation(e.getKey()));
                if (a != null && e.getValue().getAsJsonObject().get("done").getAsBoolean()) func_192747_a(a).done = true;
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not read advancements " + file + ": " + e);
        }
    }

    public AdvancementProgress func_192747_a(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress());
    }

    /** Earns the advancement (false when already earned), saves and fires AdvancementEvent as the game does. */
    public boolean grant(Advancement advancement) {
        AdvancementProgress p = func_192747_a(advancement);
        if (p.done) return false;
        p.done = true;
        // The game saves advancements with the player data and tracks progress per criterion; this
        // stub rewrites the whole file on each grant and keeps only a done flag per advancement.
        if (file != null) {
            JsonObject out = new JsonObject();
            for (Map.Entry<Advancement, AdvancementProgress> e : progress.entrySet()) {
                if (!e.getValue().done) continue;
                JsonObject one = new JsonObject();
                one.addProperty("done", true);
                out.add(e.getKey().func_192067_g().toString(), one);
            }
            try {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                System.err.println("Could not save advancements " + file + ": " + e);
            }
        }
        MinecraftForge.EVENT_BUS.post(new AdvancementEvent(player, advancement));
        return true;
    }
}
