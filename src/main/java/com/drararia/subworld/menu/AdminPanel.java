/*
 * Builds the administrator tab of the worlds menu on a Ui builder, with rows grouped under headers
 * for mod settings, server maintenance, player tools and obtainable mod items. Every click handler
 * captures the player taken from the WorldsScreen at the start and runs later, when the player
 * clicks, so the displayed backup state reflects build time. Handlers report problems by throwing
 * UiError with a message and report success through the screen's setToast, while the tool helper
 * adds one give-item row per item.
 */
package com.drararia.subworld.menu;

import com.drararia.backup.BackupManager;
import com.drararia.config.ConfigScreen;
import com.drararia.dates.DatesScreen;
import com.drararia.init.ModRegistry;
import com.drararia.minigame.RaceScreen;
import com.drararia.restrict.RuleListScreen;
import com.drararia.restrict.StashScreen;
import com.drararia.role.RolesScreen;
import com.drararia.server.ServerServices;
import com.drararia.shop.ShopScreen;
import com.drararia.subworld.GlitchStorage;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.util.Fmt;
import com.drararia.util.PlayerUtil;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Holds only static members and has a private constructor, so it is never instantiated; build is
 * its entry point.
 */
final class AdminPanel {
    private AdminPanel() {
    }

    /**
     * Receives the Ui being filled and the screen that owns it; s supplies both the acting player
     * and the toast sink the callbacks use.
     */
    static void build(Ui ui, WorldsScreen s) {
        EntityPlayerMP player = s.player();

        ui.search("поиск инструмента");

        ui.header("Настройки");
        // The whole row and its button open the same config screen, so clicking either spot has
        // the same effect.
        ui.row(UiIcons.gear(), "&fНастройки мода")
                .line("&7Все параметры drararia.cfg прямо в игре: переключатели, числа, списки")
                .line("&8изменения применяются сразу, без перезапуска")
                .onClick(() -> ConfigScreen.open(player))
                .button("Открыть", 1, () -> ConfigScreen.open(player));
        ui.row(UiIcons.role(), "&fРоли и теги")
                .line("&7Тег в чате, команды без OP, права, миры для /world, множитель наград, кому выдана")
                .onClick(() -> RolesScreen.open(player))
                .button("Открыть", 1, () -> RolesScreen.open(player));
        ui.row(UiIcons.ban(), "&fЗапреты предметов по мирам")
                .line("&7Крафт, использование, установка, ношение — для предмета или целого мода")
                .onClick(() -> RuleListScreen.open(player))
                .button("Открыть", 1, () -> RuleListScreen.open(player));
        ui.row(UiIcons.cake(), "&fДаты и дни рождения")
                .line("&7Подарки в значимые даты и в день рождения, проверка возраста")
                .onClick(() -> DatesScreen.open(player))
                .button("Открыть", 1, () -> DatesScreen.open(player));
        // Opens the shop straight on the prices tab.
        ui.row(UiIcons.auction(), "&fМагазин: цены и аукцион")
                .line("&7Окно магазина; вкладки «Цены» и «Сервер» видны только админам")
                .button("Открыть", 1, () -> ShopScreen.open(player, ShopScreen.Tab.PRICES));
        ui.row(UiIcons.race(), "&fКвестовая гонка")
                .line("&7Мини-игра: лобби, ставки, арены (подмиры с пометкой «МИНИ-ИГРА»)")
                .button("Открыть", 1, () -> RaceScreen.open(player));

        ui.header("Сервер");
        // Read once here so the chip text, chip color and disabled flag all agree for this render.
        boolean running = BackupManager.isRunning();
        ui.row(UiIcons.disk(), "&fБэкап мира")
                .line("&7Последний: &f" + (BackupManager.lastBackupTime() > 0L
                        ? Fmt.timestamp(BackupManager.lastBackupTime())
                        + " · " + Fmt.bytes(BackupManager.lastSize())
                        : "ещё не было"))
                .line("&8следующий по расписанию: " + (BackupManager.nextBackupTime() > 0L
                        ? Fmt.timestamp(BackupManager.nextBackupTime()) : "выключено"))
                .chip(running ? "идёт" : "готов", running ? 4 : 2)
                .button("Сделать сейчас", 2, () -> {
                    // Checked again at click time because a backup may have started after this row
                    // was built, and the disabled flag only reflects build time.
                    if (BackupManager.isRunning())
                        throw new UiError("Бэкап уже идёт.");
                    // The backup is started with the "manual" tag and the acting player; its
                    // result is announced in chat rather than here.
                    BackupManager.start(player, "manual");
                    s.setToast("Бэкап запущен — сообщение придёт в чат.");
                })
                .disabled(running);
        ui.row(UiIcons.reload(), "&fПеречитать файлы")
                .line("&7Конфиг, прайс, запреты, роли, даты, сценарии — если правил файлы руками")
                .button("Перечитать", 1, () -> {
                    // Rereads every settings file from disk; the confirm dialog attached below
                    // must be accepted first, since hand edits take effect at once.
                    ServerServices.reloadAll();
                    s.setToast("Файлы перечитаны.");
                })
                .confirm("Перечитать все файлы настроек с диска? Несохранённые правки в файлах вступят в силу.");
        ui.row(UiIcons.save(), "&fСохранить данные")
                .line("&7Балансы, аукцион, запреты, подмиры — записать на диск прямо сейчас")
                .button("Сохранить", 0, () -> {
                    // The toast is set only if saveAll returns without throwing, so a failed save
                    // shows no success message.
                    ServerServices.saveAll(true);
                    s.setToast("Данные сохранены.");
                });

        ui.header("Игроки");
        // Blank or whitespace-only input returns silently, an unknown name raises UiError, and
        // otherwise the named player's stash opens for the acting admin.
        ui.field("Буфер предметов игрока",
                        "Ник — посмотреть, что у него лежит в буфере (/stash)", "", v -> {
                    String name = v.trim();
                    if (name.isEmpty()) return;
                    java.util.UUID id = PlayerUtil.uuidOf(name);
                    if (id == null)
                        throw new UiError("Игрок " + name + " не найден.");
                    // The name shown in the stash screen comes from the id lookup rather than from
                    // the typed text.
                    new StashScreen(player, id, PlayerUtil.nameOf(id)).open();
                })
                .picker("player").placeholder("ник").max(16);
        // Uses the same name handling as the stash field, then adds the stack held by the admin to
        // that player's GLITCH storage under the key "player:" followed by the UUID. The source is
        // recorded as "admin", with a note naming the giver.
        ui.field("Положить в хранилище ГЛИТЧ",
                        "Ник — предмет из твоей руки уйдёт в его ГЛИТЧ-хранилище", "", v -> {
                    String name = v.trim();
                    if (name.isEmpty()) return;
                    java.util.UUID id = PlayerUtil.uuidOf(name);
                    if (id == null)
                        throw new UiError("Игрок " + name + " не найден.");
                    net.minecraft.item.ItemStack held = player.func_184614_ca();
                    // An empty hand aborts with an error before anything is stored, so nothing is
                    // added for an empty stack.
                    if (held.func_190926_b())
                        throw new UiError("Возьми предмет в руку.");
                    com.drararia.subworld.GlitchStorage.add("player:" + id, "admin",
                            held.func_77946_l(), "от " + player.func_70005_c_());
                    s.setToast("Положено в хранилище ГЛИТЧ игрока " + PlayerUtil.nameOf(id));
                })
                .picker("player").placeholder("ник").max(16);

        ui.header("Инструменты и блоки", "&8получить");
        // Each call adds one give row. Block entries further down are first passed through
        // Item.func_150898_a to obtain an Item.
        tool(ui, player, ModRegistry.PORTAL_WAND, "Палочка порталов",
                "ПКМ по двум углам — новый портал, затем название в чат");
        tool(ui, player, ModRegistry.TRIGGER_WAND, "Палочка триггеров",
                "Зона, которая срабатывает при входе: сообщение, звук, команды");
        tool(ui, player, ModRegistry.ZONE_WAND, "Палочка зоны BLOCK DESTROY",
                "Зона, где игроки могут ломать блоки");
        tool(ui, player, ModRegistry.ZONE_WAND_DANGER, "Палочка опасной зоны",
                "Зона BLOCK DESTROY с уроном");
        tool(ui, player, ModRegistry.ACTIVATOR_WAND, "Палка активации",
                "Кнопка-активатор для квестов и команд");
        tool(ui, player, ModRegistry.PERMIT_WAND, "Палочка разрешения",
                "В руке — можно ломать в зонах BLOCK DESTROY, даже в приключении");
        tool(ui, player, ModRegistry.FILL_WAND, "Палочка заливки",
                "Залить выделенную область блоком");
        tool(ui, player, ModRegistry.GLITCH_SELECT, "Палка GLITCH SELECT",
                "ПКМ по ГЛИТЧ-сундуку — что в нём показывать");
        tool(ui, player, Item.func_150898_a(ModRegistry.GLITCH_CHEST), "ГЛИТЧ-сундук",
                "Каждый игрок видит в нём свои пропавшие вещи");
        tool(ui, player, Item.func_150898_a(ModRegistry.ROLE_BARRIER), "Барьер ролей",
                "Пропускает только игроков с выбранными ролями");
        tool(ui, player, Item.func_150898_a(ModRegistry.LOOT_CHEST), "Сундук добычи",
                "У каждого игрока своя добыча");
        tool(ui, player, Item.func_150898_a(ModRegistry.CHECKPOINT), "Контрольная точка",
                "Точка возрождения для паркура");
        tool(ui, player, Item.func_150898_a(ModRegistry.PLAYER_SENSOR), "Датчик игрока",
                "Редстоун-сигнал, когда рядом игрок");
    }

    /**
     * Returns without adding a row when item is null, so that entry is simply missing from the
     * list. Each click on the Получить button builds a fresh ItemStack and passes it to
     * PlayerUtil.giveOrDrop.
     */
    private static void tool(Ui ui, EntityPlayerMP player, Item item, String title, String desc) {
        if (item == null)
            return;
        ui.row(new ItemStack(item), "&f" + title)
                .line("&7" + desc)
                .button("Получить", 2, () -> PlayerUtil.giveOrDrop(player, new ItemStack(item)));
    }
}
