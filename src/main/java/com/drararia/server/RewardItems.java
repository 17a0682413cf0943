/*
 * Keeps two lists of encoded item stacks in rewards.json inside the config directory: one for
 * daily rewards and one for playtime rewards. load replaces the shared Data with the file's
 * contents. add and clear change one list and save at once. daily and playtime decode a list into
 * stacks that give hands to a player.
 */
package com.drararia.server;

import com.drararia.config.EcoConfig;
import com.drararia.util.ItemCodec;
import com.drararia.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/** Items granted as daily and playtime rewards. */
public final class RewardItems {

    public static class Data {
        public List<String> daily = new ArrayList<String>();
        public List<String> playtime = new ArrayList<String>();
    }

    private static Data data = new Data();

    private RewardItems() {}

    private static java.io.File file() {
        return new java.io.File(EcoConfig.getConfigDir(), "rewards.json");
    }

    public static void load() {
        Data loaded = JsonUtil.read(file(), Data.class, null);
        // When read yields null, an empty Data is used, and null lists coming from JSON are
        // replaced so that add, clear and decodeAll never meet a null list.
        data = loaded == null ? new Data() : loaded;
        if (data.daily == null) data.daily = new ArrayList<String>();
        if (data.playtime == null) data.playtime = new ArrayList<String>();
        // Writes back only when nothing was read, so the first start creates the file with two
        // empty lists and an existing file is not rewritten on load.
        if (loaded == null) save();
    }

    public static void save() {
        JsonUtil.write(file(), data);
    }

    public static List<net.minecraft.item.ItemStack> daily() {
        return ItemCodec.decodeAll(data.daily);
    }

    public static List<net.minecraft.item.ItemStack> playtime() {
        return ItemCodec.decodeAll(data.playtime);
    }

    public static void add(boolean daily, net.minecraft.item.ItemStack stack) {
        (daily ? data.daily : data.playtime).add(ItemCodec.encode(stack));
        save();
    }

    public static void clear(boolean daily) {
        (daily ? data.daily : data.playtime).clear();
        save();
    }

    /** Give copies of the stacks to the player, dropping what does not fit. */
    public static void give(net.minecraft.entity.player.EntityPlayerMP player, List<net.minecraft.item.ItemStack> stacks) {
        for (net.minecraft.item.ItemStack stack : stacks) {
            com.drararia.util.PlayerUtil.giveOrDrop(player, stack.func_77946_l());
        }
    }
}
