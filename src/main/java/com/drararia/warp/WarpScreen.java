/*
 * Builds the warp menu for one server player, with a list view split into two tabs and a settings
 * view for a single warp. The build method picks the settings view while the editing field names a
 * warp the player may still edit, and otherwise draws the active tab. The tab and editing fields
 * keep their values between builds, and the callbacks only change them, so the next build follows
 * what they hold. Access checks and teleporting go through WarpManager, while settings edits write
 * straight to the Warp object and then call WarpManager.save.
 */
package com.drararia.warp;

import com.drararia.extra.ExtraConfig;
import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.world.WorldNames;

import java.util.List;
import java.util.Locale;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Меню варпов: вкладки «Все варпы» (доступные игроку) и «Мои варпы» (создание и список своих), плюс настройка варпа. */
public class WarpScreen extends UiScreen {

    private enum Tab { ALL, MINE }

    private Tab tab = Tab.ALL;
    private String editing;          // имя настраиваемого варпа

    public WarpScreen(EntityPlayerMP player) {
        super(player);
    }

    public static void open(EntityPlayerMP player) {
        new WarpScreen(player).open();
    }

    @Override
    protected void build(Ui ui) {
        // The warp is looked up by name on each build, so a warp that was deleted, or one the
        // player can no longer edit, falls through to the list view.
        Warp w = editing == null ? null : WarpManager.get(editing);
        if (w != null && WarpManager.canEdit(player, w)) {
            buildEdit(ui, w);
            return;
        }
        // This reset stops a stale name from reopening the settings view on a later build.
        editing = null;

        ui.title("Варпы").icon(UiIcons.compass());

        ui.tab("Все варпы", UiIcons.compass(), tab == Tab.ALL, () -> tab = Tab.ALL);
        ui.tab("Мои варпы", UiIcons.map(), tab == Tab.MINE, () -> tab = Tab.MINE);
        ui.sideLabel("&8Ещё");
        ui.sideButton("Меню миров", UiIcons.planet(), 0, () -> WorldsScreen.open(player));

        // The note only warns and the menu is still built; admins get a text that says why they
        // can see it.
        if (!ExtraConfig.warpsEnabled) {
            ui.note(4, Perms.isAdmin(player)
                    ? "Варпы выключены в настройках мода (видишь, потому что админ)."
                    : "Варпы выключены на сервере.");
        }

        if (tab == Tab.MINE) buildMine(ui);
        else buildAll(ui);
    }

    private void buildAll(Ui ui) {
        ui.search("поиск по названию, миру, владельцу");

        List<Warp> list = WarpManager.visibleTo(player);
        ui.header("Варпы", Integer.toString(list.size()));
        if (list.isEmpty()) {
            ui.note(1, "Варпов пока нет."
                    + (Perms.isAdmin(player) ? " Поставь первый: вкладка «Мои варпы»." : ""));
        }

        // The "players' warps" header is added once, just above the first warp in list order whose
        // server() is false.
        boolean headerPlayers = false;
        for (Warp w : list) {
            if (!w.server() && !headerPlayers) {
                headerPlayers = true;
                ui.header("Варпы игроков");
            }
            row(ui, w);
        }
    }

    private void row(Ui ui, Warp w) {
        Ui.Row row = ui.row(UiUtil.icon(w.icon), "&e" + w.title);
        if (!w.description.isEmpty()) row.line("&7" + w.description);
        // The int casts drop the fraction toward zero, so x = -12.7 is shown as -12. The owner
        // name is shown only for player warps.
        row.line("&8" + WorldNames.displayName(w.dim) + " · " + (int) w.x + " " + (int) w.y + " " + (int) w.z
                + (w.server() ? "" : " · " + w.ownerName) + " · переходов: " + w.visits);
        if (w.price > 0) row.chip(Fmt.money(w.price), 4);
        if (!w.open) row.chip("закрытый", 0);
        if (!w.role.isEmpty()) row.chip("роль " + w.role, 5);

        // check returns null when the player may use the warp; otherwise its text is shown in red
        // instead of the buttons.
        String no = WarpManager.check(player, w);
        if (no == null) {
            // The button and a click on the whole row do the same thing: close the menu, then
            // teleport.
            row.button("Перейти", 2, () -> {
                close();
                WarpManager.go(player, w);
            });
            row.onClick(() -> {
                close();
                WarpManager.go(player, w);
            });
        } else {
            row.line("&c" + UiUtil.plain(no));
        }
        if (WarpManager.canEdit(player, w)) {
            // This only sets editing; the settings view comes from the next build.
            row.button("⚙", 0, () -> editing = w.name).tip("Настроить варп");
        }
    }

