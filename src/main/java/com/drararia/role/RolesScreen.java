/*
 * An admin-only in-game screen for managing roles: an overview of all roles, a form to create one,
 * an editor for what a role grants, and a lookup of one player's roles. build renders one page,
 * chosen by the string field view, and registers callbacks. Those callbacks change only view, the
 * form fields or the role data, which build reads when it next renders. Each role edit goes
 * through a save step that normalizes the role and then reports the change to RoleManager. The
 * fields giveDays, lookup, newId and newName hold form input for as long as this screen instance
 * lives.
 */
package com.drararia.role;

import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Роли (теги) — админ-разводка: чат-теги, команды без OP, права, миры для
 *  /world, телепорт по Xaero, множитель наград. В консоли и RCON — команды /role. */
public class RolesScreen extends UiScreen {

    // Права, которые умеет выдавать роль. Есть готовые; любой узел мода — полем ниже.
    private static final String[][] PERMS = {
            {"*", "Все права DraraRia (почти как админ мода)"},
            {"drararia.admin", "Полный доступ к DraraRia: админ-меню, настройки, команды /ecoadmin"},
            {"drararia.shop.edit", "Править прайс магазина"},
            {"drararia.shop.use", "Пользоваться магазином и балансом (обычно есть у всех)"},
            {"drararia.trade", "Обмен между игроками (обычно есть у всех)"},
            {"drararia.market.place", "Ставить блок-скупщик"},
            {"drararia.backup", "Управлять бэкапами (/backup)"},
            {"drararia.world", "Команда /world (обычно есть у всех)"}
    };

    /**
     * Pairs of a colour code and its display name. The code is what gets stored in r.color. The
     * option label puts the code in front of the name, as the other & strings here do.
     */
    private static final String[][] COLORS = {
            {"&f", "Белый"}, {"&e", "Жёлтый"}, {"&6", "Золотой"}, {"&c", "Красный"},
            {"&4", "Тёмно-красный"}, {"&d", "Розовый"}, {"&5", "Фиолетовый"},
            {"&9", "Синий"}, {"&1", "Тёмно-синий"}, {"&b", "Голубой"}, {"&3", "Бирюзовый"},
            {"&a", "Зелёный"}, {"&2", "Тёмно-зелёный"}, {"&7", "Серый"}, {"&8", "Тёмно-серый"},
            {"&0", "Чёрный"},
    };

    /**
     * Selects the page: "" is the overview, "@" is the player lookup, "+" is the create form, and
     * any other value is a role id. build resets an id that matches no role back to "".
     */
    private String view = "";
    /**
     * Term in days for the next grant made through the "give to player" field. 0 or less means
     * forever. The value is kept between renders, so several grants in a row use the same term.
     */
    private int giveDays;
    /**
     * The player whose roles the "@" page shows. When it is null, that page shows only the
     * nickname field.
     */
    @Nullable private UUID lookup;

    public RolesScreen(EntityPlayerMP player) {
        super(player);
    }

    /**
     * Static entry point. A non-admin gets a chat hint pointing to /role instead of the screen, so
     * the constructor is only reached for admins.
     */
    public static void open(EntityPlayerMP player) {
        if (!Perms.isAdmin(player)) {
            ChatUtil.send(player, "&cРоли настраивает только админ. Свои роли: &f/role");
            return;
        }
        new RolesScreen(player).open();
    }

    @Override
    protected boolean canView() {
        // роли выдавать может только админ
        return Perms.isAdmin(player);
    }

