/*
 * A team arena game in which a pressure value rises every tick and players lower it by venting at
 * valve consoles placed on a ring around a central boiler. build lays out the floor, glass walls,
 * boiler and valves and records each console position. open picks the valve nearest the player and
 * shows a Panel for it, and the Panel's button calls vent, which checks that valve's cooldown in
 * ready. tick advances ticks and pressure. If pressure reaches 100, every player is put out; if
 * ticks reaches limit first, everyone still playing shares first place. The fields pressure, ticks
 * and ready are shared by tick, vent and every open Panel.
 */
package com.drararia.games;

import com.drararia.init.ModSounds;
import com.drararia.ui.Ui;
import com.drararia.ui.UiManager;
import com.drararia.ui.UiScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;

/**
 * «Давление»: посреди зала котёл, давление в нём растёт всё быстрее. По краям
 * зала вентили-пульты: ПКМ по вентилю открывает пульт, «Стравить пар» сбивает
 * давление, после чего вентиль остывает. Игра командная: продержались до конца
 * времени — побеждают все вместе, дошло до предела — котёл взорвался, проиграли все.
 */
public class PressureGame extends ArenaGame {

    /**
     * Registers the game id, display name, description and icon, plus three integer parameters,
     * each given with a default, a minimum and a maximum. create builds a fresh game for a
     * session.
     */
    public static final class Kind extends GameKind {
        public Kind() {
            super("pressure", "&3Давление",
                    "Давление в котле растёт. Бегайте по вентилям и стравливайте пар вместе — "
                            + "дойдёт до предела, котёл взорвётся.", "minecraft:cauldron", true);
            // Difficulty ranges from 1 to 5 and adds directly to the base growth rate computed in
            // tick.
            param("difficulty", "Сложность", "Как быстро растёт давление", 3, 1, 5);
            param("valves", "Вентилей", "Пультов по краям зала", 4, 2, 8);
            // The time is given in seconds, from 60 to 900; the constructor multiplies it by 20 to
            // get limit in ticks.
            param("time", "Время (сек)", "Сколько держать давление", 180, 60, 900);
        }
        @Override public Game create(GameManager.Session s) { return new PressureGame(s); }
    }

    /** Сколько процентов сбивает один выпуск пара. */
    private static final double VENT = 25;
    /** Сколько тиков вентиль остывает после выпуска. */
    private static final int COOL = 100;
    /**
     * Radius of the valve ring in blocks; the floor reaches RADIUS + 2 and the glass walls RADIUS
     * + 3.
     */
    private static final int RADIUS = 8;

    /**
     * limit is the game length in ticks, for example 180 s × 20 = 3600.
     */
    private final int difficulty, valves, limit;
    private final List<BlockPos> consoles = new ArrayList<>();
    /**
     * ready[i] is the tick from which valve i may vent again. Its index matches consoles, and it
     * starts at 0, so every valve is ready at once.
     */
    private final int[] ready;
    /**
     * Pressure is a percentage; it starts at 30, and the game is lost once it reaches 100.
     */
    private double pressure = 30;

    public PressureGame(GameManager.Session s) {
        super(s);
        this.difficulty = param("difficulty", 3);
        this.valves = param("valves", 4);
        this.limit = param("time", 180) * 20;
        this.ready = new int[valves];
    }

    @Override
    protected void build() {
        int h = RADIUS + 2;
        // With h = 10 the floor is a 21 × 21 square at y 0, centred on the origin.
        fill(-h, 0, -h, h, 0, h, Blocks.field_150417_aV.func_176223_P());
        IBlockState glass = Blocks.field_150359_w.func_176223_P();
        // Four glass walls, 6 blocks high, stand one block outside the floor on every side.
        fill(-h - 1, 0, -h - 1, h + 1, 5, -h - 1, glass);
        fill(-h - 1, 0, h + 1, h + 1, 5, h + 1, glass);
        fill(-h - 1, 0, -h - 1, -h - 1, 5, h + 1, glass);
        fill(h + 1, 0, -h - 1, h + 1, 5, h + 1, glass);
        // котёл посередине
        fill(-1, 1, -1, 1, 4, 1, Blocks.field_150343_Z.func_176223_P());
        set(0, 5, 0, Blocks.field_150379_bu.func_176223_P());
        // Valves stand evenly on a circle; the console is the iron block, the bars above it are
        // only the pipe.
        for (int i = 0; i < valves; i++) {
            // Evenly spaced angles: with 4 valves they are 0°, 90°, 180° and 270°, giving (8,0),
            // (0,8), (-8,0) and (0,-8).
            double a = i * Math.PI * 2.0 / valves;
            // Rounding snaps the circle to blocks; with 8 valves the 45° valve lands at 8 × 0.707
            // ≈ 5.66, so it goes to (6,6).
            int x = (int) Math.round(Math.cos(a) * RADIUS), z = (int) Math.round(Math.sin(a) * RADIUS);
            set(x, 1, z, Blocks.field_150339_S.func_176223_P());
            fill(x, 2, z, x, 4, z, Blocks.field_150411_aY.func_176223_P());
            // The list index of each console is its valve number, used by ready, vent and the
            // Panel rows.
            consoles.add(rel(x, 1, z));
        }
        bounds = new int[]{origin.func_177958_n() - h - 3, origin.func_177956_o() - 3, origin.func_177952_p() - h - 3,
                origin.func_177958_n() + h + 3, origin.func_177956_o() + 8, origin.func_177952_p() + h + 3};
    }

