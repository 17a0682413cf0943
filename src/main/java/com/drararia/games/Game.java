package com.drararia.games;

import com.drararia.init.ModSounds;
import com.drararia.ui.UiScreen;
import com.drararia.util.ChatUtil;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.SPacketTitle;
import net.minecraft.util.text.TextComponentString;

/**
 * Живой экземпляр матча. Каждый тик вызывается {@link #tick()};
 * результат фиксируется через {@link #finish} и {@link #out}.
 */
public abstract class Game {

    protected final GameManager.Session session;
    protected final GamePreset preset;

    /** Итоги участника. */
    public static final class Result {
        public final UUID id;
        public final String name;
        /** Место 1..n или 0, если так и не финишировал/изгнан. */
        public int place;
        /** Количество очков, если режим считает их. */
        public double score;
        public boolean out;
        /** Краткая причина исхода (рус.). */
        public String note = "";

        Result(UUID id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Итоги по uuid. Порядок — порядок игроков в сессии. */
    protected final Map<UUID, Result> results = new LinkedHashMap<>();
    /**
     * Places are handed out in finishing order starting at 1; eliminated players never consume a
     * place, so places stay contiguous among finishers.
     */
    private int nextPlace = 1;
    protected int ticks;
    protected boolean over;

    protected Game(GameManager.Session session) {
        this.session = session;
        this.preset = session.preset;
        for (UUID id : session.players) {
            results.put(id, new Result(id, PlayerUtil.nameOf(id)));
        }
    }

    /** Подготовить арену. */
    public abstract boolean prepare();

    /** Старт матча. */
    public abstract void begin();

    /** Раз в тик. Решает, когда матч кончается. */
    public abstract void tick();

    /** Игрок вышел посреди матча. По умолчанию считаем изгнанным. */
    public void leave(UUID player) {
        Result r = results.get(player);
        // Only a player still in contention is marked out; someone who already has a place keeps
        // it after leaving. An unknown id changes nothing but still triggers the end check.
        if (r != null && r.place == 0) {
            r.out = true;
            r.note = "вышел";
        }
        // Leaving can be the last pending result, so the end check runs even when nothing was
        // recorded.
        checkEnd();
    }

    /** Снять эффекты с игроков. */
    public abstract void cleanup();

    /** Строка состояния матча. */
    public abstract String status();

    /** Экран для игрока внутри арены. По умолчанию — никакой. */
    @Nullable
    public UiScreen screen(EntityPlayerMP player) {
        return null;
    }

    public boolean isOver() {
        return over;
    }

    /** Итоги в порядке игроков сессии. */
    public List<Result> results() {
        return new ArrayList<>(results.values());
    }

    /** Онлайн-участники. */
    protected List<EntityPlayerMP> online() {
        List<EntityPlayerMP> out = new ArrayList<>();
        for (UUID id : results.keySet()) {
            EntityPlayerMP p = PlayerUtil.online(id);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    /** Онлайн-участники, ещё не ставшие ни призёрами, ни выбывшими. */
    protected List<EntityPlayerMP> active() {
        List<EntityPlayerMP> out = new ArrayList<>();
        for (Result r : results.values()) {
            if (r.place == 0 && !r.out) {
                EntityPlayerMP p = PlayerUtil.online(r.id);
                if (p != null) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /** Записать финиш: следующее свободное место. */
    protected void finish(UUID id, String note) {
        Result r = results.get(id);
        // Each participant is settled once: a second finish, a finish after elimination, or an id
        // outside the session is ignored and does not consume a place.
        if (r == null || r.place != 0 || r.out) {
            return;
        }
        r.place = nextPlace++;
        r.note = note;
        EntityPlayerMP p = PlayerUtil.online(id);
        // The chat line goes to every online participant, including the finisher even if their
        // title is skipped because they are offline.
        tell("&a" + r.name + " &fзанял &e" + r.place + " место"
                + (note.isEmpty() ? "" : " &7(" + note + ")"));
        if (p != null) {
            ModSounds.play(p, ModSounds.GAME_WIN, 1, 1);
            title(p, "&a" + r.place + " место!", note.isEmpty() ? "&7Отлично" : "&7" + note);
        }
        checkEnd();
    }

    /** Изгнать участника. Место не присваиваем — он уже не в борьбе. */
    protected void out(UUID id, String note) {
        Result r = results.get(id);
        // Same once-only rule as finish: an already placed or eliminated player cannot be
        // eliminated again.
        if (r == null || r.place != 0 || r.out) {
            return;
        }
        r.out = true;
        r.note = note;
        EntityPlayerMP p = PlayerUtil.online(id);
        tell("&c" + r.name + " выбыл &7(" + note + ")");
        if (p != null) {
            ModSounds.play(p, ModSounds.GAME_LOSE, 1, 1);
            title(p, "&cВыбыл", "&7" + note);
        }
        checkEnd();
    }

    /** Все ли распределились? Тогда матч окончен. */
    protected void checkEnd() {
        // The match ends only when every participant has either a place or the out flag; with no
        // participants the loop is empty and the match ends immediately.
        for (Result r : results.values()) {
            if (r.place == 0 && !r.out) {
                return;
            }
        }
        over = true;
    }

    /**
     * Ends the match unconditionally, leaving unsettled players with place 0 and out false.
     */
    protected void end() {
        over = true;
    }

    protected void tell(String text) {
        for (EntityPlayerMP p : online()) {
            ChatUtil.send(p, text);
        }
    }

    protected void bar(String text) {
        for (EntityPlayerMP p : online()) {
            ChatUtil.actionBar(p, text);
        }
    }

    /** Заголовок на экране. Затирает прошлый. */
    public static void title(EntityPlayerMP p, String title, String sub) {
        // Timing packet first so the subtitle and title use it: 5 ticks fade in, 40 stay, 10 fade
        // out. Subtitle is sent before title because the title packet is what displays them.
        p.field_71135_a.func_147359_a(new SPacketTitle(SPacketTitle.Type.TIMES, null, 5, 40, 10));
        p.field_71135_a.func_147359_a(new SPacketTitle(SPacketTitle.Type.SUBTITLE,
                new TextComponentString(ChatUtil.color(ChatUtil.local(p, sub)))));
        p.field_71135_a.func_147359_a(new SPacketTitle(SPacketTitle.Type.TITLE,
                new TextComponentString(ChatUtil.color(ChatUtil.local(p, title)))));
    }

    protected int param(String key, int def) {
        return preset.param(key, def);
    }

    /** Время по тикам: «1:23». */
    protected static String time(int ticks) {
        // Integer division drops partial seconds; example: 1660 ticks is 83 s, shown as "1:23".
        // Negative ticks clamp to "0:00".
        int s = Math.max(0, ticks / 20);
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
