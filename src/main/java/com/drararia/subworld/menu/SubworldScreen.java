/*
 * Admin-only menu for editing one subworld, found by its id. Each build re-reads the subworld from
 * SubworldRegistry, then draws the tab bar and the side action buttons. It then calls the one
 * build method for the current tab, which registers fields, toggles and buttons. Their callbacks
 * change the Subworld and then run a shared save runnable, which is changed(): normalize, save the
 * registry, then sync its worlds. The screen's only state is the id and the selected tab. Deletion
 * goes through the nested ConfirmDelete screen, which opens the worlds list after
 * SubworldManager.delete returns.
 */
package com.drararia.subworld.menu;

import com.drararia.shop.ShopList;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldAbyss;
import com.drararia.subworld.SubworldBorder;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldDims;
import com.drararia.subworld.SubworldInfo;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldQuests;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldRules;
import com.drararia.subworld.SubworldShops;
import com.drararia.subworld.SubworldTeams;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.ItemCodec;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Keeps the subworld id rather than the object, so a build after the subworld has been removed
 * shows the "removed" page instead of editing an object that no longer exists.
 */
public class SubworldScreen extends UiScreen {

    /**
     * LOCAL only makes sense for per-owner subworlds; build switches to MAIN when LOCAL is
     * selected for any other kind.
     */
    public enum Tab {
        MAIN, ACCESS, LOCAL, RULES, EXTRAS, SKY, ABYSS, MODS, QUESTS
    }

    private static final List<String> SKIP_MODS =
            Arrays.asList("minecraft", "mcp", "fml", "forge", "drararia", "forgelin");

    private final String id;
    /**
     * Tab callbacks only reassign this field, and build reads it, so the chosen tab's content
     * appears on the next build.
     */
    private Tab tab;

    /**
     * Opens on the MAIN tab; ConfirmDelete's back and cancel actions use this constructor, so they
     * always return to MAIN.
     */
    public SubworldScreen(EntityPlayerMP player, String id) {
        this(player, id, Tab.MAIN);
    }

    public SubworldScreen(EntityPlayerMP player, String id, Tab tab) {
        super(player);
        this.id = id;
        this.tab = tab;
    }

    @Override
    protected boolean canView() {
        // Only admins may view this screen; ConfirmDelete repeats the same check on its own.
        return Perms.isAdmin(player);
    }

    /**
     * Looked up fresh from the registry on each call, so it returns null once the subworld has
     * been removed.
     */
    private Subworld sw() {
        return SubworldRegistry.get(id);
    }

    /** Нормализует подмир, сохраняет реестр и синхронизирует его миры. */
    static void changed(Subworld sw) {
        // Normalizing runs before the save and sync, so both persist and push the normalized
        // values, not the raw input.
        sw.normalize();
        SubworldRegistry.save();
        SubworldDims.sync(sw);
    }

