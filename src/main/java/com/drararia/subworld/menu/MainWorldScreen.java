/*
 * Builds the admin settings screen for one ordinary dimension, split into tabs whose content is
 * rendered by build on each pass from the current Tab value and the dimension's
 * WorldSettings.Settings. Every edit callback writes into the shared Settings object and then
 * calls changed(), while some also push effects to players currently in the world (shop list
 * resync, gamemode reconcile). Subworld dimensions get only the header, tabs and a redirect note,
 * with no editable content. Border edits go straight to the live world border when the world is
 * loaded and into the saved settings otherwise.
 */
package com.drararia.subworld.menu;

import com.drararia.network.PacketHandler;
import com.drararia.shop.ShopList;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldAbyss;
import com.drararia.subworld.SubworldQuests;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldRules;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldAccess;
import com.drararia.world.WorldBorders;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldSettings;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;
import net.minecraft.world.border.WorldBorder;
import net.minecraftforge.common.DimensionManager;

/** Menu for an ordinary dimension: access, rules and the usual vanilla knobs (sky, border). */
public class MainWorldScreen extends UiScreen {

    /**
     * Tabs map one-to-one to sections rendered by the switch in build.
     */
    private enum Tab { MAIN, ACCESS, RULES, EXTRAS, BORDER, SKY, ABYSS, MODS, QUESTS }

    private final int dim;
    /**
     * Kept between rebuilds, so the selected tab survives; each tab callback only reassigns it and
     * build reads it to choose the section.
     */
    private Tab tab = Tab.MAIN;

    public MainWorldScreen(EntityPlayerMP player, int dim) {
        super(player);
        this.dim = dim;
    }

    /**
     * Only admins may view the screen at all.
     */
    @Override protected boolean canView() { return Perms.isAdmin(player); }

    /**
     * Single path by which every edit in this screen reports that the settings were modified.
     */
    private void changed() { WorldSettings.changed(); }

    /**
     * Order matters: title, back button, tabs and the travel button are emitted before the
     * subworld check, so a subworld still shows navigation but returns before any tab content or
     * the save status line.
     */
    @Override
    protected void build(Ui ui) {
        // Fetched once per build and captured by every callback below, so all edits mutate this
        // same Settings instance.
        WorldSettings.Settings s = WorldSettings.get(dim);
        ui.title("Мир: " + WorldNames.nameOf(dim))
            .subtitle("измерение " + dim)
            .icon(MainWorldsPanel.dimIcon(dim));
        ui.back(() -> new WorldsScreen(player, WorldsScreen.Tab.MAIN).open());

        ui.tab("Основное", UiIcons.book(), tab == Tab.MAIN, () -> tab = Tab.MAIN);
        ui.tab("Доступ", UiIcons.key(), tab == Tab.ACCESS, () -> tab = Tab.ACCESS);
        ui.tab("Правила", UiIcons.hourglass(), tab == Tab.RULES, () -> tab = Tab.RULES);
        ui.tab("Доп. правила", UiIcons.feather(), tab == Tab.EXTRAS, () -> tab = Tab.EXTRAS);
        ui.tab("Барьер", UiIcons.expand(), tab == Tab.BORDER, () -> tab = Tab.BORDER);
        ui.tab("Небо", UiIcons.sky(), tab == Tab.SKY, () -> tab = Tab.SKY);
        ui.tab("ГЛИТЧ-бездна", UiIcons.glitch(), tab == Tab.ABYSS, () -> tab = Tab.ABYSS);
        ui.tab("Моды", UiIcons.gear(), tab == Tab.MODS, () -> tab = Tab.MODS);
        ui.tab("Квесты и магазин", UiIcons.questBook(), tab == Tab.QUESTS, () -> tab = Tab.QUESTS);

        // The travel button appears only when the player's field_71093_bK differs from dim;
        // clicking it closes the screen first and then runs the world command with this
        // dimension's name as the player.
        if (player.field_71093_bK != dim) {
            ui.sideButton("Перейти туда", UiIcons.portal(), 2, () -> {
                close();
                player.func_184102_h().func_71187_D().func_71556_a(player, "world " + WorldNames.nameOf(dim));
            });
        }

        // Subworlds are configured in the subworld admin, not here.
        if (SubworldRegistry.isOurs(dim)) {
            ui.note(4, "Это измерение подмира — его настраивают в настройках подмира.");
            return;
        }

        ui.status("&7Изменения применяются сразу и сохраняются в world/drararia/world_settings.json");

        // Every Tab value has its own case, so each tab renders exactly one section.
        switch (tab) {
            case MAIN:
                buildMain(ui, s);
                break;
            case ACCESS:
                buildAccess(ui, s);
                break;
            case RULES:
                buildRules(ui, s);
                break;
            case QUESTS:
                buildQuests(ui, s);
                break;
            case MODS:
                WorldParts.mods(ui, player, WorldNames.nameOf(dim),
                        "мир «" + WorldNames.nameOf(dim) + "»");
                break;
            case EXTRAS:
                WorldParts.extras(ui, s.extras, this::changed);
                break;
            case SKY:
                buildSky(ui, s);
                break;
            case BORDER:
                buildBorder(ui, s);
                break;
            case ABYSS:
                // The preview callback closes this screen before showing the abyss view for the
                // current abyss settings.
                WorldParts.abyss(ui, s.abyss, this::changed,
                        () -> {
                            close();
                            SubworldAbyss.show(player, s.abyss);
                        });
                break;
            default:
                buildMain(ui, s);
                break;
        }
    }

