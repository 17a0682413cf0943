/*
 * Registers inventory models for a fixed list of the mod's blocks and tools when the model
 * registry event fires; each block is handled through its item form, and each item gets one model
 * at metadata 0 named after its registry name with the "inventory" variant.
 */
package com.drararia.client;

import com.drararia.init.ModRegistry;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.item.Item;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Регистрирует инвентарные модели предметов и блоков мода. Блоки регистрируются через их
 * предметы. Подключается через {@code @EventBusSubscriber}.
 */
@Mod.EventBusSubscriber(modid = "drararia", value = Side.CLIENT)
public final class ClientModelRegistry {

    private ClientModelRegistry() {
    }

    /**
     * Found by the Forge event bus through the class annotation, on the client side only.
     */
    @SubscribeEvent
    public static void registerModels(ModelRegistryEvent event) {
        // блоки
        registerBlock(ModRegistry.MARKET);
        registerBlock(ModRegistry.VENDOR);
        registerBlock(ModRegistry.VENDING);
        // инструменты
        registerItem(ModRegistry.ZONE_WAND_DANGER);
        registerItem(ModRegistry.ZONE_WAND);
        registerItem(ModRegistry.ACTIVATOR_WAND);
        registerItem(ModRegistry.TRIGGER_WAND);
        registerItem(ModRegistry.PORTAL_WAND);
        registerItem(ModRegistry.FILL_WAND);
        registerItem(ModRegistry.PERMIT_WAND);
        // разметка мира
        registerBlock(ModRegistry.ROLE_BARRIER);
        registerBlock(ModRegistry.CHECKPOINT);
        registerBlock(ModRegistry.LOOT_CHEST);
        registerBlock(ModRegistry.PLAYER_SENSOR);
        // глитч
        registerBlock(ModRegistry.GLITCH_CHEST);
        registerItem(ModRegistry.GLITCH_SELECT);
    }

    private static void registerBlock(Block block) {
        // A block is handled through its item; what that item is for a block without one is left
        // to registerItem's check.
        registerItem(Item.func_150898_a(block));
    }

    private static void registerItem(Item item) {
        // A null item or one without a registry name is skipped with no log, so its inventory
        // model stays unset.
        if (item != null && item.getRegistryName() != null) {
            ModelLoader.setCustomModelResourceLocation(item, 0,
                    new ModelResourceLocation(item.getRegistryName(), "inventory"));
        }
    }
}