    private void buildMine(Ui ui) {
        boolean admin = Perms.isAdmin(player);
        int mine = WarpManager.countOf(player.func_110124_au());
        // Admins see no limit; for others, 3 own warps with a limit of 5 reads "3 / 5".
        ui.header("Поставить варп здесь", admin ? "&8без ограничений" : (mine + " / " + ExtraConfig.warpsPerPlayer));
        ui.text("&7Варп ставится там, где ты стоишь, и смотрит туда же, куда ты."
                + (ExtraConfig.warpSetPrice > 0 && !admin ? " Цена: &6" + Fmt.money(ExtraConfig.warpSetPrice) : ""));

        ui.field("Новый варп",
                "Название: буквы, цифры, _ и -", "", v -> {
                    // create returns null on success; an error text becomes a UiError, so the
                    // success toast is skipped.
                    String err = WarpManager.create(player, v, false);
                    if (err != null) throw new UiError(UiUtil.plain(err));
                    toast("Варп «" + v.trim() + "» поставлен.");
                }).placeholder("мой_дом").max(32);

        if (admin) {
            ui.field("Новый варп сервера",
                    "Виден всем, принадлежит серверу", "", v -> {
                        String err = WarpManager.create(player, v, true);
                        if (err != null) throw new UiError(UiUtil.plain(err));
                        toast("Варп сервера «" + v.trim() + "» поставлен.");
                    }).placeholder("спавн").max(32);
        }

        ui.header("Мои варпы");
        int shown = 0;
        // Warps whose owner string matches the player's id are kept, and admins also get every
        // server warp.
        for (Warp w : WarpManager.all()) {
            if (!player.func_110124_au().toString().equals(w.owner)
                    && !(admin && w.server())) continue;
            row(ui, w);
            shown++;
        }
        if (shown == 0) ui.text("&8Своих варпов пока нет.");
    }

    private void buildEdit(Ui ui, Warp w) {
        ui.back(() -> editing = null);
        ui.title("Варп " + w.title).subtitle(w.server() ? "варп сервера" : "владелец " + w.ownerName)
                .icon(UiUtil.icon(w.icon));

        ui.sideLabel("&8Действия");
        ui.sideButton("Перейти", new ItemStack(Items.field_151079_bi), 2, () -> {
            close();
            WarpManager.go(player, w);
        });
        // The warp's dimension, position and look direction are all replaced with the player's
        // current ones.
        ui.sideButton("Точка = здесь", new ItemStack(Items.field_151111_aL), 1, () -> {
            w.dim = player.field_71093_bK;
            w.x = player.field_70165_t;
            w.y = player.field_70163_u;
            w.z = player.field_70161_v;
            w.yaw = player.field_70177_z;
            w.pitch = player.field_70125_A;
            WarpManager.save();
            toast("Варп перенесён сюда.");
        });
        ui.sideButton("Удалить", new ItemStack(Blocks.field_150335_W), 3, () -> {
            WarpManager.remove(w.name);
            // Clearing editing after removal sends the next build back to the list.
            editing = null;
            toast("Варп удалён.");
        }).confirm("Удалить варп «" + w.title + "»?");

        ui.field("Название в меню", "& — цвета", w.title, v -> {
            // A blank title falls back to the warp's internal name.
            w.title = v.trim().isEmpty() ? w.name : v.trim();
            WarpManager.save();
        }).max(48);
        ui.field("Описание", "", w.description, v -> {
            w.description = v.trim();
            WarpManager.save();
        }).placeholder("нет").clearable().max(120);
        ui.field("Иконка", "Предмет: кнопка … — выбрать", w.icon, v -> {
            String id = UiUtil.parseItemId(v);
            // parseItemId returns null for an unknown item, so the old icon stays.
            if (id == null) throw new UiError("Не нашёл такой предмет.");
            w.icon = id;
            WarpManager.save();
        }).picker("item").max(96);

        ui.toggle("Виден всем", "Иначе — только тебе и твоей команде", w.open, on -> {
            w.open = on;
            WarpManager.save();
        });
        ui.money("Цена перехода", w.server() ? "Уходит серверу" : "Уходит тебе", w.price, v -> {
            w.price = v;
            WarpManager.save();
        });
        if (Perms.isAdmin(player)) {
            ui.field("Нужна роль", "id роли (пусто — всем)", w.role, v -> {
                // The role is stored trimmed and lowercased; Locale.ROOT keeps the result the same
                // whatever the server's default locale is.
                w.role = v.trim().toLowerCase(Locale.ROOT);
                WarpManager.save();
            }).placeholder("всем").clearable().max(32);
        }

        // A read-only summary of where the warp points and how many times it was used.
        ui.row(new ItemStack(Items.field_151148_bJ),
                "&f" + WorldNames.displayName(w.dim) + " " + (int) w.x + " " + (int) w.y + " " + (int) w.z)
                .line("&8переходов: " + w.visits);
    }
}
