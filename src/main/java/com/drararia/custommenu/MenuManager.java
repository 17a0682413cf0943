/*
 * Keeps custom menus in an insertion-ordered map keyed by id, loaded from and written back to
 * menus.json, and opens, deletes and filters them for players. Each change (load, create, delete)
 * saves the whole map straight away, and delete also re-pushes the Esc buttons to everyone online.
 * A menu's condition, run through ScriptSteps, decides both whether a player may open it and
 * whether its Esc button is sent to them. keyItem builds an item that carries the menu id in its
 * NBT, and MenuScreen reads menus back through get by id.
 */
package com.drararia.custommenu;

import com.drararia.script.ScriptSteps;
import com.drararia.ui.UiError;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.drararia.v2.V2Actions;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/** Хранилище кастомных менюжек — {@code menus.json}. */
public final class MenuManager {

    /**
     * Valid id: 1 to 32 chars of lowercase Latin letters, digits, underscore or hyphen; create
     * lowercases first, so "Shop_1" passes as "shop_1" while "меню" or a 33-char id fails.
     */
    public static final Pattern ID = Pattern.compile("^[a-z0-9_\\-]{1,32}$");
    /** Ключ в NBT предмета-открывашки, под ним лежит id меню. */
    public static final String ITEM_TAG = "drararia_menu";

    private static final Type MENUS = new TypeToken<ArrayList<CustomMenu>>(){}.getType();
    /**
     * LinkedHashMap keeps file order, then creation order; escMenus and the saved file follow that
     * order.
     */
    private static final Map<String, CustomMenu> MENU = new LinkedHashMap<String, CustomMenu>();

    private MenuManager() {}

    /** Читает {@code menus.json}; если прочитать нечего — создаёт пример. */
    public static void load() {
        // Clearing first makes load a full reload, so menus gone from the file also vanish from
        // memory.
        MENU.clear();
        List<CustomMenu> list = JsonUtil.readType(DataStore.file("menus.json"), MENUS, null);
        // A missing or unreadable file gives null, and the single example menu is used instead.
        if (list == null) { list = new ArrayList<CustomMenu>(); list.add(example()); }
        for (CustomMenu m : list) {
            // Entries without an id are dropped; for a repeated id the later entry replaces the
            // earlier but keeps the first one's position.
            if (m == null || m.id == null || m.id.isEmpty()) continue;
            m.normalize();
            MENU.put(m.id, m);
        }
        // Writing back right away puts the example into a fresh file and removes dropped or
        // duplicate entries from it.
        save();
    }

    /** Готовое меню-пример, чтобы сразу было что показать. */
    private static CustomMenu example() {
        CustomMenu m = new CustomMenu();
        m.id = "info";
        m.title = "&6Информация";
        m.subtitle = "&7Привет, %player%! Баланс: %money%";
        m.icon = "minecraft:book";
        m.escButton = true;
        m.escLabel = "Информация сервера";

        CustomMenu.Element h = new CustomMenu.Element();
        h.kind = "header"; h.text = "Правила";
        m.elements.add(h);

        CustomMenu.Element t = new CustomMenu.Element();
        t.kind = "text"; t.text = "&71. Не гриферить.\\n&72. Уважать других.\\n&73. Весело играть!";
        m.elements.add(t);

        CustomMenu.Element r = new CustomMenu.Element();
        r.kind = "row"; r.text = "&fНа спавн"; r.desc = "&7Телепорт на точку появления";
        r.icon = "minecraft:ender_pearl"; r.steps.add("pcmd spawn"); r.then = "close";
        m.elements.add(r);

        CustomMenu.Element b = new CustomMenu.Element();
        b.kind = "button"; b.text = "Ежедневный бонус"; b.color = "green";
        b.condition = "var bonus_day != %day%";
        b.steps.add("set bonus_day %day%");
        b.steps.add("money 50");
        b.steps.add("msg &aПолучено 50 монет!");
        m.elements.add(b);
        m.normalize();
        return m;
    }

    /** Сохраняет все менюжки в {@code menus.json}. */
    public static void save() { JsonUtil.write(DataStore.file("menus.json"), new ArrayList<CustomMenu>(MENU.values())); }

    /**
     * A new list each call, so callers can't reorder or shrink the map through it.
     */
    public static List<CustomMenu> all() { return new ArrayList<CustomMenu>(MENU.values()); }

