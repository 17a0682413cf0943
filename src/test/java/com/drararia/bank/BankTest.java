/*
 * Drives a test server through console lines, each run by the named player or by the server, and
 * checks the chat and screen output that comes back. Screen steps pass each output to
 * Screens.clickIn, or use the Screens helper, to pick the next click from the model last shown, so
 * every step depends on the one before it. The tick test stops the server, rewrites the saved bank
 * files with shift, and restarts it so that a day seems to have passed.
 */
package com.drararia.bank;

import static com.drararia.TestServer.hasLines;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Test;

/** /bank balance|pay|give|take|set, BankScreen (tabs, exchange, account, loan), the ATM block, the bank tick. */
public class BankTest {

    @Test
    public void commandsTabsAndExchange() throws Exception {
        TestServer s = TestServer.start("bank");
        try {
            s.join("Alice", "Bob", "Carl");
            // Balances trace as follows. Alice has 1000 + 500 = 1500, and after paying Bob 200 she
            // has 1300, which is the figure the refused 99999 payment reports. Bob cannot lose
            // 1000 he does not have, and is then set to exactly 7.
            hasLines(s.run("/eco set Alice 1000", "/bank give Alice money 500", "/bank give Alice zzz 5", "Bob /bank give Bob money 5",
                            "Alice /bank pay Bob 200", "Alice /bank pay Bob 99999", "Alice /bank pay Bob 10 tokens",
                            "/bank take Bob money 1000", "/bank set Bob money 7", "Bob /bank balance"),
                    "[server] [DraraRia] Готово: у Alice теперь $1 500",
                    "[server] [DraraRia] Не понял: игрок, валюта или сумма.",
                    "[Bob] [DraraRia] Только для админов.",
                    "[Alice] [DraraRia] Переведено $200 игроку Bob",
                    "[Bob] [DraraRia] Alice перевёл тебе $200",
                    "[Alice] [DraraRia] Не хватает: у тебя $1 300",
                    "[server] [DraraRia] У игрока столько нет.",
                    "[server] [DraraRia] Готово: у Bob теперь $7",
                    "[Bob] [DraraRia] Монеты: $7");

            // Each tab click must reuse the previous output, because clickIn finds the button in
            // the model last shown to Alice.
            String out = s.run("Alice /bank");
            for (String tab : new String[] {"Банки", "Мои счета", "Кредиты", "Мой банк", "Обмен"}) {
                out = s.run(Screens.clickIn(out, "Alice", null, "label:\"" + tab + "\""));
                String model = Screens.last(out, "Alice");
                // A tab counts as opened when its label appears with an icon and the selected
                // flag, and no error toast is shown.
                assertTrue(tab + ": " + model, model.contains("label:\"" + tab + "\",icon:") && model.contains("sel:1b"));
                assertFalse(tab + ": " + model, model.contains("toastErr:1b"));
            }
            // Exchange: 500 coins at 100 a crystal, 2% fee.
            out = s.run(Screens.clickIn(out, "Alice", "500", "label:\"Сколько отдаю\""));
            // 500 coins are 5 crystals at 100 each, and the 2% fee leaves less than 5, so the
            // preview shows 4: partial crystals are dropped.
            assertTrue(out, Screens.last(out, "Alice").contains("text:\"Получишь: §b4 ♦\""));
            out = s.run(Screens.clickIn(out, "Alice", null, "label:\"Обменять\""));
            assertTrue(out, Screens.last(out, "Alice").contains("toast:\"Обмен выполнен.\""));
            // Alice had 1300, so spending 500 leaves 800 coins beside the 4 crystals.
            hasLines(s.run("Alice /bank balance"), "[Alice] [DraraRia] Монеты: $800", "[Alice] [DraraRia] Кристаллы: 4 ♦");

            // The admin makes gems non-transferable: Alice cannot move them from her account to Bob's.
            Screens ui = new Screens(s);
            // Carl is made operator so the currency settings are open to him, and each player
            // opens the bank so ui has a screen to click in.
            ui.run("/op Carl", "Carl /bank", "Bob /bank", "Alice /bank");
            ui.click("Carl", "Валюты");
            ui.click("Carl", "Кристаллы");
            // The value 0 turns the player-transfer flag off for crystals.
            ui.click("Carl", "Переводится игрокам", "0");
            for (String p : new String[] {"Bob", "Alice"}) {
                ui.click(p, "Банки");
                ui.click(p, "Открыть");
            }
            // The (?s) flag lets .* span the output's newlines, so the whole text is replaced by
            // the account code from the success message.
            String code = ui.click("Bob", "Открыть счёт").replaceAll("(?s).*Счёт открыт, код (\\w+).*", "$1");
            ui.click("Alice", "Открыть счёт");
            ui.click("Alice", "Валюта", "gems");
            ui.click("Alice", "Сумма", "4");
            ui.click("Alice", "Внести");
            ui.click("Alice", "Код счёта", code);
            ui.click("Alice", "Перевести");
            String model = ui.model("Alice");
            // The transfer must fail with the currency error while Alice's account still lists her
            // 4 crystals.
            assertTrue(model, model.contains("toastErr:1b") && model.contains("Эту валюту нельзя переводить.") && model.contains("lines:[\"§b4 ♦\"]"));
            ui.run("Bob /bank");
            // Bob's account is listed under its code and shown as empty, so nothing arrived.
            assertTrue(ui.click("Bob", "Мои счета"), ui.model("Bob").contains(code + " §8· ") && ui.model("Bob").contains("§8пусто"));
        } finally {
            s.stop();
        }
    }

