/*
 * Builds a six-row chest menu that lists the server's subworlds, or the player's local saves and
 * guest worlds, and turns clicks into entering, buying, creating or managing them. buildButtons
 * first resets every slot and draws the fixed controls. It then calls buildAll or buildTeam,
 * chosen by tab, to fill shown with entries that each pair an icon with an optional click handler.
 * Slots 9–44 show 36 entries of the current page, and onButton forwards clicks there to the
 * matching entry. Paid actions take two clicks: the first stores a key in pending and a stamp from
 * arm() in pendingUntil, and the second acts only while confirmed() accepts that stamp.
 */
package com.drararia.subworld.menu;

import com.drararia.config.EcoConfig;
import com.drararia.init.ModRegistry;
import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.region.RegionMenu;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldAccess;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeams;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * «Миры». Две вкладки:
 *
 * • «Все миры» — подмиры сервера: вход, доступ, покупка. Для админов там же
 *   создание подмира (SubworldCreateMenu), настройка порталов (RegionMenu)
 *   и палочка порталов.
 * • «Команда» — локальные миры (perOwner): сохранения команды или личные
 *   (perPlayer), создание новых сохранений и миры, куда игрока пустили гостем.
 */
public class WorldsMenu extends SubMenu {
    /**
     * Tab indexes given to the constructor; buildButtons builds the team tab only for TAB_TEAM and
     * the "all worlds" tab for any other value.
     */
    public static final int TAB_ALL = 0;
    public static final int TAB_TEAM = 1;

    /**
     * One tile of the paged area. A null click makes the tile informational, and onButton then
     * ignores clicks on it.
     */
    private static final class Entry {
        final ItemStack icon;
        final Click click;

        Entry(ItemStack icon, Click click) {
            this.icon = icon;
            this.click = click;
        }
    }

    /** Обработчик нажатия: {@code shift} — Shift+клик, {@code right} — ПКМ. */
    private interface Click {
        void run(boolean shift, boolean right);
    }

    private final int tab;
    /**
     * Can leave the valid range after onButton changes it; buildButtons clamps it down on each
     * build.
     */
    private int page;
    /**
     * Refilled from scratch on every build, in display order, so onButton can turn a slot into an
     * index into this list.
     */
    private final List<Entry> shown = new ArrayList<>();
    /**
     * Key of the armed paid action, "buy:<id>" or "save:<id>", or "" when nothing is armed. It
     * holds one key, so arming a second action replaces the first.
     */
    private String pending = "";
    private long pendingUntil;

    public WorldsMenu(EntityPlayerMP player, int tab, int page) {
        // The title depends on the tab; six rows give 54 slots, with rows 0 and 5 used for
        // controls.
        super(player, tab == TAB_TEAM ? "Миры: команда" : "Миры", 6);
        this.tab = tab;
        this.page = page;
    }

    public static void open(EntityPlayerMP player) {
        // The switch blocks only non-admins; admins can open the menu while subworlds are turned
        // off.
        if (!EcoConfig.subworldsEnabled && !Perms.isAdmin(player)) {
            ChatUtil.send(player, "&cПодмиры выключены на сервере.");
            return;
        }
        new WorldsMenu(player, TAB_ALL, 0).open();
    }

    @Override
    protected ChestMenu reopen(EntityPlayerMP who) {
        // The new instance keeps tab and page, but its pending starts empty, so an armed purchase
        // does not carry over.
        return new WorldsMenu(who, tab, page);
    }

    private boolean admin() {
        return Perms.isAdmin(player);
    }