    @Override
    protected void build(Ui ui) {
        Subworld sw = sw();
        // The back button is registered before the null check, so even the removed-subworld page
        // can return to the worlds list.
        ui.back(() -> new WorldsScreen(player, WorldsScreen.Tab.WORLDS).open());
        if (sw == null) {
            ui.title("Подмир удалён");
            ui.note(3, "Подмира «" + id + "» больше нет.");
            return;
        }
        // Every edit callback shares this runnable; it captures the sw fetched at the start of
        // this build.
        Runnable save = () -> changed(sw);

        ui.title(sw.name).subtitle("/world " + sw.id).icon(UiUtil.icon(sw.icon));

        // A tab is shown as selected when it equals the current tab; its click only reassigns tab.
        ui.tab("Основное", UiIcons.book(), tab == Tab.MAIN, () -> tab = Tab.MAIN);
        ui.tab("Доступ", UiIcons.key(), tab == Tab.ACCESS, () -> tab = Tab.ACCESS);
        // The LOCAL tab is offered only to per-owner subworlds, which matches the fallback applied
        // further down.
        if (sw.perOwner()) {
            ui.tab("Локальные миры", UiIcons.map(), tab == Tab.LOCAL,
                    () -> tab = Tab.LOCAL);
        }
        ui.tab("Правила", UiIcons.hourglass(), tab == Tab.RULES,
                () -> tab = Tab.RULES);
        ui.tab("Доп. правила", UiIcons.feather(), tab == Tab.EXTRAS,
                () -> tab = Tab.EXTRAS);
        ui.tab("Небо", UiIcons.sky(), tab == Tab.SKY, () -> tab = Tab.SKY);
        ui.tab("ГЛИТЧ-бездна", UiIcons.glitch(), tab == Tab.ABYSS,
                () -> tab = Tab.ABYSS);
        ui.tab("Моды", UiIcons.gear(), tab == Tab.MODS, () -> tab = Tab.MODS);
        ui.tab("Квесты и магазин", UiIcons.questBook(), tab == Tab.QUESTS,
                () -> tab = Tab.QUESTS);

        ui.sideLabel("&8Действия");
        // Per-owner subworlds are entered through their "template" world, others through "shared".
        // If the registry has no such world, the action throws UiError before close(), so the menu
        // stays open.
        ui.sideButton(sw.perOwner() ? "Войти в шаблон" : "Войти",
                new ItemStack(Items.field_151079_bi), 2, () -> {
                    SubworldDim d = SubworldRegistry.find(sw.id,
                            sw.perOwner() ? "template" : "shared");
                    if (d == null) {
                        throw new UiError("У подмира нет мира для входа.");
                    }
                    // The menu is closed before the teleport rather than after it.
                    close();
                    SubworldTeleport.teleportTo(player, d, false, null);
                });
        if (sw.perOwner()) {
            // Shown only for per-owner subworlds; publish's result message goes to chat as is and
            // to the toast with formatting stripped.
            ui.sideButton("Опубликовать",
                    new ItemStack(Items.field_151099_bA), 1, () -> {
                        String msg = SubworldManager.publish(sw, player);
                        ChatUtil.send(player, msg);
                        toast(UiUtil.plain(msg));
                    });
        }
        // Does not delete directly: delete() checks that no work is running, then opens the
        // confirmation screen.
        ui.sideButton("Удалить подмир",
                new ItemStack(Blocks.field_150335_W), 3,
                () -> delete(sw));

        // A LOCAL tab that is still selected, or that was passed to the constructor, for a
        // subworld that isn't per-owner falls back to MAIN before dispatch.
        if (tab.equals(Tab.LOCAL) && !sw.perOwner()) {
            tab = Tab.MAIN;
        }
        switch (tab) {
            case ACCESS:
                buildAccess(ui, sw, save);
                break;
            case LOCAL:
                buildLocal(ui, sw, save);
                break;
            case RULES:
                buildRules(ui, sw, save);
                break;
            case EXTRAS:
                // Extra rules live in sw.rules.extras and are edited by the shared WorldParts
                // form, with the same save runnable.
                ui.note(1, "Работают во всех мирах подмира "
                        + "(в шаблоне и локальных мирах тоже).");
                WorldParts.extras(ui, sw.rules.extras, save);
                break;
            case SKY:
                buildSky(ui, sw, save);
                break;
            case ABYSS:
                // The extra action closes the menu and then shows this subworld's abyss settings
                // to the viewing admin.
                WorldParts.abyss(ui, sw.abyss, save, () -> {
                    close();
                    SubworldAbyss.show(player, sw.abyss);
                });
                break;
            case MODS:
                // Mod settings are keyed by the subworld id; the label uses the plain name without
                // colour codes.
                WorldParts.mods(ui, player, sw.id, "подмир «"
                        + UiUtil.plain(sw.name) + "»");
                break;
            case QUESTS:
                buildQuests(ui, sw, save);
                break;
            // MAIN lands here, since it has no case of its own; every other enum value has an
            // explicit case above.
            default:
                tab = Tab.MAIN;
                buildMain(ui, sw, save);
                break;
        }
    }

