/*
 * Defines a zone wand item in two variants, chosen by a constructor flag that fixes its registry
 * name, zone type string and title. Clicks on a block, run on the server by an EntityPlayerMP, are
 * handed to ZoneEvents.onWandClick together with the wand itself, which can read zoneType and
 * title back. A right-click in air, when the checked player conditions hold and a selection
 * exists, clears that player's ZoneManager selection and confirms it in the action bar.
 */
package com.drararia.item;

import com.drararia.init.ModTabs;
import com.drararia.util.ChatUtil;
import com.drararia.zone.ZoneEvents;
import com.drararia.zone.ZoneManager;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public class ItemZoneWand extends Item {

    /**
     * Set once in the constructor; every variant-dependent method reads only this flag.
     */
    private final boolean danger;

    public ItemZoneWand(boolean danger) {
        this.danger = danger;
        // The registry and translation names share this string, so true gives "zone_wand_danger"
        // and the key "drararia.zone_wand_danger".
        String name = danger ? "zone_wand_danger" : "zone_wand";
        setRegistryName("drararia", name);
        func_77655_b("drararia." + name);
        func_77625_d(1);
        func_77637_a(ModTabs.MAIN);
        func_77664_n();
    }

    public String zoneType() { return danger ? "danger" : "silent"; }

    public String title() { return danger ? "BLOCK DESTROY DANGER" : "BLOCK DESTROY"; }

    @Override public EnumActionResult onItemUseFirst(EntityPlayer player, World world, BlockPos pos,
                                                     EnumFacing side, float hitX, float hitY, float hitZ, EnumHand hand) {
        // SUCCESS is returned on both sides, but only the server call with an EntityPlayerMP
        // forwards the click.
        if (!world.field_72995_K && player instanceof EntityPlayerMP) ZoneEvents.onWandClick((EntityPlayerMP) player, this, world, pos);
        return EnumActionResult.SUCCESS;
    }

    @Override public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        // The selection is looked up first, so nothing is cleared and no message is sent when the
        // player has none.
        if (!world.field_72995_K && player.func_70093_af() && ZoneManager.selection(player.func_110124_au()) != null) {
            ZoneManager.clearSelection(player.func_110124_au());
            ChatUtil.actionBar(player, "&7Выделение сброшено");
        }
        // The held stack is returned unchanged.
        return new ActionResult<>(EnumActionResult.SUCCESS, stack);
    }

    /**
     * Returns true for every position, whatever the block.
     */
    @Override public boolean onBlockStartBreak(ItemStack itemstack, BlockPos pos, EntityPlayer player) { return true; }

    @Override public boolean canDestroyBlockInCreative(World world, BlockPos pos, ItemStack stack, EntityPlayer player) { return false; }

    @Override public boolean func_77636_d(ItemStack stack) { return danger; }

    @SideOnly(Side.CLIENT)
    @Override public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tooltip, ITooltipFlag flag) {
        tooltip.add("§7ПКМ по блоку — первый угол, ПКМ ещё раз — второй угол.");
        tooltip.add("§7Зона создаётся сразу. Shift+ПКМ в воздух — сбросить выбор.");
        tooltip.add("§7ЛКМ по блоку — какая здесь зона.");
        // Only this tooltip line differs between the two variants.
        tooltip.add(danger
                ? "§cВ зоне при попытке ломать пишет: «ломать нельзя»."
                : "§9В зоне молча запрещает ломать и ставить.");
        tooltip.add("§8Ломать и ставить в зоне может только оператор в креативе.");
        tooltip.add("§8Команды: /zone list | remove | vert | type | tp");
    }
}
