package com.drararia.util;

import com.mojang.authlib.GameProfile;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.common.UsernameCache;
import net.minecraftforge.fml.common.FMLCommonHandler;

/**
 * Поиск игроков и работа с онлайном: UUID по нику, ник по UUID,
 * выдача предметов, луч взгляда.
 */
public final class PlayerUtil {

    private PlayerUtil() {}

    /** Сервер, или null, если его нет. */
    @Nullable
    public static MinecraftServer server() {
        return FMLCommonHandler.instance().getMinecraftServerInstance();
    }

    /**
     * Returns null when there is no server, for example during startup or on a bare client, and
     * also for a null UUID.
     */
    @Nullable
    public static EntityPlayerMP online(@Nullable UUID uuid) {
        MinecraftServer s = server();
        return (s == null || uuid == null) ? null : s.func_184103_al().func_177451_a(uuid);
    }

    @Nullable
    public static EntityPlayerMP online(String name) {
        MinecraftServer s = server();
        // Returns null for a null or empty name without touching the player list. The match itself
        // is done by the server's player list.
        return (s == null || name == null || name.isEmpty()) ? null : s.func_184103_al().func_152612_a(name);
    }

    /**
     * UUID игрока по нику для <b>уже зашедшего на сервер</b>: онлайн + кэш имён Forge
     * ({@link UsernameCache}). Вернёт null, если игрок в кэше не найден.
     */
    @Nullable
    public static UUID knownUuid(String name) {
        if (name == null || name.isEmpty()) return null;
        // Online players are checked first, so a player who is currently connected resolves even
        // if the name cache is stale.
        EntityPlayerMP online = online(name);
        if (online != null) return online.func_110124_au();
        try {
            // The username cache is scanned linearly and compared case-insensitively. If several
            // UUIDs share a name, which one is returned depends on the map's iteration order.
            for (Map.Entry<UUID, String> e : UsernameCache.getMap().entrySet()) {
                if (name.equalsIgnoreCase(e.getValue())) return e.getKey();
            }
        } catch (Throwable ignore) {
            // кэш недоступен — вернём null
        }
        return null;
    }

    /**
     * UUID по нику. Идём от быстрого к дорогому: онлайн → кэш имён Forge {@link #knownUuid}
     * → и лишь если локально не нашлось — кэш профилей сервера.
     */
    @Nullable
    public static UUID uuidOf(String name) {
        UUID known = knownUuid(name);
        if (known != null) return known;
        MinecraftServer s = server();
        if (s == null) return null;
        try {
            // The server's profile cache is only reached after both local lookups fail. Any
            // exception here is treated as "not found".
            GameProfile p = s.func_152358_ax().func_152655_a(name);
            return p == null ? null : p.getId();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Имя игрока по UUID. Сначала онлайн (актуальный ник), потом кэш
     * профилей, потом короткий UUID — чтобы в UI хоть что-то было.
     */
    public static String nameOf(@Nullable UUID uuid) {
        if (uuid == null) return "?";
        EntityPlayerMP online = online(uuid);
        // The online name wins over cached profiles because it reflects the current nick.
        if (online != null) return online.func_70005_c_();
        MinecraftServer s = server();
        if (s != null) {
            try {
                GameProfile p = s.func_152358_ax().func_152652_a(uuid);
                if (p != null && p.getName() != null) return p.getName();
            } catch (Exception ignore) {}
        }
        // The last fallback is the first 8 hex characters of the UUID, so the UI always gets a
        // non-null, non-empty label.
        return uuid.toString().substring(0, 8);
    }

    /** Выдать предмет игроку в инвентарь, иначе выбросить под ноги. */
    public static void giveOrDrop(EntityPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.func_190926_b()) return;
        // Only a copy is given, so the caller's stack is never changed. addItemStackToInventory
        // shrinks the copy, and whatever is left after a partial add is dropped.
        ItemStack copy = stack.func_77946_l();
        boolean added = player.field_71071_by.func_70441_a(copy);
        if (!added && !copy.func_190926_b()) {
            player.func_71019_a(copy, false);
        }
        // This syncs the container so the client sees the inventory change right away.
        player.field_71069_bz.func_75142_b();
    }

    /** Блок, на который смотрит игрок, или null в радиусе reach. */
    @Nullable
    public static BlockPos lookingAt(EntityPlayerMP player, double reach) {
        if (player == null) return null;
        Vec3d eye = player.func_174824_e(1.0F);
        Vec3d look = player.func_70040_Z();
        // The ray runs from the eye along the unit look vector for reach blocks. With reach 5 and
        // looking straight ahead on x, end = eye + (5, 0, 0).
        Vec3d end = eye.func_72441_c(
                look.field_72450_a * reach, look.field_72448_b * reach, look.field_72449_c * reach);
        RayTraceResult r = player.field_70170_p.func_147447_a(eye, end, false, false, false);
        if (r != null && r.field_72313_a == RayTraceResult.Type.BLOCK) {
            return r.func_178782_a();
        }
        return null;
    }

    /** Список всех онлайн-игроков сервера. */
    public static List<EntityPlayerMP> allOnline() {
        MinecraftServer s = server();
        if (s == null) return Collections.emptyList();
        // This returns the server's own live list rather than a copy.
        return s.func_184103_al().func_181057_v();
    }
}