    private void buildMain(Ui ui, Subworld sw, Runnable save) {
        // Counts instance worlds and adds up list sizes over the loaded worlds. A world that
        // getWorld returns null for, because it isn't loaded, adds nothing to online.
        List<SubworldDim> dims = SubworldRegistry.dimsOf(sw.id);
        int instances = 0;
        int online = 0;
        for (SubworldDim d : dims) {
            if (d.isInstance()) {
                instances++;
            }
            net.minecraft.world.WorldServer w = DimensionManager.getWorld(d.dim);
            if (w != null) {
                online += w.field_73010_i.size();
            }
        }

        // The instance count and template version appear only for per-owner subworlds, and the
        // player count only when above zero. Example: per-owner, 3 instances, template version 2,
        // nobody online gives "… · локальных миров: 3 · версия шаблона: 2" with no "играют" part.
        Ui.Row info = ui.row(UiUtil.icon(sw.icon),
                "&6" + sw.name + " &7(" + sw.id + ")")
                .line("&7" + sw.typeTitle() + " · доступ: "
                        + UiUtil.plain(sw.accessTitle()))
                .line("&8создал " + sw.creator + " " + Fmt.timestamp(sw.created)
                        + (sw.perOwner() ? " · локальных миров: " + instances
                        + " · версия шаблона: " + sw.templateVersion : "")
                        + (online > 0 ? " · играют: " + online : ""))
                .chip(sw.enabled ? "включён" : "выключен",
                        sw.enabled ? 2 : 0);
        // Chips for the special flags are added after the enabled/disabled chip, in this order.
        if (sw.glitch) {
            info.chip("GLITCH", 5);
        }
        if (sw.minigame) {
            info.chip("МИНИ-ИГРА", 4);
        }
        if (sw.noMenuTeleport) {
            info.chip("без входа из меню", 0);
        }
        // Only a warning here; the enter button itself doesn't check isBusy.
        if (SubworldManager.isBusy(sw.id)) {
            ui.note(4, "Подмир сейчас готовится (установка мира "
                    + "или публикация) — входить в него нельзя.");
        }
        // Step-by-step hint shown only while a per-owner subworld is still disabled.
        if (sw.perOwner() && !sw.enabled) {
            ui.note(1, "Как запустить: «Войти в шаблон» → построй → "
                    + "«Опубликовать» → включи подмир.");
        }

        ui.toggle("Подмир включён",
                "Выключенный видят только админы", sw.enabled, on -> {
                    sw.enabled = on;
                    save.run();
                });
        // Blank or whitespace-only input is rejected with UiError and the old name is kept;
        // otherwise the trimmed value is stored. Input is capped at 48 characters.
        ui.field("Название", "Как подмир видят игроки, & — цвета",
                sw.name, v -> {
                    if (v.trim().isEmpty()) {
                        throw new UiError("Название не может быть пустым.");
                    }
                    sw.name = v.trim();
                    save.run();
                }).max(48);
        // Unlike the name, an empty description is allowed and clearable; input is capped at 160
        // characters.
        ui.field("Описание", "Строка под названием в списке миров", sw.description,
                v -> {
                    sw.description = v.trim();
                    save.run();
                }).placeholder("нет").clearable().max(160);
        // Input is resolved through UiUtil.parseItemId; null means the item is unknown, so the
        // action throws and sw.icon stays unchanged.
        ui.field("Иконка", "Предмет в меню: кнопка … — выбрать из всех предметов",
                sw.icon, v -> {
                    String item = UiUtil.parseItemId(v);
                    if (item == null) {
                        throw new UiError("Такого предмета нет: " + v);
                    }
                    sw.icon = item;
                    save.run();
                }).picker("item");
        ui.toggle("Возрождение внутри",
                "Погибший игрок возрождается в подмире (иначе — в основном мире)",
                sw.respawnInside, on -> {
                    sw.respawnInside = on;
                    save.run();
                });
        // Глитч и мини-игра — взаимоисключающие режимы.
        boolean hasInstances = instances > 0;
        // Locked when instances exist, or when the subworld isn't per-owner and the flag is off.
        // So a shared subworld can switch GLITCH off but never on. Switching it on also clears
        // minigame.
        ui.toggle("Пометка GLITCH", hasInstances
                        ? "&cНельзя менять: у подмира уже есть локальные миры"
                        : "Локальный мир у каждого ИГРОКА, одно сохранение; "
                        + "ГЛИТЧ-сундуки и хранилище",
                sw.glitch, hasInstances
                        || !sw.perOwner() && !sw.glitch, on -> {
                    sw.glitch = on;
                    if (on) {
                        sw.minigame = false;
                    }
                    save.run();
                });
        // Same locking rule as GLITCH; switching the minigame flag on also clears glitch, so at
        // most one of the two is set after any toggle.
        ui.toggle("Пометка МИНИ-ИГРА", hasInstances
                        ? "&cНельзя менять: у подмира уже есть локальные миры"
                        : "Арена «Квестовой гонки» (/race): своя копия шаблона "
                        + "на каждую игру, у игроков там ВСЕГДА свой пустой "
                        + "инвентарь, эндер-сундук "
                        + "закрыт. Обычным входом туда не попасть",
                sw.minigame, hasInstances
                        || !sw.perOwner() && !sw.minigame, on -> {
                    sw.minigame = on;
                    if (on) {
                        sw.glitch = false;
                    }
                    save.run();
                });
        // Only hides the enter button in players' world menu; the hint lists portals, admin /world
        // and minigames as still working.
        ui.toggle("Запретить вход через меню",
                "В меню миров у игроков не будет кнопки «Войти» в этот подмир. "
                        + "Порталы, /world админа и мини-игры работают",
                sw.noMenuTeleport, on -> {
                    sw.noMenuTeleport = on;
                    save.run();
                });
    }

