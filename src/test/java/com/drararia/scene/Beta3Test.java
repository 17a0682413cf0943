/*
 * Checks the scene editor and the screens around it on one shared server, with Alice as admin and
 * Bob as a player. The editor test sends PacketV2Action ed_* messages as Alice and reads the
 * PacketV2 scene, panels and lights packets that come back, including Bob's copy. It then moves
 * Bob between dimensions to see what is sent on a world change. The other tests check how /help
 * filters commands and that the screen commands answer admins only.
 */
package com.drararia.scene;

import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /editor with its ed_* actions, /lighting, /panels and /content, and what is sent on join and world change. */
public class Beta3Test {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("beta3", "Alice", "Bob");
        ui = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void editorAddsUndoesAndOpensProperties() {
        assertTrue(ui.run("Alice /editor").contains("[Alice] <- PacketV2 {type=ed_scene, data={open:1b,o:[],undo:0,redo:0}}"));
        String panel = ui.run("Alice send PacketV2Action type=ed_add data={kind:\"panel\",x:3.0d,y:64.0d,z:3.0d,yaw:0.0f}");
        // The panel placed at y 64 arrives at y 65.5 with yaw 180. Bob, who is not editing, also
        // gets the panels list.
        assertTrue(panel, panel.contains("[Bob] <- PacketV2 {type=panels, data={p:[{id:\"panel_1\",x:3.0d,y:65.5d,z:3.0d,yaw:180.0f"));
        assertTrue(panel, panel.contains("label:\"Панель panel_1\"") && panel.contains("undo:1,redo:0}}"));
        ui.run("Alice send PacketV2Action type=ed_add data={kind:\"light:point\",x:3.0d,y:64.0d,z:3.0d,yaw:0.0f}");
        String undo = ui.run("Alice send PacketV2Action type=ed_undo data={}");
        // Undo removes the light added last, which empties the lights list and leaves one step to
        // undo and one to redo.
        assertTrue(undo, undo.contains("lights:[]}}") && undo.contains("undo:1,redo:1}}"));
        String redo = ui.run("Alice send PacketV2Action type=ed_redo data={}");
        // Redo puts the light back as light_1 and brings the undo count to 2.
        assertTrue(redo, redo.contains("lights:[{id:\"light_1\",k:\"point\"") && redo.contains("undo:2,redo:0}}"));
        assertTrue(ui.run("Alice send PacketV2Action type=ed_props data={type:\"panel\",id:\"panel_1\"}")
                .contains("title:\"Панель panel_1\""));
        ui.run("Alice send PacketV2Action type=ed_add data={kind:\"zone\",x:3.0d,y:64.0d,z:3.0d,yaw:0.0f}",
                "Alice send PacketV2Action type=ed_props data={type:\"zone\",id:\"zone_1\"}");
        // The four changes to zone_1 are made on its properties screen. Deleting the zone and then
        // undoing must bring all four back.
        ui.click("Alice", "tog:Включена", "0");
        ui.click("Alice", "fld:Описание", "Gate");
        ui.click("Alice", "fld:Только роли", "vip");
        ui.click("Alice", "fld:«Внутри»", "40");
        ui.run("Alice send PacketV2Action type=ed_delete data={type:\"zone\",id:\"zone_1\"}", "Alice send PacketV2Action type=ed_undo data={}");
        String zone = ui.run("Alice send PacketV2Action type=ed_props data={type:\"zone\",id:\"zone_1\"}");
        assertTrue(zone, zone.contains("label:\"Включена\",desc:\"\",val:0b") && zone.contains("val:\"Gate\"")
                && zone.contains("val:\"vip\"") && zone.contains("val:\"40\""));

        // The last /tp argument picks the dimension. In -1 Bob gets an empty panels list, and back
        // in 0 he gets panel_1 and light_1 again.
        String nether = ui.run("/tp Bob 0 70 0 -1");
        assertTrue(nether, nether.contains("[Bob] <- PacketV2 {type=panels, data={p:[]}}"));
        String back = ui.run("/tp Bob 0 70 0 0");
        assertTrue(back, back.contains("[Bob] <- PacketV2 {type=panels, data={p:[{id:\"panel_1\""));
        assertTrue(back, back.contains("lights:[{id:\"light_1\""));
        // An ed_add from Bob, who is not an admin, must produce no output at all.
        TestServer.nothing(ui.run("Bob send PacketV2Action type=ed_add data={kind:\"panel\"}"));
    }

    /** /help shows a command's usage by name or alias, and lists only the commands the sender may use. */
    @Test
    public void helpShowsUsageOfTheCommandsTheSenderMayUse() {
        assertTrue(ui.run("Alice /help панели").contains("[Alice] Usage: /panels [id]\n"));
        StringBuilder bob = new StringBuilder();
        // Bob's help is read over four pages. Together they must list /world and say nothing of
        // /panels.
        for (int page = 1; page <= 4; page++) bob.append(ui.run("Bob /help " + page));
        assertTrue(bob.toString(), bob.toString().contains("[Bob] /world [мир]") && !bob.toString().contains("/panels"));
    }

    @Test
    public void commandsOpenTheirScreensForAdminsOnly() {
        assertTrue(ui.run("Alice /lighting").contains("title:\"Освещение мира\",sub:\"§7overworld §a· включено\""));
        assertTrue(ui.run("Alice /panels").contains("title:\"3D-панели\""));
        assertTrue(ui.run("Alice /content").contains("title:\"Свой контент\",sub:\"§7Всё применено\""));
        assertTrue(ui.run("Bob /editor").contains("[Bob] You do not have permission to use this command."));
        // From the console, /lighting refuses because it needs a player.
        assertTrue(ui.run("/lighting").contains("[server] This command needs a player."));
    }
}
