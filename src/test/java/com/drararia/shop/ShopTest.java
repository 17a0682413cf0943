/*
 * Exercises shop screens, commands and order flows with admin Alice and player Bob on one shared
 * server. Screens.clickIn builds a click from the output of the previous run, so each step feeds
 * the last screen into the next. Tests set the balances they need with /eco set, because state
 * carries over between tests. The dynamic pricing test restores its config changes at the end.
 */
package com.drararia.shop;

import static com.drararia.TestServer.hasLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;
import com.drararia.client.ClientCache;
import com.drararia.network.NetUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /shop and its tabs, /shop list|price|remove|reload, /orders. Auction buying and expiry: block.ShopBlocksTest. */
public class ShopTest {

    private static TestServer s;

    @BeforeClass
    public static void start() throws Exception {
        s = TestServer.startWithAdmin("shop", "Alice", "Bob");
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    @Test
    public void shopTabs() {
        String out = s.run("Alice /shop");
        assertTrue(out, Screens.last(out, "Alice").contains("title:\"Магазин\""));
        // Each pair is a tab label and the subtitle its screen must show.
        String[][] tabs = {{"Профиль", "твоя статистика и награды"}, {"Заказы", "купить вещи у игроков или сдать свои"},
                {"История", "последние операции с деньгами"}, {"Игроки", "обмен и переводы"},
                {"Цены скупщика", "что принимает скупщик и почём"}, {"Сервер", "инструменты админа"},
                {"Аукцион", "лоты игроков"}};
        for (String[] t : tabs) {
            // Clicks each tab from the screen the previous click returned, so a missing tab breaks
            // the whole chain.
            out = s.run(Screens.clickIn(out, "Alice", null, "label:\"" + t[0] + "\""));
            assertTrue(t[0] + ": " + out, Screens.last(out, "Alice").contains("sub:\"" + t[1] + "\""));
        }
        // The price and server tabs are for admins only.
        String bob = Screens.last(s.run("Bob /shop"), "Bob");
        assertFalse(bob, bob.contains("Цены скупщика") || bob.contains("label:\"Сервер\""));
    }

    @Test
    public void profileDailyAndPlayersPay() {
        // Resetting Alice's rewards lets the daily reward be claimed on every run.
        s.run("/eco set Alice 1000", "/eco set Bob 0", "/ecoadmin rewards reset Alice");
        String out = s.run("Alice /shop");
        out = s.run(Screens.clickIn(out, "Alice", null, "label:\"Профиль\""));
        out = s.run(Screens.clickIn(out, "Alice", null, "label:\"Забрать ежедневную награду\""));
        assertTrue(out, Screens.last(out, "Alice").contains("toast:\"Ежедневная награда: $250\""));
        out = s.run(Screens.clickIn(out, "Alice", null, "label:\"Игроки\""));
        // The amount goes into the field first; the Перевести click inside Bob's row uses it.
        out = s.run(Screens.clickIn(out, "Alice", "300", "label:\"Сумма перевода\""));
        out = s.run(Screens.clickIn(out, "Alice", null, "title:\"§fBob\"", "label:\"Перевести\""));
        assertTrue(out, Screens.last(out, "Alice").contains("toast:\"Переведено Bob: $300\""));
        hasLines(out, "[Bob] [DraraRia] Получено от Alice: $300");
        // 1000 + 250 daily - 300 transfer = 950.
        hasLines(s.run("Alice /eco balance"), "[Alice] [DraraRia] Твой баланс: $950");
    }

    @Test
    public void priceListCommands() {
        s.run("/give Alice minecraft:stick 32");
        // Arguments are count 16, price "2k" (read as 2 000) and category misc. Bob can list the
        // price but not set it.
        hasLines(s.run("Alice /shop price 16 2k misc", "Alice /shop list stick", "Bob /shop list stick"),
                "[Alice] [DraraRia] Прайс обновлён: item.stick.name (minecraft:stick@0) — приём 16 шт -> $2 000",
                "[Alice]  item.stick.name | приём 16 шт -> $2 000",
                "[Bob]  item.stick.name | приём 16 шт -> $2 000");
        // 5000 is above the 1152 limit, -5 is negative, "x y" is not numeric, and Bob lacks admin
        // rights.
        hasLines(s.run("Alice /shop price 5000 1", "Alice /shop price 16 -5", "Alice /shop price x y", "Bob /shop price 5"),
                "[Alice] [DraraRia] Приём должен быть от 1 до 1152 шт (столько влезает в терминал).",
                "[Alice] [DraraRia] Цена не может быть отрицательной.",
                "[Alice] [DraraRia] Некорректные числа. Пример: /shop price 64 58000",
                "[Bob] [DraraRia] Нужны права администратора.");
        // The window's price field keeps cents and refuses a negative price.
        String out = s.run("Alice /shop");
        out = s.run(Screens.clickIn(out, "Alice", null, "label:\"Цены скупщика\""));
        out = s.run(Screens.clickIn(out, "Alice", null, "label:\"Добавить из руки\""));
        out = s.run(Screens.clickIn(out, "Alice", "-1.5", "label:\"Цена за приём\""));
        assertTrue(out, Screens.last(out, "Alice").contains("toast:\"Цена не может быть отрицательной.\""));
        // A comma decimal is accepted, so "2,5" is stored as $2.50, while -1.5 was refused above.
        out = s.run(Screens.clickIn(out, "Alice", "2,5", "label:\"Цена за приём\""));
        s.run(Screens.clickIn(out, "Alice", null, "label:\"Сохранить\""));
        hasLines(s.run("Alice /shop list stick"), "[Alice]  item.stick.name | приём 16 шт -> $2.50");
        // The second remove finds nothing left, and the console listing comes back empty.
        hasLines(s.run("Alice /shop remove", "Alice /shop remove", "/shop list stick"),
                "[Alice] [DraraRia] Удалено из прайса: item.stick.name",
                "[Alice] [DraraRia] Этого предмета нет в прайсе (minecraft:stick@0).",
                "[server]  ничего не найдено");
        String reload = s.run("Alice /shop reload", "/shop reload");
        assertTrue(reload, reload.contains("[Alice] [DraraRia] Прайс-лист перезагружен: "));
        assertTrue(reload, reload.contains("[server] [DraraRia] Прайс-лист перезагружен: "));
        // A price list that reaches the client broken leaves the prices it had.
        int size = ShopList.get().size();
        ClientCache.acceptChunk(0, 1, NetUtil.gzip("[{\"key\":"));
        assertEquals(size, ShopList.get().size());
    }

    @Test
    public void ordersFromCreateToClose() {
        // Bob gets 5000 to fund the order, and Alice starts at 0 so her payout is easy to read.
        s.run("/eco set Bob 5000", "/eco set Alice 0", "/give Bob minecraft:diamond 1", "/give Alice minecraft:diamond 10");
        String out = s.run("Bob /orders");
        out = s.run(Screens.clickIn(out, "Bob", "20", "label:\"Сколько штук\""));
        out = s.run(Screens.clickIn(out, "Bob", "50", "label:\"Цена за штуку\""));
        out = s.run(Screens.clickIn(out, "Bob", null, "label:\"Заказать"));
        // 20 × $50 = $1 000 is held in the order, leaving Bob $4 000.
        assertTrue(out, Screens.last(out, "Bob").contains("§7Сдано: §f0/20 §8· §7по §6$50 §8· §7в заказе §6$1 000"));
        hasLines(s.run("Bob /eco balance"), "[Bob] [DraraRia] Твой баланс: $4 000");

        out = s.run("Alice /orders");
        // Alice delivers 10 of the 20 and is paid 10 × 50 = $500 from the order's deposit.
        out = s.run(Screens.clickIn(out, "Alice", null, "label:\"Сдать 10 за $500\""));
        assertTrue(out, Screens.last(out, "Alice").contains("toast:\"Сдано 10× item.diamond.name, получено $500\""));
        hasLines(s.run("Alice /eco balance"), "[Alice] [DraraRia] Твой баланс: $500");

        out = s.run("Bob /orders");
        out = s.run(Screens.clickIn(out, "Bob", null, "Мои заказы", "label:\"Забрать\""));
        assertTrue(out, Screens.last(out, "Bob").contains("toast:\"Получено: 10× item.diamond.name\""));
        out = s.run(Screens.clickIn(out, "Bob", null, "Мои заказы", "label:\"Закрыть\""));
        // Closing returns the undelivered 10 × 50 = 500, so Bob ends at 4000 + 500 = 4500.
        assertTrue(out, Screens.last(out, "Bob").contains("toast:\"Заказ закрыт, залог вернулся.\""));
        hasLines(s.run("Bob /eco balance"), "[Bob] [DraraRia] Твой баланс: $4 500");
    }

    @Test
    public void dynamicBuyPriceIgnoresMarketMultiplier() {
        // Multiplier 0.5 with buying enabled; apple is listed with buy price 40, and Bob has 0 so
        // the refusal shows the price.
        s.run("/ecoadmin config set economy price_multiplier 0.5", "/ecoadmin config set market dynamic_pricing true",
                "/ecoadmin config set market allow_buy_from_gui true", "/eco set Bob 0",
                "Alice send PacketShopEdit op=0 json={\"key\":\"minecraft:apple@0\",\"sellPrice\":10,\"buyPrice\":40}");
        // Nothing has been sold, so the buy price stays 40 whatever the multiplier.
        hasLines(s.run("Bob send PacketBuy key=minecraft:apple@0 count=1", "wait 2"),
                "[Bob] [DraraRia] Не хватает денег: нужно $40");
        // op=1 removes the apple entry, and the three settings go back to their non-test values.
        s.run("Alice send PacketShopEdit op=1 key=minecraft:apple@0", "/ecoadmin config set economy price_multiplier 1",
                "/ecoadmin config set market dynamic_pricing false", "/ecoadmin config set market allow_buy_from_gui false");
    }
}
