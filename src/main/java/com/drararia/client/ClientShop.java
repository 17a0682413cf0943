package com.drararia.client;

import com.drararia.shop.ShopList;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Каталог магазина для клиента: в одиночной игре — каталог измерения игрока, иначе — общий
 * каталог, полученный от сервера.
 */
@SideOnly(Side.CLIENT)
public final class ClientShop {

    private ClientShop() {
    }

    public static ShopList list() {
        Minecraft mc = Minecraft.func_71410_x();
        // In single player the client reads the live per-dimension catalog of the player's
        // dimension instead of the synced copy.
        if (mc.func_71387_A() && mc.field_71439_g != null) return ShopList.forDim(mc.field_71439_g.field_71093_bK);
        return ShopList.get();
    }
}
