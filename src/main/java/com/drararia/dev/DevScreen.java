/*
 * Admin-only hub screen. It shows whether dev mode is on for the viewer and offers one side button
 * that flips it through DevManager. Then it lets every section registered in DevTools append its
 * rows. The static helpers hand items to a player or build fresh stacks for those sections.
 */
package com.drararia.dev;

import com.drararia.ui.Ui;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.v2.ModRegistry2;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/** Хаб режима разработчика: переключатель режима и секции, зарегистрированные через {@link DevTools#add}. */
public class DevScreen extends UiScreen {

    public DevScreen(EntityPlayerMP p) { super(p); }

    public static void open(EntityPlayerMP p) { new DevScreen(p).open(); }

    @Override protected boolean canView() { return Perms.isAdmin(player); }

    @Override
    protected void build(Ui ui) {
        // Read once per build, so the button sets the opposite of the state that was shown when
        // the screen was drawn.
        boolean dev = DevManager.isDev(player);
        ui.title("Режим разработчика").icon(UiIcons.anvil());
        ui.subtitle(dev ? "&aвключён — видно скрытое" : "&7выключен");
        ui.sideButton(dev ? "Выключить режим" : "Включить режим", UiIcons.power(), dev ? 4 : 2, () -> {
            DevManager.setDev(player, !dev);
        }).tip("Видно маркеры, зоны (красные/синие), блоки-программы, провода");

        // Sections are drawn after the toggle, in registration order.
        DevTools.hubSections(ui, player, this);
    }

    // ===== общие помощники =====

    static void give(EntityPlayerMP p, ItemStack s) { PlayerUtil.giveOrDrop(p, s); }

    static ItemStack glasses() { return new ItemStack(ModRegistry2.DEV_GLASSES); }

    static ItemStack logic() { return new ItemStack(ModRegistry2.LOGIC); }

    static ItemStack barrier() { return new ItemStack(Blocks.field_180401_cv); }
}
