/*
 * Tests the economy commands on one shared server where Alice and Bob are plain players and Carl
 * is op. Balances carry over between tests, which is why the request test first sets Alice and Bob
 * again. The last test stops the server, plants an unparsable economy.json and restarts, then
 * checks that the file is set aside when the next save runs.
 */
package com.drararia.economy;

import static com.drararia.TestServer.hasLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /eco balance, give, set, take, top, pending, daily, request, accept, deny, requests (pay: StartTest). */
public class EcoTest {

    private static TestServer s;

    @BeforeClass
    public static void start() throws Exception {
        s = TestServer.start("eco");
        s.join("Alice", "Bob", "Carl");
        // Carl is op, so he can view other players' balances and take money with force.
        s.run("/op Carl");
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    @Test
    public void adminMoneyAndBalances() {
        // Worked case: Bob is set to 300 and the take of 50 leaves 250. The take of 5000 is more
        // than 250, so it fails and changes nothing.
        hasLines(s.run("/eco set Alice 0", "/eco give Alice 1000", "/eco set Bob 300", "/eco take Bob 50", "/eco take Bob 5000"),
                "[server] [DraraRia] Выдано Alice: $1 000",
                "[server] [DraraRia] Баланс Bob установлен: $300",
                "[server] [DraraRia] Списано у Bob: $50",
                "[server] [DraraRia] У игрока недостаточно денег.");
        hasLines(s.run("Alice /eco balance", "Bob /eco bal Alice", "Carl /eco balance Bob", "Carl /eco balance Nobody"),
                "[Alice] [DraraRia] Твой баланс: $1 000",
                "[Bob] [DraraRia] Можно смотреть только свой баланс.",
                "[Carl] [DraraRia] Баланс Bob: $250",
                "[Carl] [DraraRia] Игрок не найден.");
        // A player's give is refused; an admin's take needs the trailing "force".
        hasLines(s.run("Bob /eco give Bob 5", "Carl /eco take Bob 10 force", "/eco set Bob abc"),
                "[Bob] [DraraRia] Нужны права администратора.",
                "[Carl] [DraraRia] Списано у Bob: $10",
                "[server] [DraraRia] Некорректная сумма.");
        hasLines(s.run("Bob /eco pending"), "[Bob] [DraraRia] Отложено к выдаче: $0");
        String top = s.run("Bob /eco top");
        // Bob stands at 250 − 10 = 240 after Carl's forced take, and Alice leads with 1 000.
        assertTrue(top, top.contains("[Bob] [DraraRia] === Богатейшие игроки ===\n[Bob]  1. Alice - $1 000\n"));
        assertTrue(top, top.contains(". Bob - $240\n"));
    }

    @Test
    public void dailyOncePerDay() {
        // Carl was never given money, so his balance is the single daily of $250. The second claim
        // on the same day is refused.
        hasLines(s.run("Carl /eco daily", "Carl /eco daily", "Carl /eco balance"),
                "[Carl] [DraraRia] Ежедневная награда: $250 (серия: 1)",
                "[Carl] [DraraRia] Сегодня награда уже получена. Заходи завтра!",
                "[Carl] [DraraRia] Твой баланс: $250");
    }

    @Test
    public void requestsAcceptAndDeny() {
        // The earlier test left Alice at 1 000 and Bob at 240, so both are reset here.
        s.run("/eco set Alice 500", "/eco set Bob 0");
        hasLines(s.run("Bob /eco request Alice 100 for pizza"),
                "[Alice] [DraraRia] Bob просит у тебя $100 — «for pizza»",
                "[Bob] [DraraRia] Просьба отправлена: Alice — $100. Он может дать или отказать.");
        String screen = s.run("Alice /eco requests");
        // Screens.last takes Alice's last screen from the output. The request line in it uses §
        // colour codes.
        assertTrue(screen, Screens.last(screen, "Alice").contains("§eBob §fпросит §6$100"));
        // Accept with no amount pays the open request, so Alice goes from 500 to 400 and Bob from
        // 0 to 100.
        hasLines(s.run("Alice /eco accept Bob", "Bob /eco balance"),
                "[Alice] [DraraRia] Ты дал Bob $100",
                "[Bob] [DraraRia] Alice дал тебе $100!",
                "[Bob] [DraraRia] Твой баланс: $100");
        // A player's "take" is a request too; a suffixed amount is read.
        hasLines(s.run("Bob /eco take Alice 1.5k", "Alice /eco deny", "Alice /eco deny", "Alice /eco balance"),
                "[Bob] [DraraRia] Просьба отправлена: Alice — $1 500. Он может дать или отказать.",
                "[Bob] [DraraRia] Alice не стал давать $1 500.",
                "[Alice] [DraraRia] Отказано.",
                "[Alice] [DraraRia] Просьб о деньгах нет.",
                "[Alice] [DraraRia] Твой баланс: $400");
        String bad = s.run("Bob /eco request Alice 0", "Bob /eco request Nobody 5", "Bob /eco request Alice");
        hasLines(bad, "[Bob] [DraraRia] Некорректная сумма. Примеры: 500, 1.5k",
                "[Bob] [DraraRia] Игрок Nobody не найден.",
                "[Bob] [DraraRia] Использование: /eco take <ник> <сумма> [зачем] — попросить денег у игрока");
        // None of the three bad requests reaches Alice.
        assertFalse(bad, bad.contains("[Alice]"));
        // One request per 20 s to the same player; a request that cannot be paid stays open.
        hasLines(s.run("/eco set Alice 50", "Bob /eco request Alice 100", "Bob /eco request Alice 20", "Alice /eco accept",
                        "Alice /eco deny Bob"),
                "[Bob] [DraraRia] Ты только что просил у Alice — подожди немного.",
                "[Alice] [DraraRia] Не хватает денег: нужно $100",
                "[Bob] [DraraRia] Alice не стал давать $100.");
    }

    /** An unreadable economy file is kept aside before the next save writes over it. */
    @Test
    public void unreadableFileIsKeptBeforeSave() throws Exception {
        // Stops the server so the file is replaced while the server is down.
        s.stop();
        File data = new File(s.dir, "world/drararia");
        // JSON cut off before its closing brace, which cannot be parsed.
        Files.write(new File(data, "economy.json").toPath(), "{\"x\": 5".getBytes(StandardCharsets.UTF_8));
        s.restart();
        // The players log in again after the restart. The give and /ecoadmin save make the server
        // write economy.json.
        s.run("join Alice", "Alice /login secret123", "join Bob", "Bob /login secret123", "join Carl", "Carl /login secret123",
                "/eco give Alice 7", "/ecoadmin save");
        // Exactly one copy named with the economy.json.broken- prefix must exist, and it must hold
        // the broken bytes unchanged.
        File[] kept = data.listFiles((dir, name) -> name.startsWith("economy.json.broken-"));
        assertTrue(kept != null && kept.length == 1);
        assertEquals("{\"x\": 5", new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8));
    }
}
