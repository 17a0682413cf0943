/*
 * Lets a player manage one personal subworld: rename it, edit its description and icon, switch it
 * between open and private, manage its invite list and set its basic rules, and also enter or
 * delete it. The world is looked up by id in SubworldRegistry on every view check and build. Each
 * edit writes straight into the Subworld object and then calls changed(), which marks the registry
 * dirty and saves it at once. Admins and the player whose UUID string equals the world's owner may
 * view it, and a missing world shows only a removal notice with the back button.
 */
package com.drararia.subworld.menu;

import com.drararia.extra.ExtraConfig;
import com.drararia.prefs.PlayerPrefs;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Экран одного личного мира игрока. */
public class PlayerWorldScreen extends UiScreen {

    /**
     * Only the registry key is kept, so a world deleted elsewhere shows the removal notice on the
     * next build instead of stale data.
     */
    private final String id;

    public PlayerWorldScreen(EntityPlayerMP player, String id) {
        super(player);
        this.id = id;
    }

    @Override
    protected boolean canView() {
        // A missing world counts as viewable so build can show the removal notice; otherwise the
        // viewer's UUID string is compared with sw.owner.
        Subworld sw = SubworldRegistry.get(id);
        return sw == null || Perms.isAdmin(player)
                || player.func_110124_au().toString().equals(sw.owner);
    }

    @Override
    protected void build(Ui ui) {
        // The back button is added before the null check, so it is present even on the removal
        // notice.
        ui.back(() -> new WorldsScreen(player, WorldsScreen.Tab.MYWORLDS).open());

        Subworld sw = SubworldRegistry.get(id);
        if (sw == null) {
            ui.title("Мир удалён");
            ui.note(3, "Этого мира больше нет.");
            return;
        }

        ui.title(UiUtil.plain(sw.name))
                .subtitle("свой мир · " + sw.typeTitle())
                .icon(UiUtil.icon(sw.icon));

        ui.sideLabel("&8Действия");
        ui.sideButton("Войти", new ItemStack(Items.field_151079_bi), 2, () -> {
            close();
            SubworldTeleport.enter(player, sw, false);
        });
        ui.sideButton("Удалить мир", new ItemStack(Blocks.field_150335_W), 3, () -> {
            // Runs only after the confirm dialog; it then opens the My worlds tab with a toast
            // rather than rebuilding this screen, which would now find no world.
            SubworldManager.delete(sw);
            new WorldsScreen(player, WorldsScreen.Tab.MYWORLDS)
                    .withToast("Мир удалён.").open();
        }).confirm("Удалить мир «" + sw.name + "» НАВСЕГДА вместе со всеми постройками?");

        ui.header("Основное");
        // The name is trimmed before it is stored; a blank or whitespace-only value throws UiError
        // and keeps the old name.
        ui.field("Название", "", sw.name, v -> {
            if (v.trim().isEmpty()) throw new UiError("Название не может быть пустым.");
            sw.name = v.trim();
            changed();
        }).max(32);
        ui.field("Описание", "", sw.description, v -> {
            sw.description = v.trim();
            changed();
        }).clearable().max(120);
        ui.field("Иконка", "Предмет: кнопка … — выбрать", sw.icon, v -> {
            // parseItemId returns null for unknown input, which throws before the icon changes; on
            // success the parsed id is stored, not the raw text.
            String item = UiUtil.parseItemId(v);
            if (item == null) throw new UiError("Не нашёл такой предмет.");
            sw.icon = item;
            changed();
        }).picker("item").max(96);

        // In private mode the header shows members against the configured limit, for example "3 /
        // 5"; any other access value shows "все".
        ui.header("Кто может войти", "private".equals(sw.access)
                ? sw.members.size() + " / " + ExtraConfig.playerWorldMembers : "все");
        ui.toggle("Открыт для всех", "Иначе — только ты и приглашённые",
                !"private".equals(sw.access), on -> {
                    // Switching on writes "always" and switching off writes "private", so every
                    // non-private access value displays as open.
                    sw.access = on ? "always" : "private";
                    changed();
                });
        // Checks run in order: unknown name, member limit (admins skip it), then the target's
        // invite preference. A repeated invite saves nothing and messages no one, but still shows
        // the toast.
        ui.field("Пригласить игрока", "Ник", "", v -> {
            UUID uid = PlayerUtil.uuidOf(v.trim());
            if (uid == null) throw new UiError("Не знаю игрока «" + v.trim() + "».");
            if (sw.members.size() >= ExtraConfig.playerWorldMembers && !Perms.isAdmin(player))
                throw new UiError("Больше приглашать нельзя (предел " + ExtraConfig.playerWorldMembers + ").");
            if (!PlayerPrefs.accepts(uid, player, PlayerPrefs.Kind.INVITE))
                throw new UiError(UiUtil.plain(PlayerPrefs.refusal(PlayerUtil.nameOf(uid),
                        PlayerPrefs.Kind.INVITE)));
            if (!sw.members.contains(uid.toString())) {
                sw.members.add(uid.toString());
                changed();
                EntityPlayerMP target = PlayerUtil.online(uid);
                if (target != null)
                    ChatUtil.send(target, "&a" + player.func_70005_c_()
                            + " пригласил тебя в свой мир &f" + sw.name
                            + "&a — меню миров → «Мои миры».");
            }
            toast(PlayerUtil.nameOf(uid) + " может заходить в мир.");
        }).picker("player").max(32);
        // Walks an array copy, so a later removal does not change the list being iterated; entries
        // that are not valid UUID strings are shown as raw text.
        for (String m : sw.members.toArray(new String[0])) {
            String name;
            try {
                name = PlayerUtil.nameOf(UUID.fromString(m));
            } catch (IllegalArgumentException e) {
                name = m;
            }
            ui.row(new ItemStack(Items.field_151144_bL, 1, 3), "&f" + name)
                    .button("Убрать", 3, () -> {
                        sw.members.remove(m);
                        changed();
                    });
        }

        ui.header("Правила");
        ui.toggle("PvP", "", sw.rules.pvp, on -> {
            sw.rules.pvp = on;
            changed();
        });
        ui.toggle("Мобы", "Враждебные мобы появляются", sw.rules.mobs, on -> {
            sw.rules.mobs = on;
            changed();
        });
        ui.toggle("Сохранять инвентарь при смерти", "", sw.rules.keepInventory, on -> {
            sw.rules.keepInventory = on;
            changed();
        });
        // The option key is stored as is, for example "noon", and the current value preselects the
        // matching option.
        ui.select("Время", "", sw.rules.time, v -> {
            sw.rules.time = v;
            changed();
        }).option("cycle", "Обычная смена дня и ночи")
                .option("day", "Всегда день").option("noon", "Полдень")
                .option("sunset", "Закат").option("night", "Ночь");
        ui.select("Погода", "", sw.rules.weather, v -> {
            sw.rules.weather = v;
            changed();
        }).option("cycle", "Как обычно").option("clear", "Всегда ясно")
                .option("rain", "Дождь").option("thunder", "Гроза");
    }

    /**
     * Marks the registry dirty and saves immediately, so each single edit is persisted on its own
     * before the screen refreshes.
     */
    private static void changed() {
        SubworldRegistry.markDirty();
        SubworldRegistry.save();
    }
}
