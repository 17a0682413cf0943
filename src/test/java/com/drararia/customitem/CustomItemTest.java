/*
 * An admin builds a custom item in /dev with one text step and a pause; a script then gives it to
 * Bob, and his first use runs the step while an immediate second use does nothing.
 */
package com.drararia.customitem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Custom items made in their screen run their steps on right click, with a pause between uses. */
public class CustomItemTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("customitem", "Alice", "Bob");
        ui = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void itemRunsStepsWithPause() {
        ui.run("Alice /dev");
        ui.click("Alice", "Свои предметы");
        assertTrue(ui.click("Alice", "fld:Новый предмет", "zapper").contains("sub:\"§8zapper\""));
        ui.click("Alice", "Текстом");
        ui.click("Alice", "Шаг", "msg zap %player%");
        ui.click("Alice", "Готово");
        // Pause 5 is longer than the wait between the two uses below, so the second use is still
        // blocked.
        ui.click("Alice", "sel:Пауза", "5");

        // The gift script's citem step hands Bob one zapper.
        ui.run("Alice /script create gift", "Alice /script add gift citem zapper 1", "/script run gift Bob", "wait 2");
        assertTrue(ui.run("Bob use", "wait 2").contains("[Bob] zap Bob"));
        assertFalse(ui.run("Bob use", "wait 2").contains("[Bob] zap"));
    }
}