    @Override
    protected void build(Ui ui) {
        ui.title("Роли и теги").icon(UiIcons.role());
        ui.back(() -> WorldsScreen.open(player, WorldsScreen.Tab.ADMIN));

        ui.tab("Как это работает", UiIcons.book(), view.isEmpty(), () -> view = "");
        ui.tab("Роли игрока", UiIcons.profile(), "@".equals(view), () -> view = "@");
        // Fetched once per render and used both for the tabs and for the overview list, so the two
        // always show the same set of roles.
        List<Role> roles = RoleManager.all();
        // Each tab lambda captures its own r, so clicking a tab sets view to that role's id.
        for (Role r : roles) ui.tab(r.title(), UiIcons.role(), r.id.equals(view), () -> view = r.id);
        ui.sideButton("Новая роль", new ItemStack(Items.field_151156_bN), 2, () -> view = "+");

        // The special markers "+" and "@" are checked before role, so they decide the page
        // whatever get returned for them.
        Role role = RoleManager.get(view);
        if ("+".equals(view)) {
            ui.subtitle("новая роль");
            buildCreate(ui);
        } else if ("@".equals(view)) {
            ui.subtitle("кому что выдано");
            buildPlayer(ui);
        } else if (role != null) {
            ui.subtitle(role.id);
            buildRole(ui, role);
        } else {
            // Reached for "" and also for an id whose role was deleted. Resetting view keeps the
            // highlighted tab in step with the overview that is shown.
            view = "";
            ui.subtitle("обзор");
            buildHelp(ui, roles);
        }
    }

    // ------------------------------------------------------------------------------ обзор

    /** Обзор: что такое роль, список ролей с тем, что они дают, и команды для консоли. */
    private void buildHelp(Ui ui, List<Role> roles) {
        ui.note(1, "Роль (тег) — набор привилегий, который выдают игроку навсегда или на срок: "
                + "VIP, модератор, строитель… Роль может давать: &fтег в чате&f, "
                + "&fкоманды без OP&f, &fправа мода&f, &fмиры для /world&f, "
                + "&fтелепорт по карте Xaero&f и &fмножитель наград&f. Ещё роли проверяют "
                + "барьеры ролей, датчики, порталы и зоны, доступ в подмиры.");

        ui.text("&7Тег в чате берётся у роли с самым большим приоритетом. "
                + "Если у игрока несколько ролей — привилегии складываются, а множитель наград "
                + "берётся самый большой.");

        ui.header("Роли", Integer.toString(roles.size()));
        if (roles.isEmpty())
            ui.text("&8Ролей пока нет — нажми «Новая роль» слева.");
        for (Role r : roles) {
            // Each role's card lists what the role grants, taken from gives. An empty result is
            // shown as the role granting nothing yet.
            List<String> gives = gives(r);
            ui.row(new ItemStack(Items.field_151057_cb),
                            r.title() + (r.prefix.isEmpty() ? "" : " &7тег: " + r.prefix))
                    .line("&7" + (gives.isEmpty() ? "пока ничего не даёт" : String.join(", ", gives)))
                    .line("&8приоритет " + r.priority + " · у игроков: "
                            + RoleManager.holders(r.id).size()
                            + (r.description.isEmpty() ? "" : " · " + r.description))
                    .onClick(() -> view = r.id)
                    .button("Открыть", 1, () -> view = r.id);
        }

        ui.header("Команды", "&8для консоли и RCON");
        ui.text("&f/role give <ник> <роль> [30d|12h|90m]&7 — выдать, "
                + "&f/role take <ник> <роль>&7 — снять, &f/role player <ник>&7 — роли игрока, "
                + "&f/role&7 — свои роли (любой игрок).");
    }

    /** Короткое перечисление того, что даёт роль — для плашки в обзоре. */
    private static List<String> gives(Role r) {
        // Builds short labels in a fixed order. For example, a role with a prefix, two commands,
        // worlds containing "*" and a multiplier of 1.5 gives four entries: chat tag, "команд: 2",
        // "миров: все" and the reward multiplier.
        List<String> out = new ArrayList<>();
        if (!r.prefix.isEmpty()) out.add("тег в чате");
        if (!r.commands.isEmpty()) out.add("команд: " + r.commands.size());
        if (!r.permissions.isEmpty()) out.add("прав: " + r.permissions.size());
        if (!r.worlds.isEmpty())
            out.add("миров: " + (r.worlds.contains("*") ? "все" : Integer.toString(r.worlds.size())));
        if (r.xaeroTp) out.add("телепорт по карте");
        // An exact 1.0 is the default multiplier and is not listed. Any other value, including 0,
        // is listed.
        if (r.rewardMultiplier != 1.0) out.add("награды x" + Fmt.price(r.rewardMultiplier));
        return out;
    }

