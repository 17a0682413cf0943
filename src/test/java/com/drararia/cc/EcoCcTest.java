/*
 * Exercises the economy's computer access on two servers. The first sets and clears block keys
 * with /ecocc and checks the saved key file. The second plays computers at a keyed and an unkeyed
 * block and checks their return values, errors and events. A computer line names the computer's
 * number and the block it talks to, so what a computer may do depends on that block and on its own
 * auth call.
 */
package com.drararia.cc;

import static com.drararia.TestServer.hasLines;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * /ecocc key &lt;secret&gt;|- on the block looked at (CcKeys, cc_keys.json) and /ecocc confirm|deny &lt;id&gt;.
 * Requests come from computers (CCIntegration's peripheral, played by the launcher's `computer` line).
 */
public class EcoCcTest {

    @Test
    public void keysOnOwnBlocksAndAnswers() throws Exception {
        TestServer s = TestServer.start("ecocc");
        File keys = new File(s.dir, "world/drararia/cc_keys.json");
        try {
            s.join("Alice", "Bob");
            hasLines(s.run("Alice /ecocc key abc"),
                    "[Alice] [DraraRia] Смотри на свой торговый терминал, склад продавца или торговый автомат.");
            // A market two blocks ahead of the players' eyes.
            s.run("/give Alice drararia:market 1", "Alice use 0 64 3");
            // Alice's reply shows only the first character of the secret, and Bob is refused
            // because the market is Alice's.
            hasLines(s.run("Alice /ecocc key s3cret", "Bob /ecocc key hack"),
                    "[Alice] [DraraRia] Ключ задан. В программе: peripheral.wrap(...).auth(\"s…\") — после этого компьютеру"
                            + " доступны действия владельца.",
                    "[Bob] [DraraRia] Это не твой блок.");
            String stored = new String(Files.readAllBytes(keys.toPath()), StandardCharsets.UTF_8);
            // The entry's key ends with the block's coordinates 0, 65 and 3, and the plain secret
            // never appears in the file.
            assertTrue(stored, stored.contains("\"0:0:65:3\": \"") && !stored.contains("s3cret"));
            hasLines(s.run("Alice /ecocc key -"),
                    "[Alice] [DraraRia] Ключ убран: компьютерам доступно только чтение и запросы игрокам.");
            // Removing the only key leaves an empty JSON object.
            assertTrue(new String(Files.readAllBytes(keys.toPath()), StandardCharsets.UTF_8).trim().equals("{}"));
            // Request 5 was never made, x is not a number, and a bare /ecocc prints usage.
            hasLines(s.run("Alice /ecocc confirm 5", "Alice /ecocc deny x", "Alice /ecocc"),
                    "[Alice] [DraraRia] Этот запрос уже не действует.",
                    "[Alice] [DraraRia] Номер запроса — число.",
                    "[Alice] [DraraRia] /ecocc key <секрет> | /ecocc confirm|deny <номер>");
        } finally {
            s.stop();
        }
    }

    @Test
    public void computersAtKeyedBlocks() throws Exception {
        TestServer s = TestServer.start("eccomputers");
        try {
            s.join("Alice", "Bob", "Carol");
            // Alice keys her vending machine at 0 65 3 and places an unkeyed market at 4 65 3.
            // Carol is sent far away, pay is capped at 100, and requests last 10 seconds.
            s.run("/eco set Alice 1000", "/eco set Bob 500", "/give Alice drararia:vending 1", "Alice use 0 64 3",
                    "Alice /ecocc key s3cret", "/tp Alice 4 64 0", "/give Alice drararia:market 1", "Alice use 4 64 3",
                    "/tp Carol 100 64 100", "/ecoadmin config set computercraft pay_max 100",
                    "/ecoadmin config set computercraft request_seconds 10", "wait 120");
            String vm = "computer 1 0 65 3 ", market = "computer 2 4 65 3 ";
            // Reads need no auth. auth at the unkeyed market and auth with a wrong key return
            // false, and pay before auth errors. After auth, pay 50 returns 50 and pay 150 breaks
            // the cap. Computer 2 at the same machine is still refused, so auth holds per
            // computer.
            hasLines(s.run(vm + "getBalance Bob", vm + "getOnline", market + "auth s3cret", vm + "auth wrong",
                            vm + "pay Bob 50", vm + "auth s3cret", vm + "pay Bob 50", vm + "pay Bob 150",
                            "computer 2 0 65 3 pay Bob 50"),
                    "[computer 1] -> 500", "[computer 1] -> {1=Alice, 2=Bob, 3=Carol}", "[computer 2] -> false",
                    "[computer 1] -> false", "[computer 1] Lua error: Нет доступа: сначала auth(ключ) этого блока",
                    "[computer 1] -> true", "[Bob] [DraraRia] Компьютер игрока Alice перевёл тебе $50",
                    "[computer 1] -> 50", "[computer 1] Lua error: Больше $100 за один pay() нельзя",
                    "[computer 2] Lua error: Нет доступа: сначала auth(ключ) этого блока");
            // Request numbers run on through the JVM's life, so this test counts from its first one.
            String first = s.run(vm + "requestPayment Bob 30 \"за алмазы\"");
            // Takes the request number from computer 1's reply; (?s) lets the pattern span lines.
            int id = Integer.parseInt(first.replaceAll("(?s).*\\[computer 1\\] -> (\\d+)\n.*", "$1"));
            // Request id is confirmed and paid. id + 1 from the market is denied. Carol is first
            // too far, then opts out of computer requests. id + 2 to Bob is created, and messages
            // are still switched off.
            hasLines(first + s.run("Bob /ecocc confirm " + id, market + "requestPayment Bob 20",
                            "Bob /ecocc deny " + (id + 1), vm + "requestPayment Carol 10", "/tp Carol 0 64 0",
                            "Carol send PacketClientPrefs computers=false", vm + "requestPayment Carol 10",
                            vm + "requestPayment Bob 10", vm + "sendMessage Bob hi"),
                    "[Bob] [DraraRia] [Компьютер] Оплатить $30 игроку Alice: за алмазы [Подтвердить] [Отказаться]",
                    "[Bob] [DraraRia] Оплачено $30 игроку Alice", "[computer 1] event drararia_payment " + id + " done Bob 30",
                    "[computer 2] -> " + (id + 1), "[computer 2] event drararia_payment " + (id + 1) + " denied Bob",
                    "[computer 1] Lua error: Игрок Carol дальше 16 блоков от блока",
                    "[computer 1] Lua error: Игрок не принимает запросы компьютеров (клиентские настройки)",
                    "[computer 1] -> " + (id + 2),
                    "[computer 1] Lua error: Сообщения компьютеров игрокам выключены на сервере (allow_messages)");
            // pay_max 0 turns pay off, and the wait lets request id + 2 lapse. Bob ends with 500 +
            // 50 − 30 = 520.
            hasLines(s.run("/ecoadmin config set computercraft allow_messages true",
                            "/ecoadmin config set computercraft pay_max 0", "wait 240", vm + "sendMessage Bob hi",
                            vm + "pay Bob 50", "Bob /eco balance"),
                    "[computer 1] event drararia_payment " + (id + 2) + " expired Bob", "[Bob] [DraraRia] [Компьютер] hi",
                    "[computer 1] Lua error: pay() выключен на сервере", "[Bob] [DraraRia] Твой баланс: $520");
        } finally {
            // Restores the three computer settings this test changed.
            s.run("/ecoadmin config set computercraft allow_messages false", "/ecoadmin config set computercraft pay_max 100000",
                    "/ecoadmin config set computercraft request_seconds 60");
            s.stop();
        }
    }
}