    @Override
    protected void buildButtons() {
        // Every slot is cleared first so tiles from another page or tab do not stay. Rows 0 and 5
        // are filled before the named buttons so that those buttons overwrite the filler.
        for (int i = 0; i < topSize; i++) {
            setButton(i, ItemStack.field_190927_a);
        }
        fillRow(0, filler());
        fillRow(5, filler());

        // Вкладки: все подмиры сервера и локальные миры команды.
        ItemStack all = Icons.of(new ItemStack(Blocks.field_150349_c),
                (tab == TAB_ALL ? "&a▶ " : "&f") + "Все миры",
                "&7Подмиры сервера: вход, доступ, покупка");
        ItemStack team = Icons.of(Items.field_179564_cE, 4,
                (tab == TAB_TEAM ? "&a▶ " : "&f") + "Команда",
                new String[]{"&7Локальные миры твоей команды,",
                "&7сохранения и гости"});
        // The selected tab gets the arrow marker and a glint.
        setButton(0, tab == TAB_ALL ? Icons.glint(all) : all);
        setButton(1, tab == TAB_TEAM ? Icons.glint(team) : team);

        // Строка «где ты»: текущий мир и возврат туда, откуда пришёл.
        setButton(4, location());

        // Admin tools are only drawn for admins; onButton checks admin() again because a click on
        // these slots is handled on its own.
        if (admin()) {
            setButton(7, Icons.of(Items.field_151156_bN, "&dСоздать подмир",
                    new String[]{"&7Тип мира, доступ, локальные миры,",
                    "&7сохранения, свои квесты",
                    "&8ЛКМ — открыть мастер"}));
            setButton(8, Icons.of(Items.field_151061_bv, "&dНастроить порталы",
                    new String[]{"&7Список порталов с поиском по названию:",
                    "&7куда ведёт каждый",
                    "&8ЛКМ — открыть"}));
            setButton(47, Icons.of(ModRegistry.PORTAL_WAND, "&dПалочка порталов",
                    new String[]{"&7ПКМ — точка 1, ПКМ — точка 2,",
                    "&7затем название в чат",
                    "&8ЛКМ — получить"}));
        }

        shown.clear();
        if (tab == TAB_TEAM) {
            buildTeam();
        } else {
            buildAll();
        }
        // Both builders always add at least one entry. Example: page 5 with 40 entries becomes 1
        // if pages(40, 36) gives 2.
        page = Math.min(page, pages(shown.size(), 36) - 1);

        // Example: page 1 with 40 entries copies indexes 36–39 into slots 9–12.
        for (int i = 0; i < 36 && page * 36 + i < shown.size(); i++) {
            setButton(9 + i, shown.get(page * 36 + i).icon);
        }
        if (page > 0) {
            setButton(45, Icons.arrowLeft("&eНазад"));
        }
        // The "next" arrow appears only while a later page exists.
        if (page < pages(shown.size(), 36) - 1) {
            setButton(53, Icons.arrowRight("&eДальше"));
        }
        setButton(49, Icons.close());
    }

    /** Кнопка «где ты»: текущий мир или подмир и куда вернёт выход из него. */
    private ItemStack location() {
        // Null when the player's current dimension belongs to no subworld; the button then only
        // names the world.
        Subworld here = SubworldRegistry.subworldOf(player.field_71093_bK);
        if (here == null) {
            return Icons.of(Items.field_151111_aL,
                    "&fТы в мире: &e" + WorldNames.displayName(player.field_71093_bK),
                    new String[]{"&7Выбери подмир ниже, чтобы войти"});
        }
        SubworldDim d = SubworldRegistry.dim(player.field_71093_bK);
        // The suffix marks a template, shows an instance's save name, or stays empty, including
        // when no dim record is found.
        String where = d == null ? ""
                : (d.isTemplate() ? " &d(шаблон)"
                : (d.isInstance() ? " &7— " + d.saveName : ""));
        return Icons.of(Items.field_151111_aL,
                "&fТы в подмире: &e" + here.name + where,
                new String[]{"&7Вернуться: &f" + WorldNames.displayName(SubworldTeleport.returnDim(player)),
                "&8ЛКМ — вернуться туда, откуда пришёл"});
    }

