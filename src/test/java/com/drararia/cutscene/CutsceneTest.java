/*
 * Drives the /cutscene editor through Screens clicks as admin Alice, then plays the saved cutscene
 * to Bob and checks the packets and end actions on his side. One server with both players is
 * shared by the class. It is started once before the test and stopped after it.
 */
package com.drararia.cutscene;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /cutscene — points made in the editor, played to a player, skipped with its end actions. */
public class CutsceneTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("cutscene", "Alice", "Bob");
        ui = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void editorPointsPlayAndSkipRunsEndActions() {
        assertTrue(ui.run("Alice /cutscene nope").contains("[Alice] Нет катсцены nope"));
        ui.run("Alice /cutscene");
        // The sub line shows the point count and total seconds, so a new cutscene reads 0 points
        // and 0.0 s.
        assertTrue(ui.click("Alice", "Новая катсцена", "intro").contains("sub:\"§70 точек · 0.0 с\""));
        ui.click("Alice", "+ точка здесь");
        ui.run("/tp Alice 10 70 10");
        // With two points the sub reads 3.0 s, which matches the ticks:60 of the play packet below
        // (60 ticks at 20 per second).
        assertTrue(ui.click("Alice", "+ точка здесь").contains("sub:\"§72 точек · 3.0 с\""));
        ui.click("Alice", "Действия в конце");
        ui.click("Alice", "Текстом");
        ui.click("Alice", "Шаг", "msg the end");
        ui.click("Alice", "Готово");

        String play = ui.run("Alice /cutscene intro Bob");
        assertTrue(play, play.contains("[Bob] <- PacketV2 {type=cutscene, data={id:\"intro\",smooth:1b"));
        // y holds the /tp height 70 plus the player's 1.62 eye height, and the float 1.62 widened
        // to double gives the trailing digits.
        assertTrue(play, play.contains("{x:10.0d,y:71.62000000476837d,z:10.0d,yaw:0.0f,pitch:0.0f,ticks:60,hold:0}"));
        String skip = ui.run("Bob send PacketV2Action type=cutscene_end data={}", "wait 2");
        assertTrue(skip, skip.contains("[Bob] <- PacketV2 {type=cutscene_stop, data={}}"));
        assertTrue(skip, skip.contains("[Bob] the end"));
        // A second cutscene_end from Bob runs no end actions, because the cutscene has already
        // stopped.
        assertFalse(ui.run("Bob send PacketV2Action type=cutscene_end data={}", "wait 2").contains("[Bob] the end"));

        // Reloading cutscene data (a preset applied) stops Bob's running cutscene on his client too.
        ui.run("Alice /cutscene intro Bob", "Alice /dev");
        ui.click("Alice", "Пресеты");
        ui.click("Alice", "fld:Имя", "cut");
        ui.click("Alice", "Сохранить");
        String applied = ui.click("Alice", "Подключить");
        assertTrue(applied, applied.contains("[Bob] <- PacketV2 {type=cutscene_stop, data={}}"));
    }
}
