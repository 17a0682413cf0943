/*
 * Builds item stacks that carry an animation id as a string in their NBT tag under TAG, with an
 * ordinary item as the visible fallback. Every named factory calls anim with one fixed id and one
 * fallback item. Several factories share a fallback, so the stored id, not the item, tells those
 * icons apart.
 */
package com.drararia.ui;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Готовые «анимированные» иконки: имя анимации кладётся в NBT-тег {@code ecoAnim}
 * поверх запасного предмета.
 */
public final class UiIcons {

    /**
     * The NBT key that anim writes the id under; any code reading these icons must look up the
     * same key.
     */
    public static final String TAG = "ecoAnim";

    /**
     * Holds static factories only, so no instances are ever created.
     */
    private UiIcons() {
    }

    /**
     * Makes a new single stack of the fallback item, writes id into a fresh compound under TAG,
     * and attaches that compound as the stack's tag. Because the stack is new, it has no earlier
     * tag to merge with, and each call returns a separate object that callers can change freely.
     */
    public static ItemStack anim(String id, Item fallback) {
        ItemStack stack = new ItemStack(fallback);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a(TAG, id);
        stack.func_77982_d(tag);
        return stack;
    }

    /**
     * Each factory builds a new stack on every call instead of caching one, so a caller that edits
     * the returned icon does not affect later icons.
     */
    public static ItemStack auction() {
        return anim("anim_auction", Items.field_151056_x);
    }

    public static ItemStack profile() {
        return anim("anim_profile", Items.field_151057_cb);
    }

    public static ItemStack bank() {
        return anim("anim_bank", Items.field_151043_k);
    }

    public static ItemStack history() {
        return anim("anim_history", Items.field_151099_bA);
    }

    public static ItemStack players() {
        return anim("anim_players", Items.field_151144_bL);
    }

    public static ItemStack prices() {
        return anim("anim_prices", Items.field_151166_bC);
    }

    public static ItemStack server() {
        return anim("anim_server", Items.field_151132_bS);
    }

    public static ItemStack money() {
        return anim("anim_money", Items.field_151074_bl);
    }

    /**
     * Uses the same fallback as profile; only the id differs.
     */
    public static ItemStack role() {
        return anim("anim_role", Items.field_151057_cb);
    }

    public static ItemStack hourglass() {
        return anim("anim_hourglass", Items.field_151113_aN);
    }

    public static ItemStack trade() {
        return anim("anim_trade", Items.field_151166_bC);
    }

    public static ItemStack planet() {
        return anim("anim_planet", Items.field_151061_bv);
    }

    public static ItemStack team() {
        return anim("anim_team", Items.field_179564_cE);
    }

    public static ItemStack create() {
        return anim("anim_create", Items.field_151156_bN);
    }

    public static ItemStack compass() {
        return anim("anim_compass", Items.field_151111_aL);
    }

    /**
     * Shares its fallback with server, gear and cube, so all four look alike unless the animation
     * id is read.
     */
    public static ItemStack admin() {
        return anim("anim_admin", Items.field_151132_bS);
    }

    public static ItemStack book() {
        return anim("anim_book", Items.field_151122_aG);
    }

    public static ItemStack questBook() {
        return anim("anim_quest_book", Items.field_151134_bR);
    }

    public static ItemStack key() {
        return anim("anim_key", Items.field_151043_k);
    }

    public static ItemStack map() {
        return anim("anim_map", Items.field_151098_aY);
    }

    public static ItemStack feather() {
        return anim("anim_feather", Items.field_151008_G);
    }

    /**
     * Shares its fallback with feather and race.
     */
    public static ItemStack sky() {
        return anim("anim_sky", Items.field_151008_G);
    }

    public static ItemStack glitch() {
        return anim("anim_glitch", Items.field_151061_bv);
    }

    public static ItemStack gear() {
        return anim("anim_gear", Items.field_151132_bS);
    }

    public static ItemStack cake() {
        return anim("anim_cake", Items.field_151121_aF);
    }

    public static ItemStack portal() {
        return anim("anim_portal", Items.field_151079_bi);
    }

    public static ItemStack expand() {
        return anim("anim_expand", Items.field_151148_bJ);
    }

    public static ItemStack race() {
        return anim("anim_race", Items.field_151008_G);
    }

    public static ItemStack orders() {
        // Shares its fallback with cake and megaphone.
        return anim("anim_orders", Items.field_151121_aF);
    }

    public static ItemStack market() {
        return anim("anim_market", Items.field_151166_bC);
    }

    public static ItemStack vending() {
        return anim("anim_vending", Items.field_151108_aI);
    }

    public static ItemStack backpack() {
        return anim("anim_backpack", Items.field_151021_T);
    }

    public static ItemStack ban() {
        // anim takes an Item, so this block is first converted to its item form before being used
        // as the fallback.
        return anim("anim_ban", Item.func_150898_a(Blocks.field_180401_cv));
    }

    public static ItemStack bomb() {
        return anim("anim_bomb", Items.field_151059_bz);
    }

    public static ItemStack pickaxe() {
        return anim("anim_pickaxe", Items.field_151035_b);
    }

    public static ItemStack wand() {
        return anim("anim_wand", Items.field_151055_y);
    }

    public static ItemStack cube() {
        return anim("anim_cube", Items.field_151132_bS);
    }

    public static ItemStack anvil() {
        // Uses the same fallback as auction; only the id differs.
        return anim("anim_anvil", Items.field_151056_x);
    }

    public static ItemStack disk() {
        return anim("anim_disk", Items.field_151148_bJ);
    }

    public static ItemStack power() {
        return anim("anim_power", Items.field_151107_aW);
    }

    public static ItemStack megaphone() {
        return anim("anim_megaphone", Items.field_151121_aF);
    }

    public static ItemStack terminal() {
        return anim("anim_terminal", Items.field_151137_ax);
    }

    public static ItemStack reload() {
        return anim("anim_reload", Items.field_151111_aL);
    }

    public static ItemStack save() {
        // Shares its fallback with history.
        return anim("anim_save", Items.field_151099_bA);
    }
}
