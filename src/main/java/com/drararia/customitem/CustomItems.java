/*
 * Keeps a registry of custom item definitions that is loaded from and saved to custom_items.json,
 * builds item stacks from those definitions, and runs a definition's script steps when such a
 * stack is right-clicked. The static map ALL is the shared state. load fills it, create and delete
 * change it, and each of these writes the whole map back to the file. stack writes the
 * definition's id under the drararia_item tag, and of reads that tag back and looks the id up
 * again. A built stack therefore follows later edits to its definition and does nothing once that
 * id is deleted.
 */
package com.drararia.customitem;

import com.drararia.script.ScriptRunner;
import com.drararia.script.ScriptSteps;
import com.drararia.ui.UiError;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Движок кастомных предметов: реестр (JSON), сборка ItemStack с NBT,
 * правый клик → запуск шагов. Предметы ищем по NBT {@code drararia_item}.
 */
public final class CustomItems {

    public static final String TAG = "drararia_item";
    /**
     * Ids are 1 to 32 characters from lowercase letters, digits, underscore and hyphen. create
     * trims and lowercases before matching, so " Hero_Sword" passes as "hero_sword".
     */
    public static final Pattern ID = Pattern.compile("^[a-z0-9_\\-]{1,32}$");

    private static final Type LIST = new TypeToken<ArrayList<CustomItem>>() {}.getType();
    /**
     * Keyed by id in insertion order, which is also the order that all returns and save writes.
     */
    private static final Map<String, CustomItem> ALL = new LinkedHashMap<>();

    private CustomItems() {}

    public static void load() {
        ALL.clear();
        List<CustomItem> list = JsonUtil.readType(DataStore.file("custom_items.json"), LIST, null);
        // readType is given null as its default, so a null result seeds the registry with two
        // sample items instead of leaving it empty.
        if (list == null) {
            list = new ArrayList<>();
            CustomItem t = new CustomItem();
            t.id = "teleport_pearl";
            t.base = "minecraft:ender_eye";
            t.name = "&dЖемчужина дома";
            t.lore.add("&7ПКМ — домой на спавн");
            t.steps.add("particle portal 40");
            t.steps.add("pcmd spawn");
            t.cooldown = 30;
            list.add(t);

            CustomItem s = new CustomItem();
            s.id = "hero_sword";
            s.base = "minecraft:iron_sword";
            s.name = "&6Меч героя";
            s.lore.add("&7Лёгкий и быстрый");
            s.damage = 9;
            s.attackSpeed = 2.0;
            s.unbreakable = true;
            list.add(s);
        }
        for (CustomItem c : list) {
            // Entries that are null or have no id are dropped without notice. A later entry with
            // the same id replaces an earlier one.
            if (c == null || c.id == null || c.id.isEmpty()) continue;
            c.normalize();
            ALL.put(c.id, c);
        }
        // Saving right after loading writes back the seeded samples and the normalized entries,
        // without the dropped ones.
        save();
    }

    public static void save() {
        JsonUtil.write(DataStore.file("custom_items.json"), new ArrayList<>(ALL.values()));
    }

    public static List<CustomItem> all() {
        // Returns a new list, so callers can reorder or trim it without touching ALL.
        return new ArrayList<>(ALL.values());
    }

    @Nullable
    public static CustomItem get(String id) {
        // Lowercases the lookup so a tag or argument in any case finds the item. A null id gives
        // null.
        return id == null ? null : ALL.get(id.toLowerCase(Locale.ROOT));
    }

    public static CustomItem create(String id) {
        id = id.trim().toLowerCase(Locale.ROOT);
        // Both checks throw UiError before anything changes, so a rejected id leaves ALL and the
        // file as they were.
        if (!ID.matcher(id).matches()) throw new UiError("id: латиница, цифры, _ и - (до 32).");
        if (ALL.containsKey(id)) throw new UiError("Предмет «" + id + "» уже есть.");
        CustomItem c = new CustomItem();
        c.id = id;
        c.normalize();
        ALL.put(id, c);
        save();
        return c;
    }

    public static void delete(CustomItem c) {
        // An id that is not in the map still causes a save.
        ALL.remove(c.id);
        save();
    }

    // ---------- сборка ----------

