/*
 * Saves and restores presets, which are named folders under the presets data directory. Each
 * preset holds copies of the JSON content files listed in FILES and, optionally, the structures
 * folder. save first makes every manager write its content to disk, then copies the live files
 * into the preset folder. apply merges each preset array into the live file by id, copies the
 * structure files, then calls reloadAll so the managers re-read what was written. list and
 * contents read the folders for display, delete removes one recursively, and starter creates a
 * guide NPC and a welcome hologram for a player when they are missing.
 */
package com.drararia.preset;

import com.drararia.DraraRia;
import com.drararia.build.BuildManager;
import com.drararia.customitem.CustomItems;
import com.drararia.custommenu.MenuManager;
import com.drararia.cutscene.CutsceneManager;
import com.drararia.npc.Hologram;
import com.drararia.npc.Npc;
import com.drararia.npc.NpcManager;
import com.drararia.ui.UiError;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

public final class PresetManager {

    private PresetManager() {}

    /**
     * Maps each content file name to its display label. Insertion order is kept, so contents, save
     * and apply all walk the files in this same order.
     */
    public static final Map<String, String> FILES = new LinkedHashMap<>();
    static {
        FILES.put("menus.json", "Свои меню");
        FILES.put("npcs.json", "NPC");
        FILES.put("holograms.json", "Голограммы");
        FILES.put("cutscenes.json", "Катсцены");
        FILES.put("custom_items.json", "Свои предметы");
    }

    /**
     * Creates the presets directory if it is absent, so list on a fresh world returns an empty
     * list rather than failing.
     */
    static File root() {
        File d = DataStore.file("presets");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    public static List<String> list() {
        List<String> out = new ArrayList<>();
        File[] fs = root().listFiles();
        if (fs != null) for (File f : fs) if (f.isDirectory()) out.add(f.getName());
        Collections.sort(out);
        return out;
    }

    /**
     * A file is counted only if it parses as a non-empty JSON array. The structures count is the
     * number of entries in that folder, whatever their type.
     */
    public static Map<String, Integer> contents(String name) {
        Map<String, Integer> out = new LinkedHashMap<>();
        File dir = new File(root(), name);
        for (String f : FILES.keySet()) {
            JsonArray a = readArray(new File(dir, f));
            if (a != null && a.size() > 0) out.put(f, a.size());
        }
        File[] st = new File(dir, "structures").listFiles();
        if (st != null && st.length > 0) out.put("structures", st.length);
        return out;
    }

    /**
     * Returns null for a missing file, a read or parse failure, or JSON that is not an array.
     * Callers treat all of these as "nothing here".
     */
    private static JsonArray readArray(File f) {
        if (!f.isFile()) return null;
        try {
            JsonElement e = new JsonParser()
                    .parse(new String(Files.readAllBytes(f.toPath()),
                            StandardCharsets.UTF_8));
            return e.isJsonArray() ? e.getAsJsonArray() : null;
        } catch (Throwable t) { return null; }
    }

    private static void writeArray(File f, JsonArray a) throws IOException {
        // Creates the parent directories first, so writing into a data folder that does not exist
        // yet does not fail.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), JsonUtil.GSON.toJson(a)
                .getBytes(StandardCharsets.UTF_8));
    }

