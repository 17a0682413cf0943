package com.drararia.activator;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Подписчик на срабатывание кнопок и рычагов-активаторов {@link ActivatorManager}.
 */
public interface ActivationListener {
    /**
     * @param player серверный игрок, нажавший кнопку или переключивший рычаг
     * @param name   название активатора
     */
    void onActivated(EntityPlayerMP player, String name);
}
