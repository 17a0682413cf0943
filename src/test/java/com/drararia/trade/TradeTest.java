/*
 * Runs player-to-player trading on one server with Alice, Bob and Carl: a request and its accept
 * open a trade window on both sides, offers are changed through clicks and PacketTradeAction, and
 * both confirms complete the trade. One test completes a trade of items and money and checks the
 * balances and the single line written to trades.log. Another walks through refusals and through
 * each way a trade can be cancelled. The last checks that a logout cancels a trade, and that items
 * stored in the mailbox file for an offline player are handed over at his next login after a
 * restart.
 */
package com.drararia.trade;

import static com.drararia.TestServer.hasLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /trade &lt;nick&gt;|accept|deny|cancel, the trade window (GUI id 1), PacketTradeAction, mailbox, trades.log. */
public class TradeTest {

    private static TestServer s;

    // Window slots: 0-11 own offer, 12-23 the partner's, 24-50 inventory, 51-59 hotbar.
    private static final String HOTBAR_1 = "52";

    @BeforeClass
    public static void start() throws Exception {
        s = TestServer.start("trade");
        s.join("Alice", "Bob", "Carl");
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    @Test
    public void tradeItemsAndMoney() throws Exception {
        // Each stick fills the first hotbar slot (51), so the stack given next lands in slot 52,
        // HOTBAR_1: diamonds for Alice and gold ingots for Bob.
        s.run("/eco set Alice 1000", "/eco set Bob 0", "/give Alice minecraft:stick 1", "/give Alice minecraft:diamond 5",
                "/give Bob minecraft:stick 1", "/give Bob minecraft:gold_ingot 3");
        hasLines(s.run("Alice /trade Bob"),
                "[Alice] [DraraRia] Запрос отправлен игроку Bob. Ожидание 60 сек.",
                "[Bob] [DraraRia] Alice предлагает обмен. [Принять] [Отклонить]");
        String open = s.run("Bob /trade accept Alice");
        hasLines(open, "[Alice] [DraraRia] Обмен с Bob начат.", "[Bob] [DraraRia] Обмен с Alice начат.");
        // (?s) lets the dots match across lines of output, and windowId is matched as any number.
        assertTrue(open, open.matches("(?s).*\\[Bob\\] <- OpenGui \\{modGuiId=1, windowId=\\d+, container=ContainerTrade.*"));
        // quick_move shifts the whole stack from hotbar slot 52 into the clicker's own offer
        // slots.
        s.run("Alice click " + HOTBAR_1 + " 0 quick_move", "Bob click " + HOTBAR_1 + " 0 quick_move");
        // Money above the balance is cut to the balance; a confirm right after a change is refused.
        hasLines(s.run("Alice send PacketTradeAction action=0 value=5000", "Alice send PacketTradeAction action=1"),
                "ownMoney=0, otherMoney=1000, ownConfirm=false, otherConfirm=false, otherName=Alice}",
                "[Alice] [DraraRia] Предложение только что изменилось — проверь ещё раз.");
        // The wait lets the "offer just changed" block from the previous step lapse, so the
        // confirms below are accepted.
        s.run("Alice send PacketTradeAction action=0 value=300", "wait 20");
        // Alice had 1000 and gives 300, leaving 700; Bob starts from 0 and ends with 300.
        hasLines(s.run("Alice send PacketTradeAction action=1", "Bob send PacketTradeAction action=1",
                        "Alice /eco balance", "Bob /eco balance"),
                "[Alice] [DraraRia] Обмен завершён. Получено: item.gold_ingot.name x3",
                "[Bob] [DraraRia] Обмен завершён. Получено: item.diamond.name x5 + $300",
                "[Alice] [DraraRia] Твой баланс: $700",
                "[Bob] [DraraRia] Твой баланс: $300");
        // Only a completed trade writes a line, and the assertion needs exactly one line, so none
        // of the refused or cancelled trades in the other tests may write to this file.
        List<String> log = Files.readAllLines(new File(s.dir, "world/drararia/trades.log").toPath(), StandardCharsets.UTF_8);
        assertEquals(1, log.size());
        assertTrue(log.get(0), log.get(0).endsWith("] Alice -> Bob: [item.diamond.name x5] + 300 | Bob -> Alice: [item.gold_ingot.name x3] + 0"));
    }

    @Test
    public void refusalsAndAborts() {
        hasLines(s.run("Alice /trade Carl", "Carl /trade deny", "Carl /trade accept", "Alice /trade Alice", "Alice /trade Nobody"),
                "[Carl] [DraraRia] Запрос отклонён.",
                "[Alice] [DraraRia] Carl отклонил обмен.",
                "[Carl] [DraraRia] Нет активных запросов на обмен.",
                "[Alice] [DraraRia] Сам с собой не поторгуешь.",
                "[Alice] [DraraRia] Игрок Nobody не в сети.");
        // The first accept names a player with no request and fails; the plain accept opens the
        // trade, so Carl's new request hits the "already in a trade" rule, and closing the window
        // cancels the trade for Alice.
        hasLines(s.run("Alice /trade Carl", "Carl /trade accept Nobody", "Carl /trade accept", "Carl /trade Alice", "Carl close"),
                "[Carl] [DraraRia] Запрос от Nobody не найден.",
                "[Carl] [DraraRia] Кто-то из вас уже в сделке.",
                "[Alice] [DraraRia] Обмен отменён: Carl закрыл окно");
        hasLines(s.run("Alice /trade Carl", "Carl /trade accept", "Alice /trade cancel"),
                "[Carl] [DraraRia] Обмен отменён: отменено командой");
        // Action 3 cancels from the window, and the partner is told who cancelled.
        hasLines(s.run("Alice /trade Carl", "Carl /trade accept", "Carl send PacketTradeAction action=3"),
                "[Alice] [DraraRia] Обмен отменён: отменено игроком Carl");
    }

    @Test
    public void logoutAbortsAndMailboxDelivers() throws Exception {
        s.run("Carl /trade Bob", "Bob /trade accept");
        hasLines(s.run("leave Carl"), "[Bob] [DraraRia] Обмен отменён: игрок вышел");
        // Items of an unfinished trade kept for an offline player are handed over on login.
        File box = new File(s.dir, "world/drararia/mailbox.json");
        // The server is stopped before the mailbox file is written, so the file written here is
        // what the mod reads back after the restart.
        s.stop();
        // The same name-based UUID of "OfflinePlayer:" plus the name that an offline-mode server
        // gives Carl, so the entry keys to his account.
        String uuid = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Carl".getBytes(StandardCharsets.UTF_8)).toString();
        // One entry per player UUID, holding a list of item NBT strings; here one stack of two
        // diamonds, which the login message counts as 1.
        Files.write(box.toPath(), ("{\"" + uuid + "\": [\"{id:\\\"minecraft:diamond\\\",Count:2b,Damage:0s}\"]}")
                .getBytes(StandardCharsets.UTF_8));
        s.restart();
        hasLines(s.run("join Alice", "Alice /login secret123", "join Bob", "Bob /login secret123", "join Carl", "Carl /login secret123"),
                "[Carl] [DraraRia] Возвращено предметов из незавершённого обмена: 1");
        // Once delivered, the entry is removed and the file is rewritten as an empty JSON object.
        assertEquals("{}", new String(Files.readAllBytes(box.toPath()), StandardCharsets.UTF_8).trim());
    }
}
