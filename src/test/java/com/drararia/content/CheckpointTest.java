/*
 * An admin places a checkpoint block and names it through its screen, then players touch it and
 * respawn at it. The test follows the point through a server restart and then removal of the
 * block. One server and one Screens helper are shared; Alice does the admin work.
 */
package com.drararia.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The checkpoint block — named by an admin, touched by players, and where they respawn. */
public class CheckpointTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("checkpoint", "Alice", "Bob");
        ui = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void touchSavesPointRespawnReturnsThereUntilTheBlockIsGone() throws Exception {
        ui.run("/setblock 10 64 10 drararia:checkpoint");
        assertTrue(ui.run("Alice use 10 64 10").contains("title:\"Контрольная точка\""));
        ui.click("Alice", "Название", "Start");
        assertTrue(ui.click("Alice", "Готово").contains("[Alice] [DraraRia] Чекпоинт: Start"));

        String touch = ui.run("/tp Bob 10 64 10", "wait 2");
        assertTrue(touch, touch.contains("[Bob] Start\n[Bob] ✔ Чекпоинт"));
        // Stepping onto the same point again, now at the block centre, gives no new message.
        assertFalse(ui.run("/tp Bob 10.5 64 10.5", "wait 2").contains("[Bob] ✔ Чекпоинт"));

        ui.run("/tp Bob 40 64 40", "Bob die", "Bob respawn", "wait 3");
        EntityPlayerMP bob = Screens.player("Bob");
        // Respawn puts Bob at the block centre, 10.5 on x and z.
        assertEquals(10.5, bob.field_70165_t, 1e-6);
        assertEquals(10.5, bob.field_70161_v, 1e-6);

        // After this teleport, respawn lands at x 0.5 instead of the checkpoint.
        ui.run("/tp Bob 40 64 40 -1", "Bob die", "Bob respawn", "wait 3");
        assertEquals(0.5, Screens.player("Bob").field_70165_t, 1e-6);

        server.stop();
        server.restart();
        // The restart drops the players, so they rejoin. Carol is new, yet she still sees "Start",
        // which shows the name survived the restart.
        ui.run("join Alice", "join Bob");
        assertTrue(ui.run("join Carol", "Carol /register secret123 secret123", "/tp Carol 10 64 10", "wait 2")
                .contains("[Carol] Start\n[Carol] ✔ Чекпоинт"));

        // Once the block is gone, respawn falls back to the normal one and says so.
        ui.run("/setblock 10 64 10 minecraft:air", "/tp Bob 40 64 40", "Bob die");
        assertTrue(ui.run("Bob respawn", "wait 3").contains("[Bob] Чекпоинт исчез — обычное возрождение"));
    }
}
