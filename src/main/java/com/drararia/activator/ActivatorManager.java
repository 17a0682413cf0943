/*
 * Keeps the registry of named buttons and levers in memory and persists it to activators.json.
 * LIST keeps file order for saving and name searches, while BY_POS indexes the same objects by
 * their dimension and position key for block lookups. Every bind or unbind updates both and saves
 * at once. trigger throttles repeats per player and block, counts the use, notifies listeners and
 * runs the command as the server. load() rebuilds everything from disk, while use counts are
 * written later through saveIfDirty.
 */
package com.drararia.activator;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.BlockButton;
import net.minecraft.block.BlockLever;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/** База привязок «блок → команда». Хранит в activators.json. */
public final class ActivatorManager {

    /**
     * Gson needs this full generic type so the JSON array is read back as Activator objects and
     * not as generic maps.
     */
    private static final Type LIST_TYPE = new TypeToken<ArrayList<Activator>>() {}.getType();

    /**
     * LIST and BY_POS must always hold the same instances; an entry missing from either makes
     * get() and byName()/names() disagree.
     */
    private static final List<Activator> LIST = new ArrayList<>();
    private static final Map<String, Activator> BY_POS = new HashMap<>();
    /** Внешние подписчики на срабатывания активаторов. */
    private static final List<ActivationListener> LISTENERS = new CopyOnWriteArrayList<>();
    /** Защита от дребезга: не чаще одного срабатывания в полсекунды на игрока×блок. */
    private static final Map<String, Long> LAST_TRIGGER = new HashMap<>();
    /**
     * True while in-memory state differs from the file, either because a use was counted or
     * because the last write failed.
     */
    private static boolean dirty;

    private ActivatorManager() {
    }

    /** Регистрирует подписчика; {@code null} игнорируется. */
    public static void addListener(ActivationListener listener) {
        // The copy-on-write list lets notifyListeners iterate while another listener is being
        // added.
        if (listener != null) LISTENERS.add(listener);
    }

    /** Есть ли хотя бы один подписчик. */
    public static boolean hasQuestListener() {
        return !LISTENERS.isEmpty();
    }

    public static List<Activator> all() {
        // Read-only view that still reflects later binds and removals.
        return Collections.unmodifiableList(LIST);
    }

    @Nullable
    public static Activator get(int dim, BlockPos pos) {
        // For example, dimension 0 and position (10, 64, -5) give the key "0:10:64:-5", matching
        // Activator.key().
        return BY_POS.get(Activator.key(dim, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()));
    }

    public static List<Activator> byName(String name) {
        List<Activator> out = new ArrayList<>();
        for (int i = 0; i < LIST.size(); i++) {
            // The search name is trimmed, but stored names are compared as they are, ignoring
            // case.
            if (LIST.get(i).name.equalsIgnoreCase(name.trim())) out.add(LIST.get(i));
        }
        return out;
    }

    public static Set<String> names() {
        Set<String> set = new LinkedHashSet<>();
        // The LinkedHashSet drops repeated names and keeps the order in which each name first
        // appears in LIST.
        for (int i = 0; i < LIST.size(); i++) set.add(LIST.get(i).name);
        return set;
    }

    /** Привязывает (или перепривязывает) блок к названию. */
    public static Activator bind(int dim, BlockPos pos, String name, String creator) {
        // Rebinding an occupied block only replaces the name; creator, creation time, uses and
        // command stay.
        Activator existing = get(dim, pos);
        if (existing != null) {
            existing.name = name;
            save();
            return existing;
        }
        Activator a = new Activator(name, dim, pos, creator);
        LIST.add(a);
        BY_POS.put(a.key(), a);
        save();
        return a;
    }

    /** @return снятый активатор или {@code null}, если там ничего не было */
    @Nullable
    public static Activator unbind(int dim, BlockPos pos) {
        Activator existing = get(dim, pos);
        if (existing != null) {
            // Activator does not override equals, so removal matches this exact instance.
            LIST.remove(existing);
            BY_POS.remove(existing.key());
            save();
        }
        return existing;
    }

    /** Снимает все кнопки/рычаги с указанным названием. @return сколько снято */
    public static int removeByName(String name) {
        List<Activator> found = byName(name);
        for (int i = 0; i < found.size(); i++) {
            LIST.remove(found.get(i));
            BY_POS.remove(found.get(i).key());
        }
        // Nothing is written when no activator had that name.
        if (!found.isEmpty()) save();
        return found.size();
    }

