/*
 * Creates the mod's four key bindings under one category and registers them with Forge, keeping
 * them in static fields that the key input handler polls. The fields stay null until register()
 * runs.
 */
package com.drararia.client;

import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;

/**
 * Горячие клавиши мода: аукцион, торговля, миры и клиентские настройки.
 */
@SideOnly(Side.CLIENT)
public final class KeyBindings {

    public static KeyBinding openShop;
    public static KeyBinding openTrade;
    public static KeyBinding openWorlds;
    /**
     * Открывает окно клиентских настроек поверх текущего экрана
     * (см. {@link GuiClientSettings}).
     */
    public static KeyBinding openSettings;

    private KeyBindings() {
    }

    public static void register() {
        // Auction defaults to K and trade to J; worlds and settings start unbound and need to be
        // set by the player.
        openShop = new KeyBinding("key.drararia.shop", Keyboard.KEY_K, "key.categories.drararia");
        ClientRegistry.registerKeyBinding(openShop);
        openTrade = new KeyBinding("key.drararia.trade", Keyboard.KEY_J, "key.categories.drararia");
        ClientRegistry.registerKeyBinding(openTrade);
        openWorlds = new KeyBinding("key.drararia.worlds", Keyboard.KEY_NONE, "key.categories.drararia");
        ClientRegistry.registerKeyBinding(openWorlds);
        openSettings = new KeyBinding("key.drararia.settings", Keyboard.KEY_NONE, "key.categories.drararia");
        ClientRegistry.registerKeyBinding(openSettings);
    }
}
