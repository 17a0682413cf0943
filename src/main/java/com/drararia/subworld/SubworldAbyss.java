/*
 * Detects players who fall below a dimension's abyss threshold and sends them back to spawn with
 * effects and an error screen. tickPlayer resolves the settings through abyssFor, tests the
 * threshold and a per-UUID cooldown in the shared COOLDOWN map, then calls trigger. trigger sends
 * particle packets, teleports, plays a sound and calls show to send the screen data. onOk clears
 * the cooldown early, and forget drops a player's entry. rescueItems and captureDrops move
 * players' fallen or death-dropped items into GlitchStorage.
 */
package com.drararia.subworld;

import com.drararia.extra.ExtraConfig;
import com.drararia.extra.ExtraEvents;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketGlitchFx;
import com.drararia.network.packet.PacketSubworldClient;
import com.drararia.region.RegionManager;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldSettings;
import com.drararia.world.WorldTeleport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.SoundEvents;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.SoundCategory;
import net.minecraft.world.WorldServer;

/**
 * Пропасть подмиров: падение ниже порога возвращает игрока на спавн
 * и показывает аварийный экран.
 */
public final class SubworldAbyss {
    /** нижняя граница порога пропасти */
    private static final int VANILLA_VOID = -60;

    /**
     * Maps a player UUID to the time in milliseconds until which triggering is skipped. Entries
     * are removed only by onOk and forget.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();

    private SubworldAbyss() {}

    /** Порог эффекта: заданный Y, но не ниже нижней границы. */
    private static int threshold(Subworld.Abyss a) {
        // Example: y = -16 stays -16, while y = -200 becomes -60.
        return Math.max(a.y, VANILLA_VOID);
    }

    /** Пропасть в измерении: подмир, иначе WorldSettings. */
    @Nullable
    public static Subworld.Abyss abyssFor(int dim) {
        // Subworld settings take priority over WorldSettings; null means the dimension has no
        // abyss.
        Subworld sw = SubworldRegistry.subworldOf(dim);
        if (sw != null) return sw.abyss;
        WorldSettings.Settings s = WorldSettings.peek(dim);
        return s == null ? null : s.abyss;
    }

    /** Проверка падения игрока в пропасть подмира (тик-событие). */
    public static void tickPlayer(EntityPlayerMP player) {
        Subworld.Abyss a = abyssFor(player.field_71093_bK);
        // Spectators and disabled settings are skipped.
        if (a == null || !a.enabled || player.func_175149_v()) return;
        // The comparison is strict, so a player exactly at the threshold is not affected.
        if (player.field_70163_u >= threshold(a)) return;

        Long until = COOLDOWN.get(player.func_110124_au());
        long now = System.currentTimeMillis();
        if (until != null && now < until) return;
        // A fall at t=0 triggers, and further ticks below the threshold are ignored until t=1500
        // ms.
        COOLDOWN.put(player.func_110124_au(), now + 1500L);

        trigger(player);
    }

    /** Эффект падения: бросок в спавн + аварийный экран. */
    public static void trigger(EntityPlayerMP player) {
        // Settings are resolved again, so trigger can also be called directly. It does not check
        // enabled, only whether settings exist.
        Subworld.Abyss a = abyssFor(player.field_71093_bK);
        if (a == null) return;
        WorldServer world = player.func_71121_q();
        double fx = player.field_70165_t, fz = player.field_70161_v;

        if (a.particles) {
            // The first burst is at the fall point, with Y raised to at least -8: a fall at -40
            // shows the burst at -8.
            burst(world, 0, fx, Math.max(player.field_70163_u, -8), fz, a.distort, player);
        }

        WorldTeleport.Target t = SubworldTeleport.spawnTarget(player, world);

        // suppress is called before teleport so it already applies when the player arrives.
        RegionManager.suppress(player, 1_500L);
        WorldTeleport.teleport(player, t);
        // Fall distance is reset and burning is stopped after the teleport, so the landing does
        // not carry over fall damage.
        player.field_70143_R = 0;
        player.func_70066_B();

        world.func_184148_a(null, player.field_70165_t, player.field_70163_u, player.field_70161_v,
                SoundEvents.field_187534_aX, SoundCategory.PLAYERS, 1, 0.5F);

        // Arrival protection is removed unless the config keeps it for abyss returns.
        if (!ExtraConfig.arrivalProtectAbyss) ExtraEvents.unprotect(player);

        // The second burst, kind 1, is at the new position and carries the faller's entity id.
        if (a.particles) {
            burst(world, 1, player.field_70165_t, player.field_70163_u, player.field_70161_v,
                    a.distort, player);
        }

        show(player, a);
    }