    @Override
    protected BlockPos start(UUID id, int i) {
        // Players start on a ring of radius 4 around the boiler; a ninth player reuses slot i mod 8.
        double a = i * Math.PI * 2.0 / 8.0;
        // Example: i = 2 gives a = π/2, so the player starts at offset (0, 1, 4).
        return rel((int) Math.round(Math.cos(a) * 4), 1, (int) Math.round(Math.sin(a) * 4));
    }

    @Override
    public void begin() {
        super.begin();
        tell("&3Давление растёт! &7ПКМ по вентилю — пульт. Стравливайте пар вместе.");
    }

    /** Блок — один из вентилей этой игры. */
    public boolean isConsole(BlockPos pos) {
        return consoles.contains(pos);
    }

    /** Пульт ближайшего к игроку вентиля. */
    public void open(EntityPlayerMP p) {
        // The nearest console is found by squared horizontal distance from its block centre to the
        // player; height is ignored, and on a tie the lower index wins.
        int best = 0;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < consoles.size(); i++) {
            BlockPos c = consoles.get(i);
            double dx = c.func_177958_n() + 0.5 - p.field_70165_t, dz = c.func_177952_p() + 0.5 - p.field_70161_v;
            if (dx * dx + dz * dz < bd) { bd = dx * dx + dz * dz; best = i; }
        }
        new Panel(p, best).open();
    }

    @Override
    public void tick() {
        ticks++;
        // Only players still playing, with no place and not out, are kept alive; those more than 3
        // blocks below the origin are respawned.
        for (Result r : results.values()) {
            if (r.place != 0 || r.out) continue;
            EntityPlayerMP p = here(r.id);
            if (p == null) continue;
            keepAlive(p);
            if (p.field_70163_u < origin.func_177956_o() - 3) respawn(p, "Упал");
        }
        if (active().isEmpty()) { end(); return; }

        // The first 3 seconds are a grace time. The rate is in percent per second and doubles by
        // the end: at difficulty 3 it grows from 5 to 10.
        if (ticks > 60) pressure += (2 + difficulty) * (1.0 + (double) ticks / limit) / 20.0;

        // The explosion check comes before the time check, so pressure reaching 100 on the last
        // tick still loses. Growth example: at difficulty 3 with limit 3600, at tick 1800 the rate
        // is 5 × 1.5 / 20 = 0.375 per tick, which is 7.5% per second.
        if (pressure >= 100) {
            BlockPos b = rel(0, 3, 0);
            world.func_175739_a(EnumParticleTypes.EXPLOSION_LARGE,
                    b.func_177958_n() + 0.5, b.func_177956_o(), b.func_177952_p() + 0.5, 6, 1.5, 1.5, 1.5, 0);
            ModSounds.playAt(world, b.func_177958_n(), b.func_177956_o(), b.func_177952_p(), ModSounds.TRAP, 1f, 0.5f);
            tell("&4Котёл взорвался! &7Давление не удержали.");
            // Every result is marked out, so no one gets a place when the boiler bursts.
            for (Result r : results.values()) out(r.id, "котёл взорвался на " + time(ticks));
            end();
            return;
        }
        if (ticks >= limit) {
            // Everyone still in the game takes first place together, so the pot is shared.
            for (Result r : results.values()) {
                // Players who are already out are skipped, so only those still in the game share
                // first place.
                if (r.place != 0 || r.out) continue;
                r.place = 1;
                r.note = "удержали давление";
                EntityPlayerMP p = here(r.id);
                if (p != null) {
                    ModSounds.play(p, ModSounds.GAME_WIN, 1, 1);
                    title(p, "&aДавление удержано!", "&7Победа всей команды");
                }
            }
            tell("&aДавление удержано — победила команда!");
            end();
            return;
        }

        // Once pressure reaches 80, the alarm sounds every 2 seconds.
        if (pressure >= 80 && ticks % 40 == 0) {
            for (EntityPlayerMP p : active()) ModSounds.play(p, ModSounds.PRESSURE_ALARM, 0.8f, 1f);
        }
        // The action bar updates every half second, and open panels refresh once per second.
        if (ticks % 10 == 0) {
            bar(gauge() + (int) pressure + "% &8· &7держать ещё " + time(limit - ticks));
        }
        if (ticks % 20 == 0) UiManager.refreshAll(Panel.class);
    }

    /**
     * The colour thresholds 80 and 50 match the bar colours the Panel uses.
     */
    private String gauge() {
        return pressure >= 80 ? "&4Давление " : pressure >= 50 ? "&eДавление " : "&aДавление ";
    }

    /**
     * A vent is ignored after the game ends, for anyone not in results, for anyone already placed
     * or out, and while the valve is cooling. Pressure drops by VENT and is clamped at 0, so 18
     * becomes 0. The valve then stays locked for COOL ticks, which is 5 seconds.
     */
    private void vent(EntityPlayerMP p, int valve) {
        Result r = results.get(p.func_110124_au());
        if (over || r == null || r.place != 0 || r.out || ticks < ready[valve]) return;
        pressure = Math.max(0, pressure - VENT);
        ready[valve] = ticks + COOL;
        // The score counts vents and is shown in the players list as the number of times steam was
        // released.
        r.score++;
        BlockPos c = consoles.get(valve);
        world.func_175739_a(EnumParticleTypes.CLOUD,
                c.func_177958_n() + 0.5, c.func_177956_o() + 3.5, c.func_177952_p() + 0.5, 20, 0.3, 0.8, 0.3, 0.05);
        ModSounds.playAt(world, c.func_177958_n(), c.func_177956_o() + 3, c.func_177952_p(), ModSounds.STEAM_LEAK, 1f, 1f);
        ModSounds.play(p, ModSounds.VALVE, 0.8f, 1f);
        // Refreshing every panel at once lets other players see the new pressure and cooldown
        // without waiting for the next second.
        UiManager.refreshAll(Panel.class);
    }

    /** Пульт вентиля; без вентиля (valve -1) — только показания. */
    final class Panel extends UiScreen {
        /**
         * The valve index this panel controls, or -1 for the view-only screen returned by screen.
         */
        private final int valve;

        Panel(EntityPlayerMP player, int valve) {
            super(player);
            this.valve = valve;
        }

        protected int refreshSeconds() { return 1; }
        /**
         * The panel is hidden once the game is over and for anyone who is not a participant.
         */
        protected boolean canView() { return !over && results.containsKey(player.func_110124_au()); }

        protected void build(Ui ui) {
            Result me = results.get(player.func_110124_au());
            ui.title("Давление")
                    .subtitle(valve >= 0 ? "вентиль " + (valve + 1) : "котельная")
                    .icon(new ItemStack(Blocks.field_150339_S))
                    .compact();
            // The button asks for confirmation, then closes the screen before the player leaves
            // the game.
            ui.sideButton("Выйти из игры", new ItemStack(Blocks.field_180401_cv), 3, () -> {
                close(); GameManager.leave(player);
            }).confirm("Выйти из игры?");

            if (me == null || me.out) {
                ui.note(3, "Ты выбыл" + (me == null ? "" : ": " + me.note) + ".");
            } else if (pressure >= 80) {
                ui.note(3, "Давление на пределе — стравливайте пар!");
            }
            // Bar colour 3 matches gauge's colour at 80 and above, 4 at 50 and above, and 2 below
            // that.
            ui.bar(gauge() + (int) pressure + "%", pressure, 100, pressure >= 80 ? 3 : pressure >= 50 ? 4 : 2);
            ui.text("&7Продержитесь ещё &f" + time(limit - ticks));

            if (valve >= 0) {
                int left = ready[valve] - ticks;
                ui.buttons().add("Стравить пар", 1, () -> vent(player, valve))
                        .disabled(left > 0 || me == null || me.out);
                // The cooldown is shown as whole seconds plus one: 35 ticks left display as 35 /
                // 20 + 1 = 2 s.
                if (left > 0) ui.text("&7Вентиль остывает: &f" + (left / 20 + 1) + " с");
            } else {
                ui.note(1, "Подойди к вентилю на арене и нажми по нему ПКМ, чтобы стравить пар.");
            }

            ui.header("Вентили");
            // All valves are listed with their cooldowns, and the row for this panel's own valve
            // is highlighted.
            for (int i = 0; i < consoles.size(); i++) {
                int left = ready[i] - ticks;
                ui.row(new ItemStack(Blocks.field_150339_S), "&fВентиль " + (i + 1))
                        .line(left > 0 ? "&7остывает " + (left / 20 + 1) + " с" : "&aготов")
                        .highlight(i == valve);
            }

            ui.header("Игроки");
            // Every participant is listed: players who are out appear grey with their reason, the
            // rest with their vent count.
            for (Result r : results.values()) {
                ui.row(new ItemStack(Items.field_151144_bL, 1, 3), (r.out ? "&8" : "&f") + r.name)
                        .line(r.out ? "&c" + r.note : "&7стравил пар " + (int) r.score + " раз");
            }
        }
    }

    @Override
    public void cleanup() {
        // Open pressure panels are closed for online players before the base cleanup runs.
        for (EntityPlayerMP p : online())
            if (UiManager.isOpen(p, Panel.class)) UiManager.close(p);
        super.cleanup();
    }

    @Override
    public String status() {
        // Remaining time is clamped at 0 so the status never shows a negative time.
        return "давление " + (int) pressure + "% · осталось " + time(Math.max(0, limit - ticks));
    }

    /**
     * The screen opened from outside the arena has no valve, so it shows readings and no vent
     * button.
     */
    @Override
    public UiScreen screen(EntityPlayerMP player) { return new Panel(player, -1); }
}