    private void buildMain(Ui ui, WorldSettings.Settings s) {
        // A null world means the dimension is not loaded, which the info line shows instead of a
        // player count.
        WorldServer w = DimensionManager.getWorld(dim);
        Ui.Row info = ui.row(MainWorldsPanel.dimIcon(dim),
            "&6" + WorldNames.displayName(dim) + " &7(измерение " + dim + ")")
            .line("&7" + (w == null ? "не загружен" : "загружен · игроков: " + w.field_73010_i.size()))
            .line("&7Доступ: &f" + UiUtil.plain(s.accessView().accessTitle()))
            .chip(WorldNames.allowedForPlayers(dim) ? "в /world" : "только админам",
                WorldNames.allowedForPlayers(dim) ? 2 : 0);
        // The extra chip is added only while menu entry is blocked, so the row reflects the toggle
        // below.
        if (s.noMenuTeleport) {
            info.chip("без входа из меню", 0);
        }

        ui.toggle("Запретить вход через меню",
                "В меню миров у игроков не будет кнопки «Перейти». Порталы, обычный путь "
                        + "(портал в ад и т.п.) и /world у админов работают",
                s.noMenuTeleport, on -> { s.noMenuTeleport = on; changed(); });

        // The entered text is trimmed before storing, and input is capped at 160 characters.
        ui.field("Приветствие на экране",
                "При входе в мир: «заголовок|подзаголовок», & — цвета. Пусто — не показывать",
                s.welcome, v -> { s.welcome = v.trim(); changed(); })
                .placeholder("&6Ад|&7здесь жарко").clearable().max(160);

        ui.text("&8Кто вообще может заходить командой /world в этот мир — настройка "
                + "worlds → player_worlds в настройках мода (или роли с доступом к миру).");
    }

    private void buildAccess(Ui ui, WorldSettings.Settings s) {
        // Edits go to the Subworld view returned by accessView; save copies it back into s with
        // copyAccess and marks the change, so each control must call save after mutating view.
        Subworld view = s.accessView();
        Runnable save = () -> { s.copyAccess(view); changed(); };

        CreatePanel.accessSelect(ui, view.access, v -> { view.access = v; save.run(); });
        CreatePanel.accessValue(ui, view, save);
        CreatePanel.ageField(ui, view, save);

        ui.note(1,
                "Проверяется при входе через /world и меню миров. Обычный путь (портал в ад, "
                        + "край) не закрывается — для этого есть запреты и барьеры.");

        ui.header("Игрокам вручную");
        // The nick is trimmed and resolved to a UUID; an unknown nick raises UiError instead of
        // unlocking, and the unlock is stored under the UUID string and the dimension's access
        // key.
        ui.field("Открыть доступ игроку", "Ник — без оплаты и условий", "", v -> {
            java.util.UUID uuid = PlayerUtil.uuidOf(v.trim());
            if (uuid == null) throw new UiError("Игрок " + v.trim() + " не найден.");
            SubworldRegistry.unlock(uuid.toString(), WorldAccess.key(dim));
            toast("Доступ открыт: " + PlayerUtil.nameOf(uuid));
        }).picker("player").placeholder("ник").max(16);
        ui.field("Закрыть доступ игроку", "Ник — убрать открытый вручную или купленный доступ", "", v -> {
            java.util.UUID uuid = PlayerUtil.uuidOf(v.trim());
            if (uuid == null) throw new UiError("Игрок " + v.trim() + " не найден.");
            // lock reports whether anything was removed, which picks between the two messages.
            toast(SubworldRegistry.lock(uuid.toString(), WorldAccess.key(dim))
                    ? "Доступ закрыт." : "У игрока не было открытого доступа.");
        }).picker("player").placeholder("ник").max(16);
    }

