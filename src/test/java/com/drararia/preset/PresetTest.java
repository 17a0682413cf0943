/*
 * Drives one admin through the preset screen on a test server that is started once for the class.
 * Saving writes a folder under world/drararia/presets, applying the preset reports nine records,
 * and the starter button places a guide and a hologram near the admin. The shared server and its
 * screen driver are created before the tests run and stopped after them.
 */
package com.drararia.preset;

import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Presets save the content to a folder and put it back; the starter kit is placed by the admin. */
public class PresetTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("preset", "Alice");
        ui = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void saveApplyAndStarter() {
        ui.run("Alice /dev");
        ui.click("Alice", "Пресеты");
        ui.click("Alice", "fld:Имя", "kit1");
        String saved = ui.click("Alice", "Сохранить");
        assertTrue(saved, saved.contains("toast:\"Сохранено.\"") && saved.contains("lines:[\"§7Свои меню: 1, Свои предметы: 2"));
        // The save is also checked on disk: menus.json must exist inside a folder named after the
        // typed name.
        assertTrue(new File(server.dir, "world/drararia/presets/kit1/menus.json").isFile());
        String applied = ui.click("Alice", "Подключить");
        assertTrue(applied, applied.contains("toast:\"Подключено записей: 9\""));
        String starter = ui.click("Alice", "Поставить");
        assertTrue(starter, starter.contains("toast:\"Готово: гид и голограмма рядом с тобой.\""));
        // A blank name skips a numbered default that is already taken.
        int taken = PresetManager.list().size() + 2;
        // Example: with 3 presets listed, taken is 5. The first save makes пресет_5, and the
        // second must land on пресет_6, which is the folder the final check expects.
        ui.click("Alice", "fld:Имя", "пресет_" + taken);
        ui.click("Alice", "Сохранить");
        ui.click("Alice", "Сохранить");
        assertTrue(new File(server.dir, "world/drararia/presets/пресет_" + (taken + 1)).isDirectory());
    }
}
