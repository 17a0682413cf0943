package com.drararia.item;

import com.drararia.block.GlitchSelectScreen;
import com.drararia.init.ModTabs;
import com.drararia.tile.TileGlitchChest;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Палка GLITCH SELECT: ПКМ по ГЛИТЧ-сундуку — выбрать, какие виды пропавших предметов
 * он показывает.
 */
public class ItemGlitchSelect extends Item {

    /**
     * NAME is used for both the registry name and the translation key "drararia.glitch_select".
     */
    public static final String NAME = "glitch_select";

    public ItemGlitchSelect() {
        setRegistryName("drararia", NAME);
        func_77655_b("drararia." + NAME);
        // The stick does not stack.
        func_77625_d(1);
        func_77637_a(ModTabs.MAIN);
        func_77664_n();
    }

    @Override
    public EnumActionResult onItemUseFirst(EntityPlayer player, World world, BlockPos pos, EnumFacing side,
            float hitX, float hitY, float hitZ, EnumHand hand) {
        // Other blocks get the click as usual.
        if (!(world.func_175625_s(pos) instanceof TileGlitchChest)) return EnumActionResult.PASS;
        // SUCCESS on both sides, so the chest's own window does not open as well.
        if (!world.field_72995_K && player instanceof EntityPlayerMP) {
            // The screen is built only on the server. The client still returns SUCCESS, so neither
            // side goes on to open the chest.
            new GlitchSelectScreen((EntityPlayerMP) player, pos).open();
        }
        return EnumActionResult.SUCCESS;
    }
}
