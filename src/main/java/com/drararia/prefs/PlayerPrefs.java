/*
 * Keeps each player's latest client preference packet in a static in-memory map keyed by UUID, and
 * answers questions about it: whether a player accepts trade, money or invite requests from a
 * given sender, whether computers and flashes are on, and which locale to use. set stores or
 * replaces an entry and forget removes it. A player with no stored entry gets permissive defaults:
 * accepts everything, computers and flashes on, no locale.
 */
package com.drararia.prefs;

import com.drararia.network.packet.PacketClientPrefs;
import com.drararia.subworld.WorldCrews;
import com.drararia.util.Perms;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;

public final class PlayerPrefs {

    private PlayerPrefs() {}

    public enum Kind { TRADE, MONEY, INVITE }

    private static final Map<UUID, PacketClientPrefs> PREFS = new HashMap<>();

    public static void set(EntityPlayerMP p, PacketClientPrefs pkt) { PREFS.put(p.func_110124_au(), pkt); }

    public static void forget(UUID id) { PREFS.remove(id); }

    @Nullable public static PacketClientPrefs get(UUID id) { return PREFS.get(id); }

    /**
     * The request is accepted when the receiver has no stored prefs, when the sender is null, or
     * when the sender is an admin. Otherwise the mode string for the kind decides: "none" refuses,
     * "team" needs a shared crew key, and any other value, including null, accepts.
     */
    public static boolean accepts(UUID to, @Nullable EntityPlayerMP from, Kind kind) {
        PacketClientPrefs p = PREFS.get(to);
        if (p == null || from == null) return true;
        if (Perms.isAdmin(from)) return true;
        String mode = kind == Kind.TRADE ? p.trade : kind == Kind.MONEY ? p.money : p.invites;
        if ("none".equals(mode)) return false;
        if ("team".equals(mode)) return sameTeam(to, from.func_110124_au());
        return true;
    }

    public static boolean computers(UUID id) {
        PacketClientPrefs p = PREFS.get(id);
        return p == null || p.computers;
    }

    @Nullable public static String locale(UUID id) {
        PacketClientPrefs p = PREFS.get(id);
        // An empty or null lang counts as unset, so callers only ever get a non-empty string or
        // null.
        return p == null || p.lang == null || p.lang.isEmpty() ? null : p.lang;
    }

    public static boolean flashes(UUID id) {
        PacketClientPrefs p = PREFS.get(id);
        return p == null || p.flashes;
    }

    /**
     * Two players with no crew key (both null) do not count as teammates. Any exception from
     * WorldCrews is treated as "not the same team".
     */
    private static boolean sameTeam(UUID a, UUID b) {
        try {
            String ka = WorldCrews.keyOf(a);
            return ka != null && ka.equals(WorldCrews.keyOf(b));
        } catch (Throwable t) { return false; }
    }

    /**
     * The returned line begins with the "&c" colour code and names the refused kind in Russian.
     */
    public static String refusal(String name, Kind kind) {
        String what = kind == Kind.TRADE ? "обмен" : kind == Kind.MONEY ? "денежные запросы" : "приглашения";
        return "&c" + name + " не принимает " + what + " (клиентские настройки игрока).";
    }
}