    // ----------------------------------------------------------------------------- создание

    private String newId = "";
    private String newName = "";

    private void buildCreate(Ui ui) {
        ui.text("&7Придумай короткое имя для команд (латиница, цифры, _) и название, "
                + "которое увидят игроки.");
        ui.field("id роли", "Например vip, moder, builder. Его пишут в командах /role give",
                newId, v -> {
                    // The id is trimmed and lower-cased before it is validated, so " VIP " is
                    // stored as "vip".
                    newId = v.trim().toLowerCase(Locale.ROOT);
                    // Empty input passes, which lets the admin clear the field. On a failed match
                    // newId is cleared before the throw, so a bad id is not kept and the create
                    // button stays disabled.
                    if (!newId.isEmpty() && !RoleManager.ID.matcher(newId).matches()) {
                        String bad = newId;
                        newId = "";
                        throw new UiError("id «" + bad + "»: только латиница, цифры и _, до 32 символов.");
                    }
                }).placeholder("vip").max(32);
        ui.field("Название", "Как роль видят игроки: «VIP», «Модератор»",
                        newName, v -> newName = v.trim()).placeholder("VIP").max(32);
        // Disabled while newId is empty. The check inside the callback still guards the empty case
        // on its own.
        ui.footer("Создать роль", 2, () -> {
            if (newId.isEmpty()) throw new UiError("Введи id роли.");
            // Without a display name, the id is used as the name.
            Role r = RoleManager.create(newId, newName.isEmpty() ? newId : newName);
            // A null from create is taken to mean the id already exists.
            if (r == null) throw new UiError("id «" + newId + "» уже занят.");
            // After the role is created, the form fields are cleared, so a later visit to "+"
            // starts empty.
            view = r.id;                      // сразу попадаем в настройку новой роли
            newId = "";
            newName = "";
            toast("Роль создана: " + UiUtil.plain(r.title()) + ". Настрой, что она даёт.");
        }).disabled(newId.isEmpty());
    }

    // -------------------------------------------------------------------------------- роль

