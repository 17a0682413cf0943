/*
 * Drives NPC and hologram editing through the /dev screens on one server with Alice as admin and
 * Bob as a player. Setup creates a script "talked" that sends "talked to %name%", which the first
 * test binds to the npc_talk event of an NPC named trader. Each test clicks through Screens and
 * checks the UI replies, and the hologram and condition tests also read the JSON files the server
 * saves under world/drararia.
 */
package com.drararia.npc;

import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** NPCs talk to players (and fire npc_talk), holograms are made and kept. */
public class NpcTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("npc", "Alice", "Bob");
        ui = new Screens(server);
        // The script's message is how the tests see that npc_talk fired and for whom.
        ui.run("Alice /script create talked", "Alice /script add talked msg talked to %name%");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void clickOnNpcOpensDialogAndFiresNpcTalk() {
        ui.run("Alice /dev");
        ui.click("Alice", "События");
        // The event is bound by NPC id, so it fires only for the NPC created below as trader.
        ui.click("Alice", "Событие", "npc_talk:trader");
        ui.click("Alice", "Сценарий", "talked");
        ui.click("Alice", "Привязать");

        // The NPC is made where Alice stands, which is why Bob later interacts at 10 64 10.
        ui.run("/tp Alice 10 64 10", "Alice /dev");
        ui.click("Alice", "NPC");
        ui.click("Alice", "fld:id", "trader");
        String made = ui.click("Alice", "Создать");
        assertTrue(made, made.contains("title:\"§etrader\"") && made.contains("toast:\"NPC создан — настрой вид и диалог.\""));
        ui.run("/tp Alice 30 64 30");

        String talk = ui.run("Bob interact 10 64 10", "wait 2");
        // Forge posts EntityInteractSpecific, then EntityInteract: one right-click, one dialog.
        assertTrue(talk, talk.split("\\[Bob\\] talked to trader", -1).length == 2);
        assertTrue(talk, talk.contains("text:\"§fПривет, Bob! Чем могу помочь?\""));
        assertTrue(ui.click("Bob", "Пока!").contains("[Bob] <- PacketUi {close=true"));
        // A hit on the NPC is a click too.
        assertTrue(ui.run("Alice attack 10 64 10").contains("text:\"§fПривет, Alice! Чем могу помочь?\""));
        ui.run("Alice /dev");
        ui.click("Alice", "NPC");
        ui.click("Alice", "fld:id", "npc_3");
        ui.click("Alice", "Создать");
        ui.run("Alice /dev");
        ui.click("Alice", "NPC");
        // Created with no id, the NPC gets a generated one; with npc_3 already taken, the test
        // expects npc_4.
        String auto = ui.click("Alice", "Создать");
        assertTrue(auto, auto.contains("title:\"§enpc_4\""));
    }

    @Test
    public void hologramKeepsItsLines() throws Exception {
        ui.run("Alice /dev");
        ui.click("Alice", "Голограммы");
        String made = ui.click("Alice", "Новая голограмма", "rules");
        assertTrue(made, made.contains("title:\"Голограмма rules\""));
        ui.click("Alice", "fld:1.", "No griefing");
        String json = new String(Files.readAllBytes(Paths.get(server.dir.getPath(), "world/drararia/holograms.json")),
                StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"id\": \"rules\"") && json.contains("No griefing"));
    }

    @Test
    public void answerConditionFormSavesItsChange() throws Exception {
        ui.run("/tp Alice 50 64 50", "Alice /dev");
        ui.click("Alice", "NPC");
        ui.click("Alice", "fld:id", "guide");
        ui.click("Alice", "Создать");
        ui.click("Alice", "Диалог");
        // The two edit clicks go from the dialog to one of its answers and then to that answer's
        // condition form.
        ui.click("Alice", "✎");
        ui.click("Alice", "✎");
        ui.click("Alice", "Только при условии", "1");
        ui.click("Alice", "sel:Условие", "money");
        assertTrue(ui.click("Alice", "Сохранить условие").contains("toast:\"Условие сохранено.\""));
        String json = new String(Files.readAllBytes(Paths.get(server.dir.getPath(), "world/drararia/npcs.json")),
                StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"condition\": \"money \\u003e\\u003d 1\""));
    }
}
