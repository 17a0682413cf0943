package com.drararia.dev;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Внутренний переходник пакета {@code com.drararia.dev} к {@link DevManager}.
 */
final class DevHooks {
    private DevHooks() {}
    /**
     * Package-private, so code outside the package reaches DevManager.fire only through DevEvents.
     */
    static void fire(String name, @Nullable EntityPlayerMP player, @Nullable String context) {
        DevManager.fire(name, player, context);
    }
}
