/*
 * Builds one player's main worlds menu as a tabbed UiScreen. Each build pass first corrects the
 * selected tab to one this player may see. It then draws the tab bar, the side shortcuts to other
 * screens and the balance line, and fills the body from the chosen tab. The Worlds tab lists
 * subworlds and plain dimensions with access checks and buy or enter buttons, and the Team tab
 * shows invites, crew members, per-owner saves and guest visits. The remaining tabs hand off to
 * panel classes, which get this screen so they can use its toast, error, draft and regions
 * helpers. Button callbacks report failure by throwing UiError and success through a toast, and
 * every callback that teleports closes the screen first.
 */
package com.drararia.subworld.menu;

import com.drararia.bank.BankScreen;
import com.drararia.claim.ClaimScreen;
import com.drararia.config.ConfigScreen;
import com.drararia.config.EcoConfig;
import com.drararia.dev.DevScreen;
import com.drararia.economy.EconomyManager;
import com.drararia.extra.ExtraConfig;
import com.drararia.games.GamesScreen;
import com.drararia.minigame.RaceScreen;
import com.drararia.quest.QuestScreen;
import com.drararia.region.Region;
import com.drararia.region.RegionManager;
import com.drararia.role.RoleManager;
import com.drararia.role.RolesScreen;
import com.drararia.shop.ShopScreen;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldAccess;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeams;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.subworld.WorldCrews;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.warp.WarpScreen;
import com.drararia.world.WorldAccess;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Главное меню миров. Состоит из вкладок: Подмиры и миры, Команда, Мои миры,
 * Создать подмир, Порталы и зоны, Основные миры, Админ-панель; часть блоков
 * собрана отдельными классами-панелями.
 */
public class WorldsScreen extends UiScreen {

    /** Вкладки главного меню миров. */
    public enum Tab { WORLDS, TEAM, MYWORLDS, CREATE, PORTALS, MAIN, ADMIN }

    /**
     * Currently selected tab. Tab buttons set it through their lambdas, so the next build shows
     * the new tab. build may also overwrite it when the player is not allowed to see it.
     */
    Tab tab;

    /** Черновик панели «Мои миры» — живёт, пока открыт экран. */
    final PlayerWorldsPanel.Draft draft = new PlayerWorldsPanel.Draft();

    /**
     * Package-private wrapper that lets panel classes in this package show a toast. The lambdas
     * inside this class call toast directly.
     */
    void toastText(String s) { toast(s); } // для тостов из частей экрана

    /**
     * Stores the requested tab without checking it. The admin and feature checks happen later in
     * build, so any tab passed here is safe to start with.
     */
    public WorldsScreen(EntityPlayerMP player, Tab tab) {
        super(player);
        this.tab = tab;
    }

    /**
     * Default entry point, which opens the Subworlds and worlds tab.
     */
    public static void open(EntityPlayerMP player) { open(player, Tab.WORLDS); }
    /**
     * Builds a new screen on every call, so the My worlds draft starts empty each time the menu is
     * opened.
     */
    public static void open(EntityPlayerMP player, Tab tab) { new WorldsScreen(player, tab).open(); }

    /** Управляющие вкладки видны только админам. */
    boolean admin() { return Perms.isAdmin(player); }

    /** Списки на этих вкладках живые: пока экран открыт — раз в 5 секунд перечитываем из менеджеров. */
    @Override protected int refreshSeconds() {
        // Only these two tabs get the 5 value. For example, the Create tab returns 0 here.
        return (tab == Tab.WORLDS || tab == Tab.TEAM) ? 5 : 0;
    }

