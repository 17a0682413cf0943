/*
 * Starts a server in a fresh run folder, moves money from one player to another and checks both
 * balances after a stop and a restart in the same folder, so the balances must come back from what
 * the first run saved.
 */
package com.drararia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The mod starts through the launcher, pays between players and keeps the balances over a restart. */
public class StartTest {

    @Test
    public void payKeepsBalancesOverRestart() throws Exception {
        TestServer s = TestServer.start("start");
        s.join("Alice", "Bob");
        s.run("/eco give Alice 500");
        String pay = s.run("Alice /eco pay Bob 100");
        assertTrue(pay, pay.contains("[Alice] [DraraRia] Переведено Bob: $100"));
        assertTrue(pay, pay.contains("[Bob] [DraraRia] Получено от Alice: $100"));
        s.stop();

        s.restart();
        // Join registered both players in the first run, so after the restart their accounts exist
        // and each logs in with that same password; 500 given and 100 paid leave 400 and 100.
        s.run("join Alice", "Alice /login secret123", "join Bob", "Bob /login secret123");
        String a = s.run("Alice /eco balance");
        String b = s.run("Bob /eco balance");
        assertTrue(a, a.contains("[Alice] [DraraRia] Твой баланс: $400"));
        assertTrue(b, b.contains("[Bob] [DraraRia] Твой баланс: $100"));
        s.stop();
    }
}