    /**
     * Adds up list sizes over every dim of the subworld. Dims whose world DimensionManager does
     * not return (not loaded) add nothing.
     */
    private int playersIn(Subworld sw) {
        int n = 0;
        for (SubworldDim d : SubworldRegistry.dimsOf(sw.id)) {
            WorldServer w = DimensionManager.getWorld(d.dim);
            if (w != null) {
                n += w.field_73010_i.size();
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- «Все миры»

    private void buildAll() {
        List<Subworld> list = SubworldRegistry.all();
        // Sorts the list in place by the name with color codes stripped, ignoring case, so
        // "&cAlpha" sorts next to "alpha".
        list.sort((a, b) -> ChatUtil.strip(ChatUtil.color(a.name)).compareToIgnoreCase(
                ChatUtil.strip(ChatUtil.color(b.name))));
        boolean admin = admin();
        for (final Subworld sw : list) {
            // Disabled subworlds are hidden from non-admins; admins see them with a grey name and
            // a warning line.
            if (!sw.enabled && !admin) {
                continue;
            }
            List<String> lore = new ArrayList<>();
            lore.addAll(Icons.wrap(sw.description, 34, "&7"));
            lore.add("&7Тип: &f" + sw.typeTitle());
            // The access result picks the action hint below; the status text comes from a separate
            // call.
            SubworldAccess.Result access = SubworldAccess.check(player, sw);
            lore.add("&7Доступ: " + SubworldAccess.status(player, sw)
                    + " &8(" + ChatUtil.strip(sw.accessTitle()) + ")");
            if (sw.perOwner()) {
                lore.add("&7Локальные миры: &f" + (sw.perPlayer()
                        ? "у каждого игрока свой" : "у каждой команды свой"));
                lore.add("&7Сохранений: до &f" + sw.maxSaves
                        + (sw.savePrice > 0
                        ? " &7(следующие по &6" + Fmt.money(sw.savePrice) + "&7)" : ""));
                if (sw.borderStart > 0) {
                    lore.add("&7Барьер: &f" + sw.borderStart + " &7блоков, растёт за задания");
                }
            }
            if (sw.ownQuests) {
                lore.add("&dСвои квесты и свой магазин");
            }
            if (sw.glitch) {
                lore.add("&5&lGLITCH");
            }
            int online = playersIn(sw);
            if (online > 0) {
                lore.add("&7Сейчас играют: &f" + online);
            }
            if (!sw.enabled) {
                lore.add("&cвыключен — видят только админы");
            }
            // True only when the armed key is this subworld's purchase and armed() still holds. It
            // switches the hint to the confirm prompt and adds a glint.
            boolean waiting = pending.equals("buy:" + sw.id) && armed(pendingUntil);
            // The hint order follows clickSubworld: enter if allowed, else buy if possible, else
            // show the reason.
            if (access.ok) {
                lore.add("&8ЛКМ — войти");
            } else if (access.canBuy) {
                lore.add(waiting ? "&e&lНажми ещё раз — купить за " + Fmt.money(sw.price)
                        : "&8ЛКМ — купить доступ");
            } else if (access.reason != null) {
                lore.addAll(Icons.wrap(ChatUtil.strip(ChatUtil.color(access.reason)), 34, "&c"));
            }
            if (admin) {
                lore.add("&8Shift+ЛКМ — настройки подмира");
                lore.add("&8ПКМ — " + (sw.perOwner() ? "в шаблон (правка)" : "войти как админ"));
            }
            ItemStack icon = Icons.of(icon(sw.icon), (sw.enabled ? "&e" : "&7") + sw.name,
                    lore.toArray(new String[0]));
            // The subworld the player is currently in is highlighted as well.
            if (waiting || SubworldRegistry.subworldOf(player.field_71093_bK) == sw) {
                Icons.glint(icon);
            }
            shown.add(new Entry(icon, (shift, right) -> clickSubworld(sw, shift, right)));
        }
        // A placeholder with a null click, so the page never shows an empty list.
        if (shown.isEmpty()) {
            shown.add(new Entry(Icons.of(Items.field_151148_bJ, "&7Подмиров пока нет",
                    new String[]{admin ? "&7Создай первый: кнопка «Создать подмир»"
                          : "&7Их создают админы сервера"}), null));
        }
    }

    // --------------------------------------------------------------- «Команда»

    /** Вкладка «Команда»: шапка команды, сохранения локальных миров и гостевые миры. */
    private void buildTeam() {
        // Collects only per-owner subworlds; disabled ones are included just for admins.
        List<Subworld> local = new ArrayList<>();
        for (Subworld sw : SubworldRegistry.all()) {
            if (sw.perOwner() && (sw.enabled || admin())) {
                local.add(sw);
            }
        }
        String teamKey = SubworldTeams.teamKey(player.func_110124_au());
        List<String> info = new ArrayList<>();
        // A null teamKey means the player is in no team; the text then depends on whether teams
        // are available at all.
        if (teamKey != null) {
            info.add("&7Локальные миры общие для всей команды:");
            for (UUID m : SubworldTeams.members(teamKey)) {
                info.add(" &f" + PlayerUtil.nameOf(m));
            }
        } else if (SubworldTeams.available()) {
            info.add("&7Ты не в команде — локальные миры только твои.");
            info.add("&7Команду создают в меню FTB (команды).");
        } else {
            info.add("&7Локальные миры — у каждого игрока свои.");
        }
        // The header tile always comes first and has no click, so this tab never leaves shown
        // empty.
        shown.add(new Entry(Icons.of(Items.field_179564_cE, 1,
                "&6" + (teamKey == null ? "Ты: " + player.func_70005_c_()
                        : "Команда: " + SubworldTeams.ownerName(teamKey)),
                info.toArray(new String[0])), null));

        for (Subworld sw : local) {
            // The owner key decides whose saves are listed for this subworld, the player's or the
            // team's.
            String owner = SubworldTeams.ownerKey(player, sw);
            List<SubworldDim> saves = SubworldRegistry.instances(sw.id, owner);
            SubworldDim active = SubworldRegistry.activeInstance(sw.id, owner);
            for (SubworldDim d : saves) {
                // Saves and the active save come from separate lookups, so they are matched by dim
                // number.
                boolean isActive = active != null && active.dim == d.dim;
                List<String> lore = new ArrayList<>();
                lore.add("&7Подмир: &f" + sw.name
                        + (sw.perPlayer() ? " &5(личный)" : ""));
                if (isActive) {
                    lore.add("&a✔ активное сохранение (вход через «Все миры» ведёт сюда)");
                }
                if (d.border > 0) {
                    lore.add("&7Барьер: &f" + d.border
                            + (sw.borderMax > 0 ? " / " + sw.borderMax : "") + " &7блоков");
                }
                lore.add("&7Гостей: &f" + d.guests.size());
                lore.add("&7Создан: &f" + Fmt.timestamp(d.created));
                lore.add("&8ЛКМ — войти, Shift+ЛКМ — управление и гости");
                ItemStack icon = Icons.of(icon(sw.icon),
                        "&e" + d.saveName, lore.toArray(new String[0]));
                // Glints when the player stands in this save or when it is the active one.
                if (player.field_71093_bK == d.dim || isActive) {
                    Icons.glint(icon);
                }
                final SubworldDim dim = d;
                shown.add(new Entry(icon, (shift, right) -> {
                    if (shift) {
                        new SaveMenu(player, dim.dim).open();
                        return;
                    }
                    // Выбранное сохранение становится активным.
                    SubworldRegistry.setActive(sw.id, owner, dim.dim);
                    player.func_71053_j();
                    // Admins may enter a disabled subworld even when the access check fails.
                    if (SubworldAccess.check(player, sw).ok || (!sw.enabled && Perms.isAdmin(player))) {
                        SubworldTeleport.teleportTo(player, dim, false, null);
                    } else {
                        ChatUtil.send(player, "&cНет доступа к подмиру «" + sw.name + "&c».");
                    }
                }));
            }
            int left = SubworldManager.savesLeft(sw, owner);
            // The create tile appears only while free save slots remain.
            if (left > 0) {
                long price = SubworldManager.nextSavePrice(sw, owner);
                boolean waiting = pending.equals("save:" + sw.id) && armed(pendingUntil);
                ItemStack plus = Icons.of(Items.field_151148_bJ,
                        "&a+ " + (saves.isEmpty() ? "Создать мир"
                                : "Новое сохранение") + " &7(" + sw.name + "&7)",
                        new String[]{"&7Свободно сохранений: &f" + left,
                        price > 0 ? "&7Цена: &6" + Fmt.money(price) : "&7Бесплатно",
                        waiting ? "&e&lНажми ещё раз для оплаты" : "&8ЛКМ — создать и войти"});
                shown.add(new Entry(waiting ? Icons.glint(plus) : plus, new Click() {
                    @Override
                    public void run(boolean shift, boolean right) {
                        // Создание содержательно = первый вход: без доступа к
                        // подмиру миры не заводим (и деньги не берём впустую).
                        if (!SubworldAccess.check(player, sw).ok) {
                            ChatUtil.send(player, "&cСначала открой доступ к подмиру «"
                                    + sw.name + "&c» во вкладке «Все миры».");
                            return;
                        }
                        // A priced save needs two clicks: the first arms the key and returns. Free
                        // saves skip confirmation.
                        if (price > 0) {
                            if (!pending.equals("save:" + sw.id) || !confirmed(pendingUntil)) {
                                pending = "save:" + sw.id;
                                pendingUntil = arm();
                                return;
                            }
                        }
                        // The key is cleared before the prompt, so a later create needs a fresh
                        // confirmation.
                        pending = "";
                        String ownerKey = SubworldTeams.ownerKey(player, sw);
                        prompt("&eНазвание нового мира (или &f-&e — по умолчанию):",
                                new Input() {
                                    @Override
                                    public void accept(EntityPlayerMP p, String s) {
                                        // A lone "-" passes an empty name, meaning the default.
                                        // Example: "  Base  " becomes "Base", and a 40-character
                                        // name is cut to its first 32.
                                        String name = s.trim().equals("-") ? "" : s.trim();
                                        if (name.length() > 32) {
                                            name = name.substring(0, 32);
                                        }
                                        SubworldDim created = SubworldManager.createInstance(sw, ownerKey,
                                                SubworldTeams.ownerName(ownerKey), name, p);
                                        // On a null result this handler sends nothing and does not
                                        // teleport.
                                        if (created != null) {
                                            ChatUtil.send(p, "&aСоздан мир &f" + created.saveName);
                                            SubworldTeleport.teleportTo(p, created, true, null);
                                        }
                                    }
                                });
                    }
                }));
            }
        }
        // Чужие миры, куда тебя пустили гостем.
        String uuid = player.func_110124_au().toString();
        // Scans every dim for instances that list this player's UUID string as a guest; a guest
        // entry whose subworld no longer exists is skipped.
        for (SubworldDim d : SubworldRegistry.dims()) {
            if (!d.isInstance() || d.guest(uuid) == null) {
                continue;
            }
            Subworld sw = SubworldRegistry.get(d.subworld);
            if (sw == null) {
                continue;
            }
            SubworldDim.Guest g = d.guest(uuid);
            shown.add(new Entry(Icons.of(Items.field_151079_bi,
                    "&bВ гостях: &f" + SubworldTeams.ownerName(d.owner),
                    new String[]{"&7Подмир: &f" + sw.name + " &7— " + d.saveName,
                    g.build ? "&aможно строить" : "&7только смотреть",
                    "&8ЛКМ — войти в гости"}),
                    new Click() {
                        @Override
                        public void run(boolean shift, boolean right) {
                            player.func_71053_j();
                            SubworldTeleport.visit(player, d);
                        }
                    }));
        }
        // Added whenever no local subworld exists, even if guest entries were added above.
        if (local.isEmpty()) {
            shown.add(new Entry(Icons.of(Items.field_151148_bJ,
                    "&7Подмиров с локальными мирами нет"), null));
        }
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        // Shift-click arrives as QUICK_MOVE; a right click is PICKUP with dragType 1.
        boolean shift = type == ClickType.QUICK_MOVE;
        boolean right = dragType == 1 && type == ClickType.PICKUP;
        switch (slot) {
            case 0:
                new WorldsMenu(player, TAB_ALL, 0).open();
                return;
            case 1:
                new WorldsMenu(player, TAB_TEAM, 0).open();
                return;
            case 4:
                // Return works only from dims that belong to the subworld registry; elsewhere the
                // click does nothing.
                if (SubworldRegistry.isOurs(player.field_71093_bK)) {
                    player.func_71053_j();
                    SubworldTeleport.leave(player);
                }
                return;
            case 7:
                if (admin()) {
                    SubworldCreateMenu.open(player);
                }
                return;
            case 8:
                if (admin()) {
                    RegionMenu.openList(player, "portal");
                }
                return;
            case 45:
                // Never goes below 0.
                if (page > 0) {
                    page--;
                }
                return;
            case 47:
                if (admin()) {
                    PlayerUtil.giveOrDrop(player, new ItemStack(ModRegistry.PORTAL_WAND));
                }
                return;
            case 49:
                player.func_71053_j();
                return;
            case 53:
                // Not bounded here; the clamp in buildButtons pulls it back to the last page.
                page++;
                return;
            default:
                // Example: page 1, slot 12 gives 36 + 12 − 9 = 39. Slots outside 9–44 and indexes
                // past the list end are ignored.
                int index = page * 36 + slot - 9;
                if (slot >= 9 && slot < 45 && index >= 0 && index < shown.size()) {
                    Click click = shown.get(index).click;
                    if (click != null) {
                        click.run(shift, right);
                    }
                }
        }
    }

    private void clickSubworld(final Subworld sw, boolean shift, boolean right) {
        // Admin shift opens settings before any access logic; non-admins fall through to the
        // normal path whatever the modifiers.
        if (admin() && shift) {
            new SubworldEditMenu(player, sw.id, SubworldEditMenu.Page.MAIN).open();
            return;
        }
        if (admin() && right) {
            player.func_71053_j();
            // Per-owner subworlds send the admin to the "template" dim, others to "shared". If no
            // such dim is found, nothing happens after the menu action.
            SubworldDim d = SubworldRegistry.find(sw.id, sw.perOwner() ? "template" : "shared");
            if (d != null) {
                SubworldTeleport.teleportTo(player, d, false, null);
            }
            return;
        }
        SubworldAccess.Result access = SubworldAccess.check(player, sw);
        if (access.ok) {
            player.func_71053_j();
            SubworldTeleport.enter(player, sw, false);
            return;
        }
        if (access.canBuy) {
            // The second click completes the purchase only while the same subworld's key is armed
            // and confirmed() holds; otherwise this click arms it.
            if (pending.equals("buy:" + sw.id) && confirmed(pendingUntil)) {
                pending = "";
                if (SubworldAccess.buy(player, sw)) {
                    ChatUtil.send(player, "&aДоступ в «" + sw.name + "&a» куплен!");
                } else if (!SubworldRegistry.isCurrent(sw)) {
                    ChatUtil.send(player, "&cЭтого подмира уже нет.");
                } else {
                    ChatUtil.send(player, "&cНе хватает денег: нужно &6" + Fmt.money(sw.price));
                }
            } else {
                pending = "buy:" + sw.id;
                pendingUntil = arm();
            }
        } else if (access.reason != null) {
            ChatUtil.send(player, access.reason);
        }
    }

}
