/*
 * Allows block breaking in protected zones for whoever holds this item in either hand, optionally
 * limited to one zone whose id is kept in the stack's tag. Other code calls permits or holds, and
 * zoneOf reads the binding, where -1 means every zone. An admin sets the binding with a sneaking
 * right-click: the zone at the player's own position is stored, and outside any zone the binding
 * is cleared.
 */
package com.drararia.item;

import com.drararia.init.ModTabs;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.zone.Zone;
import com.drararia.zone.ZoneManager;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Палочка разрешения: пока она в любой руке, игрок может ломать блоки
 * в зонах BLOCK DESTROY. Хранит id зоны в NBT; без него разрешает во всех зонах.
 */
public class ItemPermitWand extends Item {

    /**
     * Key for the bound zone id; it is a missing key, not a special value, that makes zoneOf
     * return -1.
     */
    private static final String TAG_ZONE = "zone";

    public ItemPermitWand() {
        setRegistryName("drararia", "permit_wand");
        func_77655_b("drararia.permit_wand");
        func_77625_d(1);
        func_77637_a(ModTabs.MAIN);
        func_77664_n();
    }

    /** id привязанной зоны или -1 (везде). */
    public static int zoneOf(ItemStack stack) {
        NBTTagCompound tag = stack.func_77978_p();
        return tag != null && tag.func_74764_b(TAG_ZONE) ? tag.func_74762_e(TAG_ZONE) : -1;
    }

    /** Позволяет ли игрок ломать блоки в переданной зоне. */
    public static boolean permits(@Nullable EntityPlayer player, @Nullable com.drararia.zone.Zone zone) {
        if (player == null || zone == null) return false;
        // Both held stacks are checked, and either one can grant access. With the main hand bound
        // to zone 3 and the off hand unbound, zone 5 is allowed through the off hand. A null
        // player or zone is refused outright.
        for (ItemStack s : new ItemStack[]{player.func_184614_ca(), player.func_184592_cb()}) {
            if (s.func_77973_b() instanceof ItemPermitWand) {
                int z = zoneOf(s);
                // Any negative id counts as unbound, not just -1.
                if (z < 0 || z == zone.id) return true;
            }
        }
        return false;
    }

    /** Держит ли игрок хоть одну палочку разрешения. */
    public static boolean holds(@Nullable EntityPlayer player) {
        // Unlike permits, this ignores the binding: a wand bound to any zone counts.
        return player != null
                && (player.func_184614_ca().func_77973_b() instanceof ItemPermitWand
                        || player.func_184592_cb().func_77973_b() instanceof ItemPermitWand);
    }

    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        // Acts only on the server and only while func_70093_af() is true; every other click
        // returns PASS.
        if (!world.field_72995_K && player.func_70093_af()) {
            if (!Perms.isAdmin(player)) {
                ChatUtil.actionBar(player, "&cПривязывать палочку к зоне может только админ");
                return new ActionResult<>(EnumActionResult.FAIL, stack);
            }
            // The zone comes from the player's own position, not from a targeted block.
            Zone zone = ZoneManager.at(player.field_71093_bK, player.func_180425_c());
            // An existing tag is edited in place, so its other keys are kept.
            NBTTagCompound tag = stack.func_77942_o() ? stack.func_77978_p() : new NBTTagCompound();
            if (zone == null) {
                // Unbinding removes only the id key, which returns the wand to all zones.
                tag.func_82580_o(TAG_ZONE);
                ChatUtil.actionBar(player, "&aПалочка разрешения: &fвсе зоны BLOCK DESTROY");
            } else {
                tag.func_74768_a(TAG_ZONE, zone.id);
                tag.func_74778_a("zoneName", zone.describe());
                ChatUtil.actionBar(player, "&aПалочка разрешения: &fтолько зона #" + zone.id);
            }
            stack.func_77982_d(tag);
            return new ActionResult<>(EnumActionResult.SUCCESS, stack);
        }
        return new ActionResult<>(EnumActionResult.PASS, stack);
    }

    @Override
    public boolean func_77636_d(ItemStack stack) {
        return true;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tooltip,
                               ITooltipFlag flag) {
        int zone = zoneOf(stack);
        tooltip.add(zone < 0 ? "§aРазрешает ломать во всех зонах BLOCK DESTROY"
                : "§aРазрешает ломать в зоне #" + zone);
        // zoneName is shown only for a bound stack, so a name left behind after unbinding stays
        // hidden.
        if (zone >= 0 && stack.func_77978_p() != null) {
            tooltip.add("§8" + stack.func_77978_p().func_74779_i("zoneName"));
        }
        tooltip.add("§7Держи в любой руке — работает и в приключении.");
        tooltip.add("§7Ставить блоки в зоне не разрешает.");
        tooltip.add("§8Админ: Shift+ПКМ в зоне — привязать к ней, вне зон — ко всем.");
    }
}