    /**
     * A running install or publish blocks deletion both here and again on the final confirm,
     * because work can start while the confirm screen is open.
     */
    private void delete(Subworld sw) {
        if (SubworldManager.isWorking(sw.id)) {
            throw new UiError("Подмир сейчас готовится (установка или "
                    + "публикация) — удалить можно после окончания.");
        }
        new ConfirmDelete(player, sw.id).open();
    }

    /** Подтверждение удаления отдельным экраном. */
    static final class ConfirmDelete extends UiScreen {

        /**
         * Only the id is kept; build re-reads the subworld, so if it has meanwhile been removed
         * the screen just says it is gone.
         */
        private final String id;

        ConfirmDelete(EntityPlayerMP player, String id) {
            super(player);
            this.id = id;
        }

        @Override
        protected boolean canView() {
            return Perms.isAdmin(player);
        }

        @Override
        protected void build(Ui ui) {
            Subworld sw = SubworldRegistry.get(id);
            ui.title("Удалить подмир?")
                    .icon(new ItemStack(Blocks.field_150335_W)).compact();
            // Back returns to the subworld screen on its default MAIN tab.
            ui.back(() -> new SubworldScreen(player, id).open());
            if (sw == null) {
                ui.note(0, "Подмира уже нет.");
                return;
            }
            // Instance worlds are counted only to name how many team worlds the warning covers;
            // with zero the clause is left out.
            int instances = 0;
            for (SubworldDim d : SubworldRegistry.dimsOf(sw.id)) {
                if (d.isInstance()) {
                    instances++;
                }
            }
            // Text shown with the warning level; it lists what the delete removes and tells
            // players where they will be sent back to.
            ui.note(3, "Подмир «" + sw.name + "&f» будет удалён "
                    + "навсегда: его миры" + (instances > 0
                    ? ", " + instances + " локальных миров команд" : "")
                    + ", его прайс магазина и запреты модов «только в "
                    + "этом подмире». Игроков из него вернёт туда, "
                    + "откуда они пришли. Папка мира стирается сразу, "
                    + "как только миры выгрузятся; имя «" + sw.id
                    + "» освободится.");
            // Cancel reopens the subworld screen, just like back.
            ui.footer("Отмена", 0,
                    () -> new SubworldScreen(player, id).open());
            // A second, in-button confirm guards the final click, and isWorking is checked once
            // more right before delete.
            ui.footer("Удалить навсегда", 3, () -> {
                if (SubworldManager.isWorking(sw.id)) {
                    throw new UiError("Подмир сейчас готовится — удалить "
                            + "можно после окончания.");
                }
                // delete returns an extra note; when it is empty nothing is appended, otherwise it
                // is added after a space to both the chat message and the toast.
                String note = SubworldManager.delete(sw);
                ChatUtil.send(player, "&aПодмир &f" + sw.id + " &aудалён."
                        + (note.isEmpty() ? "" : " " + note));
                // Возврат к списку подмиров с тостом об исходе.
                new WorldsScreen(player, WorldsScreen.Tab.WORLDS).withToast(
                        "Подмир «" + UiUtil.plain(sw.name) + "» удалён."
                                + (note.isEmpty() ? ""
                                : " " + UiUtil.plain(note))).open();
            }).confirm("Последний вопрос: удалить «" + sw.name + "&f» "
                    + "со всеми мирами?");
        }
    }

    private void buildAccess(Ui ui, Subworld sw, Runnable save) {
        // Changing the access type only stores it and saves; the value and age fields follow, from
        // the shared CreatePanel helpers.
        CreatePanel.accessSelect(ui, sw.access, v -> {
            sw.access = v;
            save.run();
        });
        CreatePanel.accessValue(ui, sw, save);
        CreatePanel.ageField(ui, sw, save);

        ui.header("Игрокам вручную");
        // Blank input does nothing, because player() returns null; an unknown nick throws.
        // Unlocking is keyed by the UUID string and the subworld id.
        ui.field("Открыть доступ игроку", "Ник — доступ откроется без оплаты "
                        + "и условий (/subworld unlock)", "", v -> {
                    UUID uuid = player(v);
                    if (uuid == null) {
                        return;
                    }
                    SubworldRegistry.unlock(uuid.toString(), sw.id);
                    toast("Доступ открыт: " + PlayerUtil.nameOf(uuid));
                }).picker("player").placeholder("ник").max(16);
        // lock reports whether anything was removed; false produces the "had no access" toast
        // instead of a success message.
        ui.field("Закрыть доступ игроку", "Ник — убрать открытый вручную "
                        + "или купленный доступ (/subworld lock)", "", v -> {
                    UUID uuid = player(v);
                    if (uuid == null) {
                        return;
                    }
                    toast(SubworldRegistry.lock(uuid.toString(), sw.id)
                            ? "Доступ закрыт: " + PlayerUtil.nameOf(uuid)
                            : "У игрока не было открытого доступа.");
                }).picker("player").placeholder("ник").max(16);
    }

