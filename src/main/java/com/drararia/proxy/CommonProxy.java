package com.drararia.proxy;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPostInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

/**
 * Серверный прокси: на выделенном сервере клиентской части нет, поэтому все методы здесь
 * ничего не делают. Клиентская версия — {@link ClientProxy}.
 */
public class CommonProxy {

    /**
     * The server has nothing to set up. ClientProxy overrides these methods.
     */
    public void preInit(FMLPreInitializationEvent event) {
    }

    public void init(FMLInitializationEvent event) {
    }

    public void postInit(FMLPostInitializationEvent event) {
    }

    /** Мир клиента; на сервере его нет. */
    public World getClientWorld() {
        // Callers must expect null whenever this runs on the server.
        return null;
    }

    /** Игрок клиента; на сервере его нет. */
    public EntityPlayer getClientPlayer() {
        // Callers must expect null whenever this runs on the server.
        return null;
    }

    /** Открыть магазин на вкладке — только на клиенте. */
    public void openShopGui(int tab) {
    }

    /** Сброс клиентских состояний при отключении — только на клиенте. */
    public void onClientDisconnect() {
    }

    /** Сброс кэша обмена — только на клиенте. */
    public void openTradeGui() {
    }
}
