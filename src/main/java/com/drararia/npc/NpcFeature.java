/*
 * Wires the NPC feature into the mod: an event listener, follower cleanup on leave and dimension
 * change, picker sources and step definitions for the script editor, script step handlers, and a
 * dev-tools section. The catalog definitions use the same step ids as the ScriptSteps handlers,
 * and their picks name the "npc", "hologram" and "mob" sources registered first. Each handler
 * parses its raw argument string, looks objects up through NpcManager, changes them and asks for a
 * respawn. Handlers always return 0 and ignore malformed input, while the second lambda of each
 * registration returns a usage string when the argument count is too low.
 */
package com.drararia.npc;

import com.drararia.content.Actions;
import com.drararia.dev.DevTools;
import com.drararia.dev.StepCatalog;
import com.drararia.script.ScriptSteps;
import com.drararia.util.ChatUtil;
import com.drararia.v2.Features;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

public final class NpcFeature {
    private NpcFeature() {}

    public static void init() {
        MinecraftForge.EVENT_BUS.register(new NpcEvents());
        // Both player leave and dimension change remove the player's follower entity; the Consumer
        // cast fixes the method reference's target type.
        Features.LEAVE.add((Consumer<EntityPlayerMP>) NpcManager::removeFollowerEntity);
        Features.DIM.add((Consumer<EntityPlayerMP>) NpcManager::removeFollowerEntity);

        // Each source yields rows of four strings; NPC rows repeat the id in the first and third
        // columns and carry the name with colour codes applied and then stripped.
        StepCatalog.source("npc", () -> {
            List<String[]> out = new ArrayList<String[]>();
            for (Npc n : NpcManager.all())
                out.add(new String[] { n.id, ChatUtil.strip(ChatUtil.color(n.name)), n.id,
                        MobTypes.icon(n.type) });
            return out;
        });
        StepCatalog.source("hologram", () -> {
            List<String[]> out = new ArrayList<String[]>();
            for (Hologram h : NpcManager.holograms())
                out.add(new String[] { h.id, h.id,
                        h.lines.isEmpty() ? "" : ChatUtil.strip(ChatUtil.color(h.lines.get(0))),
                        "minecraft:name_tag" });
            return out;
        });
        StepCatalog.source("mob", () -> {
            List<String[]> out = new ArrayList<String[]>();
            // The mob row takes columns 0, 1 and 2 of each MobTypes.ALL entry and puts an empty
            // string in the third slot.
            for (String[] t : MobTypes.ALL)
                out.add(new String[] { t[0], t[1], "", t[2] });
            return out;
        });

        // Category label shared by every step definition below.
        String c = "NPC и мир";
        StepCatalog.add(new StepCatalog.Def("npc_say", "NPC говорит",
                "Сообщение в чат от имени NPC", "minecraft:emerald", c)
                .pick("npc", "NPC", "npc", "", "")
                .p("text", "Текст", StepCatalog.Kind.TEXT,
                        "%player% — ник", "Привет, %player%!"));
        StepCatalog.add(new StepCatalog.Def("dialog", "Открыть диалог",
                "Окно разговора с NPC (с нужной реплики)", "minecraft:writable_book", c)
                .pick("npc", "NPC", "npc", "", "")
                .opt("node", "Реплика", StepCatalog.Kind.WORD,
                        "пусто — с начала", ""));
        StepCatalog.add(new StepCatalog.Def("npc_move", "Переместить NPC",
                "Поставить NPC в точку (этого мира)", "minecraft:lead", c)
                .pick("npc", "NPC", "npc", "", "")
                .p("at", "Куда", StepCatalog.Kind.COORDS, "", "~ ~ ~"));
        StepCatalog.add(new StepCatalog.Def("holo_line", "Строка голограммы",
                "Поменять текст строки", "minecraft:name_tag", c)
                .pick("holo", "Голограмма", "hologram", "", "")
                .p("line", "Номер строки", StepCatalog.Kind.INT, "с 1", "1")
                .p("text", "Текст", StepCatalog.Kind.TEXT, "", "&aОткрыто!"));
        StepCatalog.add(new StepCatalog.Def("follower", "Дать спутника",
                "Существо следует за игроком", "minecraft:lead", c)
                .pick("type", "Кто", "mob", "", "minecraft:parrot")
                .opt("name", "Имя", StepCatalog.Kind.TEXT, "пусто — без имени", ""));
        StepCatalog.add(new StepCatalog.Def("follower_off", "Убрать спутника", "",
                "minecraft:barrier", c));

        ScriptSteps.register("npc_say", (p, a, ctx) -> {
            // A limit of 2 keeps the whole message, spaces included, in x[1]; "trader Hello there"
            // gives ["trader", "Hello there"].
            String[] x = a.trim().split("\\s+", 2);
            Npc n = NpcManager.get(x[0]);
            // An unknown NPC or missing text sends nothing.
            if (n == null || x.length < 2) return 0;
            // Placeholders are filled in before colour codes are applied, so substituted values
            // can also carry codes.
            ChatUtil.sendRaw(p, ChatUtil.color(n.name) + "§7: §f"
                    + ChatUtil.color(Actions.placeholders(x[1], p, n.id)));
            return 0;
        }, a -> a.trim().split("\\s+", 2).length < 2 ? "npc_say <npc> <текст>" : null,
        "npc_say торговец Привет! — реплика NPC в чат");

        ScriptSteps.register("dialog", (p, a, ctx) -> {
            // No split limit, so any words after the node id are ignored.
            String[] x = a.trim().split("\\s+");
            Npc n = NpcManager.get(x[0]);
            // With no node given, the dialog opens at the first node, so an NPC with an empty
            // dialog list opens nothing here.
            if (n != null && (x.length > 1 || !n.dialog.isEmpty()))
                new NpcDialogScreen(p, n, x.length > 1 ? x[1] : n.dialog.get(0).id).open();
            return 0;
        }, a -> a.trim().isEmpty() ? "dialog <npc> [реплика]" : null,
        "dialog торговец — открыть диалог");

        ScriptSteps.register("npc_move", (p, a, ctx) -> {
            String[] x = a.trim().split("\\s+");
            Npc n = NpcManager.get(x[0]);
            // Fewer than four tokens leaves the NPC unchanged.
            if (n == null || x.length < 4) return 0;
            // The NPC moves into the calling player's dimension, and each player field is the "~"
            // base for its axis.
            n.dim = p.field_71093_bK;
            n.x = coord(x[1], p.field_70165_t);
            n.y = coord(x[2], p.field_70163_u);
            n.z = coord(x[3], p.field_70161_v);
            // Respawn so the NPC entity reflects the new dimension and position.
            NpcManager.respawn(n);
            return 0;
        }, a -> a.trim().split("\\s+").length < 4 ? "npc_move <npc> x y z" : null,
        "npc_move торговец 10 64 10");

        ScriptSteps.register("holo_line", (p, a, ctx) -> {
            // A limit of 3 keeps the whole text, spaces included, in x[2].
            String[] x = a.trim().split("\\s+", 3);
            Hologram h = NpcManager.hologram(x[0]);
            if (h == null || x.length != 3) return 0;
            int i;
            try {
                // Converts the 1-based line number to an index, so "2" becomes 1; a non-number
                // ends the step without change.
                i = Integer.parseInt(x[1]) - 1;
            } catch (NumberFormatException e) {
                return 0;
            }
            // pad with empty lines up to the requested one, at most 20 lines
            while (h.lines.size() <= i && h.lines.size() < 20)
                h.lines.add("");
            if (i >= 0 && i < h.lines.size()) {
                h.lines.set(i, Actions.placeholders(x[2], p, h.id));
                NpcManager.respawnHologram(h);
            }
            return 0;
        }, a -> a.trim().split("\\s+", 3).length < 3
                ? "holo_line <голограмма> <строка> <текст>" : null,
        "holo_line табло 2 &aОткрыто");

        ScriptSteps.register("follower", (p, a, ctx) -> {
            String[] x = a.trim().split("\\s+", 2);
            NpcManager.Follower f = new NpcManager.Follower();
            // A bare mob name gets the "minecraft:" namespace, so "parrot" becomes
            // "minecraft:parrot".
            f.type = x[0].contains(":") ? x[0] : "minecraft:" + x[0];
            f.name = x.length > 1 ? x[1] : "";
            // A substring match, so any type containing one of these words floats 1.6 up and every
            // other type gets 0.
            f.hover = (f.type.contains("parrot") || f.type.contains("bat")
                    || f.type.contains("vex") || f.type.contains("blaze")) ? 1.6D : 0.0D;
            NpcManager.setFollower(p, f);
            return 0;
        }, a -> a.trim().isEmpty() ? "follower <моб> [имя]" : null,
        "follower minecraft:parrot &aКеша");
        ScriptSteps.register("follower_off", (p, a, ctx) -> {
            // Passing null as the follower is how this step clears it.
            NpcManager.setFollower(p, null);
            return 0;
        }, a -> null, "follower_off — убрать спутника");

        // Adds a "characters" section to the dev tools with entries for NPCs, holograms and
        // followers.
        DevTools.add((ui, p, from) -> {
            ui.header("Персонажи");
            ui.row(new ItemStack(Items.field_151166_bC), "&fNPC")
                    .line("&7Жители и мобы с диалогами, снаряжением и действиями")
                    .onClick(() -> new NpcScreen(p, null).open());
            ui.row(new ItemStack(Items.field_151057_cb), "&fГолограммы")
                    .line("&7Текст в воздухе: правила, табло, подписи")
                    .onClick(() -> NpcScreen.holograms(p).open());
            ui.row(new ItemStack(Items.field_151058_ca), "&fСпутники")
                    .line("&7Шаг сценария «Дать спутника» — питомец следует за игроком")
                    .button("Себе попугая", 2, () -> {
                        NpcManager.Follower f = new NpcManager.Follower();
                        f.type = "minecraft:parrot";
                        f.hover = 1.6;
                        // Acts as a toggle: it gives a parrot when the player has no follower, and
                        // otherwise clears whatever follower exists.
                        NpcManager.setFollower(p, NpcManager.followerOf(p) == null ? f : null);
                    });
        });
    }

    // "~" prefix means relative to the given base value
    private static double coord(String s, double base) {
        // "~" alone returns base, and "~-3" with base 10 returns 7; any unparsable token falls
        // back to base, the player's own coordinate.
        try {
            if (s.startsWith("~"))
                return base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0.0D);
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return base;
        }
    }
}