    /**
     * Maps a nick to a UUID. Blank input gives null, which callers treat as "do nothing"; an
     * unknown nick throws UiError. Callers therefore only act on a resolved UUID.
     */
    private static UUID player(String name) {
        String n = name.trim();
        if (n.isEmpty()) {
            return null;
        }
        UUID uuid = PlayerUtil.uuidOf(n);
        if (uuid == null) {
            throw new UiError("Игрок " + n + " не найден (он должен хотя бы "
                    + "раз зайти на сервер).");
        }
        return uuid;
    }

    private void buildLocal(Ui ui, Subworld sw, Runnable save) {
        // Accepts 1 to 64, so the cast to int can't overflow. The field is disabled for GLITCH
        // subworlds, whose hint says they always have one save.
        ui.number("Сохранений у команды",
                sw.glitch ? "У GLITCH — всегда одно"
                        : "Сколько своих миров может завести команда (1–64)",
                sw.maxSaves, 1L, 64L, v -> {
                    sw.maxSaves = (int) v;
                    save.run();
                }).disabled(sw.glitch);
        // Price per extra save; per the hint the first world is free.
        ui.money("Цена сохранения",
                "Первый мир бесплатный, каждый следующий — по этой цене",
                sw.savePrice, v -> {
                    sw.savePrice = v;
                    save.run();
                });
        // save runs first so normalize has adjusted the border settings before applyBorders reads
        // them to resize existing instance barriers.
        CreatePanel.borderFields(ui, sw, () -> {
            save.run();
            applyBorders(sw);
        });
        ui.toggle("Гости", "Команды могут приглашать гостей в свои локальные миры",
                sw.guests, on -> {
                    sw.guests = on;
                    save.run();
                });

        // Only instance worlds are listed, most recently used first, because the comparator
        // compares b before a.
        List<SubworldDim> list = new ArrayList<>();
        for (SubworldDim d : SubworldRegistry.dimsOf(sw.id)) {
            if (d.isInstance()) {
                list.add(d);
            }
        }
        list.sort((a, b) -> Long.compare(b.lastUsed, a.lastUsed));

        ui.header("Локальные миры команд", Integer.toString(list.size()));
        ui.search("поиск по владельцу или названию");

        if (list.isEmpty()) {
            ui.text("&8Пока ни у кого нет своего мира.");
        }
        for (SubworldDim d : list) {
            net.minecraft.world.WorldServer w =
                    DimensionManager.getWorld(d.dim);
            // The row icon differs for loaded and unloaded worlds; the barrier part is shown only
            // when the border is positive.
            Ui.Row row = ui.row(new ItemStack(w != null
                            ? Items.field_151098_aY : Items.field_151148_bJ),
                    "&e" + SubworldTeams.ownerName(d.owner)
                            + " &7— &f" + d.saveName)
                    .line("&7измерение " + d.dim
                            + (d.border > 0 ? " · барьер " + d.border : "")
                            + " · гостей: " + d.guests.size())
                    .line("&8создан " + Fmt.timestamp(d.created)
                            + " · был открыт " + Fmt.timestamp(d.lastUsed)
                            + " · версия шаблона " + d.templateVersion);
            // The loaded chip adds the list size only when that list isn't empty, e.g. "загружен:
            // 2" or just "загружен".
            if (w != null) {
                row.chip("загружен" + (w.field_73010_i.isEmpty() ? ""
                        : ": " + w.field_73010_i.size()), 2);
            }
            row.button("Телепорт", 1, () -> {
                close();
                SubworldTeleport.teleportTo(player, d, false, null);
            });
            if (d.border > 0) {
                // Offered only for worlds with a barrier. expand returns a negative value when
                // there is none, otherwise the new size; saveIfDirty then persists any change.
                row.button("+барьер", 0, () -> {
                    int r = SubworldBorder.expand(d, 0);
                    SubworldRegistry.saveIfDirty();
                    toast(r < 0 ? "У этого мира нет барьера."
                            : "Барьер: " + r);
                }).tip("Расширить барьер на шаг (" + sw.borderStep + ")");
            }
            // Deletes only this one instance world, passing the message text to deleteDim; a
            // confirm guards the click.
            row.button("Удалить", 3, () -> {
                SubworldManager.deleteDim(d, "&eЭтот локальный мир удалён админом.");
                toast("Локальный мир удалён.");
            }).confirm("Удалить мир «" + d.saveName + "» команды "
                    + SubworldTeams.ownerName(d.owner) + " навсегда?");
        }
    }

