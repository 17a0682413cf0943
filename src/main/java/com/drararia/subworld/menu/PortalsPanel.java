/*
 * Builds the portals tab: a search box, a help note, buttons that hand the player a portal or
 * trigger wand, a row per portal region, buttons for the shared black-hole and monolith effect
 * screens, and a row per trigger region. Regions are fetched from WorldsScreen.regions by kind.
 * Clicking a row and pressing its "Настроить" button both open RegionScreen for that region by
 * name.
 */
package com.drararia.subworld.menu;

import com.drararia.init.ModRegistry;
import com.drararia.region.PortalFxScreen;
import com.drararia.region.Region;
import com.drararia.region.RegionScreen;
import com.drararia.ui.Ui;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Portals tab: wand buttons, the lists of portals and trigger zones, and the shared
 * effect settings for all black holes and all monoliths at once. A single portal
 * can be tuned in its own menu.
 */
final class PortalsPanel {

    private PortalsPanel() {}

    static void build(Ui ui, WorldsScreen s) {
        EntityPlayerMP player = s.player();

        ui.search("поиск по названию, миру, цели");
        ui.note(1, "Портал: возьми палочку порталов, ПКМ по двум углам, затем введи"
                + " название в чат. Зона-триггер — так же палочкой триггера. Поставленные в шаблоне"
                + " подмиров порталы и зоны работают во всех локальных мирах команд.");
        Ui.Buttons wands = ui.buttons();
        wands.add("Палочка порталов", 5, () -> give(player, ModRegistry.PORTAL_WAND));
        wands.add("Палочка триггеров", 1, () -> give(player, ModRegistry.TRIGGER_WAND));

        List<Region> portals = WorldsScreen.regions("portal");
        ui.header("Порталы", Integer.toString(portals.size()));
        if (portals.isEmpty()) ui.text("&8Порталов пока нет.");
        for (Region r : portals) {
            // Which field counts depends on targetMode. In "portal" mode only targetPortal must be
            // non-empty; in any other mode, target must be. For example, a region in portal mode
            // with target set but targetPortal empty counts as not configured and gets the red
            // line and chip.
            boolean configured = "portal".equals(r.targetMode)
                    ? !r.targetPortal.isEmpty() : !r.target.isEmpty();
            Ui.Row row = ui.row(new ItemStack(Items.field_151061_bv), (r.enabled ? "&e" : "&7") + r.name)
                    .line("&7→ " + (configured ? "&f" + r.targetTitle() : "&cникуда не ведёт"))
                    .line("&8мир " + WorldNames.displayName(r.dim) + " · " + r.describeArea());
            // Chips add up, so a disabled, unconfigured black hole shows three. The black-hole
            // check comes first, so a region that is both a black hole and a monolith shows only
            // the black-hole chip.
            if (!r.enabled) row.chip("выключен", 0);
            if (!configured) row.chip("не настроен", 4);
            if (r.isBlackHole()) row.chip("чёрная дыра", 5);
            else if (r.isMonolith()) row.chip("монолит", 1);
            row.onClick(() -> new RegionScreen(player, r.name).open());
            row.button("Настроить", 1, () -> new RegionScreen(player, r.name).open());
        }

        ui.header("Особые порталы — настройка для всех");
        ui.text("&7Искажения экрана и интерфейса, дальность вида внутри, притяжение, звуки,"
                + " диск — для всех порталов вида сразу. У отдельного портала их можно"
                + " поменять в его меню → «Эффекты».");
        Ui.Buttons all = ui.buttons();
        all.add("Чёрные дыры: для всех", 5,
                () -> new PortalFxScreen(player, "blackhole").open());
        all.add("Монолиты: для всех", 1,
                () -> new PortalFxScreen(player, "monolith").open());

        List<Region> triggers = WorldsScreen.regions("trigger");
        ui.header("Зоны-триггеры", Integer.toString(triggers.size()));
        if (triggers.isEmpty()) ui.text("&8Зон пока нет.");
        for (Region r : triggers) {
            // Every part ends with ", " and the last two characters are cut off. For example, a
            // message plus two commands gives "сообщение, команд: 2". An empty builder falls
            // through to "ничего не делает".
            StringBuilder does = new StringBuilder();
            if (!r.message.isEmpty()) does.append("сообщение, ");
            if (!r.title.isEmpty()) does.append("заголовок, ");
            if (!r.sound.isEmpty()) does.append("звук, ");
            if (!r.commands.isEmpty()) does.append("команд: ").append(r.commands.size()).append(", ");
            if (!r.script.isEmpty()) does.append("сценарий, ");
            if (r.activation) does.append("«Активация», ");
            String d = does.length() > 2 ? does.substring(0, does.length() - 2) : "ничего не делает";
            Ui.Row row = ui.row(new ItemStack(Items.field_151148_bJ), (r.enabled ? "&e" : "&7") + r.name)
                    .line("&7" + d + " · " + r.modeTitle())
                    .line("&8мир " + WorldNames.displayName(r.dim) + " · " + r.describeArea());
            if (!r.enabled) row.chip("выключена", 0);
            row.onClick(() -> new RegionScreen(player, r.name).open());
            row.button("Настроить", 1, () -> new RegionScreen(player, r.name).open());
        }
    }

    /**
     * Puts a single stack of the item in the inventory through PlayerUtil.giveOrDrop, which by its
     * name drops it when the inventory has no room.
     */
    private static void give(EntityPlayerMP player, Item item) {
        PlayerUtil.giveOrDrop(player, new ItemStack(item));
    }
}