    /**
     * Sends one packet to each player within 64 blocks, comparing squared distance against 4096.
     * The faller's own packet is flagged. The entity id is set only for kind 1 with a faller, and
     * is -1 otherwise.
     */
    private static void burst(WorldServer world, int kind, double x, double y, double z, boolean distort,
                              EntityPlayerMP faller) {
        for (net.minecraft.entity.player.EntityPlayer p : world.field_73010_i) {
            if (!(p instanceof EntityPlayerMP) || p.func_70092_e(x, y, z) > 64 * 64) continue;
            PacketGlitchFx fx = new PacketGlitchFx(kind, x, y, z, distort, p == faller);
            fx.entity = kind == 1 && faller != null ? faller.func_145782_y() : -1;
            PacketHandler.sendTo(fx, (EntityPlayerMP) p);
        }
    }

    /** Аварийный экран с языковыми вариантами. */
    public static void show(EntityPlayerMP player, Subworld sw) {
        show(player, sw.abyss);
    }

    /**
     * Only the screen settings and all language texts are packed; particles and distort travel
     * through burst instead.
     */
    public static void show(EntityPlayerMP player, Subworld.Abyss a) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74757_a("wait", a.waitForOk);
        tag.func_74768_a("fade", a.fadeSeconds);
        tag.func_74768_a("effect", a.effectSeconds);
        tag.func_74757_a("shader", a.shader);
        tag.func_74757_a("overlay", a.overlay);
        NBTTagList texts = new NBTTagList();
        for (Subworld.LangText t : a.texts) {
            NBTTagCompound e = new NBTTagCompound();
            e.func_74778_a("lang", t.lang);
            e.func_74778_a("title", t.title);
            e.func_74778_a("text", t.text);
            e.func_74778_a("button", t.button);
            texts.func_74742_a(e);
        }
        tag.func_74782_a("texts", texts);

        // закрываем открытый контейнер перед показом экрана
        if (player.field_71070_bA != player.field_71069_bz) player.func_71053_j();
        PacketHandler.sendTo(new PacketSubworldClient(1, tag), player);
    }

    /** Закрытие аварийного экрана игроком: пропасть снова срабатывает. */
    public static void onOk(EntityPlayerMP player) {
        COOLDOWN.remove(player.func_110124_au());
    }

    /**
     * Without this call the player's cooldown entry stays in the map.
     */
    public static void forget(UUID player) {
        COOLDOWN.remove(player);
    }

    /** Сбор вывалившихся ниже порога предметов игроков в глич-хранилище. */
    public static void rescueItems(WorldServer world, SubworldDim d, Subworld sw) {
        // An enabled abyss uses max(threshold, 0), and a disabled one uses 0. So items below Y 0
        // are collected either way; a threshold of -16 also gives 0.
        int limit = sw.abyss.enabled ? Math.max(threshold(sw.abyss), 0) : 0;
        // Candidates are gathered first, so the loop over the world's entity list stays separate
        // from the storage and removal calls.
        List<EntityItem> fallen = new ArrayList<>();
        for (Entity e : world.field_72996_f) {
            if (e instanceof EntityItem && !e.field_70128_L && e.field_70163_u < limit) {
                fallen.add((EntityItem) e);
            }
        }
        for (EntityItem item : fallen) {
            ItemStack stack = item.func_92059_d();
            if (stack.func_190926_b()) continue;
            String thrower = item.func_145800_j();
            // Items with no thrower, or whose thrower is not online, stay in the world.
            if (thrower == null || thrower.isEmpty()) continue;
            EntityPlayerMP owner = PlayerUtil.online(thrower);
            if (owner == null) continue;
            GlitchStorage.add("player:" + owner.func_110124_au(), "void",
                    stack, sw.name);
            // The entity is removed only after the stack has been stored.
            item.func_70106_y();
        }
    }

    /** Дроп при смерти в глич-подмире уходит в глич-хранилище. */
    public static boolean captureDrops(EntityPlayer player, List<EntityItem> drops) {
        // Returns true and empties the list when it has taken the drops; otherwise, for an unknown
        // or non-glitch dimension or no drops, the list is left untouched.
        Subworld sw = SubworldRegistry.subworldOf(player.field_71093_bK);
        if (sw == null || !sw.glitch || drops.isEmpty()) return false;
        for (EntityItem item : drops) {
            GlitchStorage.add("player:" + player.func_110124_au(), "death",
                    item.func_92059_d(), sw.name);
        }
        drops.clear();
        return true;
    }
}
