/*
 * Keeps items owed to players from trades that did not complete, as lists of NBT text strings
 * keyed by UUID string, and persists the whole map to mailbox.json through JsonUtil. store appends
 * and saves at once, deliver removes a player's list and hands each rebuilt stack over, and load
 * replaces memory with the file. Every method that touches the map is synchronized on the class,
 * and the dirty flag keeps save from writing when nothing changed.
 */
package com.drararia.trade;

import com.drararia.DraraRia;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Почтовый ящик для предметов из незавершённых обменов. Каждый предмет
 * хранится отдельной строкой NBT по UUID игрока.
 */
public final class TradeMailbox {

    /**
     * Gson needs this full generic type to read the file back as a HashMap of ArrayLists.
     */
    private static final Type TYPE =
            new TypeToken<HashMap<String, ArrayList<String>>>() { }.getType();
    private static final Map<String, ArrayList<String>> box = new HashMap<>();
    private static boolean dirty = false;

    private TradeMailbox() { }

    /** Складывает предмет в почтовый ящик указанного игрока. */
    public static synchronized void store(@Nullable UUID player, ItemStack stack) {
        // Null players, null stacks and stacks where func_190926_b holds are ignored, so nothing
        // empty is stored.
        if (player == null || stack == null || stack.func_190926_b()) return;
        ArrayList<String> list = box.get(player.toString());
        if (list == null) {
            list = new ArrayList<String>();
            box.put(player.toString(), list);
        }
        // Each item becomes one string from its NBT via toString, which deliver parses back with
        // JsonToNBT.
        list.add(stack.func_77955_b(new NBTTagCompound()).toString());
        dirty = true;
        save();
    }

    /** Выдаёт все предметы игроку (в инвентарь или дропом) и опустошает ящик. */
    public static synchronized void deliver(EntityPlayerMP player) {
        if (player == null) return;
        // The list is removed before any item is handed out, so an entry that fails to parse is
        // logged and not kept.
        ArrayList<String> list = box.remove(player.func_110124_au().toString());
        if (list == null || list.isEmpty()) return;

        int delivered = 0;
        for (int i = 0; i < list.size(); i++) {
            try {
                NBTTagCompound tag = JsonToNBT.func_180713_a(list.get(i));
                ItemStack stack = new ItemStack(tag);
                // delivered counts only non-empty stacks handed out; the chat message is skipped
                // when it stays 0.
                if (!stack.func_190926_b()) {
                    PlayerUtil.giveOrDrop(player, stack);
                    delivered++;
                }
            } catch (Exception e) {
                DraraRia.LOG.error("Не удалось выдать предмет из почты игроку {}", player.func_70005_c_(), e);
            }
        }
        dirty = true;
        save();
        if (delivered > 0) {
            ChatUtil.send(player, "&aВозвращено предметов из незавершённого обмена: &f" + delivered);
        }
    }

    /** Загружает содержимое почтовых ящиков из файла. */
    public static synchronized void load() {
        // Memory is cleared first, so keys absent from the file disappear.
        box.clear();
        HashMap<String, ArrayList<String>> raw = JsonUtil.readType(
                DataStore.file("mailbox.json"), TYPE, new HashMap<String, ArrayList<String>>());
        box.putAll(raw);
        dirty = false;
    }

    public static synchronized void save() {
        if (!dirty) return;
        // dirty stays true when JsonUtil.write returns false, so the next save call tries again.
        if (JsonUtil.write(DataStore.file("mailbox.json"), box)) {
            dirty = false;
        }
    }

    public static synchronized List<String> pending(UUID player) {
        ArrayList<String> list = box.get(player.toString());
        // Unknown players get a fresh empty list; a known player's list is returned as stored.
        return list == null ? new ArrayList<>() : list;
    }
}