    @Override
    protected void build(Ui ui) {
        // Relies on the enum order: every tab after MYWORLDS is admin-only. For example, a
        // non-admin sent to CREATE (ordinal 3, above 2) is moved to WORLDS.
        if (!admin() && tab.ordinal() > Tab.MYWORLDS.ordinal()) tab = Tab.WORLDS; // у игроков только первые вкладки
        // This applies to admins as well, because the My worlds tab button is not drawn at all
        // while the feature is off.
        if (tab == Tab.MYWORLDS && !ExtraConfig.playerWorlds) tab = Tab.WORLDS;   // фича личных миров выключена

        ui.title("Миры").icon(UiIcons.planet());
        ui.tab("Подмиры и миры", UiIcons.planet(), tab == Tab.WORLDS, () -> tab = Tab.WORLDS);
        // Two pending invites give the label "Команда &e(2)". With none, the plain label is shown.
        int invites = WorldCrews.invitesFor(player.func_110124_au()).size(); // значок с числом неотвеченных приглашений
        ui.tab("Команда" + (invites > 0 ? " &e(" + invites + ")" : ""), UiIcons.team(),
                tab == Tab.TEAM, () -> tab = Tab.TEAM);
        if (ExtraConfig.playerWorlds)
            ui.tab("Мои миры", UiIcons.create(), tab == Tab.MYWORLDS, () -> tab = Tab.MYWORLDS);
        // The admin tabs are drawn only for admins. This matches the correction at the top of
        // build, so the selected tab always has a visible button.
        if (admin()) {
            ui.tab("Создать подмир", UiIcons.create(), tab == Tab.CREATE, () -> tab = Tab.CREATE);
            ui.tab("Порталы и зоны", UiIcons.portal(), tab == Tab.PORTALS, () -> tab = Tab.PORTALS);
            ui.tab("Основные миры", UiIcons.compass(), tab == Tab.MAIN, () -> tab = Tab.MAIN);
            ui.tab("Админ-панель", UiIcons.admin(), tab == Tab.ADMIN, () -> tab = Tab.ADMIN);
            ui.sideLabel("&8Админу");
            ui.sideButton("Настройки мода", UiIcons.gear(), 0, () -> ConfigScreen.open(player));
            ui.sideButton("Роли и теги", UiIcons.role(), 0, () -> RolesScreen.open(player));
        }
        ui.sideLabel("&8Ещё");
        ui.sideButton("Квестовая гонка", UiIcons.race(), 4,
                () -> RaceScreen.open(player)).tip("&7Мини-игра: кто быстрее пройдёт цепочку квестов", "&8/race");
        ui.sideButton("Варпы", UiIcons.compass(), 1,
                () -> WarpScreen.open(player)).tip("&7Точки быстрого перехода", "&8/warp");
        if (ExtraConfig.claimsEnabled)
            ui.sideButton("Приваты", UiIcons.map(), 2,
                    () -> ClaimScreen.open(player)).tip("&7Занять территорию по чанкам", "&8/claim");
        if (ExtraConfig.gamesEnabled)
            ui.sideButton("Мини-игры", UiIcons.race(), 5,
                    () -> GamesScreen.open(player)).tip("&7Дезран, давление, погоня и другие", "&8/games");
        ui.sideButton("Магазин", UiIcons.auction(), 0,
                () -> ShopScreen.open(player, ShopScreen.Tab.AUCTION));
        ui.sideButton("Квесты", UiIcons.questBook(), 4,
                () -> QuestScreen.open(player)).tip("&7Свои квесты сервера", "&8/quests");
        ui.sideButton("Банк", UiIcons.bank(), 2,
                () -> BankScreen.open(player, null)).tip("&7Кошелёк, валюты, счета", "&8/bank");
        // Uses the same admin check as admin() to decide whether the Developer shortcut appears.
        if (Perms.isAdmin(player))
            ui.sideButton("Разработчик", UiIcons.anvil(), 5,
                    () -> DevScreen.open(player)).tip("&7Режим разработчика", "&8/dev");
        // The balance is read again on every build, so the 5-second refresh on the live tabs also
        // picks up balance changes.
        ui.status("&7Баланс: &6" + Fmt.money(EconomyManager.get(player.func_110124_au())));

        // The default branch covers WORLDS, which is also where every corrected or disallowed tab
        // ends up.
        switch (tab) {
            case TEAM -> { ui.subtitle("твоя команда, локальные миры и гости"); buildTeam(ui); }
            case MYWORLDS -> { ui.subtitle("свои миры: создать, пригласить друзей"); PlayerWorldsPanel.build(ui, this, draft); }
            case CREATE -> { ui.subtitle("мастер нового подмира"); CreatePanel.build(ui, this); }
            case PORTALS -> { ui.subtitle("куда ведут порталы, что делают зоны"); PortalsPanel.build(ui, this); }
            case MAIN -> { ui.subtitle("правила, барьер и бездна обычных миров"); MainWorldsPanel.build(ui, this); }
            case ADMIN -> { ui.subtitle("все инструменты админа"); AdminPanel.build(ui, this); }
            default -> { ui.subtitle("куда можно пойти"); buildWorlds(ui); }
        }
    }

    // ===================================================== Tab: worlds

