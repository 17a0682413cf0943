package com.drararia.world;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.util.PlayerUtil;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.SPacketWorldBorder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldServerMulti;
import net.minecraft.world.border.IBorderListener;
import net.minecraft.world.border.WorldBorder;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/**
 * Границы мира — своя граница на каждый мир.
 *
 * <p>В режиме «раздельных границ» каждый мир, кроме оверворлда и наших подмиров, получает
 * собственную границу: она отвязывается от оверворлда, сохраняется в настройках мира и
 * рассылается игрокам этого мира при каждом изменении.
 */
public final class WorldBorders {

    private WorldBorders() {}

    /** Включено ли разделение границ. */
    public static boolean separate() {
        return EcoConfig.worldsSeparateBorders;
    }

    /** Поле {@code borderListener} у {@link WorldServerMulti}, найденное рефлексией. */
    private static Field multiListener;

    // -------- отвязка от оверворлда --------

    /**
     * {@link WorldServerMulti} держит слушателя на границе оверворлда, который копирует
     * её изменения в границу измерения. Снимаем этого слушателя с оверворлда, чтобы
     * граница измерения жила сама по себе.
     */
    public static void unlink(World world) {
        if (!(world instanceof WorldServerMulti)) return;
        World overworld = DimensionManager.getWorld(0);
        if (overworld == null) return;
        try {
            // The field lookup is cached after the first success. A failed lookup leaves it null,
            // so the next call tries again.
            if (multiListener == null)
                multiListener = ObfuscationReflectionHelper.findField(WorldServerMulti.class, "borderListener");
            IBorderListener listener = (IBorderListener) multiListener.get(world);
            // Removing the listener from the overworld border stops overworld size and center
            // changes from being copied into this dimension.
            if (listener != null) overworld.func_175723_af().removeListener(listener);
        } catch (Throwable t) {
            DraraRia.LOG.warn("Не удалось отвязать барьер измерения {} от основного мира: {}",
                    world.field_73011_w.getDimension(), t.toString());
        }
    }

    // -------- наложение границы --------

    /** Применить сохранённую границу мира к загрузившемуся миру. */
    public static void onLoad(WorldServer world) {
        int dim = world.field_73011_w.getDimension();
        // The overworld and our own subworlds are never handled here. Subworld borders are kept
        // through rememberSubworld instead.
        if (dim == 0 || SubworldRegistry.isOurs(dim)) return;
        if (!separate()) return;
        // The vanilla worlds load before serverStarting has loaded the settings: ServerServices
        // then calls this again for them.
        if (com.drararia.server.ServerServices.server() == null) return;
        // Unlink first, so applying the saved data below is not overwritten by a later copy from
        // the overworld.
        unlink(world);
        WorldSettings.Settings s = WorldSettings.peek(dim);
        WorldBorder border = world.func_175723_af();
        // The saved border is applied before hook, so applying it does not trigger remember and
        // mark settings dirty for no reason.
        if (s != null && s.border != null) applyData(border, s.border);
        hook(world);
    }

    /** Поставить слушателя один раз: любое движение границы мира — в память и всем. */
    public static void hook(WorldServer world) {
        WorldBorder border = world.func_175723_af();
        // The set is keyed by the border object, so reloading the same world does not stack
        // duplicate listeners. Weak keys let unloaded worlds' borders be collected.
        if (HOOKED.contains(border)) return;
        HOOKED.add(border);
        final int dim = world.field_73011_w.getDimension();
        border.func_177737_a(new IBorderListener() {
            @Override public void func_177694_a(WorldBorder b, double newSize) { broadcast(world, new SPacketWorldBorder(b, SPacketWorldBorder.Action.SET_SIZE)); remember(dim, b); }
            @Override public void func_177692_a(WorldBorder b, double oldSize, double newSize, long time) { broadcast(world, new SPacketWorldBorder(b, SPacketWorldBorder.Action.LERP_SIZE)); remember(dim, b); }
            @Override public void func_177693_a(WorldBorder b, double x, double z) { broadcast(world, new SPacketWorldBorder(b, SPacketWorldBorder.Action.SET_CENTER)); remember(dim, b); }
            @Override public void func_177691_a(WorldBorder b, int warningTime) { broadcast(world, new SPacketWorldBorder(b, SPacketWorldBorder.Action.SET_WARNING_TIME)); remember(dim, b); }
            @Override public void func_177690_b(WorldBorder b, int warningBlocks) { broadcast(world, new SPacketWorldBorder(b, SPacketWorldBorder.Action.SET_WARNING_BLOCKS)); remember(dim, b); }
            // Damage and buffer changes are only saved, with no packet sent, because
            // SPacketWorldBorder has no action for them.
            @Override public void func_177696_b(WorldBorder b, double damagePerBlock) { remember(dim, b); }
            @Override public void func_177695_c(WorldBorder b, double diameter) { remember(dim, b); }
        });
    }

