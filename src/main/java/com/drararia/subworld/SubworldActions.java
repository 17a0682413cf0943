/*
 * Dispatches client action codes: 0 opens the worlds menu, 1 acknowledges the abyss screen and
 * clears the cooldown, 2 opens the shop named by arg, and any other code is ignored.
 */
package com.drararia.subworld;

import com.drararia.shop.ShopScreen;
import com.drararia.subworld.menu.WorldsScreen;

import net.minecraft.entity.player.EntityPlayerMP;

/** Обработчик действий, присланных клиентом. */
public final class SubworldActions {
    private SubworldActions() {}

    public static void handle(EntityPlayerMP player, int action, String arg) {
        switch (action) {
            case 0:
                WorldsScreen.open(player);
                break;
            case 1:
                SubworldAbyss.onOk(player);
                break;
            case 2:
                ShopScreen.open(player, arg);
                break;
            default:
                break;
        }
    }
}