    /** Сколько человек сейчас во всех измерениях подмира. */
    private int playersIn(Subworld sw) {
        // Adds up the player lists of each loaded dimension of the subworld. Dimensions with no
        // loaded world add nothing. For example, three dimensions, two loaded with 2 and 1
        // players, give 3.
        int n = 0;
        for (SubworldDim d : SubworldRegistry.dimsOf(sw.id)) {
            WorldServer w = DimensionManager.getWorld(d.dim);
            if (w != null) n += w.field_73010_i.size();
        }
        return n;
    }

    private void buildWorlds(Ui ui) {
        boolean admin = admin();

        // Null when the player is not standing in a subworld dimension, which selects the plain
        // "you are in world" row below.
        Subworld here = SubworldRegistry.subworldOf(player.field_71093_bK);
        if (here != null) {
            SubworldDim d = SubworldRegistry.dim(player.field_71093_bK);
            String where = "";
            // A template gets a magenta tag. An instance shows its save name and adds a visiting
            // note when the player is not a member of the owner's team.
            if (d != null && d.isTemplate()) where = " &d(шаблон)";
            else if (d != null && d.isInstance())
                where = " &7— " + d.saveName + (SubworldTeams.isMember(player.func_110124_au(), d.owner)
                        ? "" : " &b(в гостях у " + SubworldTeams.ownerName(d.owner) + ")");
            // The exit line shows where leaving will lead, taken from returnDim. The button closes
            // the screen before calling leave.
            ui.row(UiIcons.compass(), "&fТы в подмире &e" + here.name + where)
                    .line("&7Выход ведёт в: &f" + WorldNames.displayName(SubworldTeleport.returnDim(player)))
                    .highlight(true)
                    .button("Вернуться", 1, () -> { close(); SubworldTeleport.leave(player); });
        } else {
            ui.row(UiIcons.planet(), "&fТы в мире &e" + WorldNames.displayName(player.field_71093_bK))
                    .line("&7Выбери подмир или мир ниже")
                    .highlight(true);
        }

        // реестр подмиров не прочитался при старте — подмиры не загружены и создать новые нельзя
        if (admin && SubworldRegistry.loadFailed())
            ui.note(3, "&cФайл подмиров world/drararia/subworlds.json не прочитался: подмиры не загружены, "
                    + "создавать новые нельзя. Исправь файл или верни его из бэкапа и перезапусти сервер.");

        // предупреждение менеджера подмиров — только админам
        String blocked = admin ? SubworldManager.blockedNotice() : null;
        // blocked is always null for non-admins, so only admins can see this note.
        if (blocked != null) ui.note(4, blocked);

        List<Subworld> list = SubworldRegistry.all();
        // Sorts by the name with formatting codes removed, ignoring case. This way colour prefixes
        // do not change the order, and "&cAlpha" sorts as Alpha.
        list.sort((a, b) -> UiUtil.plain(a.name).compareToIgnoreCase(UiUtil.plain(b.name)));

        int shown = 0;
        // Players see no subworld section while subworlds are disabled. Admins still see it, with
        // a red "disabled in settings" marker.
        if (EcoConfig.subworldsEnabled || admin) {
            ui.header("Подмиры", admin && !EcoConfig.subworldsEnabled ? "&cвыключены в настройках" : "");
            for (Subworld sw : list) {
                // свои подмиры (приват игрока) не засоряют чужие меню — кроме админов, которым видно всё
                if (!sw.enabled && !admin) continue;
                // Private player-owned subworlds are hidden from non-admins unless the player is
                // one of their members.
                if (sw.playerOwned() && "private".equals(sw.access) && !admin && !sw.memberOf(player.func_110124_au()))
                    continue;
                shown++;
                subworldRow(ui, sw, admin);
            }
            // shown counts only the rows actually drawn. If every entry was filtered out, the
            // player still gets the empty note.
            if (shown == 0)
                ui.note(1, admin
                        ? "Подмиров пока нет. Создай первый во вкладке «Создать подмир»."
                        : "Подмиров пока нет — их создают админы сервера.");
        }

        // Plain dimensions come after the subworld section and are shown even when that section
        // was skipped.
        buildPlainWorlds(ui, admin);

        ui.search("поиск по названию");
    }