    private void buildSky(Ui ui, WorldSettings.Settings s) {
        // s.sky holds either a keyword or "dim:<number>", so any dim-prefixed value is shown as
        // the "dim" option; choosing that option stores "dim:7" as a starting number that the
        // field below can change.
        String skyValue = s.sky.startsWith("dim:") ? "dim" : s.sky;
        ui.select("Небо", "Как выглядит небо в этом мире", skyValue, v -> {
                    s.sky = "dim".equals(v) ? "dim:7" : v;
                    changed();
                })
                .option("default", "Как обычно", "небо этого мира", new ItemStack(Blocks.field_150349_c))
                .option("overworld", "Обычное", "солнце, луна, облака (в аду не работает — там сплошной цвет)", new ItemStack(Blocks.field_150398_cm))
                .option("nether", "Как в аду", "", new ItemStack(Blocks.field_150424_aL))
                .option("end", "Как в крае", "", new ItemStack(Blocks.field_150377_bs))
                .option("color", "Сплошной цвет", "цвет ниже", new ItemStack(Items.field_151100_aR, 1, 4))
                .option("dim", "Небо другого измерения", "по номеру", new ItemStack(Items.field_151061_bv));

        if (s.sky.startsWith("dim:")) {
            long cur;
            // An unparsable number after the prefix is shown as 0 rather than failing the build.
            try { cur = Long.parseLong(s.sky.substring(4)); } catch (NumberFormatException e) { cur = 0; }
            ui.number("Номер измерения", "Чьё небо взять", cur, Integer.MIN_VALUE, Integer.MAX_VALUE,
                    v -> { s.sky = "dim:" + v; changed(); });
        }

        // A value that Ui.parseColor rejects raises UiError and leaves the stored colour
        // unchanged.
        ui.field("Цвет неба", "Для неба «сплошной цвет», #RRGGBB", Ui.hex(s.skyColor), v -> {
            Integer c = Ui.parseColor(v);
            if (c == null) throw new UiError("Нужен цвет вида #3A5FCD.");
            s.skyColor = c;
            if (!"color".equals(s.sky)) s.sky = "color";   // setting a colour is meaning to use it
            changed();
        }).picker("color").max(7);

        ui.field("Цвет тумана", "#RRGGBB; пусто — как у неба", Ui.hex(s.fogColor), v -> {
            // An empty entry stores -1, which the hint text presents as following the sky colour.
            if (v.trim().isEmpty()) { s.fogColor = -1; changed(); return; }
            Integer c = Ui.parseColor(v);
            if (c == null) throw new UiError("Нужен цвет вида #3A5FCD.");
            s.fogColor = c;
            changed();
        }).picker("color").clearable().placeholder("как у неба").max(7);
    }

    // ---- Quests and shop ---------------------------------------------------

    private void buildQuests(Ui ui, WorldSettings.Settings s) {
        // The same key scopes the per-world shop list and the manual access unlocks.
        String scope = WorldAccess.key(dim);

        // Turning the toggle on or off resends the shop list to players in the world, since which
        // list applies depends on it.
        ui.toggle("Свои квесты и магазин", "В этом мире видны только выбранные главы FTB Quests, "
                        + "свой прайс магазина и продажи", s.ownQuests,
                on -> { s.ownQuests = on; changed(); resyncShop(); });

        // With own quests off, nothing below is shown.
        if (!s.ownQuests) {
            ui.note(0,
                    "Включи, чтобы выбрать главы квестов и свой магазин.");
            return;
        }

        ShopList own = ShopList.scope(scope);
        ui.header("Магазин мира", own.size() + " позиций");
        ui.text("&7Правь магазин как обычно, находясь в этом мире (/shop → «Цены скупщика»).");
        // Overwrites the world's list with the general list, saves it, resyncs players and reports
        // the new size; a confirmation is asked first.
        ui.buttons().add("Скопировать общий прайс", 1, () -> {
            ShopList list = ShopList.scope(scope);
            list.copyFrom(ShopList.get());
            list.save();
            resyncShop();
            toast("Скопировано позиций: " + list.size());
        }).confirm("Скопировать все позиции общего магазина в магазин этого мира?");

        ui.header("Главы квестов", s.questChapters.size() + " выбрано");
        // Without FTB Quests support no chapter list is shown, though the world's shop section
        // above stays usable.
        if (!SubworldQuests.available()) {
            ui.note(4,
                    "FTB Quests не найден (или мод собран без него) — главы выбрать нельзя.");
            return;
        }
        ui.search("поиск главы");
        // Each entry is read as an id at index 0 and a title at index 1.
        for (String[] ch : SubworldQuests.chapters()) {
            ui.toggle(ch[1], "&8id " + ch[0], s.questChapters.contains(ch[0]), on -> {
                // Removing before adding means switching on an already selected chapter leaves one
                // entry, and switching off drops it.
                s.questChapters.remove(ch[0]);
                if (on) s.questChapters.add(ch[0]);
                changed();
            });
        }
    }

