/*
 * Registers client models for the second set of blocks and items and for user-defined content when
 * the model registry event fires. Plain blocks and items get one inventory model at metadata 0,
 * electric and marker items get one model per metadata 0..15 named from their IDS tables, and each
 * custom fluid block is pointed at one variant of a shared cfluid model.
 */
package com.drararia.client;

import com.drararia.content.ContentBlock;
import com.drararia.content.ContentFluidBlock;
import com.drararia.content.ContentItem;
import com.drararia.content.CustomContent;
import com.drararia.dev.BlockMarker;
import com.drararia.electric.ElectricTypes;
import com.drararia.v2.ModRegistry2;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.block.statemap.StateMapperBase;
import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Модели второго набора блоков и предметов, включая пользовательский контент.
 */
@Mod.EventBusSubscriber(modid = "drararia", value = Side.CLIENT)
public final class ClientModels2 {

    private ClientModels2() {
    }

    @SubscribeEvent
    public static void registerModels(ModelRegistryEvent event) {
        block(ModRegistry2.ATM);
        block(ModRegistry2.LOGIC);
        item(ModRegistry2.DEV_GLASSES);
        // электричество: своя модель на каждый из 16 вариантов по метаданным
        Item electric = Item.func_150898_a(ModRegistry2.ELECTRIC);
        // Metadata i maps to drararia:electric_ plus IDS[i] with the inventory variant, e.g. i = 3
        // uses IDS[3]; IDS needs at least 16 entries or the loop throws.
        for (int i = 0; i < 16; i++) {
            ModelLoader.setCustomModelResourceLocation(electric, i,
                    new ModelResourceLocation(new ResourceLocation("drararia",
                            "electric_" + ElectricTypes.IDS[i]), "inventory"));
        }

        // пользовательский контент
        for (ContentBlock b : CustomContent.BLOCKS) block(b);
        // Custom blocks and items go through the same null and registry-name check as the fixed
        // ones.
        for (ContentItem i : CustomContent.ITEMS) item(i);
        // жидкости: все состояния блока ведут на свой вариант общей модели cfluid
        for (final ContentFluidBlock fb : CustomContent.FLUID_BLOCKS) {
            // The variant is "fluid=" plus the block's slot, e.g. slot 2 gives
            // drararia:cfluid#fluid=2.
            final ModelResourceLocation loc = new ModelResourceLocation(
                    new ResourceLocation("drararia", "cfluid"), "fluid=" + fb.slot);
            ModelLoader.setCustomStateMapper(fb,
                    new StateMapperBase() {
                        // The state is ignored, so every state of this fluid block renders with
                        // the one location built above.
                        public ModelResourceLocation func_178132_a(IBlockState s) { return loc; }
                    });
        }

        // маркеры: своя модель на каждый из 16 вариантов по метаданным
        Item marker = Item.func_150898_a(ModRegistry2.MARKER);
        // Same scheme as the electric item: metadata i uses drararia:marker_ plus
        // BlockMarker.IDS[i].
        for (int i = 0; i < 16; i++) {
            ModelLoader.setCustomModelResourceLocation(marker, i,
                    new ModelResourceLocation(new ResourceLocation("drararia",
                            "marker_" + BlockMarker.IDS[i]), "inventory"));
        }
    }

    static void block(Block block) {
        // The block's item form goes through the same check as any other item.
        item(Item.func_150898_a(block));
    }

    static void item(Item item) {
        // Items that are null or unnamed are skipped silently; only metadata 0 is registered here.
        if (item != null && item.getRegistryName() != null) {
            ModelLoader.setCustomModelResourceLocation(item, 0,
                    new ModelResourceLocation(item.getRegistryName(), "inventory"));
        }
    }
}
