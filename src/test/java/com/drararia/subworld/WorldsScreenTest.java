package com.drararia.subworld;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drararia.Screens;
import com.drararia.TestServer;

/** The worlds screens opened by /world menu, /subworld menu and PacketSubworldAction(0). */
public class WorldsScreenTest {

    private static TestServer s;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        s = TestServer.startWithAdmin("screens", "Admin", "Bob");
        ui = new Screens(s);
        ui.createSubworld("Admin", "Sky", "normal", true);
        s.run("/subworld enable sky");
        s.run("Bob /world sky");
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    /**
     * A drawn screen must be a redraw (close=false) with no error toast.
     */
    private static void noError(String out) {
        assertFalse(out, out.contains("toast:\"Ошибка"));
        assertTrue(out, out.contains("<- PacketUi {close=false"));
    }

    /** Every tab of the worlds screen and of a subworld's screen draws without an error. */
    @Test
    public void everyTabDraws() {
        // Action 0 opens the worlds screen.
        String open = ui.run("Admin send PacketSubworldAction action=0");
        assertTrue(open, open.contains("[Admin] <- PacketUi {close=false") && open.contains("sub:\"куда можно пойти\""));
        for (String tab : new String[] {"Команда", "Создать подмир", "Порталы и зоны", "Основные миры", "Админ-панель"}) {
            noError(ui.tab("Admin", tab));
        }
        // From here the tabs belong to sky's screen, because ui.tab acts on the last window
        // opened.
        noError(ui.run("Admin /subworld menu sky"));
        for (String tab : new String[] {"Доступ", "Правила", "Доп. правила", "Небо", "ГЛИТЧ-бездна", "Моды",
                "Квесты и магазин", "Основное"}) {
            noError(ui.tab("Admin", tab));
        }
        // A player sees only the first tabs.
        String player = ui.run("Bob /world menu");
        // Bob is not an admin: he gets Команда but not Админ-панель.
        assertTrue(player, player.contains("label:\"Команда\"") && !player.contains("label:\"Админ-панель\""));
    }

    /** The create form asks for a name first; a taken id is refused. */
    @Test
    public void createFormChecks() {
        ui.run("Admin /world menu");
        String empty = ui.tab("Admin", "Создать подмир");
        // With an empty name the create button is disabled (dis:1b) and a note asks for a name.
        assertTrue(empty, empty.contains("{t:\"note\",text:\"Введи название.\"")
                && empty.contains("label:\"Создать подмир\",color:2,id:\"31\",dis:1b"));
        // Sky is already taken by the subworld made in start().
        ui.clickText("Admin", "Название", "Sky");
        String taken = ui.clickText("Admin", "Создать подмир");
        assertTrue(taken, taken.contains("занято или некорректно"));
    }

    /** With players' own worlds switched on (mod settings), a player makes one and opens its screen. */
    @Test
    public void playerWorldScreen() {
        ui.run("Admin /world menu");
        ui.clickText("Admin", "Настройки мода");
        ui.tab("Admin", "Свои миры игроков");
        ui.clickText("Admin", "enabled", "1");
        // The finally block switches player worlds off again, so other tests still see them
        // disabled.
        try {
            // These settings are read again every 5 seconds.
            ui.run("wait 110", "Bob /world menu");
            ui.tab("Bob", "Мои миры");
            ui.clickText("Bob", "Название", "Home");
            String made = ui.clickText("Bob", "Создать мир");
            assertTrue(made, made.contains("toast:\"Мир создан! Нажми «Войти».\""));
            String own = ui.clickAfter("Bob", "title:\"§eHome\"", "⚙");
            assertTrue(own, own.contains("[Bob] <- PacketUi {close=false") && own.contains("label:\"Пригласить игрока\""));
            ui.clickText("Bob", "Пригласить игрока", "Admin");
            String list = s.run("Bob /world");
            // Bob's own world is listed as p_bob.
            assertTrue(list, list.contains("[p_bob]"));
        } finally {
            ui.clickText("Admin", "enabled", "0");
        }
    }

    /** A team's world screen (SaveScreen): rename, then it shows under its new name. */
    @Test
    public void saveScreenRenames() {
        ui.run("Bob /world menu");
        ui.tab("Bob", "Команда");
        // "Мир 1" is the team world Bob got when he entered sky in start().
        String save = ui.clickAfter("Bob", "title:\"§eМир 1", "⚙");
        assertTrue(save, save.contains("[Bob] <- PacketUi {close=false") && save.contains("label:\"Название мира\""));
        ui.clickText("Bob", "Название мира", "Дом");
        String info = s.run("/subworld info sky");
        // The new name shows in the subworld info next to its owner.
        assertTrue(info, info.contains(" instance Bob — Дом"));
    }
}
