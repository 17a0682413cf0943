package com.drararia.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

/** Race stakes held in escrow (minigame.json) come back over a stop, and after a crash. */
public class RaceStopTest {

    @Test
    public void stakesComeBackOverAStopAndAfterACrash() throws Exception {
        TestServer s = TestServer.start("race-stop");
        Screens p = new Screens(s);
        s.join("Alice", "Bob");
        p.run("/eco give Alice 100", "/eco give Bob 100");
        RaceTest.arena(p);
        assertTrue(RaceTest.startRace(p).contains("Квестовая гонка началась!"));
        File escrow = new File(s.dir, "world/drararia/minigame.json");
        // Each player's stake of 10 sits in escrow while the race runs.
        assertTrue(new String(Files.readAllBytes(escrow.toPath()), StandardCharsets.UTF_8).contains("\": 10"));
        // ServerServices.onServerStopping refunds the running race before the economy is saved.
        s.stop();
        // An empty object means every stake was paid back and nothing is left for the next start.
        assertEquals("{}", new String(Files.readAllBytes(escrow.toPath()), StandardCharsets.UTF_8).trim());

        // A crash leaves the escrow written at the start of a race: the next start pays it back.
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        // Escrow as a crash would leave it: race 7 holds Bob's stake of 10 under his offline-mode
        // UUID.
        Files.write(escrow.toPath(), ("{\"7\": {\"" + bob + "\": 10}}").getBytes(StandardCharsets.UTF_8));
        s.restart();
        p.run("join Alice", "Alice /login secret123", "join Bob", "Bob /login secret123");
        assertTrue(p.run("Alice /eco balance").contains("[Alice] [DraraRia] Твой баланс: $100"));
        // Bob had 100 and was charged nothing here, so the refund shows as 110; Alice has no entry
        // and stays at 100.
        assertTrue(p.run("Bob /eco balance").contains("[Bob] [DraraRia] Твой баланс: $110"));
        s.stop();
        assertEquals("{}", new String(Files.readAllBytes(escrow.toPath()), StandardCharsets.UTF_8).trim());
    }
}
