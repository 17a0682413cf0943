/*
 * Keeps an ordered list of hub sections. add appends to it, and hubSections calls each one in
 * insertion order with the same Ui, player and screen. The static block registers the built-in
 * section when the class is first initialised. Any call to add first triggers that initialisation,
 * so the built-in section always comes before sections added from elsewhere.
 */
package com.drararia.dev;

import com.drararia.ui.Ui;
import com.drararia.ui.UiScreen;
import com.drararia.v2.ModRegistry2;
import com.drararia.v2.V2Actions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Реестр инструментов разработчика. {@link DevScreen} рисует все зарегистрированные
 * секции. Базовые инструменты (очки разработчика, маркеры, логика, зоны, сценарии,
 * события) регистрируются в static-блоке ниже; новые секции — через {@link #add}.
 */
public final class DevTools {

    /** Секция хаб-экрана: пишет в переданный {@link Ui}. */
    public interface Section { void build(Ui ui, EntityPlayerMP p, UiScreen self); }

    /**
     * Declared above the static block so it is initialised before the block calls add; putting it
     * after the block would make add hit a null list.
     */
    private static final List<Section> SECTIONS = new ArrayList<>();

    private DevTools() {}

    /** Зарегистрировать секцию хаб-экрана. Порядок вызовов = порядок отрисовки. */
    public static void add(Section s) { SECTIONS.add(s); }

    /**
     * Walks the live list, so a section must not call add from inside its build or the iteration
     * fails.
     */
    static void hubSections(Ui ui, EntityPlayerMP p, UiScreen self) {
        for (Section s : SECTIONS) s.build(ui, p, self);
    }

    /** Отправить игроку действие свободной камеры. */
    public static void freecam(EntityPlayerMP p) {
        // The action carries an empty compound, so the name "freecam" is the whole message.
        V2Actions.send(p, "freecam", new NBTTagCompound());
    }

    // ---------------------------------------------------------------------
    // Встроенные секции (порядок регистрации = порядок на экране)
    // ---------------------------------------------------------------------
    static {
        // The only built-in section. The first three rows hand out items, and the last three open
        // their own sub-screens.
        add((ui, p, self) -> {
            ui.header("Скрытое и логика");
            ui.row(new ItemStack(ModRegistry2.DEV_GLASSES),
                   "&fОчки разработчика")
                    .line("&7Надень — видно маркеры, зоны, программы, провода (без режима /dev)")
                    .button("Взять", 2, () -> DevScreen.give(p, DevScreen.glasses()));
            ui.row(new ItemStack(ModRegistry2.MARKER, 1, 0),
                   "&fМаркеры-помощники")
                    .line("&716 видов: появление, команды, финиш, чекпоинт, камера, стык, свет, звук, надпись…")
                    .button("Взять все", 2, () -> {
                        // Metadata 0 to 15, one single-item stack per value, each given
                        // separately.
                        for (int i = 0; i < 16; i++) DevScreen.give(p, new ItemStack(ModRegistry2.MARKER, 1, i));
                    });
            ui.row(new ItemStack(ModRegistry2.LOGIC),
                   "&fБлок-программа")
                    .line("&7Нажатие, редстоун, игрок рядом, таймер, событие → шаги сценария")
                    .button("Взять", 2, () -> DevScreen.give(p, DevScreen.logic()));
            // Each click builds a new DevZoneScreen, so it opens on the zone list with no zone
            // selected and no corners marked.
            ui.row(new ItemStack(Items.field_151148_bJ), "&fЗоны разработчика")
                    .line("&7Вход / выход / внутри → шаги; &cглобальные&7, &9локальные")
                    .onClick(() -> new DevZoneScreen(p).open());
            ui.row(new ItemStack(Items.field_151099_bA), "&fСценарии")
                    .line("&7Цепочки шагов, переменные, условия if")
                    .onClick(() -> new ScriptsScreen(p).open());
            ui.row(new ItemStack(Items.field_151113_aN), "&fСобытия")
                    .line("&7PlayerJoin(), смерть, вход в мир/зону, квест, мини-игра → сценарии")
                    .onClick(() -> new EventsScreen(p).open());
        });
    }
}