    public static void save(String name, boolean structures) {
        // Names must be 1 to 40 characters, each a Latin or Cyrillic letter, a digit, underscore
        // or hyphen. No path separator can get through.
        if (!name.matches("^[a-zA-Zа-яА-ЯёЁ0-9_\\-]{1,40}$"))
            throw new UiError("Имя: буквы, цифры, _ и - (до 40).");
        // Flushing every manager before copying means the preset captures the in-memory state, not
        // whatever was last written.
        MenuManager.save();
        NpcManager.save();
        CutsceneManager.save();
        CustomItems.save();
        File dir = new File(root(), name);
        dir.mkdirs();
        try {
            for (String f : FILES.keySet()) {
                File src = DataStore.file(f);
                // Content files missing from the data directory are skipped. Existing copies in
                // the preset folder are overwritten.
                if (src.isFile()) Files.copy(src.toPath(),
                        new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (structures) {
                File sd = new File(dir, "structures");
                sd.mkdirs();
                File[] fs = DataStore.file("structures").listFiles();
                if (fs != null) for (File f : fs) Files.copy(f.toPath(),
                        new File(sd, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) { throw new UiError("Не удалось сохранить: " + e.getMessage()); }
    }

    /**
     * Returns the number of preset entries merged plus the number of structure files copied.
     * Replaced entries are counted too.
     */
    public static int apply(String name) {
        File dir = new File(root(), name);
        if (!dir.isDirectory()) throw new UiError("Нет пресета «" + name + "».");
        int n = 0;
        try {
            for (String f : FILES.keySet()) {
                JsonArray add = readArray(new File(dir, f));
                if (add == null) continue;
                JsonArray cur = readArray(DataStore.file(f));
                if (cur == null) cur = new JsonArray();
                Map<String, JsonElement> byId = new LinkedHashMap<>();
                // Existing entries without an id get the key "#index", based on their position in
                // the current file.
                for (JsonElement e : cur) byId.put(idOf(e, byId.size()), e);
                for (JsonElement e : add) {
                    // Preset entries without an id get keys starting at "#100000". This keeps them
                    // apart from the "#n" keys of the current file. Example: current
                    // [{id:a},{id:b}] and preset [{id:b, v:2},{x:1}]. The merge gives a, the new
                    // b, then {x:1} under "#100002", with n = 2. The replaced b keeps its original
                    // position, because put on an existing LinkedHashMap key does not move it. If
                    // the preset repeats an id, its later entry wins.
                    String id = idOf(e, 100000 + byId.size());
                    byId.put(id, e);
                    n++;
                }
                JsonArray out = new JsonArray();
                for (JsonElement e : byId.values()) out.add(e);
                writeArray(DataStore.file(f), out);
            }
            File[] st = new File(dir, "structures").listFiles();
            if (st != null) {
                File sd = DataStore.file("structures");
                sd.mkdirs();
                for (File f : st) {
                    Files.copy(f.toPath(), new File(sd, f.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    n++;
                }
            }
        } catch (IOException e) {
            throw new UiError("Не удалось подключить: " + e.getMessage());
        }
        // Runs only after every file is written, so the managers reload the merged content.
        reloadAll();
        return n;
    }

    private static String idOf(JsonElement e, int fallback) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id")) return o.get("id").getAsString();
        }
        return "#" + fallback;
    }

    public static void reloadAll() {
        // The loaders run in sequence inside one try block. If one throws, the ones after it are
        // skipped, and the error is logged instead of reaching the caller.
        try {
            MenuManager.load();
            MenuManager.syncEsc();
            NpcManager.load();
            CutsceneManager.load();
            CustomItems.load();
            BuildManager.load();
        } catch (Throwable t) {
            DraraRia.LOG.error("Пресеты: перезагрузка", t);
        }
    }

    public static void delete(String name) {
        File dir = new File(root(), name);
        deleteTree(dir);
    }

    /**
     * Children are deleted before their parent, so each directory is empty by the time it is
     * deleted. listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteTree(File f) {
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) deleteTree(c);
        f.delete();
    }

    /**
     * Each piece is created only when nothing exists under its id ("guide" or "welcome"), so
     * repeated calls add nothing new.
     */
    public static void starter(EntityPlayerMP p) {
        Npc guide = NpcManager.get("guide");
        if (guide == null) {
            guide = NpcManager.create(p, "guide", "minecraft:villager");
            guide.name = "&aГид";
            guide.profession = 1;
            guide.dialog.clear();
            Npc.Node start = new Npc.Node();
            start.id = "start";
            // The Java escape "\\n" puts a literal backslash followed by n into the text, not a
            // newline character.
            start.text = "Привет, %player%! Я гид этого сервера.\\nЧем помочь?";
            Npc.Option rules = new Npc.Option();
            rules.label = "Покажи правила";
            rules.steps.add("menu info");
            start.options.add(rules);
            Npc.Option gift = new Npc.Option();
            gift.label = "Есть подарок для новичка?";
            // The gift option is shown only when guide_gift is not 1, and its first step sets it
            // to 1, so the gift is given once. Choosing it then moves to the "bye" node.
            gift.condition = "not var guide_gift = 1";
            gift.steps.add("set guide_gift 1");
            gift.steps.add("give minecraft:bread 8");
            gift.steps.add("msg &aДержи хлеб в дорогу!");
            gift.next = "bye";
            start.options.add(gift);
            Npc.Option bye = new Npc.Option();
            bye.label = "Пока!";
            start.options.add(bye);
            Npc.Node end = new Npc.Node();
            end.id = "bye";
            end.text = "Удачи в игре!";
            Npc.Option ok = new Npc.Option();
            ok.label = "Спасибо!";
            end.options.add(ok);
            guide.dialog.add(start);
            guide.dialog.add(end);
            NpcManager.respawn(guide);
        }
        if (NpcManager.hologram("welcome") == null) {
            Hologram h = NpcManager.createHologram(p, "welcome");
            // Raises the new hologram one block above the y it was created at.
            h.y += 1.0;
            h.lines.clear();
            h.lines.add("&6&lДобро пожаловать!");
            // The %online% and %max% tokens are stored as written.
            h.lines.add("&7Онлайн: &f%online%&7/&f%max%");
            h.lines.add("&7Поговори с гидом, он расскажет всё");
            NpcManager.respawnHologram(h);
        }
    }
}
