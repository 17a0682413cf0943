/*
 * Creates the fixed 2.0 blocks and the glasses item as static instances. When Forge fires its
 * registry events, it registers them together with their tile entity classes and the
 * custom-content blocks and items. The EventBusSubscriber annotation subscribes the static methods
 * with no explicit register call. registerBlocks handles blocks and registerItems their item
 * forms, reusing the same instances. The CustomContent lists are read as they stand when each
 * event fires, so content must be in them by then.
 */
package com.drararia.v2;

import com.drararia.bank.BlockBank;
import com.drararia.bank.TileBank;
import com.drararia.block.ItemBlockNamed;
import com.drararia.dev.BlockLogic;
import com.drararia.dev.BlockMarker;
import com.drararia.dev.ItemBlockMarker;
import com.drararia.dev.ItemDevGlasses;
import com.drararia.dev.TileLogic;
import com.drararia.dev.TileMarker;
import com.drararia.electric.BlockElectric;
import com.drararia.electric.ItemBlockElectric;
import com.drararia.electric.TileElectric;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.registry.GameRegistry;

/**
 * Регистрация блоков, тайлов и предметов ядра 2.0.
 */
@Mod.EventBusSubscriber(modid = "drararia")
public final class ModRegistry2 {

    /**
     * Created at class load, so each block exists once and the same instance backs both its
     * registry entry and its item block in registerItems.
     */
    public static final BlockBank ATM = new BlockBank();
    /** Маркер-зона. */
    public static final BlockMarker MARKER = new BlockMarker();
    /** Блок-программа. */
    public static final BlockLogic LOGIC = new BlockLogic();
    /** Блок электрики. */
    public static final BlockElectric ELECTRIC = new BlockElectric();
    /** Очки разработчика. */
    public static final ItemDevGlasses DEV_GLASSES = new ItemDevGlasses();

    private ModRegistry2() {}

    @SubscribeEvent
    public static void registerBlocks(RegistryEvent.Register<Block> event) {
        event.getRegistry().register(ATM);
        // Tile entity ids are saved with the world, so renaming "drararia:atm" or the others would
        // leave tiles in existing worlds without a class.
        GameRegistry.registerTileEntity(TileBank.class, "drararia:atm");
        event.getRegistry().register(MARKER);
        event.getRegistry().register(LOGIC);
        // The marker and logic tiles each get their own saved id; TileLogic is also the class
        // FeatureEvents calls for chat.
        GameRegistry.registerTileEntity(TileMarker.class, "drararia:marker");
        GameRegistry.registerTileEntity(TileLogic.class, "drararia:logic_block");
        event.getRegistry().register(ELECTRIC);
        GameRegistry.registerTileEntity(TileElectric.class, "drararia:electric");
        // Свой контент: обычные блоки и блоки жидкостей.
        for (com.drararia.content.ContentBlock b : com.drararia.content.CustomContent.BLOCKS) {
            // Each ContentBlock goes to the block registry here and gets a ContentItemBlock in
            // registerItems; a block added to one loop but not the other would lack either its
            // item or its block.
            event.getRegistry().register(b);
        }
        for (com.drararia.content.ContentFluidBlock b : com.drararia.content.CustomContent.FLUID_BLOCKS) {
            // Fluid blocks are registered only as blocks; registerItems gives them no item form.
            event.getRegistry().register(b);
        }
    }

    @SubscribeEvent
    public static void registerItems(RegistryEvent.Register<Item> event) {
        // ItemBlockNamed pairs a block with a display name, while MARKER and ELECTRIC use their
        // own item block classes.
        event.getRegistry().register(new ItemBlockNamed(ATM, "Банкомат"));
        event.getRegistry().register(new ItemBlockMarker(MARKER));
        event.getRegistry().register(new ItemBlockNamed(LOGIC, "Блок-программа"));
        // The glasses are a standalone item, registered directly with no block behind them.
        event.getRegistry().register(DEV_GLASSES);
        event.getRegistry().register(new ItemBlockElectric(ELECTRIC));
        for (com.drararia.content.ContentBlock b : com.drararia.content.CustomContent.BLOCKS) {
            event.getRegistry().register(new com.drararia.content.ContentItemBlock(b));
        }
        for (com.drararia.content.ContentItem i : com.drararia.content.CustomContent.ITEMS) {
            // ContentItem instances are registered as they are, with no wrapper.
            event.getRegistry().register(i);
        }
    }
}