    private void buildRole(Ui ui, Role r) {
        // Every edit below runs this after changing r. Normalizing comes first, so the state
        // reported through changed() is already normalized.
        Runnable save = () -> {
            r.normalize();
            RoleManager.changed();
        };

        ui.sideLabel("&8Роль " + r.id);
        // Deletion goes through a confirm dialog. Afterwards view returns to the overview, because
        // the role id no longer resolves.
        ui.sideButton("Удалить роль", new ItemStack(Blocks.field_150335_W), 3, () -> {
            RoleManager.delete(r.id);
            view = "";
            toast("Роль удалена и снята со всех игроков.");
        }).confirm("Удалить роль " + r.title() + "&f? Она снимется со всех игроков.");

        // Превью сообщения в чате с текущим тегом роли.
        String preview = (r.prefix.isEmpty() ? "" : r.prefix + " ")
                + "&f" + player.func_70005_c_() + "&7: привет!";
        // The preview uses the admin's own name and the current prefix. An empty prefix shows the
        // message with no tag and no leading space.
        ui.row(new ItemStack(Items.field_151099_bA), preview)
                .line("&8так выглядит сообщение в чате")
                .chip("приоритет " + r.priority, 0).highlight(true);

        // ---- как выглядит
        ui.header("Как выглядит");
        ui.field("Название", "Для списков и сообщений", r.name, v -> {
            // A blank name falls back to the role id, so a role never ends up with an empty title.
            r.name = v.trim().isEmpty() ? r.id : v.trim();
            save.run();
        }).max(32);
        Ui.Select color = ui.select("Цвет названия", "", r.color, v -> {
            r.color = v;
            save.run();
        });
        // One option per entry in COLORS. A stored colour that is not in this list gets no
        // matching option.
        for (String[] c : COLORS) color.option(c[0], c[0] + c[1]);

        // The placeholder suggests a gold tag built from the plain role name. For example, a role
        // named VIP suggests "&6[VIP]".
        ui.field("Тег в чате", "Перед ником, & — цвета. Пусто — без тега",
                        r.prefix, v -> {
                    r.prefix = v.trim();
                    save.run();
                }).placeholder("&6[" + UiUtil.plain(r.name) + "]").clearable().max(48);
        // The value is limited to -1000..1000, so the cast to int cannot overflow.
        ui.number("Приоритет", "Чем больше — тем выше в списке; тег в чате берётся у роли с "
                        + "наибольшим", r.priority, -1000L, 1000L, v -> {
                    r.priority = (int) v;
                    save.run();
                });
        ui.field("Описание", "Для себя и для списка ролей", r.description, v -> {
            r.description = v.trim();
            save.run();
        }).placeholder("нет").clearable().max(160);

        // ---- что даёт
        ui.header("Что даёт");
        ui.toggle("Телепорт по карте Xaero", "Клик по карте Xaero переносит игрока (карта шлёт /tp)",
                r.xaeroTp, on -> {
            r.xaeroTp = on;
            save.run();
        });
        ui.field("Множитель наград", "Деньги за игру и ежедневки ×N (1 — как у всех, "
                        + "1.5 — на половину больше)", Fmt.price(r.rewardMultiplier),
                v -> {
                    try {
                        // A comma is accepted as the decimal separator, and the result is clamped
                        // to 0..100. For example, "2,5" becomes 2.5, "150" becomes 100 and "-3"
                        // becomes 0. Non-numeric text throws before save runs, so the old value
                        // stays.
                        r.rewardMultiplier = Math.max(0, Math.min(100,
                                Double.parseDouble(v.trim().replace(',', '.'))));
                    } catch (NumberFormatException e) {
                        throw new UiError("Нужно число, например 1.5");
                    }
                    save.run();
                }).max(8);

        // ---- команды
        ui.header("Команды без OP", r.commands.isEmpty() ? "&8нет"
                : Integer.toString(r.commands.size()));
        ui.text("&7Игрок с ролью сможет выполнять эти команды, даже если он не оператор.");
        // The loop runs over a copy, so the rows are built from a fixed snapshot, unaffected by
        // the remove buttons that change r.commands.
        for (String c : new ArrayList<>(r.commands)) {
            ui.row(new ItemStack(Blocks.field_150483_bI), "&f/" + c)
                    .button("✕", 3, () -> {
                        r.commands.remove(c);
                        save.run();
                    })
                    .tip("Убрать команду");
        }
        Ui.Select cmd = ui.select("Добавить команду", "Все команды сервера (и модов)", "", v -> {
            // An empty value (the "— выбрать —" option) and a command the role already has are
            // both ignored, so the list never holds duplicates.
            if (!v.isEmpty() && !r.commands.contains(v)) {
                r.commands.add(v);
                save.run();
            }
        });
        cmd.option("", "— выбрать —");
        // The command names are the key set of the map reached through the player's server. They
        // are sorted alphabetically, and names the role already grants are left out of the
        // options.
        List<String> names = new ArrayList<>(player.func_184102_h().func_71187_D()
                .func_71555_a().keySet());
        names.sort(String::compareTo);
        for (String n : names) if (!r.commands.contains(n)) cmd.option(n, "/" + n);

        // ---- права
        ui.header("Права", r.permissions.isEmpty() ? "&8нет"
                : Integer.toString(r.permissions.size()));
        for (String[] p : PERMS) {
            // The entry is removed first and added back only when the toggle is on. Switching on
            // twice therefore cannot store the node twice.
            ui.toggle(p[0], p[1], r.permissions.contains(p[0]), on -> {
                r.permissions.remove(p[0]);
                if (on) r.permissions.add(p[0]);
                save.run();
            });
        }
        // Permissions that match no entry in PERMS get their own row with a remove button. The
        // known flag is set by a linear scan over PERMS.
        for (String p : new ArrayList<>(r.permissions)) {
            boolean known = false;
            for (String[] k : PERMS) known |= k[0].equals(p);
            if (!known) {
                ui.row(new ItemStack(Items.field_151121_aF), "&f" + p)
                        .line("&8право другого мода (Forge PermissionAPI)")
                        .button("✕", 3, () -> {
                            r.permissions.remove(p);
                            save.run();
                        });
            }
        }
        ui.field("Другое право", "Узел PermissionAPI другого мода, например "
                        + "ftbutilities.home.max; «узел.*» — все внутри", "", v -> {
                    // The text is trimmed. Empty input and a node the role already has change
                    // nothing. The text is stored as typed, without any check.
                    String p = v.trim();
                    if (!p.isEmpty() && !r.permissions.contains(p)) {
                        r.permissions.add(p);
                        save.run();
                    }
                }).placeholder("mod.permission").max(128);

        // ---- миры для /world
        ui.header("Миры для /world", r.worlds.isEmpty() ? "&8только общие"
                : r.worlds.contains("*") ? "все" : Integer.toString(r.worlds.size()));
        ui.text("&7Кроме миров, открытых всем в настройках (worlds → player_worlds).");
        // "*" is toggled the same way as the other permissions: it is removed first and added only
        // when on.
        ui.toggle("Любые миры", "Все миры сервера", r.worlds.contains("*"), on -> {
            r.worlds.remove("*");
            if (on) r.worlds.add("*");
            save.run();
        });
        // While "*" is on, the per-world toggles are hidden, because every world is granted
        // anyway.
        if (!r.worlds.contains("*")) {
            for (Integer dim : WorldNames.allDims()) {
                // Worlds that SubworldRegistry reports as its own are skipped here. Access to them
                // is governed elsewhere.
                if (SubworldRegistry.isOurs(dim)) continue;
                String name = WorldNames.nameOf(dim);
                boolean on = false;
                // The toggle is on if any stored entry resolves to this dimension. An entry may be
                // any string that WorldNames.resolve maps to it, not only the current name.
                for (String w : r.worlds) {
                    Integer d = WorldNames.resolve(w);
                    on |= d != null && d.equals(dim);
                }
                ui.toggle("Мир " + name, "&8измерение " + dim, on, v -> {
                    // Every entry that resolves to this dimension is removed, and then the
                    // canonical name is added when on. Toggling therefore replaces any alias with
                    // nameOf(dim).
                    r.worlds.removeIf(w -> {
                        Integer d = WorldNames.resolve(w);
                        return d != null && d.equals(WorldNames.resolve(name));
                    });
                    if (v) r.worlds.add(name);
                    save.run();
                });
            }
        }

        // ---- кому выдано
        ui.header("У кого есть", RoleManager.holders(r.id).size() + " игроков");
        // Taken once, so every row computes its remaining time from the same instant.
        long now = System.currentTimeMillis();
        for (UUID id : RoleManager.holders(r.id)) {
            RoleManager.Assignment a = null;
            // If several assignments match, the last one wins. With no match, a stays null and the
            // row shows "forever" with an empty issuer line.
            for (RoleManager.Assignment x : RoleManager.assignments(id))
                if (x.role.equals(r.id)) a = x;
            boolean online = PlayerUtil.online(id) != null;
            // Online holders are drawn in white, offline ones in grey.
            Ui.Row row = ui.row(new ItemStack(Items.field_151144_bL, 1, 3),
                            (online ? "&f" : "&7") + PlayerUtil.nameOf(id))
                    .line(a != null && a.until > 0
                            ? "&7до " + Fmt.timestamp(a.until) + " (осталось "
                            + Fmt.duration(a.until - now) + ")"
                            : "&7навсегда")
                    .line(a != null && !a.by.isEmpty() ? "&8выдал " + a.by + " " + Fmt.timestamp(a.at)
                            : "");
            row.button("Снять", 3, () -> {
                RoleManager.take(id, r.id);
                toast("Роль снята: " + PlayerUtil.nameOf(id));
            }).confirm("Снять роль " + r.title() + " &fс игрока " + PlayerUtil.nameOf(id) + "?");
        }
        // Anything that does not parse as an int falls back to 0, which means forever.
        ui.select("Срок для новой выдачи", "", Integer.toString(giveDays), v -> {
            try {
                giveDays = Integer.parseInt(v);
            } catch (NumberFormatException e) {
                giveDays = 0;
            }
        })
                .option("0", "Навсегда").option("1", "1 день").option("7", "7 дней")
                .option("30", "30 дней").option("90", "90 дней").option("365", "1 год");
        ui.field("Выдать игроку", "Ник — роль выдаётся сразу (срок — выше)", "", v -> {
            String n = v.trim();
            if (n.isEmpty()) return;
            // An unknown nickname throws, and nothing is granted.
            UUID id = PlayerUtil.uuidOf(n);
            if (id == null) throw new UiError("Игрок " + n
                    + " не найден (должен хотя бы раз зайти на сервер).");
            // 0 means forever. Otherwise the term is now plus days times 86,400,000 ms. For
            // example, 30 days is 2,592,000,000 ms, which is more than an int can hold, hence the
            // long arithmetic.
            long until = giveDays <= 0 ? 0
                    : System.currentTimeMillis() + (long) giveDays * 86_400_000L;
            // The admin's name is passed along with the grant. The holders list shows it as
            // "выдал".
            RoleManager.give(id, r.id, until, player.func_70005_c_());
            // уведомляем, если он сейчас онлайн
            EntityPlayerMP online = PlayerUtil.online(id);
            // A holder who is online gets a chat message, unless the holder is the admin doing the
            // granting.
            if (online != null && online != player)
                ChatUtil.send(online, "&aТебе выдана роль " + r.title()
                        + (until > 0 ? " &7до &f" + Fmt.timestamp(until) : ""));
            toast("Роль выдана: " + PlayerUtil.nameOf(id)
                    + (until > 0 ? " до " + Fmt.timestamp(until) : " навсегда"));
        }).picker("player").placeholder("ник").max(16);
    }

