/*
 * Moves stacks that the current dimension forbids carrying out of the player's main inventory and
 * two other inventory lists into a per-player stash without dropping them, and moves stashed
 * stacks back into the main inventory where they are allowed. scan does both passes in that order,
 * resyncs open containers, then reports in chat or the action bar; insert does the merging for the
 * return pass. Two static maps keyed by player UUID throttle repeated messages until forget clears
 * them. clearCraftResults separately blanks crafting results that may not be crafted.
 */
package com.drararia.restrict;

import com.drararia.config.EcoConfig;
import com.drararia.util.ChatUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.inventory.SlotCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraftforge.items.ItemHandlerHelper;

/** Убирает запрещённое из инвентаря в буфер (без дропа), возвращает разрешённое из буфера. */
public final class RestrictionService {

    /**
     * Time in ms of the last action-bar warning per player; warn drops messages within 1500 ms of
     * it.
     */
    private static final Map<UUID, Long> LAST_WARN = new HashMap<UUID, Long>();
    /** Кулдаун сообщения «в буфере ждёт». */
    private static final Map<UUID, Long> LAST_WAIT_NOTICE = new HashMap<UUID, Long>();

    /**
     * Only static members; the class is not meant to be instantiated.
     */
    private RestrictionService() {}

    /** Скан инвентаря и буфера игрока; arrived — игрок только что попал в мир. */
    public static void scan(EntityPlayerMP player, boolean arrived) {
        // Players failing isAlive (dead flag or zero health) are left untouched.
        if (player == null || !isAlive(player)) return;
        UUID id = player.func_110124_au();
        // With bypass, the confiscation pass is skipped and every stashed stack is allowed back
        // regardless of rules.
        boolean bypass = ItemRules.bypass(player);
        int dim = player.field_71093_bK;
        boolean touched = false;

        // --- 1. запрещённое → буфер (БЕЗ дропа на пол) ---
        Map<String, Integer> confiscated = new LinkedHashMap<String, Integer>();
        // hasCarryRules lets the pass skip all three inventory scans when no carry rule exists.
        if (!bypass && ItemRules.hasCarryRules()) {
            touched |= stashFrom(player, player.field_71071_by.field_70462_a, dim, confiscated);
            touched |= stashFrom(player, player.field_71071_by.field_70460_b, dim, confiscated);
            touched |= stashFrom(player, player.field_71071_by.field_184439_c, dim, confiscated);
        }

        // --- 2. буфер → обратно в инвентарь там, где разрешено ---
        Map<String, Integer> returned = new LinkedHashMap<String, Integer>();
        int stillWaiting = 0;
        List<ItemStack> stash = Stash.peek(id);
        if (stash != null && !stash.isEmpty()) {
            Iterator<ItemStack> it = stash.iterator();
            while (it.hasNext()) {
                ItemStack stored = it.next();
                // Empty leftovers are removed from the stash as soon as they are met, and the
                // change is flagged.
                if (stored.func_190926_b()) { it.remove(); Stash.markDirty(); continue; }

                // Still-forbidden stacks stay stashed and are not counted in stillWaiting, so the
                // waiting notice covers only items blocked by lack of space.
                if (!bypass && ItemRules.denies(dim, stored, RestrictAction.CARRY)) continue;
                // The name is read before insert, which shrinks stored and may leave it empty.
                String name = stored.func_82833_r();
                // Example: 40 stored, 20 room in a partial stack, no empty slot: moved is 20 and
                // stored keeps 20, which then counts toward stillWaiting.
                int moved = insert(player.field_71071_by, stored);
                if (moved > 0) {
                    touched = true;
                    Stash.markDirty();
                    add(returned, name, moved);
                }
                if (stored.func_190926_b()) it.remove();
                else stillWaiting += stored.func_190916_E(); // места не хватило — остаток ждёт
            }
        }
        // After any change the inventory is marked changed and the player's own container, plus a
        // different open container if any, broadcasts so the client sees the new contents.
        if (touched) {
            player.field_71071_by.func_70296_d();
            player.field_71069_bz.func_75142_b();
            if (player.field_71070_bA != player.field_71069_bz) {
                player.field_71070_bA.func_75142_b();
            }
        }

        if (!confiscated.isEmpty()) {
            ChatUtil.send(player, "&eВ этом мире нельзя носить: &f" + describe(confiscated)
                    + "&e. Предметы ушли в буфер и вернутся сами в мире, где они разрешены. &7(/stash)");
        }
        if (!returned.isEmpty()) {
            // On arrival the returned list goes to chat; during other scans it only appears in the
            // action bar.
            if (arrived) {
                ChatUtil.send(player, "&aИз буфера возвращено: &f" + describe(returned));
            } else {
                ChatUtil.actionBar(player, "&aИз буфера: &f" + describe(returned));
            }
        }
        if (stillWaiting > 0) {
            long now = System.currentTimeMillis();
            Long last = LAST_WAIT_NOTICE.get(id);
            // The waiting notice repeats at most once per 120 s, except that arriving always shows
            // it and restarts the timer.
            if (arrived || last == null || now - last > 120_000L) {
                LAST_WAIT_NOTICE.put(id, now);
                ChatUtil.send(player, "&eВ буфере ждут &f" + stillWaiting
                        + " &eпредм. — освободи место в инвентаре, и они перенесутся сами. &7(/stash)");
            }
        }
    }