    private static NBTTagCompound attr(String name, double amount, int op, String slot) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("AttributeName", name);
        t.func_74778_a("Name", "drararia");
        t.func_74780_a("Amount", amount);
        t.func_74768_a("Operation", op);
        // The modifier UUID is derived from the attribute name plus the slot, so rebuilding an
        // item gives the same UUID each time, for example generic.attackDamage with mainhand.
        UUID u = UUID.nameUUIDFromBytes((name + slot).getBytes(StandardCharsets.UTF_8));
        t.func_74772_a("UUIDMost", u.getMostSignificantBits());
        t.func_74772_a("UUIDLeast", u.getLeastSignificantBits());
        t.func_74778_a("Slot", slot);
        return t;
    }

    public static ItemStack stack(CustomItem c, int count) {
        ItemStack st = UiUtil.icon(c.base).func_77946_l();
        if (st.func_190926_b()) return st;
        // The count is clamped to at least 1 and at most the value from func_77976_d. Asking for
        // 100 with a limit of 64 gives 64, and asking for 0 gives 1.
        st.func_190920_e(Math.max(1, Math.min(st.func_77976_d(), count)));
        // Any tag the base stack already has is kept, and the custom keys are added onto it.
        NBTTagCompound t = st.func_77942_o() ? st.func_77978_p() : new NBTTagCompound();
        t.func_74778_a(TAG, c.id);

        NBTTagCompound disp = new NBTTagCompound();
        disp.func_74778_a("Name", ChatUtil.color("&r" + c.name));
        if (!c.lore.isEmpty()) {
            NBTTagList lore = new NBTTagList();
            for (String l : c.lore) lore.func_74742_a(new NBTTagString(ChatUtil.color("&r" + l)));
            disp.func_74782_a("Lore", lore);
        }
        t.func_74782_a("display", disp);

        // Only a true value writes the flag. False leaves the key out.
        if (c.unbreakable) t.func_74757_a("Unbreakable", true);

        int hide = 0;
        // Glow adds one level-1 enchantment entry and sets bit 1 in HideFlags.
        if (c.glow) {
            NBTTagList ench = new NBTTagList();
            NBTTagCompound e = new NBTTagCompound();
            e.func_74777_a("id", (short) 34); // unbreaking
            e.func_74777_a("lvl", (short) 1);
            ench.func_74742_a(e);
            t.func_74782_a("ench", ench);
            hide |= 1;
        }

        NBTTagList attrs = new NBTTagList();
        // Damage is stored minus 1 and attack speed minus 4, so the totals with the player's base
        // values of 1 and 4 match the configured numbers. Damage 9 becomes 8 and attackSpeed 2.0
        // becomes -2.0. Only positive values are written.
        if (c.damage > 0) attrs.func_74742_a(attr("generic.attackDamage", c.damage - 1, 0, "mainhand"));
        if (c.attackSpeed > 0) attrs.func_74742_a(attr("generic.attackSpeed", c.attackSpeed - 4, 0, "mainhand"));
        // Movement speed uses operation 1 with the value divided by 100, so moveSpeed 20 gives
        // 0.2. Health is added unchanged with operation 0. Any nonzero value, negative ones
        // included, is written.
        if (c.moveSpeed != 0) attrs.func_74742_a(attr("generic.movementSpeed", c.moveSpeed / 100.0, 1, "mainhand"));
        if (c.health != 0) attrs.func_74742_a(attr("generic.maxHealth", c.health, 0, "mainhand"));
        // An empty list is not stored, so items with no stats carry no AttributeModifiers key.
        if (attrs.func_74745_c() > 0) t.func_74782_a("AttributeModifiers", attrs);

        if (hide != 0) t.func_74768_a("HideFlags", hide);
        st.func_77982_d(t);
        return st;
    }

    // ---------- определение ----------

    @Nullable
    public static CustomItem of(ItemStack st) {
        // Returns null for a stack without the drararia_item tag, and also for one whose id was
        // deleted after the stack was built.
        if (st.func_190926_b() || !st.func_77942_o()) return null;
        if (!st.func_77978_p().func_74764_b(TAG)) return null;
        return get(st.func_77978_p().func_74779_i(TAG));
    }

    // ---------- срабатывание ----------

    public static class Events {
        @SubscribeEvent
        public void onUse(PlayerInteractEvent.RightClickItem e) {
            CustomItem c = CustomItems.of(e.getItemStack());
            // Items without steps keep their normal use. The sample hero_sword has no steps, so it
            // is not cancelled here.
            if (c == null || c.steps.isEmpty()) return;
            // The cancel comes before the side check, so it applies on both sides, while the steps
            // below run only where field_72995_K is false.
            e.setCanceled(true);
            if (e.getWorld().field_72995_K) return;
            if (!(e.getEntityPlayer() instanceof EntityPlayerMP)) return;
            EntityPlayerMP p = (EntityPlayerMP) e.getEntityPlayer();
            ItemStack st = e.getItemStack();

            // While the cooldown keyed by func_77973_b is active, nothing runs. The key is that
            // value and not the custom id, so different custom items for which it returns the same
            // value share one cooldown.
            if (p.func_184811_cZ().func_185141_a(st.func_77973_b())) return;
            // Blank conditions are skipped. A failing condition shows a message and returns before
            // the steps, the cooldown and the consume.
            if (!c.condition.trim().isEmpty() && !ScriptSteps.condition(p, c.condition, c.id)) {
                ChatUtil.actionBar(p, "&cСейчас нельзя.");
                return;
            }
            ScriptRunner.startSteps(p, "item:" + c.id, c.steps, c.id);
            // Seconds are multiplied by 20, so the sample cooldown of 30 gives 600.
            if (c.cooldown > 0) {
                p.func_184811_cZ().func_185145_a(st.func_77973_b(), c.cooldown * 20);
            }
            // One item is removed unless func_184812_l_ returns true for the player.
            if (c.consume && !p.func_184812_l_()) {
                st.func_190918_g(1);
            }
        }
    }
}