    /** Карточка подмира: иконка, описание, чипы типа и доступа, кнопка входа/покупки, тул админа. */
    private void subworldRow(Ui ui, Subworld sw, boolean admin) {
        // This single access result drives the red reason line, the status chip and which of Enter
        // or Buy appears.
        SubworldAccess.Result r = SubworldAccess.check(player, sw);
        Ui.Row row = ui.row(UiUtil.icon(sw.icon), (sw.enabled ? "&e" : "&7") + sw.name);
        if (!sw.description.isEmpty()) row.line("&7" + sw.description);

        StringBuilder info = new StringBuilder("&8" + sw.typeTitle());
        if (sw.perOwner())
            info.append(sw.perPlayer() ? " · свой мир у каждого" : " · свой мир у каждой команды");
        int online = playersIn(sw);
        if (online > 0) info.append(" · играют: ").append(online);
        row.line(info.toString());
        // The reason is printed only when access cannot be bought. A buyable subworld shows a
        // price chip and a Buy button instead.
        if (!r.ok && r.reason != null && !r.canBuy) row.line("&c" + UiUtil.plain(r.reason));

        if (!sw.enabled)
            row.chip("выключен", 0);
        if (sw.glitch) row.chip("GLITCH", 5);
        if (sw.playerOwned()) row.chip("мир " + sw.ownerName, 1);

        // Exactly one status chip is chosen, in this order of priority: minigame, no menu entry
        // (non-admins only), open, price, closed.
        if (sw.minigame) {
            row.chip("МИНИ-ИГРА", 4);
            row.button("Гонка", 4, () -> RaceScreen.open(player))
                    .tip("Арена «Квестовой гонки»: попасть сюда можно только игрой (/race)");
        } else if (sw.noMenuTeleport && !admin) {
            row.chip("вход не из меню", 0);
            row.line("&8Сюда ведут порталы, а не меню");
        } else if (r.ok) {
            row.chip("открыт", 2);
        } else if (r.canBuy) {
            row.chip(Fmt.money(sw.price), 4);
        } else {
            row.chip("закрыт", 3);
        }

        // подробность — в тултипе: название, описание, тип, доступ
        List<String> tip = new ArrayList<>();
        tip.add("&e" + sw.name);
        if (!sw.description.isEmpty()) tip.add("&7" + sw.description);
        tip.add("&7Тип: &f" + sw.typeTitle());
        tip.add("&7Доступ: " + SubworldAccess.status(player, sw) + " &8(" + UiUtil.plain(sw.accessTitle()) + ")");
        if (sw.perOwner()) {
            tip.add("&7Сохранений: до &f" + sw.maxSaves
                    + (sw.savePrice > 0 ? " &7(следующие по &6" + Fmt.money(sw.savePrice) + "&7)" : ""));
            if (sw.borderStart > 0)
                tip.add("&7Барьер: &f" + sw.borderStart + " &7блоков, растёт за задания");
        }
        if (sw.ownQuests) tip.add("&dСвои квесты и свой магазин");
        row.tip(tip);

        // в мини-игры и подмиры без входа из меню (для не-админов) кнопки входа нет
        boolean menuEntry = !sw.minigame && (!sw.noMenuTeleport || admin);
        // menuEntry is false for minigames, and for noMenuTeleport subworlds unless the viewer is
        // an admin. So an admin can enter a noMenuTeleport subworld from here, but a player
        // cannot.
        if (menuEntry && r.ok) {
            row.button("Войти", 2, () -> { close(); SubworldTeleport.enter(player, sw, false); });
            // Clicking the whole row does the same as the Enter button.
            row.onClick(() -> { close(); SubworldTeleport.enter(player, sw, false); });
        } else if (!sw.minigame && !r.ok && r.canBuy) {
            // The Buy branch does not look at noMenuTeleport, so a buyable subworld shows Buy even
            // when its entry is not from the menu.
            row.button("Купить", 4, () -> buy(sw)).confirm("Купить доступ в «" + sw.name + "&f» за &6" + Fmt.money(sw.price) + "&f?");
        }
        if (admin) {
            // Admin tools: the gear opens that subworld's settings screen.
            row.button("⚙", 0, () -> new SubworldScreen(player, sw.id).open())
                    .tip("Настройки подмира");
            row.button(sw.perOwner() ? "Шаблон" : "Вход", 5, () -> {
                // A per-owner subworld jumps to its template dimension, and any other to its
                // shared one. If none is found, a UiError is thrown before close, so the menu
                // stays open.
                SubworldDim d = SubworldRegistry.find(sw.id, sw.perOwner() ? "template" : "shared");
                if (d == null) throw new UiError("У подмира нет мира для входа.");
                close();
                SubworldTeleport.teleportTo(player, d, false, null);
            }).tip(sw.perOwner()
                    ? "Войти в шаблон (его правят админы, потом «Опубликовать»)"
                    : "Войти как админ");
        }
    }