    /** Разослать пакет границы всем игрокам этого мира. */
    private static void broadcast(WorldServer world, net.minecraft.network.Packet<?> packet) {
        for (EntityPlayer p : world.field_73010_i)
            if (p instanceof EntityPlayerMP && ((EntityPlayerMP) p).field_71135_a != null)
                ((EntityPlayerMP) p).field_71135_a.func_147359_a(packet);
    }

    /**
     * Built on a WeakHashMap and not synchronized, so it should only be touched from the server
     * thread.
     */
    private static final Set<WorldBorder> HOOKED = Collections.newSetFromMap(new WeakHashMap<>());

    /** Запомнить текущую границу. */
    private static void remember(int dim, WorldBorder b) {
        // Repeats the onLoad filter, so hook called directly on the overworld or a subworld never
        // writes WorldSettings.
        if (dim == 0 || SubworldRegistry.isOurs(dim)) return;
        // Unlike peek, get is expected to create the settings entry, so a moving border persists
        // even for a world without settings.
        WorldSettings.Settings s = WorldSettings.get(dim);
        if (s.border == null) s.border = new WorldSettings.BorderData();
        s.border.centerX = b.func_177731_f();
        s.border.centerZ = b.func_177721_g();
        s.border.size = b.func_177751_j();
        s.border.damage = b.func_177727_n();
        s.border.buffer = b.func_177742_m();
        s.border.warningTime = b.func_177740_p();
        s.border.warningDistance = b.func_177748_q();
        WorldSettings.markDirty();
    }

    public static void applyData(WorldBorder border, WorldSettings.BorderData d) {
        border.func_177739_c(d.centerX, d.centerZ);
        border.func_177744_c(d.damage);
        border.func_177724_b(d.buffer);
        border.func_177723_b(d.warningTime);
        border.func_177747_c(d.warningDistance);
        // Size is set last and clamped to [1, 60,000,000]. A saved 0 becomes 1, and 1e9 becomes
        // 6e7.
        border.func_177750_a(Math.max(1.0, Math.min(60_000_000.0, d.size)));
    }

    // -------- показ игроку --------

    /**
     * Дать игроку текущее состояние границы его мира — пакетом INITIALIZE целиком.
     * Граница берётся у мира, в котором игрок стоит.
     */
    public static void send(EntityPlayerMP player) {
        if (player.field_71135_a == null) return;
        // INITIALIZE sends center, size, lerp and warnings in one packet, so the client has the
        // full state even after switching worlds.
        player.field_71135_a.func_147359_a(
                new SPacketWorldBorder(player.func_71121_q().func_175723_af(), SPacketWorldBorder.Action.INITIALIZE));
    }

    /** Своя ли граница у измерения: у наших подмиров всегда, у прочих — при раздельных границах. */
    public static boolean ownBorder(int dim) {
        // The overworld border is the vanilla one that clients already get, so it never needs
        // resending.
        if (dim == 0) return false;
        return SubworldRegistry.isOurs(dim) || separate();
    }

    public static void resendAll() {
        MinecraftServer server = PlayerUtil.server();
        if (server == null) return;
        for (EntityPlayerMP p : server.func_184103_al().func_181057_v())
            if (ownBorder(p.field_71093_bK)) send(p);
    }

    /** Радиус 0 — сбросить границу мира в ширину по умолчанию. */
    public static void setRadius(WorldServer world, double centerX, double centerZ, int radius) {
        WorldBorder b = world.func_175723_af();
        b.func_177739_c(centerX, centerZ);
        // A radius of 0 or less resets to 6E07, the vanilla default width. A radius of 500 gives a
        // diameter of 1000.
        b.func_177750_a(radius <= 0 ? 6E07 : radius * 2.0);
        int dim = world.field_73011_w.getDimension();
        // Overworld players already get vanilla border packets. Other worlds need an explicit
        // resend, because those clients otherwise show the overworld border.
        if (dim != 0)
            for (EntityPlayer p : world.field_73010_i)
                if (p instanceof EntityPlayerMP) send((EntityPlayerMP) p);
    }

    /** При смене радиуса у подмира — тот самый радиус и есть {@code border} в его карточке. */
    public static void rememberSubworld(int dim, WorldBorder b) {
        SubworldDim d = SubworldRegistry.dim(dim);
        // Only instance subworlds keep a radius in their card. Any other dim, or one not in the
        // registry, is ignored.
        if (d == null || !d.isInstance()) return;
        double size = b.func_177751_j();
        // Очень большая граница считается «без ограничения» — радиус 0.
        int radius = size >= 2.9E07
                ? 0
                : (int) Math.round(size / 2.0);
        // The registry is marked dirty only on a real change, so repeated events with the same
        // size do not cause saves.
        if (radius != d.border) {
            d.border = radius;
            SubworldRegistry.markDirty();
        }
    }
}