    @Test
    public void atmOpensTheBank() throws Exception {
        TestServer s = TestServer.start("atm");
        try {
            s.join("Alice", "Bob");
            // Using the block at y 63 places the ATM on top of it at 6 64 2, which every later use
            // and the break target.
            s.run("/give Alice drararia:atm 1", "Alice use 6 63 2");
            assertTrue(Screens.last(s.run("Bob use 6 64 2"), "Bob").contains("title:\"§6Центральный банк\""));
            s.run("Bob close");
            // The owner's sneak-click opens the ATM's settings.
            String settings = Screens.last(s.run("Alice sneak on", "Alice use 6 64 2"), "Alice");
            assertTrue(settings, settings.contains("title:\"Банкомат\"") && settings.contains("label:\"Открыть банк\""));
            assertTrue(Screens.last(s.run("Bob sneak on", "Bob use 6 64 2"), "Bob").contains("title:\"§6Центральный банк\""));
            // Only its owner (or an admin) can dig the ATM: Bob's break leaves it standing.
            assertTrue(s.run("Bob break 6 64 2", "/testforblock 6 64 2 drararia:atm").contains("[server] Successfully found"));
        } finally {
            s.stop();
        }
    }

    @Test
    public void dailyTickPaysInterestAndCollectsLoans() throws Exception {
        TestServer s = TestServer.start("bank-tick");
        try {
            s.join("Alice");
            s.run("/eco set Alice 2000");
            String out = s.run("Alice /bank");
            out = s.run(Screens.clickIn(out, "Alice", null, "label:\"Банки\""));
            out = s.run(Screens.clickIn(out, "Alice", null, "Центральный банк", "label:\"Открыть\""));
            out = s.run(Screens.clickIn(out, "Alice", null, "label:\"Открыть счёт\""));
            out = s.run(Screens.clickIn(out, "Alice", "1000", "label:\"Сумма\""));
            // Alice started with 2000 and deposits 1000 into the new account, which leaves 1000 in
            // her wallet.
            out = s.run(Screens.clickIn(out, "Alice", null, "label:\"Внести\""));
            assertTrue(out, Screens.last(out, "Alice").contains("lines:[\"§6$1 000\"]"));
            out = s.run(Screens.back(out, "Alice"));
            out = s.run(Screens.clickIn(out, "Alice", null, "label:\"Взять кредит\""));
            assertTrue(out, Screens.last(out, "Alice").contains("toast:\"Кредит выдан: $1 000\""));
            // Zeroing the wallet means the next loan payment cannot be met.
            s.run("Alice close", "/eco set Alice 0");
            // The server is stopped before the files are edited, and restarted afterwards so it
            // loads the shifted days.
            s.stop();

            // A day passes.
            long yesterday = LocalDate.now().toEpochDay() - 1;
            shift(new File(s.dir, "world/drararia/bank_accounts.json"), "interestDay", yesterday);
            shift(new File(s.dir, "world/drararia/loans.json"), "lastDay", yesterday);
            s.restart();
            s.run("join Alice", "Alice /login secret123");
            // With an empty wallet the payment fails, and the debt shows $1 010: the 1000 loan
            // plus one day's 10.
            hasLines(s.run("wait 601"), "[Alice] [DraraRia] Не хватило денег на платёж по кредиту. Долг: $1 010");
            out = s.run("Alice /bank");
            out = s.run(Screens.clickIn(out, "Alice", null, "label:\"Мои счета\""));
            // The $1 000 deposit has earned one day's interest and now reads $1 005.
            assertTrue(out, Screens.last(out, "Alice").contains("§6$1 005"));
        } finally {
            s.stop();
        }
    }

    /**
     * Parses the file as a JSON array, sets field to day on every element (replacing any old
     * value), and writes the array back in compact form. It throws if the root is not an array or
     * if an element is not an object.
     */
    private static void shift(File file, String field, long day) throws Exception {
        JsonArray list = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getAsJsonArray();
        for (JsonElement e : list) e.getAsJsonObject().addProperty(field, day);
        Files.write(file.toPath(), new Gson().toJson(list).getBytes(StandardCharsets.UTF_8));
    }
}
