package com.drararia.subworld;

import com.drararia.DraraRia;
import com.drararia.integration.FTBPlayers;
import com.drararia.util.PlayerUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.ITextComponent;

/**
 * Команды FTB — через рефлексию. Мод работает и без FTBLib: тогда «команда» это один игрок.
 */
public final class SubworldTeams {

    private static boolean checked;
    private static Field   teamField;
    /**
     * Filled by init; if FTBLib is missing, teamField stays null and marks the whole module as
     * off.
     */
    private static Method  hasTeam, getUIDCode, getTitle, getMembers, getId, isOwner;
    private static Method  getTeamByString;

    private SubworldTeams() {}

    private static void init() {
        // The lookup runs once until reset; a failure is not retried on later calls.
        if (checked) return;
        checked = true;

        try {
            Class<?> player = Class.forName("com.feed_the_beast.ftblib.lib.data.ForgePlayer");
            Class<?> team   = Class.forName("com.feed_the_beast.ftblib.lib.data.ForgeTeam");

            teamField  = player.getField("team");
            hasTeam    = player.getMethod("hasTeam");
            getId      = player.getMethod("getId");
            getUIDCode = team.getMethod("getUIDCode");
            getTitle   = team.getMethod("getTitle");
            getMembers = team.getMethod("getMembers");
            // isOwner takes a ForgePlayer, so it is looked up with the player class as its
            // parameter type.
            isOwner    = team.getMethod("isOwner", player);

            // Команду по строке ищем через Universe.
            Class<?> universe = Class.forName("com.feed_the_beast.ftblib.lib.data.Universe");
            getTeamByString = universe.getMethod("getTeam", String.class);

        } catch (Throwable t) {
            // Нет FTBLib — команда сводится к игроку.
            teamField = null;
            // A missing method leaves the fields found before it set, but teamField null still
            // disables team lookups.
            DraraRia.LOG.debug("Команды FTBLib недоступны — локальные миры будут у каждого игрока: {}", t.toString());
        }
    }

    /** Сбросить проверку FTBLib — следующий вызов поищет классы заново. */
    public static void reset() { checked = false; }