    private void buy(Subworld sw) {
        // On success the screen shows a toast. Both failure paths throw UiError to the UI.
        if (SubworldAccess.buy(player, sw)) {
            toast("Доступ в «" + sw.name + "» куплен!");
        } else {
            // buy() возвращает false и на нехватке денег, и когда подмира уже нет в реестре
            if (!SubworldRegistry.isCurrent(sw))
                throw new UiError("Этого подмира уже нет.");
            // Reached only when the subworld is still current in the registry, so the failure is
            // reported as not enough money.
            throw new UiError("Не хватает денег: нужно " + Fmt.money(sw.price));
        }
    }

    /** Обычные миры (не подмиры): видимые игроку и навигация командой /world. */
    private void buildPlainWorlds(Ui ui, boolean admin) {
        // Players get nothing when plain worlds are disabled. Admins always see the list.
        if (!EcoConfig.worldsEnabled && !admin) return;
        List<Integer> dims = new ArrayList<>();
        for (int d : WorldNames.allDims()) {
            if (SubworldRegistry.isOurs(d)) continue; // дименсии подмиров показываются выше, не дублируем
            // мир открыт игрокам в настройках или разрешён одной из ролей игрока
            boolean forPlayers = WorldNames.allowedForPlayers(d)
                    || RoleManager.worldAllowed(player.func_110124_au(), d);
            // Admins get every non-subworld dimension. forPlayers is worked out again in the row
            // loop to set the "admins only" chip.
            if (admin || forPlayers) dims.add(d);
        }
        // With no visible dimension, even the header is left out.
        if (dims.isEmpty()) return;
        ui.header("Обычные миры", "&8/world <мир>");
        for (int dim : dims) {
            String name = WorldNames.nameOf(dim);
            boolean forPlayers = WorldNames.allowedForPlayers(dim)
                    || RoleManager.worldAllowed(player.func_110124_au(), dim);
            Ui.Row row = ui.row(MainWorldsPanel.dimIcon(dim), "&f" + name)
                    .line("&8измерение " + dim
                            + (DimensionManager.getWorld(dim) != null ? " · загружен" : ""));
            if (player.field_71093_bK == dim) row.chip("ты здесь", 1);
            if (!forPlayers) row.chip("только админы", 0);

            // платный мир покупается здесь же; закрытый без покупки показывает причину
            WorldSettings.Settings ws = WorldSettings.peek(dim); // не создаём пустых настроек для каждого мира
            // noMenu applies only to non-admins and only when settings for the dimension already
            // exist.
            boolean noMenu = ws != null && ws.noMenuTeleport && !admin;
            // The plain-world check returns the same Result type as the subworld check, with ok,
            // canBuy and reason.
            SubworldAccess.Result ar = WorldAccess.check(player, dim);
            // Exactly one outcome is chosen, in this order: menu entry blocked, buyable with
            // price, closed with reason, open with a go button.
            if (noMenu) {
                row.chip("вход не из меню", 0);
            } else if (!ar.ok && ar.canBuy) {
                row.chip(Fmt.money(ws.price), 4);
                row.button("Купить", 4, () -> {
                    // A false result from WorldAccess.buy is always reported as a shortage of
                    // money.
                    if (WorldAccess.buy(player, dim)) toast("Доступ в мир «" + name + "» куплен!");
                    else throw new UiError("Не хватает денег: нужно " + Fmt.money(ws.price));
                }).confirm("Купить доступ в мир &f" + name + " &f" + "за &6" + Fmt.money(ws.price) + "&f?");
            } else if (!ar.ok) {
                row.chip("закрыт", 3);
                row.line("&c" + UiUtil.plain(ar.reason == null ? "нет доступа" : ar.reason));
            } else {
                // When the player is already in this dimension, the button is labelled "to spawn"
                // but runs the same command.
                row.button(player.field_71093_bK == dim ? "На спавн" : "Перейти", 2, () -> {
                    close();
                    // Hands the text "world" plus the world name, together with the player, to the
                    // server call chain. This matches the /world command shown in the section
                    // header.
                    player.func_184102_h().func_71187_D().func_71556_a(player, "world " + name);
                });
            }
            // The gear is admin-only and opens the settings screen for this dimension.
            if (admin) row.button("⚙", 0, () -> new MainWorldScreen(player, dim).open())
                    .tip("Настройки мира");
        }
    }

