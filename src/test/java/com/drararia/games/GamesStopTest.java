package com.drararia.games;

import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.Test;

/** The stakes of a running game come back over a server stop and restart. */
public class GamesStopTest {

    /** ServerServices.onServerStopping refunds the stakes before the economy is saved. */
    @Test
    public void runningGameStakesComeBackOverAStop() throws Exception {
        TestServer s = TestServer.start("games-stop");
        Screens p = new Screens(s);
        s.join("Alice", "Bob");
        p.run("/op Alice", "/eco give Alice 300", "/eco give Bob 300");
        GamesTest.stake(p, "§cДезран", "100", "0");
        p.run("Alice /games");
        p.clickLabel("Alice", "Игры");
        p.clickLabel("Alice", "§f§cДезран / Создать лобби");
        p.run("Bob /games");
        p.clickLabel("Bob", "Войти");
        assertTrue(p.run("Bob /eco balance").contains("[Bob] [DraraRia] Твой баланс: $200"));
        p.run("Alice /games");
        p.clickLabel("Alice", "Начать");
        assertTrue(p.run("wait 110").contains("[Alice] [DraraRia] Игра «Дезран» началась!"));
        // The stop logs both players out first: the running game keeps their stakes in its pot
        // until the stop aborts it.
        s.stop();

        s.restart();
        p.run("join Alice", "Alice /login secret123", "join Bob", "Bob /login secret123");
        assertTrue(p.run("Alice /eco balance").contains("[Alice] [DraraRia] Твой баланс: $300"));
        assertTrue(p.run("Bob /eco balance").contains("[Bob] [DraraRia] Твой баланс: $300"));
        s.stop();
    }
}