    public static boolean isAlive(EntityPlayer player) {
        // Requires both the entity's alive flag and positive health.
        return player != null && player.func_70089_S() && player.func_110143_aJ() > 0.0F;
    }

    private static boolean stashFrom(EntityPlayerMP player, NonNullList<ItemStack> pool, int dim,
                                     Map<String, Integer> confiscated) {
        boolean touched = false;
        for (int i = 0; i < pool.size(); i++) {
            ItemStack s = pool.get(i);
            if (s.func_190926_b() || !ItemRules.denies(dim, s, RestrictAction.CARRY)) continue;
            // A copy goes into the stash before the slot is emptied, and the count is recorded
            // under the display name.
            Stash.add(player.func_110124_au(), s.func_77946_l());   // в буфер, БЕЗ дропа
            add(confiscated, s.func_82833_r(), s.func_190916_E());
            // The slot is set to the empty stack rather than removed, so the list keeps its size.
            pool.set(i, ItemStack.field_190927_a);
            touched = true;
        }
        return touched;
    }

    /** Кладёт стек в основной инвентарь игрока. Возвращает сколько ушло, уменьшает stack. */
    public static int insert(InventoryPlayer inv, ItemStack stack) {
        // Fills in two passes: first tops up matching non-empty stacks, then puts the remainder
        // into empty slots; both loops stop once stack is empty.
        int before = stack.func_190916_E();
        NonNullList<ItemStack> main = inv.field_70462_a;
        int cap = inv.func_70297_j_();
        for (int i = 0; i < main.size() && !stack.func_190926_b(); i++) {
            ItemStack cur = main.get(i);
            if (cur.func_190926_b() || !ItemHandlerHelper.canItemStacksStack(cur, stack)) continue;
            // Room is capped by both the item's max stack size and the inventory limit, e.g. max
            // 64, limit 64, holding 50 gives room 14.
            int room = Math.min(cur.func_77976_d(), cap) - cur.func_190916_E();
            if (room <= 0) continue;
            int take = Math.min(room, stack.func_190916_E());
            cur.func_190917_f(take); stack.func_190918_g(take);
        }
        for (int i = 0; i < main.size() && !stack.func_190926_b(); i++) {
            if (!main.get(i).func_190926_b()) continue;
            // Each empty slot takes at most one full stack, e.g. 100 of a 64-max item go in as 64
            // then 36.
            int take = Math.min(stack.func_190916_E(), Math.min(stack.func_77976_d(), cap));
            ItemStack part = stack.func_77946_l(); part.func_190920_e(take);
            main.set(i, part); stack.func_190918_g(take);
        }
        // Returns the count moved; stack keeps whatever did not fit.
        return before - stack.func_190916_E();
    }

    /** Очищает слоты результата крафта с запрещённым предметом в открытом контейнере. */
    public static void clearCraftResults(EntityPlayerMP player) {
        // Works on the currently open container, which may be the player's own inventory
        // container.
        Container cont = player.field_71070_bA;
        if (cont == null) return;
        boolean removed = false;
        for (int i = 0; i < cont.field_75151_b.size(); i++) {
            Slot s = cont.field_75151_b.get(i);
            // Only crafting-result slots that hold an item are checked.
            if (!(s instanceof SlotCrafting) || !s.func_75216_d()) continue;
            if (!ItemRules.denies(player, s.func_75211_c(), RestrictAction.CRAFT)) continue;
            s.func_75215_d(ItemStack.field_190927_a);
            removed = true;
        }
        // One warning per call, after all results are cleared, and only if something was removed.
        if (removed) { cont.func_75142_b(); warn(player, EcoConfig.restrictMessageCraft); }
    }

    public static void warn(EntityPlayer player, String message) {
        if (player == null || message == null || message.isEmpty()) return;
        long now = System.currentTimeMillis();
        Long last = LAST_WARN.get(player.func_110124_au());
        // Within 1500 ms of the last warning the message is dropped and the timer is not reset.
        if (last != null && now - last < 1500L) return;
        LAST_WARN.put(player.func_110124_au(), now);
        ChatUtil.actionBar(player, message);
    }

    /**
     * Drops both cooldown timestamps for a player; otherwise entries stay in the maps per UUID.
     */
    public static void forget(UUID player) {
        LAST_WARN.remove(player);
        LAST_WAIT_NOTICE.remove(player);
    }

    private static void add(Map<String, Integer> map, String name, int count) {
        Integer prev = map.get(name);
        // Sums counts per display name, so different items sharing a name merge into one entry.
        map.put(name, prev == null ? count : prev + count);
    }

    private static String describe(Map<String, Integer> map) {
        StringBuilder sb = new StringBuilder(); int i = 0;
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            if (i++ > 0) sb.append(", ");
            // Shows at most five entries: with 7 entries, the sixth iteration appends the
            // separator and then "и ещё 2" and stops.
            if (i > 5) { sb.append("и ещё ").append(map.size() - 5); break; }
            sb.append(e.getKey()).append(" x").append(e.getValue());
        }
        return sb.toString();
    }
}
