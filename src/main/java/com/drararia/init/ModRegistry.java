/*
 * Creates every block and tool item of the mod once, as public static constants, and hands them to
 * Forge when its registry events fire. registerBlocks registers the blocks and binds each tile
 * entity class to its saved id. registerItems then registers an item block wrapping each of the
 * eight blocks, plus the eight tool items. Forge raises the Block registry event before the Item
 * one, so every block is already registered when its item block is. Other code, such as the
 * creative tab in ModTabs, reads these same instances.
 */
package com.drararia.init;

import com.drararia.block.BlockCheckpoint;
import com.drararia.block.BlockGlitchChest;
import com.drararia.block.BlockLootChest;
import com.drararia.block.BlockMarket;
import com.drararia.block.BlockPlayerSensor;
import com.drararia.block.BlockRoleBarrier;
import com.drararia.block.BlockVending;
import com.drararia.block.BlockVendor;
import com.drararia.block.ItemBlockNamed;
import com.drararia.block.ItemBlockVending;
import com.drararia.item.ItemActivatorWand;
import com.drararia.item.ItemFillWand;
import com.drararia.item.ItemGlitchSelect;
import com.drararia.item.ItemPermitWand;
import com.drararia.item.ItemRegionWand;
import com.drararia.item.ItemZoneWand;
import com.drararia.tile.TileCheckpoint;
import com.drararia.tile.TileGlitchChest;
import com.drararia.tile.TileLootChest;
import com.drararia.tile.TileMarket;
import com.drararia.tile.TilePlayerSensor;
import com.drararia.tile.TileRoleBarrier;
import com.drararia.tile.TileVending;
import com.drararia.tile.TileVendor;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.registry.GameRegistry;

/**
 * Единый реестр блоков, предметов и тайлов мода, включая инструменты
 * картостроителя.
 */
@Mod.EventBusSubscriber(modid = "drararia")
public final class ModRegistry {

    // world
    public static final BlockMarket MARKET = new BlockMarket();
    public static final BlockVendor VENDOR = new BlockVendor();
    public static final BlockVending VENDING = new BlockVending();

    // survival
    public static final BlockRoleBarrier   ROLE_BARRIER   = new BlockRoleBarrier();
    public static final BlockCheckpoint    CHECKPOINT     = new BlockCheckpoint();
    public static final BlockLootChest     LOOT_CHEST     = new BlockLootChest();
    public static final BlockPlayerSensor  PLAYER_SENSOR  = new BlockPlayerSensor();
    public static final BlockGlitchChest   GLITCH_CHEST   = new BlockGlitchChest();

    // mapbuilder tools
    public static final ItemZoneWand ZONE_WAND_DANGER = new ItemZoneWand(true);
    public static final ItemZoneWand ZONE_WAND        = new ItemZoneWand(false);
    public static final ItemActivatorWand ACTIVATOR_WAND = new ItemActivatorWand();
    /**
     * The trigger and portal wands likewise share ItemRegionWand and differ only by the string
     * given to its constructor.
     */
    public static final ItemRegionWand TRIGGER_WAND  = new ItemRegionWand("trigger");
    public static final ItemRegionWand PORTAL_WAND   = new ItemRegionWand("portal");
    public static final ItemFillWand   FILL_WAND     = new ItemFillWand();
    public static final ItemPermitWand PERMIT_WAND   = new ItemPermitWand();
    public static final ItemGlitchSelect GLITCH_SELECT = new ItemGlitchSelect();

    /**
     * Holds static state only and is never instantiated.
     */
    private ModRegistry() {}

    /**
     * Tile entities are registered here together with their blocks. The "drararia:..." ids are the
     * names saved with placed tiles, so renaming one breaks loading of existing worlds.
     */
    @SubscribeEvent
    public static void registerBlocks(RegistryEvent.Register<Block> e) {
        // A block constant left out of this method never enters the registry, while its item block
        // in registerItems would still wrap it.
        e.getRegistry().register(MARKET);
        e.getRegistry().register(VENDOR);
        e.getRegistry().register(VENDING);
        // Tile entity classes are bound here beside their blocks, not in a separate event. Each
        // class maps to one "drararia:..." id.
        GameRegistry.registerTileEntity(TileMarket.class, "drararia:market");
        GameRegistry.registerTileEntity(TileVendor.class, "drararia:vendor");
        GameRegistry.registerTileEntity(TileVending.class, "drararia:vending");
        e.getRegistry().register(ROLE_BARRIER);
        e.getRegistry().register(CHECKPOINT);
        e.getRegistry().register(LOOT_CHEST);
        e.getRegistry().register(PLAYER_SENSOR);
        e.getRegistry().register(GLITCH_CHEST);
        // The order of these calls follows no pattern tied to the block order above. Each call
        // only pairs one class with one id.
        GameRegistry.registerTileEntity(TileGlitchChest.class, "drararia:glitch_chest");
        GameRegistry.registerTileEntity(TileRoleBarrier.class, "drararia:role_barrier");
        GameRegistry.registerTileEntity(TileCheckpoint.class, "drararia:checkpoint");
        GameRegistry.registerTileEntity(TileLootChest.class, "drararia:loot_chest");
        GameRegistry.registerTileEntity(TilePlayerSensor.class, "drararia:player_sensor");
    }

    /**
     * Runs after registerBlocks, because Forge raises the Item registry event after the Block one.
     * The block constants wrapped below are therefore already registered.
     */
    @SubscribeEvent
    public static void registerItems(RegistryEvent.Register<Item> e) {
        // Item blocks are created here rather than kept in fields, so these instances are
        // reachable only through the item registry. The string is the name passed to
        // ItemBlockNamed for that block.
        e.getRegistry().register(new ItemBlockNamed(MARKET, "Торговый терминал"));
        e.getRegistry().register(new ItemBlockNamed(VENDOR, "Склад продавца"));
        // VENDING is the only block wrapped by its own item block class, ItemBlockVending, which
        // takes no name argument.
        e.getRegistry().register(new ItemBlockVending(VENDING));
        // No list collects the item constants, unlike in ModSounds. A new tool field does nothing
        // until a register call is added here. All eight current tool fields are registered in
        // this method.
        e.getRegistry().register(ZONE_WAND_DANGER);
        e.getRegistry().register(ZONE_WAND);
        e.getRegistry().register(ACTIVATOR_WAND);
        e.getRegistry().register(TRIGGER_WAND);
        e.getRegistry().register(PORTAL_WAND);
        e.getRegistry().register(FILL_WAND);
        e.getRegistry().register(PERMIT_WAND);
        e.getRegistry().register(new ItemBlockNamed(ROLE_BARRIER, "Барьер ролей"));
        e.getRegistry().register(new ItemBlockNamed(CHECKPOINT, "Чекпоинт"));
        e.getRegistry().register(new ItemBlockNamed(LOOT_CHEST, "Сундук добычи"));
        e.getRegistry().register(new ItemBlockNamed(PLAYER_SENSOR, "Датчик игрока"));
        e.getRegistry().register(new ItemBlockNamed(GLITCH_CHEST, "ГЛИТЧ-сундук"));
        e.getRegistry().register(GLITCH_SELECT);
    }
}
