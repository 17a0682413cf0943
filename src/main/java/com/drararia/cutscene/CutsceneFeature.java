/*
 * Connects cutscenes and effects to the script, catalog and developer-tools systems. `init`
 * registers everything: an action and a player-leave hook that stop a cutscene, catalog sources
 * and step definitions for the step editor, step executors, and a developer-tools section. The
 * executors split their argument string on whitespace and hand the parsed values to
 * `CutsceneManager` or `Vfx`. When a token can't be parsed, the `num` and `coord` helpers fall
 * back to a default. The nested `Command` either plays a stored cutscene by id or opens the
 * editor.
 */
package com.drararia.cutscene;

import com.drararia.dev.DevTools;
import com.drararia.dev.StepCatalog;
import com.drararia.script.ScriptRunner;
import com.drararia.script.ScriptSteps;
import com.drararia.util.Perms;
import com.drararia.v2.Features;
import com.drararia.v2.V2Actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumParticleTypes;

/**
 * Катсцены и VFX: регистрация шагов, действий, команды и кнопок
 * в инструментах разработчика.
 */
public final class CutsceneFeature {

    private CutsceneFeature() {}

    /**
     * The `cutscene_end` action passes true to `CutsceneManager.stop` and the leave hook passes
     * false, so the two paths differ only in that flag.
     */
    public static void init() {
        // Действие cutscene_end завершает катсцену игрока.
        V2Actions.on("cutscene_end", (p, d) -> CutsceneManager.stop(p, true));
        Features.LEAVE.add((Consumer<EntityPlayerMP>) p -> CutsceneManager.stop(p, false));

        // The supplier builds a new list on every call, so it reflects the cutscenes present at
        // that moment. Each row holds the id twice, a point count and an item icon.
        StepCatalog.source("cutscene", () -> {
            List<String[]> out = new ArrayList<String[]>();
            for (Cutscene c : CutsceneManager.all())
                out.add(new String[]{c.id, c.id, c.points.size() + " точек",
                        "minecraft:ender_eye"});
            return out;
        });
        // Copies the `Vfx.SHAPES` rows into a fresh list, so whoever receives it can't add to or
        // remove from `SHAPES` itself.
        StepCatalog.source("vfx", () -> {
            List<String[]> out = new ArrayList<String[]>();
            for (String[] s : Vfx.SHAPES) out.add(s);
            return out;
        });

        String c = "Камера и эффекты";
        // `pick` with source name "cutscene" ties this parameter to the catalog source registered
        // above; the `vfx` definition's `shape` parameter uses the "vfx" source the same way.
        StepCatalog.add(new StepCatalog.Def("cutscene", "Катсцена",
                "Полёт камеры по точкам", "minecraft:ender_eye", c)
                .pick("id", "Катсцена", "cutscene", "", ""));
        StepCatalog.add(new StepCatalog.Def("freecam", "Свободная камера",
                "Включить/выключить полёт камеры (WASD, пробел, Shift)",
                "minecraft:feather", c));
        StepCatalog.add(new StepCatalog.Def("vfx", "Фигура из частиц",
                "Кольцо, сфера, спираль, столб, взрыв, волна, луч",
                "minecraft:blaze_powder", c)
                .pick("shape", "Фигура", "vfx", "", "ring")
                .p("type", "Частицы", StepCatalog.Kind.PARTICLE, "", "flame")
                .p("r", "Размер", StepCatalog.Kind.NUMBER, "радиус в блоках", "2")
                .opt("at", "Где", StepCatalog.Kind.COORDS, "пусто — у игрока", ""));
        StepCatalog.add(new StepCatalog.Def("shake", "Тряска экрана",
                "Как от взрыва", "minecraft:tnt", c)
                .p("s", "Сила", StepCatalog.Kind.NUMBER, "1 — слегка, 5 — сильно", "3")
                .p("time", "Сколько", StepCatalog.Kind.TIME, "", "1s"));
        StepCatalog.add(new StepCatalog.Def("flash", "Вспышка",
                "Экран заливается цветом и гаснет", "minecraft:glowstone_dust", c)
                .choice("color", "Цвет", "", "FFFFFF", new String[][]{
                        {"FFFFFF", "Белый"}, {"FF2020", "Красный"},
                        {"20FF40", "Зелёный"}, {"3080FF", "Синий"},
                        {"000000", "Чёрный (затемнение)"}, {"FFD000", "Золотой"}})
                .p("time", "Сколько", StepCatalog.Kind.TIME, "", "1s"));
        StepCatalog.add(new StepCatalog.Def("lightning", "Молния",
                "Без урона и пожара", "minecraft:end_rod", c)
                .opt("at", "Где", StepCatalog.Kind.COORDS, "пусто — у игрока", ""));

        // Исполнители шагов.
        ScriptSteps.register("cutscene", (p, a, ctx) -> {
            // The id is trimmed before lookup; the validator below rejects an empty argument.
            Cutscene cs = CutsceneManager.get(a.trim());
            if (cs != null) CutsceneManager.play(p, cs, ctx);
            // The returned tick count is `Cutscene.length`. For example, holds 0, 10, 5 and flight
            // ticks 40, 20 into the second and third points give 40+10+20+5 = 75. An unknown id
            // plays nothing and returns 0.
            return cs != null ? cs.length() : 0;
        }, a -> a.trim().isEmpty() ? "cutscene <id>" : null,
                "cutscene intro — проиграть катсцену (сценарий ждёт её конца)");
        ScriptSteps.register("freecam", (p, a, ctx) -> {
            // Arguments are ignored; every call goes to `DevTools.freecam`, which the UI describes
            // as a toggle.
            DevTools.freecam(p); return 0;
        }, a -> null, "freecam — свободная камера");
        ScriptSteps.register("vfx", (p, a, ctx) -> {
            // vfx <форма> [частицы] [радиус] [x y z]
            String[] x = a.trim().split("\\s+");
            // The particle name comes from the second token; if it is missing or not recognised,
            // FLAME is used.
            net.minecraft.util.EnumParticleTypes t =
                    x.length > 1 ? net.minecraft.util.EnumParticleTypes
                            .func_186831_a(x[1])
                            : net.minecraft.util.EnumParticleTypes.FLAME;
            if (t == null) t = net.minecraft.util.EnumParticleTypes.FLAME;
            // With no radius token or an unparsable one, the radius is 2 blocks.
            double r = x.length > 2 ? num(x[2], 2) : 2;
            // An explicit centre needs all six tokens. For example, `vfx ring flame 2 ~ ~1 ~`
            // gives the player's x and z and y+1.5, because the y base already includes +0.5.
            double cx = x.length > 5 ? coord(x[3], p.field_70165_t) : p.field_70165_t;
            double cy = x.length > 5 ? coord(x[4], p.field_70163_u + 0.5) : p.field_70163_u + 0.5;
            double cz = x.length > 5 ? coord(x[5], p.field_70161_v) : p.field_70161_v;
            Vfx.shape(p, x[0], t, cx, cy, cz, r);
            return 0;
        }, a -> a.trim().isEmpty()
                ? "vfx <фигура> [частицы] [радиус] [x y z]" : null,
                "vfx ring flame 2");
        ScriptSteps.register("shake", (p, a, ctx) -> {
            String[] x = a.trim().split("\\s+");
            // An empty argument splits to a single empty token; `num` fails on it and returns
            // strength 3. Without a time token the duration is 20 ticks.
            Vfx.shake(p, (float) num(x[0], 3),
                    x.length > 1 ? ScriptRunner.parseTicks(x[1]) : 20);
            return 0;
        }, a -> null, "shake 3 1s — тряска экрана");
        ScriptSteps.register("flash", (p, a, ctx) -> {
            String[] x = a.trim().split("\\s+");
            int color;
            // An optional '#' is stripped, so "#FF2020" becomes 0xFF2020; empty or malformed input
            // gives white.
            try { color = Integer.parseInt(x[0].replace("#", ""), 16); }
            catch (NumberFormatException ex) { color = 0xFFFFFF; }
            Vfx.flash(p, color, x.length > 1 ? ScriptRunner.parseTicks(x[1]) : 20);
            return 0;
        }, a -> null, "flash FFFFFF 1s — вспышка");
        ScriptSteps.register("lightning", (p, a, ctx) -> {
            String[] x = a.trim().split("\\s+");
            // Coordinates are used only when there are at least three tokens; any extra tokens are
            // ignored. With fewer than three, the player's own position is used.
            boolean at = x.length >= 3;
            Vfx.lightning(p, at ? coord(x[0], p.field_70165_t) : p.field_70165_t,
                    at ? coord(x[1], p.field_70163_u) : p.field_70163_u,
                    at ? coord(x[2], p.field_70161_v) : p.field_70161_v);
            return 0;
        }, a -> null, "lightning [x y z] — молния без урона");

        // Раздел в инструментах разработчика.
        DevTools.add((ui, p, back) -> {
            // The example button uses the player's feet position with no +0.5 lift, unlike the
            // `vfx` step.
            ui.header("Камера и эффекты");
            ui.row(new ItemStack(Items.field_151061_bv), "&fКатсцены")
                    .line("&7Полёт камеры по точкам, текст, действия")
                    .onClick(() -> new CutsceneScreen(p, null).open());
            ui.row(new ItemStack(Items.field_151008_G), "&fСвободная камера")
                    .line("&7WASD, пробел, Shift; ещё раз — выключить")
                    .button("Вкл/выкл", 2, () -> DevTools.freecam(p));
            ui.row(new ItemStack(Items.field_151065_br), "&fЭффекты")
                    .line("&7Шаги «Фигура из частиц», «Тряска», "
                            + "«Вспышка», «Молния»")
                    .button("Пример", 1, () -> {
                        Vfx.shape(p, "spiral", net.minecraft.util.EnumParticleTypes.END_ROD,
                                p.field_70165_t, p.field_70163_u, p.field_70161_v, 1.5);
                        Vfx.shake(p, 2, 15);
                        Vfx.flash(p, 0xFFD000, 15);
                    });
        });
    }

