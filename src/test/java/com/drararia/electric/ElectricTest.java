package com.drararia.electric;

import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** E6: electric blocks from the kit, joined by wire: a solar panel in daylight lights a lamp. */
public class ElectricTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("electric", "Alice");
        ui = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void wiredSolarPanelPowersLamp() {
        ui.run("Alice /dev");
        ui.click("Alice", "Набор");
        // Hotbar slot 0 holds the solar panel, inventory slot 12 the lamps and 16 the wire.
        ui.run("Alice use 0 63 5", "Alice click 12 0 swap", "Alice use 3 63 5", "Alice click 16 0 swap");
        assertTrue(ui.run("Alice use 0 64 5").contains("[Alice] Откуда: Солнечная панель — теперь ПКМ по приёмнику"));
        assertTrue(ui.run("Alice use 3 64 5").contains("[Alice] Соединено: Солнечная панель → Лампа"));
        String lamp = ui.run("wait 10", "Alice click 16 0 swap", "Alice use 3 64 5");
        assertTrue(lamp, lamp.contains("title:\"⚡ Лампа\"") && lamp.contains("{t:\"note\",text:\"Работает\",color:2}"));
    }
}
