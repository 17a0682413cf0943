/*
 * Declares the mod's sound events and plays them. Each constant is built through make, which also
 * records it in a shared list. register then hands that whole list to Forge's SoundEvent registry
 * when the event fires. The list is filled during class initialization, so it is complete before
 * any registry event reaches register. play and playAt are independent helpers that take an
 * already created SoundEvent.
 */
package com.drararia.init;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.SPacketSoundEffect;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.world.World;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Регистрация звуков мода. {@link #play} отправляет звук только одному
 * игроку через {@link SPacketSoundEffect}, {@link #playAt} проигрывает
 * звук в точке мира.
 */
@Mod.EventBusSubscriber(modid = "drararia")
public final class ModSounds {
    private ModSounds() {}

    /**
     * Must stay declared above the constants. Static initializers run in textual order, so make
     * would otherwise add to a null list and throw while the class loads.
     */
    private static final List<SoundEvent> ALL = new ArrayList<SoundEvent>();

    // ── Портал ───────────────────────────────────────────────────────
    public static final SoundEvent PORTAL_HUM     = make("portal.hum");
    public static final SoundEvent PORTAL_WHOOSH  = make("portal.whoosh");
    public static final SoundEvent PORTAL_RELEASE = make("portal.release");
    /** Эмбиент монолита. */
    public static final SoundEvent MONOLITH_HUM   = make("portal.monolith");
    /** Падение в пропасть. */
    public static final SoundEvent ABYSS_FALL     = make("abyss.fall");

    // ── Интерфейс ────────────────────────────────────────────────────
    public static final SoundEvent UI_CLICK       = make("ui.click");
    public static final SoundEvent UI_OPEN        = make("ui.open");
    public static final SoundEvent UI_TOAST       = make("ui.toast");
    public static final SoundEvent COIN           = make("ui.coin");

    // ── Игровой режим ────────────────────────────────────────────────
    public static final SoundEvent GAME_COUNTDOWN = make("game.countdown");
    public static final SoundEvent GAME_START     = make("game.start");
    public static final SoundEvent GAME_WIN       = make("game.win");
    public static final SoundEvent GAME_LOSE      = make("game.lose");

    // ── Survival ─────────────────────────────────────────────────────
    public static final SoundEvent GAME_CHECKPOINT = make("game.checkpoint");
    public static final SoundEvent TRAP            = make("game.trap");
    public static final SoundEvent PRESSURE_ALARM  = make("game.alarm");
    public static final SoundEvent STEAM_LEAK      = make("game.steam");
    public static final SoundEvent VALVE           = make("game.valve");
    public static final SoundEvent CHASER          = make("game.chaser");
    public static final SoundEvent HEARTBEAT       = make("game.heartbeat");

    /**
     * Every sound constant goes through here, so register() picks it up. The registry name equals
     * the event's location "drararia:<path>", e.g. "drararia:game.trap".
     */
    private static SoundEvent make(String path) {
        // Every sound shares the "drararia" namespace; only the path differs, e.g. "game.trap"
        // gives "drararia:game.trap".
        ResourceLocation loc = new ResourceLocation("drararia", path);
        SoundEvent ev = new SoundEvent(loc);
        // The registry name is set to the same location as the event itself. Forge needs a
        // registry name on each entry before it will register it.
        ev.setRegistryName(loc);
        // Recording here is the only way a constant reaches register. A SoundEvent built without
        // make is never registered.
        ALL.add(ev);
        return ev;
    }

    @SubscribeEvent
    public static void register(RegistryEvent.Register<SoundEvent> e) {
        // Registers the sounds in the order they were made, each exactly once, because make adds
        // each constant to the list once.
        for (SoundEvent s : ALL) e.getRegistry().register(s);
    }

    /**
     * Звук только выбранному игроку, громкость и питч персональные.
     */
    public static void play(EntityPlayerMP player, SoundEvent ev, float volume, float pitch) {
        // Returns silently when the player or its field_71135_a is null, so callers need no check
        // of their own.
        if (player == null || player.field_71135_a == null) return;
        // The player's three coordinate fields fill the packet's x, y and z. The sound is
        // therefore placed at that player's current position, using the given volume and pitch
        // unchanged.
        player.field_71135_a.func_147359_a(new SPacketSoundEffect(ev, SoundCategory.PLAYERS,
                player.field_70165_t, player.field_70163_u, player.field_70161_v, volume, pitch));
    }

    /** Звук в точке мира. */
    public static void playAt(World world,
                              double x, double y, double z, SoundEvent ev, float volume, float pitch) {
        // Uses the same PLAYERS category as play, so both helpers report their sounds under one
        // category.
        world.func_184148_a(null, x, y, z, ev, SoundCategory.PLAYERS, volume, pitch);
    }
}