    /**
     * Accepts a comma as the decimal separator, so "1,5" reads as 1.5. Anything unparsable returns
     * the given default.
     */
    private static double num(String s, double def) {
        try { return Double.parseDouble(s.replace(',', '.')); }
        catch (NumberFormatException e) { return def; }
    }

    /**
     * "~" alone returns the base, "~-3" returns base minus 3, and "~abc" returns the base. A plain
     * value that can't be parsed also returns the base.
     */
    private static double coord(String s, double base) {
        if (s.startsWith("~")) return base + (s.length() > 1 ? num(s.substring(1), 0) : 0);
        return num(s, base);
    }

    /** /cutscene <id> [ник] | /cutscene → редактор. */
    public static class Command extends CommandBase {
        @Override public String func_71517_b() { return "cutscene"; }
        @Override public List<String> func_71514_a() {
            return Arrays.asList("катсцена");
        }
        @Override public String func_71518_a(ICommandSender sender) {
            return "/cutscene <id> [ник] | /cutscene — редактор";
        }
        /**
         * Besides the permission level, usage is gated by `Perms.isAdmin` in the check below.
         */
        @Override public int func_82362_a() { return 2; }
        @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
            return Perms.isAdmin(sender);
        }
        @Override
        public void func_184881_a(MinecraftServer server, ICommandSender sender,
                                   String[] args) throws CommandException {
            // With no arguments the editor opens for the sender's player, with null as its second
            // argument.
            if (args.length == 0) {
                new CutsceneScreen(func_71521_c(sender), null).open();
                return;
            }
            // The target player is resolved before the cutscene lookup, so a bad player name is
            // reported ahead of an unknown id.
            EntityPlayerMP target = args.length > 1
                    ? func_184888_a(server, sender, args[1]) : func_71521_c(sender);
            Cutscene cs = CutsceneManager.get(args[0]);
            if (cs == null) throw new CommandException("Нет катсцены " + args[0]);
            // Passes a null context, unlike the script step, which forwards its `ctx`.
            CutsceneManager.play(target, cs, null);
        }
    }
}