    /**
     * Null id gives null; the lookup lowercases, so "INFO" finds "info".
     */
    @Nullable
    public static CustomMenu get(String id) { return id == null ? null : MENU.get(id.toLowerCase(Locale.ROOT)); }

    /** Создаёт пустое меню с заданным id. */
    public static CustomMenu create(String id) {
        // Normalised before both checks, so " Info " and "info" count as the same id.
        id = id.trim().toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) throw new UiError("id: латиница, цифры, _ и - (до 32).");
        if (MENU.containsKey(id)) throw new UiError("Меню «" + id + "» уже есть.");
        // The title starts as the id itself.
        CustomMenu m = new CustomMenu(); m.id = id; m.title = id; m.normalize();
        MENU.put(id, m); save(); return m;
    }

    /** Удаляет меню и убирает его кнопку с Esc. */
    public static void delete(CustomMenu m) { MENU.remove(m.id); save(); syncEsc(); }

    /** Можно ли открыть меню: пустое условие — всем, иначе по условию. */
    public static boolean allowed(EntityPlayerMP p, CustomMenu m) {
        // A blank condition like "   " also lets everyone in; otherwise the script decides, with
        // the menu id as context.
        return m.condition.trim().isEmpty() || ScriptSteps.condition(p, m.condition, m.id);
    }

    /** Открывает меню игроку; о несуществующем или недоступном пишет в чат. */
    public static void open(EntityPlayerMP p, String id) {
        CustomMenu m = get(id);
        if (m == null) { ChatUtil.send(p, "&cМеню «" + id + "» не найдено."); return; }
        if (!allowed(p, m)) { ChatUtil.send(p, "&cЭто меню тебе недоступно."); return; }
        // The screen gets the stored id, not the caller's spelling of it.
        new MenuScreen(p, m.id).open();
    }

    // ---------- предмет-открывашка ----------

    /** Предмет-открывашка: иконка, название, id меню в NBT. */
    public static ItemStack keyItem(CustomMenu m) {
        ItemStack st = UiUtil.icon(m.icon).func_77946_l();
        st.func_190920_e(1);
        // An existing tag on the icon stack is reused, so the menu id is added next to its other
        // data.
        NBTTagCompound tag = st.func_77942_o() ? st.func_77978_p() : new NBTTagCompound();
        // The menu id goes under ITEM_TAG, so get can resolve the item back to its menu.
        tag.func_74778_a(ITEM_TAG, m.id);
        st.func_77982_d(tag);
        st.func_151001_c(ChatUtil.color("&r" + m.title));
        // The display compound is taken from the same tag, given a one-line lore, and put back
        // under "display".
        NBTTagCompound disp = tag.func_74775_l("display");
        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString(ChatUtil.color("&7ПКМ — открыть меню")));
        disp.func_74782_a("Lore", lore); tag.func_74782_a("display", disp);
        return st;
    }

    // ---------- синхронизация с Esc ----------

    /** Меню с кнопкой в Esc, в порядке хранения. */
    public static List<CustomMenu> escMenus() {
        List<CustomMenu> out = new ArrayList<CustomMenu>();
        for (CustomMenu m : MENU.values()) if (m.escButton) out.add(m);
        return out;
    }

    /** Пушит игроку полный набор доступных ему кнопок Esc. */
    public static void sendEsc(EntityPlayerMP p) {
        NBTTagCompound data = new NBTTagCompound();
        NBTTagList list = new NBTTagList();
        for (CustomMenu m : escMenus()) {
            if (!allowed(p, m)) continue;
            NBTTagCompound t = new NBTTagCompound();
            t.func_74778_a("id", m.id);
            // An empty escLabel falls back to the title, colour codes applied either way.
            t.func_74778_a("label", ChatUtil.color(m.escLabel.isEmpty() ? m.title : m.escLabel));
            list.func_74742_a(t);
        }
        // The whole list is sent each time under "b", so the client replaces its set instead of
        // merging; menus whose condition fails are simply absent.
        data.func_74782_a("b", list);
        V2Actions.send(p, "esc_buttons", data);
    }

    /** Пушит набор кнопок в Esc всем онлайн-игрокам. */
    public static void syncEsc() {
        for (EntityPlayerMP p : PlayerUtil.allOnline()) sendEsc(p);
    }
}