    @Nullable
    private static Object team(UUID player) {
        init();
        // A null teamField means every player counts as having no team.
        if (teamField == null) return null;
        try {
            Object fp = FTBPlayers.get(player);
            // Players without a team resolve to null, the same as having no FTBLib at all.
            if (fp == null || !(Boolean) hasTeam.invoke(fp)) return null;
            return teamField.get(fp);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Ключ владельца мира для игрока: для общего мира — ключ крепости, команда
     * (или игрок без команды), для личного — игрок.
     */
    public static String ownerKey(UUID player, Subworld sw) {
        // In a per-player world each player owns a separate world; shared worlds prefer a crew
        // key, then the team, then the player.
        if (!sw.perPlayer()) {
            // Сначала ключ крепости из WorldCrews, иначе команда или сам игрок.
            String crew = WorldCrews.keyOf(player);
            if (crew != null) return crew;

            return baseKey(player);
        }
        return "player:" + player;
    }

    /** Общий ключ по игроку: его команда или он сам. */
    public static String baseKey(UUID player) {
        Object team = team(player);
        if (team != null) {
            // If the UID cannot be read, the player's own key is used instead.
            try { return "team:" + getUIDCode.invoke(team); } catch (Throwable ignored) {}
        }
        return "player:" + player;
    }

    /** "team:&lt;uid&gt;" игрока или null, если нет команды / FTBLib. */
    @Nullable
    public static String teamKey(UUID player) {
        Object t = team(player);
        if (t == null) return null;
        try { return "team:" + getUIDCode.invoke(t); } catch (Throwable ignored) { return null; }
    }

    public static String ownerKey(EntityPlayerMP player, Subworld sw) {
        return ownerKey(player.func_110124_au(), sw);
    }

    /** Имя владельца по ключу — для UI. */
    public static String ownerName(String ownerKey) {
        if (ownerKey.startsWith("player:")) {
            try {
                // Text after the prefix must parse as a UUID; a malformed key is returned as is.
                return PlayerUtil.nameOf(UUID.fromString(ownerKey.substring("player:".length())));
            } catch (IllegalArgumentException e) {
                return ownerKey;
            }
        }
        Object team = teamByKey(ownerKey);
        if (team != null) {
            try {
                Object title = getTitle.invoke(team);
                if (title instanceof ITextComponent) {
                    return ((ITextComponent) title).func_150260_c();
                }
            } catch (Throwable ignored) {}
        }
        // With no resolvable team title, shows the raw UID after "team:", or the key itself for
        // other prefixes.
        return ownerKey.startsWith("team:") ? "команда " + ownerKey.substring("team:".length()) : ownerKey;
    }

    /**
     * Команда по ключу. Работает только для "team:&lt;uid&gt;"; если Universe ещё нет
     * или команда не найдена — null.
     */
    @Nullable
    private static Object teamByKey(String ownerKey) {
        init();

        if (!ownerKey.startsWith("team:") || getTeamByString == null) {
            return null;
        }

        try {
            Class<?>  universe = Class.forName("com.feed_the_beast.ftblib.lib.data.Universe");
            // The Universe is fetched on every call, so a lookup made before it exists simply
            // returns null.
            Object    root     = universe.getMethod("get").invoke(null);

            if (root == null) {
                return null;
            }

            Object team = getTeamByString.invoke(root, ownerKey.substring("team:".length()));

            if (team == null) {
                return null;
            }

            // Сверяем UID найденной команды с ключом.
            Object real = getUIDCode.invoke(team);
            // The team is used only if its UID code equals the key; otherwise null is returned.
            return ownerKey.substring("team:".length()).equals(real) ? team : null;

        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Все, кто имеет доступ по ключу владельца: участники команды FTB +
     * экстра-участники крепости. Для "player:" — сам игрок (и экстра-участники).
     */
    public static List<UUID> members(String ownerKey) {
        List<UUID> out = new ArrayList<>();

        if (ownerKey.startsWith("player:")) {
            try {
                // A malformed UUID leaves the list without the owner, but extra members are still
                // added.
                out.add(UUID.fromString(ownerKey.substring("player:".length())));
            } catch (IllegalArgumentException ignored) {}

        } else {
            Object team = teamByKey(ownerKey);
            if (team != null) {
                try {
                    // If reading any member fails, the members collected so far are kept.
                    for (Object fp : (List<?>) getMembers.invoke(team)) {
                        out.add((UUID) getId.invoke(fp));
                    }
                } catch (Throwable ignored) {}
            }
        }

        // Экстра-участники крепости — поверх состава команды.
        for (UUID extra : WorldCrews.extraMembers(ownerKey)) {
            // The contains check prevents a listed member from appearing twice.
            if (!out.contains(extra)) out.add(extra);
        }

        return out;
    }

    /** ТОЛЬКО команда FTB — без экстра-участников. */
    public static List<UUID> ftbMembers(String ownerKey) {
        List<UUID> out = new ArrayList<>();

        Object team = teamByKey(ownerKey);
        if (team != null) {
            try {
                for (Object fp : (List<?>) getMembers.invoke(team)) {
                    out.add((UUID) getId.invoke(fp));
                }
            } catch (Throwable ignored) {}
        }

        return out;
    }

    /** Состоит ли игрок среди владельцев: сам владелец, экстра-участник или член команды FTB. */
    public static boolean isMember(UUID player, String ownerKey) {
        // Direct ownership and extra members are checked first; team membership costs a reflective
        // lookup.
        if (ownerKey.equals("player:" + player) || WorldCrews.isExtraMember(player, ownerKey)) return true;

        return ownerKey.startsWith("team:") && ftbMembers(ownerKey).contains(player);
    }

    /** Главарь команды (isOwner) — для дел «только лидер». */
    public static boolean isLeader(UUID player, String ownerKey) {
        // A player who owns a player key, or leads the crew, counts as leader without consulting
        // FTB.
        if (ownerKey.equals("player:" + player) || WorldCrews.isCrewLeader(player, ownerKey)) return true;

        Object team = teamByKey(ownerKey);
        if (team == null) return false;

        try {
            Object fp = FTBPlayers.get(player);
            return fp != null && (Boolean) isOwner.invoke(team, fp);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Доступен ли вообще модуль команд. */
    public static boolean available() {
        init();
        // Both the reflected classes and the FTBPlayers bridge must be present.
        return teamField != null && FTBPlayers.isAvailable();
    }
}