    // ===================================================== Tab: team

    private void buildTeam(Ui ui) {
        // The player's UUID is used as the key for invites, team membership, guest lookup and the
        // member chips.
        UUID me = player.func_110124_au();

        // входящие приглашения — вверху, с кнопками
        long now = System.currentTimeMillis();
        // now is read once, so every invite row measures its remaining time (until minus now)
        // against the same moment.
        for (WorldCrews.Invite inv : WorldCrews.invitesFor(me)) {
            ui.row(new ItemStack(Items.field_151121_aF),
                    "&bПриглашение в команду от &f" + inv.leaderName)
                    .line("&7Будете играть в общих локальных мирах подмиров")
                    .line("&8осталось " + Fmt.duration(inv.until - now))
                    .highlight(true)
                    .button("Принять", 2, () -> {
                        // accept returns an error text or null. A non-null text becomes a UiError
                        // with formatting codes removed.
                        String err = WorldCrews.accept(player, inv.leaderName);
                        if (err != null) throw new UiError(UiUtil.plain(err));
                        toast("Ты в команде " + inv.leaderName + "!");
                    })
                    .button("Отказаться", 3, () -> {
                        WorldCrews.deny(player, inv.leaderName);
                        toast("Приглашение отклонено.");
                    });
        }

        // key names the team this player manages or belongs to. It is used for the members list
        // and management rights, and a "team:" prefix marks it as an FTB team in the header.
        String key = WorldCrews.manageKey(player);
        boolean canManage = WorldCrews.canManage(player, key);
        String ftbTeam = SubworldTeams.teamKey(me);

        // подсказка: ты в чужой команде, в команде FTB или ещё без команды
        ui.header("Твоя команда", key.startsWith("team:") ? "&8команда FTB" : "");
        // Exactly one note is shown: member of someone else's crew, member of the matching FTB
        // team, or the invite hint for everyone else.
        if (WorldCrews.isExtraMember(me, key)) {
            String leader = WorldCrews.leaderName(key);
            ui.note(1, "Ты в команде игрока &f" + (leader == null ? SubworldTeams.ownerName(key) : leader)
                    + "&f: его локальные миры — твои. Выйти можно кнопкой внизу.");
        } else if (ftbTeam != null && ftbTeam.equals(key))
            ui.note(1, "Ты в команде FTB «" + SubworldTeams.ownerName(key)
                    + "». Её участники и игроки, добавленные здесь, играют в одних локальных мирах.");
        else
            ui.note(1, "Добавь друзей — и у вас будут общие локальные миры подмиров. Введи ник в поле ниже: игроку придёт приглашение. "
                    + "Гостей (посмотреть или помочь построить в одном мире) зовут в настройках мира — кнопка ⚙ у мира ниже.");

        // members is the whole roster. ftb is the FTB part, so each member gets either the FTB
        // chip or, if added here, the "added" chip.
        List<UUID> members = SubworldTeams.members(key);
        List<UUID> ftb = SubworldTeams.ftbMembers(key);
        for (UUID m : members) {
            boolean online = PlayerUtil.online(m) != null;
            boolean extra = WorldCrews.isExtraMember(m, key);
            Ui.Row row = ui.row(new ItemStack(Items.field_151144_bL, 1, 3),
                    (online ? "&f" : "&7") + PlayerUtil.nameOf(m));
            if (m.equals(me)) row.chip("это ты", 1);
            if (SubworldTeams.isLeader(m, key)) row.chip("глава", 4);
            if (ftb.contains(m)) row.chip("FTB", 5);
            else if (extra) row.chip("добавлен", 0);
            row.chip(online ? "в сети" : "не в сети", online ? 2 : 0);
            // Kick is offered only to managers, only for added members, and never for the viewer.
            // FTB members cannot be removed from this screen.
            if (canManage && extra && !m.equals(me))
                row.button("Выгнать", 3, () -> {
                    String err = WorldCrews.kick(player, key, m);
                    if (err != null) throw new UiError(UiUtil.plain(err));
                    toast(PlayerUtil.nameOf(m) + " больше не в команде.");
                }).confirm("Убрать &f" + PlayerUtil.nameOf(m) + " &fиз команды? Он потеряет доступ к вашим локальным мирам.");
        }

        // пригласить в команду по нику
        if (canManage)
            ui.field("Добавить в команду",
                            "Ник игрока (он должен хотя бы раз зайти на сервер). Ему придёт приглашение — "
                                    + "то же самое делает команда &f/world add <ник>&7.",
                            "", value -> {
                                // The name is trimmed, and blank input is ignored without any
                                // message.
                                String name = value.trim();
                                if (name.isEmpty()) return;
                                // Unknown names stop here with a message. Otherwise the name is
                                // resolved to a UUID before inviting.
                                UUID target = PlayerUtil.knownUuid(name);
                                if (target == null)
                                    throw new UiError("Игрок " + name + " не найден (он должен хотя бы раз зайти на сервер).");
                                String err = WorldCrews.invite(player, target);
                                if (err != null) throw new UiError(UiUtil.plain(err));
                                toast("Приглашение отправлено: " + PlayerUtil.nameOf(target));
                            })
                    .picker("player").placeholder("ник игрока").max(16);

        // At most one action button appears. An added member can leave. A crew leader can disband,
        // but only while the crew has at least one added member.
        if (WorldCrews.isExtraMember(me, key))
            ui.buttons().add("Выйти из команды", 3, () -> {
                String err = WorldCrews.leave(player);
                if (err != null) throw new UiError(UiUtil.plain(err));
                toast("Ты вышел из команды.");
            }).confirm("Выйти из команды? Её локальные миры станут недоступны (свои прежние миры вернутся).");
        else if (WorldCrews.isCrewLeader(me, key) && !WorldCrews.extraMembers(key).isEmpty())
            ui.buttons().add("Распустить команду", 3, () -> {
                WorldCrews.disband(player);
                toast("Команда распущена.");
            }).confirm("Распустить команду? Все добавленные игроки потеряют доступ к вашим локальным мирам.");

        // локальные миры команды в подмирах со своим миром у каждого владельца
        boolean anyLocal = false;
        ui.header("Локальные миры", "&8свой мир в подмире");
        for (Subworld sw : SubworldRegistry.all()) {
            // Skips subworlds without per-owner worlds, minigames, and, for non-admins, disabled
            // subworlds.
            if (!sw.perOwner() || sw.minigame || (!sw.enabled && !admin())) continue;
            // Set before the saves are read, so a matching subworld counts even if it has no saves
            // and no free slots.
            anyLocal = true;
            String owner = SubworldTeams.ownerKey(player, sw); // ключ моей команды: с ним создаю новый мир
            List<SubworldDim> saves = SubworldRegistry.instances(sw.id, owner); // сохранения этого владельца
            SubworldDim active = SubworldRegistry.activeInstance(sw.id, owner); // активное сохранение
            for (SubworldDim d : saves) {
                // The active save is matched by dimension number, not by object identity.
                boolean isActive = active != null && active.dim == d.dim;
                Ui.Row row = ui.row(UiUtil.icon(sw.icon), "&e" + d.saveName)
                        .line("&7" + UiUtil.plain(sw.name) + (sw.perPlayer() ? " &5(личный)" : ""))
                        .line("&8" + (d.border > 0 ? "барьер " + d.border
                                + (sw.borderMax > 0 ? "/" + sw.borderMax : "") + " · " : "")
                                + "гостей: " + d.guests.size() + " · создан " + Fmt.timestamp(d.created));
                if (isActive) row.chip("активный", 2);
                if (player.field_71093_bK == d.dim) row.chip("ты здесь", 1);
                row.tip("&e" + d.saveName, "&7Активный мир — тот, куда ведёт вход в подмир и порталы.",
                        "&7⚙ — переименовать, гости, удалить.");
                row.button("Войти", 2, () -> {
                    SubworldAccess.Result fresh = SubworldAccess.check(player, sw); // свежая проверка доступа на момент клика
                    if (!fresh.ok && !Perms.isAdmin(player))
                        throw new UiError(fresh.reason == null ? "Нет доступа к подмиру." : UiUtil.plain(fresh.reason));
                    SubworldRegistry.setActive(sw.id, owner, d.dim); // входим — сразу делаем этот мир активным (вход ведёт сюда)
                    close();
                    SubworldTeleport.teleportTo(player, d, false, null);
                });
                row.button("⚙", 0, () -> new SaveScreen(player, d.dim).open())
                        .tip("Управление миром и гости");
            }
            // новое сохранение — по лимиту, может быть платным
            int left = SubworldManager.savesLeft(sw, owner);
            // A create row appears only while free save slots remain. For example, with 3 allowed
            // and 3 used, left is 0 and no row is shown.
            if (left > 0) {
                long price = SubworldManager.nextSavePrice(sw, owner);
                SubworldAccess.Result access = SubworldAccess.check(player, sw);
                Ui.Row row = ui.row(new ItemStack(Items.field_151148_bJ),
                        "&a+ " + (saves.isEmpty() ? "Создать свой мир" : "Новое сохранение")
                                + " &7— " + sw.name)
                        .line("&7Свободно сохранений: &f" + left
                                + (price > 0 ? " &7· цена &6" + Fmt.money(price) : " &7· бесплатно"));
                if (!access.ok) row.line("&cСначала открой доступ во вкладке «Подмиры и миры»");
                // The button is disabled for non-admins without access, and the click checks
                // access again. The owner key is also worked out again at click time.
                Ui.Button create = row.button("Создать", 2, () -> {
                    if (!SubworldAccess.check(player, sw).ok && !Perms.isAdmin(player))
                        throw new UiError("Сначала открой доступ к подмиру «" + UiUtil.plain(sw.name) + "».");
                    String ownerKey = SubworldTeams.ownerKey(player, sw);
                    SubworldDim created = SubworldManager.createInstance(sw, ownerKey,
                            SubworldTeams.ownerName(ownerKey), "", player);
                    // A null result means creation failed. The error text tells the player the
                    // details are in chat, and the screen stays open.
                    if (created == null)
                        throw new UiError("Не получилось создать мир (подробности в чате).");
                    close();
                    ChatUtil.send(player, "&aСоздан мир &f" + created.saveName
                            + " &7(переименовать: меню миров → Команда → ⚙)");
                    SubworldTeleport.teleportTo(player, created, true, null);
                }).disabled(!access.ok && !admin());
                // The confirm dialog is attached only when the next save costs money. Free saves
                // are created on the first click.
                if (price > 0)
                    create.confirm("Новое сохранение в «" + sw.name + "&f» стоит &6" + Fmt.money(price) + "&f. Создать?");
            }
        }
        if (!anyLocal) ui.text("&8Подмиров с локальными мирами пока нет.");

        // миры, куда тебя позвали гостем
        String uuid = me.toString();
        boolean anyGuest = false;
        // Scans every registered dimension and keeps only instances whose guest list has this
        // player's UUID string.
        for (SubworldDim d : SubworldRegistry.dims()) {
            if (!d.isInstance() || d.guest(uuid) == null) continue;
            Subworld sw = SubworldRegistry.get(d.subworld);
            // Guest entries whose subworld is no longer in the registry are skipped without
            // showing anything.
            if (sw == null) continue;
            // The header is added only before the first guest row, so with no invitations the
            // section is not shown at all.
            if (!anyGuest) { ui.header("Тебя позвали в гости"); anyGuest = true; }
            SubworldDim.Guest g = d.guest(uuid);
            ui.row(new ItemStack(Items.field_151079_bi), "&b"
                            + SubworldTeams.ownerName(d.owner))
                    .line("&7" + UiUtil.plain(sw.name) + " — " + d.saveName)
                    .chip(g.build ? "можно строить" : "только смотреть", g.build ? 2 : 0)
                    .button("Войти", 1, () -> { close(); SubworldTeleport.visit(player, d); });
        }

        // A fixed help note with the matching chat commands is always added at the end of the Team
        // tab.
        ui.note(0, "&7Команды: &f/world add <ник>&7 — в команду, &f/world invite <ник> [build]&7 — гостем в мир, "
                + "где стоишь, &f/world guests&7 — гости, &f/world team&7 — состав команды, &f/world help&7 — всё.");
    }

    // ===================================================== common

    void setToast(String s) { toast(s); }

    /**
     * Package-private wrapper that lets panel classes show an error on this screen.
     */
    void setError(String s) { error(s); }

    /**
     * Returns the regions of the given kind sorted by name, case-sensitive. The sort is done in
     * place on the list RegionManager.all returns.
     */
    static List<Region> regions(String kind) {
        List<Region> list = RegionManager.all(kind);
        list.sort((a, b) -> a.name.compareTo(b.name));
        return list;
    }
}
