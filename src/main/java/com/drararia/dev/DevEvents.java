package com.drararia.dev;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Публичная точка входа для событий. Отсюда событие уходит в
 * {@link DevManager} через {@link DevHooks}.
 */
public final class DevEvents {
    private DevEvents() {}

    /**
     * A null player is passed on; DevManager.fire then starts no scripts but still signals the
     * block programs.
     */
    public static void fire(String name, @Nullable EntityPlayerMP player, @Nullable String context) {
        DevHooks.fire(name, player, context);
    }
}