    /** Подгоняет барьеры локальных миров под текущие настройки границ. */
    static void applyBorders(Subworld sw) {
        // Brings every instance barrier into the current range. borderStart ≤ 0 removes barriers;
        // otherwise each border is raised to at least borderStart and, if borderMax > 0, capped at
        // it. Example with start 100 and max 300: 50 becomes 100, 500 becomes 300, 200 stays. Only
        // changed worlds are marked dirty and, when loaded, re-applied; one saveIfDirty at the end
        // writes them all.
        for (SubworldDim d : SubworldRegistry.dimsOf(sw.id)) {
            if (!d.isInstance()) {
                continue;
            }
            int before = d.border;
            if (sw.borderStart <= 0) {
                d.border = 0;
            } else {
                d.border = Math.max(d.border, sw.borderStart);
                if (sw.borderMax > 0) {
                    d.border = Math.min(d.border, sw.borderMax);
                }
            }
            if (before != d.border) {
                SubworldRegistry.markDirty();
                net.minecraft.world.WorldServer w =
                        DimensionManager.getWorld(d.dim);
                if (w != null) {
                    SubworldBorder.apply(w, d, true);
                }
            }
        }
        SubworldRegistry.saveIfDirty();
    }

    private void buildRules(Ui ui, Subworld sw, Runnable save) {
        // Rule edits also run applyLoaded after saving, unlike the plain save used for the starter
        // kit buttons.
        Subworld.Rules r = sw.rules;
        Runnable apply = () -> {
            save.run();
            SubworldRules.applyLoaded(sw);
        };
        // Время, заданное числом тиков, показывается как «Своё время».
        boolean custom = SubworldInfo.fixedTime(r.time) >= 0
                && r.time.matches("\\d+");
        ui.select("Время", "Обычная смена дня и ночи или всегда одно время",
                custom ? "custom" : r.time, v -> {
                    // Choosing custom stores "6000", which is all digits, so the next build can
                    // show the tick field starting at that value.
                    if ("custom".equals(v)) {
                        r.time = "6000";
                    } else {
                        r.time = v;
                    }
                    apply.run();
                })
                .option("cycle", "Смена дня и ночи", "",
                        new ItemStack(Items.field_151113_aN))
                .option("day", "Всегда утро", "1000 тиков",
                        new ItemStack(Blocks.field_150398_cm))
                .option("noon", "Всегда полдень", "6000 тиков",
                        new ItemStack(Blocks.field_150327_N))
                .option("sunset", "Всегда закат", "12000 тиков",
                        new ItemStack(Blocks.field_150328_O))
                .option("night", "Всегда ночь", "13000 тиков",
                        new ItemStack(Blocks.field_150343_Z))
                .option("midnight", "Всегда полночь", "18000 тиков",
                        new ItemStack(Blocks.field_150402_ci))
                .option("custom", "Своё время",
                        "число тиков 0–23999", new ItemStack(Items.field_151121_aF));
        if (custom) {
            // Only shown when custom is true, so r.time is all digits here; the number is limited
            // to 0–23999.
            ui.number("Время в тиках", "0–23999 (6000 — полдень, 18000 — полночь)",
                    Long.parseLong(r.time), 0, 23999, v -> {
                        r.time = Long.toString(v);
                        apply.run();
                    });
        }
        // Weather values are plain strings stored as chosen; each change is saved and applied to
        // loaded worlds.
        ui.select("Погода", "", r.weather, v -> {
            r.weather = v;
            apply.run();
        })
                .option("cycle", "Обычная", "",
                        new ItemStack(Items.field_151131_as))
                .option("clear", "Всегда ясно", "",
                        new ItemStack(Blocks.field_150398_cm))
                .option("rain", "Всегда дождь", "",
                        new ItemStack(Items.field_151131_as))
                .option("thunder", "Всегда гроза", "",
                        new ItemStack(Items.field_151072_bj));

        ui.toggle("PvP", "Игроки могут бить друг друга", r.pvp, on -> {
            r.pvp = on;
            apply.run();
        });
        ui.toggle("Сохранение инвентаря", "Вещи не выпадают при смерти",
                r.keepInventory, on -> {
                    r.keepInventory = on;
                    apply.run();
                });
        ui.toggle("Мобы появляются", "", r.mobs, on -> {
            r.mobs = on;
            apply.run();
        });
        ui.toggle("Огонь распространяется", "", r.fireSpread, on -> {
            r.fireSpread = on;
            apply.run();
        });
        ui.toggle("Мобы ломают блоки", "Криперы, эндермены…", r.mobGriefing,
                on -> {
                    r.mobGriefing = on;
                    apply.run();
                });
        // Per the hint, the previous game mode is restored on leaving and admins' mode isn't
        // changed.
        WorldParts.gamemodeSelect(ui, "Режим игры при входе",
                "При выходе вернётся прежний режим (админам не меняется)",
                r.gamemode, v -> {
                    r.gamemode = v;
                    apply.run();
                });
        // Trimmed and stored; an empty value means the subworld name is used, per the hint.
        ui.field("Приветствие на экране",
                "«заголовок|подзаголовок», & — цвета. Пусто — название подмира",
                        r.welcome, v -> {
                    r.welcome = v.trim();
                    apply.run();
                }).placeholder("название подмира").clearable()
                .max(160);

        ui.header("Стартовый набор",
                r.starterKit.isEmpty() ? "&8пусто"
                        : r.starterKit.size() + " предм.");
        ui.text("&7Выдаётся один раз при первом входе в подмир.");
        // The stored kit is decoded only for display; grid cells are shown with no click action.
        List<net.minecraft.item.ItemStack> kit =
                ItemCodec.decodeAll(r.starterKit);
        if (!kit.isEmpty()) {
            Ui.Grid g = ui.grid();
            for (net.minecraft.item.ItemStack st : kit) {
                g.cell(st, false, null);
            }
        }
        Ui.Buttons b = ui.buttons();
        // Collects the stacks from inventory indexes 0–8 that pass the check, each through
        // func_77946_l. If none are collected it throws, and the old kit stays.
        b.add("Взять из хотбара", 1, () -> {
            List<net.minecraft.item.ItemStack> hotbar = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                net.minecraft.item.ItemStack stack = player.field_71071_by.func_70301_a(i);
                if (!stack.func_190926_b()) {
                    hotbar.add(stack.func_77946_l());
                }
            }
            if (hotbar.isEmpty()) {
                throw new UiError("Положи предметы набора в панель быстрого "
                        + "доступа (1–9).");
            }
            // The kit is encoded and saved only after a non-empty collection, then described in
            // the toast.
            r.starterKit = ItemCodec.encodeAll(hotbar);
            save.run();
            toast("Стартовый набор: " + ItemCodec.describe(hotbar, 9));
        }).tip("Предметы из слотов 1–9 станут набором");
        // Clears the stored list in place; the button is disabled when the kit is already empty.
        b.add("Очистить", 0, () -> {
            r.starterKit.clear();
            save.run();
        }).disabled(r.starterKit.isEmpty());
        // Сброс отметок «уже получал»: набор выдаётся заново при следующем входе.
        b.add("Выдать ещё раз всем", 4, () -> {
            // resetKits returns how many marks were cleared, and that number is reported in the
            // toast.
            int n = SubworldRegistry.resetKits(sw.id);
            toast("Набор снова получат игроков: " + n);
        }).confirm("Сбросить отметку «уже получал» — каждый игрок получит "
                + "набор при следующем входе?");
    }

    private void buildSky(Ui ui, Subworld sw, Runnable save) {
        // A stored "dim:<n>" is shown as the single "dim" option. Choosing "dim" stores "dim:7"
        // until a number is entered below.
        String skyValue = sw.sky.startsWith("dim:") ? "dim" : sw.sky;
        ui.select("Небо", "Как выглядит небо в мирах подмира", skyValue,
                v -> {
                    sw.sky = "dim".equals(v) ? "dim:7" : v;
                    save.run();
                })
                .option("default", "По типу мира", "",
                        new ItemStack(Blocks.field_150349_c))
                .option("overworld", "Обычное", "солнце, луна, облака",
                        new ItemStack(Blocks.field_150398_cm))
                .option("nether", "Как в аду", "", new ItemStack(Blocks.field_150424_aL))
                .option("end", "Как в крае", "",
                        new ItemStack(Blocks.field_150377_bs))
                .option("color", "Сплошной цвет", "цвет ниже",
                        new ItemStack(Items.field_151100_aR, 1, 4))
                .option("dim", "Небо другого измерения",
                        "по номеру (например 7 — Сумеречный лес)",
                        new ItemStack(Items.field_151061_bv));
        // The number after "dim:" is edited here; if it can't be parsed, the field starts at 0.
        if (sw.sky.startsWith("dim:")) {
            long cur;
            try {
                cur = Long.parseLong(sw.sky.substring(4));
            } catch (NumberFormatException e) {
                cur = 0;
            }
            ui.number("Номер измерения", "Чьё небо взять",
                    cur, Integer.MIN_VALUE, Integer.MAX_VALUE, v -> {
                        sw.sky = "dim:" + v;
                        save.run();
                    });
        }

        // An unparsable colour throws and keeps the old value. A valid colour also switches the
        // sky mode to "color", so setting the colour is enough to make it visible.
        ui.field("Цвет неба", "Для неба «сплошной цвет», #RRGGBB",
                Ui.hex(sw.skyColor), v -> {
                    Integer c = Ui.parseColor(v);
                    if (c == null) {
                        throw new UiError("Нужен цвет вида #3A5FCD.");
                    }
                    sw.skyColor = c;
                    if (!"color".equals(sw.sky)) {
                        sw.sky = "color";
                    }
                    save.run();
                }).picker("color").max(7);
        // Blank input stores -1, meaning the fog follows the sky colour; any other value must
        // parse as a colour or the edit is rejected.
        ui.field("Цвет тумана", "#RRGGBB; пусто — как у неба",
                Ui.hex(sw.fogColor), v -> {
                    if (v.trim().isEmpty()) {
                        sw.fogColor = -1;
                    } else {
                        Integer c = Ui.parseColor(v);
                        if (c == null) {
                            throw new UiError("Нужен цвет вида #3A5FCD.");
                        }
                        sw.fogColor = c;
                    }
                    save.run();
                }).picker("color").clearable().placeholder("как у неба").max(7);
    }

    private void buildQuests(Ui ui, Subworld sw, Runnable save) {
        // After saving, the shops are resynced so the subworld's own shop scope follows the flag.
        ui.toggle("Свои квесты и магазин",
                "В подмире видны только его главы FTB Quests, свой прайс "
                        + "магазина и продажи",
                sw.ownQuests, on -> {
                    sw.ownQuests = on;
                    save.run();
                    SubworldShops.resync(sw);
                });
        // With own quests off, the tab stops after the hint and shows neither the shop nor the
        // chapter controls.
        if (!sw.ownQuests) {
            ui.note(0, "Включи, чтобы выбрать главы квестов "
                    + "и свой магазин.");
            return;
        }

        // The item count comes from the shop list scoped to this subworld's id.
        ShopList own = ShopList.scope(sw.id);
        ui.header("Магазин подмира", own.size() + " позиций");
        ui.text("&7Правь магазин как обычно, находясь в подмире "
                + "(/shop → «Цены»).");
        // copyGlobal returns how many positions were copied; the action is guarded by a confirm.
        ui.buttons().add("Скопировать общий прайс", 1, () -> {
            int n = SubworldShops.copyGlobal(sw);
            toast("В прайс подмира скопировано позиций: " + n);
        }).confirm("Скопировать все позиции общего магазина "
                + "в магазин подмира?");

        ui.header("Главы квестов", sw.questChapters.size() + " выбрано");
        // Without FTB Quests, chapters can't be listed, so the tab ends after the warning.
        if (!SubworldQuests.available()) {
            ui.note(4, "FTB Quests не найден (или мод собран "
                    + "без него) — главы выбрать нельзя.");
            return;
        }
        ui.text("&7Отмеченные главы видны только в этом подмире, в остальных "
                + "мирах скрыты. В режиме редактирования FTB Quests видно всё. "
                + "Новые главы создавай в книге как обычно.");
        ui.search("поиск главы");
        // Each entry is used as [0] = chapter id (stored in questChapters) and [1] = display
        // title.
        List<String[]> chapters = SubworldQuests.chapters();
        if (chapters.isEmpty()) {
            ui.text("&8В FTB Quests пока нет глав.");
        }
        for (String[] ch : chapters) {
            // Показать, в каких других подмирах применяется эта же глава.
            List<String> others = new ArrayList<>();
            // Compares by reference to skip this subworld and lists the plain names of the others
            // that also use the chapter.
            for (Subworld o : SubworldRegistry.all()) {
                if (o != sw && o.questChapters.contains(ch[0])) {
                    others.add(UiUtil.plain(o.name));
                }
            }
            ui.toggle(ch[1], "&8id " + ch[0]
                            + (others.isEmpty() ? ""
                            : " · ещё в: " + String.join(", ", others)),
                    sw.questChapters.contains(ch[0]), on -> {
                        // Сначала убираем, чтобы глава не попала в список дважды.
                        sw.questChapters.remove(ch[0]);
                        if (on) {
                            sw.questChapters.add(ch[0]);
                        }
                        // Saves and syncs directly instead of calling changed(), so normalize
                        // isn't run for chapter toggles.
                        SubworldRegistry.save();
                        SubworldDims.sync(sw);
                    });
        }
    }
}