    // ----------------------------------------------------------------------------- игрок

    private void buildPlayer(Ui ui) {
        ui.field("Игрок", "Ник — показать его роли", lookup == null ? "" : PlayerUtil.nameOf(lookup),
                v -> {
                    String n = v.trim();
                    // Clearing the field drops the lookup, and the page goes back to showing only
                    // the input.
                    if (n.isEmpty()) {
                        lookup = null;
                        return;
                    }
                    UUID id = PlayerUtil.uuidOf(n);
                    if (id == null) throw new UiError("Игрок " + n + " не найден.");
                    lookup = id;
                }).picker("player").placeholder("ник").max(16);
        if (lookup == null) return;

        UUID id = lookup;
        // The header counts every assignment, including any whose role no longer exists. The loop
        // below skips those, so the count can be higher than the number of rows.
        List<RoleManager.Assignment> list = RoleManager.assignments(id);
        ui.header("Роли " + PlayerUtil.nameOf(id), Integer.toString(list.size()));
        if (list.isEmpty()) ui.text("&8Ролей нет.");

        long now = System.currentTimeMillis();
        for (RoleManager.Assignment a : list) {
            Role r = RoleManager.get(a.role);
            if (r == null) continue;
            ui.row(new ItemStack(Items.field_151057_cb), r.title())
                    .line(a.until <= 0 ? "&7навсегда"
                            : "&7до " + Fmt.timestamp(a.until) + " (осталось "
                            + Fmt.duration(a.until - now) + ")")
                    .button("Открыть роль", 1, () -> view = r.id)
                    .button("Снять", 3, () -> {
                        RoleManager.take(id, r.id);
                        toast("Роль снята.");
                    }).confirm("Снять роль " + r.title() + "&f?");
        }

        // Grants made here are always permanent (until 0) and ignore giveDays. The empty
        // placeholder option does nothing.
        Ui.Select give = ui.select("Выдать роль навсегда", "", "", v -> {
            if (v.isEmpty()) return;
            RoleManager.give(id, v, 0L, player.func_70005_c_());
            toast("Роль выдана.");
        });
        give.option("", "— выбрать —");
        for (Role r : RoleManager.all()) give.option(r.id, r.title(), r.id);
    }
}
