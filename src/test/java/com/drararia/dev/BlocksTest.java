/*
 * Checks dev blocks on a shared server with admin Alice and player Bob. A logic block named door
 * runs its own steps for whoever uses it and fires the logic:door event, which is bound to the
 * script logged. A marker's settings screen opens only for admins, and worn dev glasses send zone
 * frames. The script logged is created before all tests, so the event has something to run.
 */
package com.drararia.dev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Logic blocks run their steps, markers are set up by admins, dev glasses show the frames. */
public class BlocksTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("devblocks", "Alice", "Bob");
        ui = new Screens(server);
        ui.run("Alice /script create logged", "Alice /script add logged msg logic %name% by %player%");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void logicBlockRunsStepsForTheClickerAndFiresLogic() {
        ui.run("Alice /dev");
        ui.click("Alice", "События");
        ui.click("Alice", "Событие", "logic:door");
        ui.click("Alice", "Сценарий", "logged");
        ui.click("Alice", "Привязать");

        // Alice uses the block while sneaking, which opens its settings screen here.
        ui.run("/setblock 5 64 5 drararia:logic_block", "Alice sneak on");
        assertTrue(ui.run("Alice use 5 64 5").contains("title:\"Блок-программа\",sub:\"§8без имени\""));
        ui.click("Alice", "fld:Имя блока", "door");
        ui.click("Alice", "Действия");
        ui.click("Alice", "Текстом");
        ui.click("Alice", "Шаг", "msg opened for %player%");
        ui.click("Alice", "Готово");
        // A fresh world's first second counts as within the block's 20-tick pause.
        ui.run("Alice sneak off", "wait 20");

        // Bob's use runs the block's msg step and also fires logic:door, whose bound script prints
        // the second line.
        String click = ui.run("Bob use 5 64 5", "wait 2");
        assertTrue(click, click.contains("[Bob] opened for Bob"));
        assertTrue(click, click.contains("[Bob] logic door by Bob"));
        // A second use 2 ticks later falls within the block's 20-tick pause, so nothing runs.
        assertFalse(ui.run("Bob use 5 64 5", "wait 2").contains("[Bob] opened"));
    }

    @Test
    public void markerKindAndNameAreSetByAdmins() {
        ui.run("/setblock 8 64 8 drararia:marker");
        // A non-admin's use of the marker produces no output at all.
        TestServer.nothing(ui.run("Bob use 8 64 8"));
        assertTrue(ui.run("Alice sneak off", "Alice use 8 64 8").contains("title:\"Маркер\",sub:\"Точка появления\""));
        // Option 4 of the kind selector shows as Финиш.
        assertTrue(ui.click("Alice", "sel:Вид", "4").contains("sub:\"Финиш\""));
        ui.click("Alice", "fld:Имя", "goal");
        assertTrue(ui.run("Alice use 8 64 8").contains("val:\"goal\""));
    }

    @Test
    public void glassesOnTheHeadShowZoneFrames() {
        // The two clicks move the glasses from hotbar slot 36 to slot 5, the head slot of the
        // player's inventory container.
        ui.run("/give Bob drararia:dev_glasses", "Bob click 36", "Bob click 5");
        // No dev zones exist on this server, so the packet carries an empty boxes list.
        assertTrue(ui.run("wait 41").contains("[Bob] <- PacketV2 {type=dev_zones, data={boxes:[]}}"));
    }
}