    /**
     * Does nothing for an unloaded world; otherwise sends the shop list to each EntityPlayerMP in
     * w.field_73010_i.
     */
    private void resyncShop() {
        net.minecraft.world.WorldServer w = net.minecraftforge.common.DimensionManager.getWorld(dim);
        if (w == null) return;
        for (net.minecraft.entity.player.EntityPlayer p : w.field_73010_i) {
            if (p instanceof EntityPlayerMP) com.drararia.network.PacketHandler.sendShopList((EntityPlayerMP) p);
        }
    }

    // ---- Rules ---------------------------------------------------------------

    private void buildRules(Ui ui, WorldSettings.Settings s) {
        ui.select("PvP", "Могут ли игроки бить друг друга в этом мире", s.pvp,
                    v -> { s.pvp = v; changed(); })
                .option("", "Как обычно", "по настройке сервера (server.properties)", new ItemStack(Items.field_151148_bJ))
                .option("on", "Можно", "", new ItemStack(Items.field_151040_l))
                .option("off", "Нельзя", "игроки не наносят урон друг другу", new ItemStack(Items.field_185159_cQ));

        // After saving, each server player present is reconciled so the new mode applies without
        // re-entering the world.
        WorldParts.gamemodeSelect(ui, "Режим игры при входе",
                "При выходе вернётся прежний режим (админам не меняется)", s.gamemode,
                v -> {
                    s.gamemode = v;
                    changed();
                    WorldServer w = DimensionManager.getWorld(dim);
                    if (w != null) {
                        for (EntityPlayer p : w.field_73010_i) {
                            if (p instanceof EntityPlayerMP) SubworldRules.reconcile((EntityPlayerMP) p);
                        }
                    }
                });

        ui.select("Сохранение инвентаря", "Что с вещами и опытом при смерти в этом мире",
                    s.keepInventory, v -> { s.keepInventory = v; changed(); })
                .option("", "Как правило игры", "/gamerule keepInventory", new ItemStack(Items.field_151148_bJ))
                .option("on", "Вещи остаются", "не выпадают при смерти", new ItemStack(Blocks.field_150486_ae))
                .option("off", "Вещи выпадают", "", new ItemStack(Items.field_151103_aS));

        ui.select("Мобы", "Кто появляется сам (спавнеры и яйца работают всегда)", s.mobs,
                    v -> { s.mobs = v; changed(); })
                .option("all", "Все", "как обычно", new ItemStack(Items.field_151078_bh))
                .option("peaceful", "Без враждебных", "только животные", new ItemStack(Items.field_151015_O))
                .option("none", "Никто", "мобы сами не появляются", new ItemStack(Blocks.field_180401_cv));
    }

    // ---- Border ---------------------------------------------------------------