    /** Сохраняет изменённые поля активаторов. */
    public static void changed() {
        save();
    }

    /** Кнопка либо рычаг. */
    public static boolean isActivatorBlock(IBlockState state) {
        Block b = state.func_177230_c();
        return b instanceof BlockButton || b instanceof BlockLever;
    }

    /**
     * Текущее значение свойства {@code powered} блока.
     * {@code null} — такого свойства нет либо его значение не {@link Boolean}.
     */
    @Nullable
    public static Boolean poweredValue(IBlockState state) {
        for (IProperty<?> prop : state.func_177227_a()) {
            // Matching by property name and Boolean type means any block with a boolean "powered"
            // property is read, not only buttons and levers.
            if ("powered".equals(prop.func_177701_a()) && Boolean.class.equals(prop.func_177699_b())) {
                Object v = state.func_177229_b(prop);
                return v instanceof Boolean ? (Boolean) v : null;
            }
        }
        return null;
    }

    /**
     * Сообщает всем подписчикам, что игрок нажал размеченный блок. Исключение каждого
     * подписчика перехватывается и пишется в лог с названием, остальные вызываются дальше.
     */
    public static void notifyListeners(EntityPlayerMP player, String name) {
        if (player == null || name == null || name.trim().isEmpty()) return;
        for (ActivationListener listener : LISTENERS) {
            try {
                listener.onActivated(player, name);
            } catch (Throwable t) {
                DraraRia.LOG.error("Ошибка обработчика активации «{}»", name, t);
            }
        }
    }

    public static void trigger(EntityPlayerMP player, Activator a) {
        // The throttle key joins player UUID and block key. With the last trigger at 1000 ms, a
        // press at 1400 is dropped (400 < 500) and one at 1500 passes. Dropped presses do not
        // refresh the timestamp.
        String throttleKey = player.func_110124_au() + "|" + a.key();
        long now = System.currentTimeMillis();
        Long last = LAST_TRIGGER.get(throttleKey);
        if (last != null && now - last < 500L) return;
        LAST_TRIGGER.put(throttleKey, now);

        // The counter is only marked dirty here; it reaches disk on the next save or saveIfDirty.
        a.uses++;
        dirty = true;

        if (EcoConfig.activatorsNotify && EcoConfig.activatorsMessage != null
                && !EcoConfig.activatorsMessage.isEmpty()) {
            ChatUtil.actionBar(player, EcoConfig.activatorsMessage.replace("%name%", a.name));
        }

        // Listeners are told before the command check, so they fire even for activators without a
        // command.
        notifyListeners(player, a.name);

        if (a.command == null || a.command.trim().isEmpty()) return;
        MinecraftServer server = PlayerUtil.server();
        if (server == null) return;
        // For example, "/give %player% apple" pressed by Steve becomes "give Steve apple" after
        // trimming, substitution and removal of the leading slash.
        String command = a.command.trim()
                .replace("%player%", player.func_70005_c_())
                .replace("%name%", a.name);
        if (command.startsWith("/")) command = command.substring(1);
        try {
            // Выполняется от имени сервера; %player% заменяется ником нажавшего.
            server.func_71187_D().func_71556_a(server, command);
        } catch (Throwable t) {
            // The failure is logged so it does not propagate into the server tick handler that
            // called trigger.
            DraraRia.LOG.error("Команда активатора «{}» упала: {}", a.name, command, t);
        }
    }

    public static void load() {
        LIST.clear();
        BY_POS.clear();
        LAST_TRIGGER.clear();
        ArrayList<Activator> loaded = JsonUtil.readType(DataStore.file("activators.json"), LIST_TYPE,
                new ArrayList<Activator>());
        for (int i = 0; i < loaded.size(); i++) {
            Activator a = loaded.get(i);
            // Entries with a missing or blank name are skipped, so the next save drops them from
            // the file.
            if (a == null || a.name == null || a.name.trim().isEmpty()) continue;
            if (a.command == null) a.command = "";
            LIST.add(a);
            BY_POS.put(a.key(), a);
        }
        dirty = false;
        if (!LIST.isEmpty()) DraraRia.LOG.info("Кнопок и рычагов с названиями: {}", LIST.size());
    }

    public static void save() {
        // A failed write leaves dirty true, so saveIfDirty retries it later.
        dirty = !JsonUtil.write(DataStore.file("activators.json"), LIST);
    }

    public static void saveIfDirty() {
        if (dirty) save();
    }
}