    private void buildBorder(Ui ui, WorldSettings.Settings s) {
        WorldServer w = DimensionManager.getWorld(dim);
        // A non-zero dimension gets a warning only while borders are shared; dimension 0 always
        // gets an info note; a non-zero dimension with separate borders gets none.
        if (!WorldBorders.separate() && dim != 0) {
            ui.note(4, "Сейчас у всех миров один барьер (основного мира). "
                    + "Включи в настройках мода worlds → separate_borders, чтобы у этого "
                    + "мира был свой.");
        } else if (dim == 0) {
            ui.note(1, WorldBorders.separate()
                    ? "Барьер основного мира. У остальных миров — свои."
                    : "Барьер основного мира — сейчас он же у всех миров.");
        }
        if (w == null) {
            ui.note(0,
                    "Мир сейчас не загружен — значения ниже из файла настроек, применятся при загрузке.");
        }

        // With the world loaded, centre and size come from its live border b; otherwise from saved
        // s.border, falling back to centre 0,0 and a 60,000,000 diameter.
        WorldBorder b = w == null ? null : w.func_175723_af();
        double cx = b != null ? b.func_177731_f() : (s.border != null ? s.border.centerX : 0.0);
        double cz = b != null ? b.func_177721_g() : (s.border != null ? s.border.centerZ : 0.0);
        double size = b != null ? b.func_177751_j() : (s.border != null ? s.border.size : 60_000_000.0);
        // A diameter this large means the vanilla "no border" default.
        int radius = size >= 2.9e7 ? 0 : (int) Math.round(size / 2);

        // Example: size 600 gives radius 300, shown as 300 of 1000; radius 5000 fills the bar; a
        // diameter of 6e7 gives radius 0 and the "no border" label.
        ui.bar("Радиус: " + (radius == 0 ? "без барьера" : radius + " блоков"),
                radius == 0 ? 1.0 : radius, radius == 0 ? 1.0 : Math.max(radius, 1000),
                radius == 0 ? 0 : 1);

        // The entered radius keeps the centre captured at build time.
        ui.number("Радиус барьера", "В блоках от центра; 0 — без барьера. Команда: /worldborder set <диаметр>",
                radius, 0L, 29_999_984L, v -> setBorder(s, w, cx, cz, (int) v));
        // Centres are entered as whole blocks and stored at the block middle, so entering 12
        // stores 12.5, which floor shows back as 12.
        ui.number("Центр X", "", (long) Math.floor(cx), -29_999_984L, 29_999_984L,
                v -> setBorder(s, w, v + 0.5, cz, radius));
        ui.number("Центр Z", "", (long) Math.floor(cz), -29_999_984L, 29_999_984L,
                v -> setBorder(s, w, cx, v + 0.5, radius));

        Ui.Buttons bs = ui.buttons();
        // The button is disabled outside this dimension, and the handler repeats the check with
        // UiError. Example: standing at x 10.7, z -3.2 centres the border at 10.5, -3.5.
        bs.add("Центр — где я стою", 1, () -> {
                if (player.field_71093_bK != dim) throw new UiError("Ты не в этом мире.");
                setBorder(s, w, Math.floor(player.field_70165_t) + 0.5, Math.floor(player.field_70161_v) + 0.5, radius);
            }).disabled(player.field_71093_bK != dim);
        // Clearing resets the centre to 0,0 as well; disabled when there is already no border.
        bs.add("Убрать барьер", 3,
                () -> setBorder(s, w, 0.0, 0.0, 0)).disabled(radius == 0);

        if (b != null) {
            // Shown only for a loaded world, since these values are read and written on the live
            // border. A comma is accepted as decimal point and negatives become 0, so "0,3" sets
            // 0.3 and "-1" sets 0.
            ui.field("Урон за барьером",
                    "Сердечек за блок за барьером в секунду (ваниль: 0.2)",
                    Double.toString(b.func_177727_n()), v -> {
                        try { b.func_177744_c(Math.max(0.0, Double.parseDouble(v.trim().replace(',', '.')))); }
                        catch (NumberFormatException e) { throw new UiError("Нужно число, например 0.2"); }
                    });
            // Accepted range is 0 to 1000.
            ui.number("Предупреждение за (блоков)", "Экран краснеет на таком расстоянии от барьера",
                    b.func_177748_q(), 0L, 1000L, v -> b.func_177747_c((int) v));
        }
    }

    /**
     * The radius is half the diameter: radius 250 becomes size 500 when saved, and radius 0 or
     * less saves 60,000,000, which buildBorder reads back as no border. A loaded world is changed
     * through WorldBorders.setRadius instead of the saved settings.
     */
    private void setBorder(WorldSettings.Settings s, WorldServer w, double cx, double cz, int radius) {
        if (w != null) {
            WorldBorders.setRadius(w, cx, cz, radius);
        } else {
            if (s.border == null) s.border = new WorldSettings.BorderData();
            s.border.centerX = cx;
            s.border.centerZ = cz;
            s.border.size = radius <= 0 ? 60_000_000.0 : radius * 2.0;
            changed();
        }
        // The centre shown is floored, so a centre of -3.5 is reported as -4.
        toast(radius <= 0 ? "Барьер убран."
                : "Барьер: радиус " + radius + ", центр " + (int) Math.floor(cx) + " " + (int) Math.floor(cz));
    }
}
