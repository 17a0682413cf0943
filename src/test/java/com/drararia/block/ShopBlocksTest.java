/*
 * Places each shop block as a player, then drives it with window clicks, raw action packets and
 * commands. It checks chat lines, balances, opened windows, and the JSON files the server saves.
 * Packets address blocks by the long that pos packs. The expiry test stops the server, ages the
 * lots in the saved auction file, and restarts it so the server loads the aged lots.
 */
package com.drararia.block;

import static com.drararia.TestServer.hasLines;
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

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;

import org.junit.Test;

/**
 * The market block, the vendor block (auction listing, buying, withdrawing), auction expiry, the vending block
 * with /ecoadmin blockinfo|adminshop|setowner. Blocks are placed by players (onBlockPlacedBy sets the owner).
 * Each test has its own server, so the players' inventories (and so the window slots) are known.
 */
public class ShopBlocksTest {

    /** A block position as the client packs it into a long. */
    private static long pos(long x, long y, long z) {
        // x takes the bits from 38 up, y the 12 bits from bit 26, and z the low 26 bits. For
        // example, pos(4, 64, 2) = 4·2^38 + 64·2^26 + 2 = 1103806595074.
        return x << 38 | y << 26 | z;
    }

    @Test
    public void marketSellsForItsOwner() throws Exception {
        TestServer s = TestServer.start("market");
        try {
            s.join("Alice", "Bob");
            // Window slots: 0-17 the market, 18-44 inventory, 45-53 hotbar.
            s.run("/give Alice drararia:market 1", "/give Alice minecraft:coal 64", "/give Alice minecraft:diamond 3",
                    "/give Alice minecraft:coal 10");
            // Using the ground at y 63 places the market at 2 64 2, and the reply names its owner
            // and the server tax.
            hasLines(s.run("Alice use 2 63 2"), "[Alice] [DraraRia] Терминал установлен. Владелец: Alice. Налог сервера: 5.0%");
            String open = s.run("Alice use 2 64 2");
            assertTrue(open, open.contains("[Alice] <- OpenGui {modGuiId=0, ") && open.contains("container=ContainerMarket, x=2, y=64, z=2}"));
            // Auto-sell: a full batch of coal sells within a few ticks.
            hasLines(s.run("Alice click 46 0 quick_move", "wait 10", "Alice /eco balance"), "[Alice] [DraraRia] Твой баланс: $244");
            // action=1 turns auto-sell off, so the goods wait until action=0 sells them. The 3
            // diamonds gross $360, the 5% tax is $18, and $342 is paid, while the 10 coal wait for
            // a full 64.
            hasLines(s.run("Alice send PacketMarketAction pos=2,64,2 action=1", "Alice click 47 0 quick_move",
                            "Alice click 48 0 quick_move", "wait 10", "Alice send PacketMarketAction pos=2,64,2 action=0"),
                    "[Alice] [DraraRia] Автопродажа выключена.",
                    "[Alice] [DraraRia] Продано: item.diamond.name x3 -> +$342 (налог $18)",
                    "[Alice] [DraraRia] Ждут полного приёма: item.coal.name 10/64");
            // $244 from the coal plus $342 from the diamonds makes $586.
            hasLines(s.run("Alice /eco balance"), "[Alice] [DraraRia] Твой баланс: $586");
            // The 10 coal waiting fill 1 of the 18 slots: a comparator reads 1.
            hasLines(s.run("comparator 2 64 2"), "[server] comparator: 1");
            // Bob is neither shown Alice's market nor allowed its actions.
            hasLines(s.run("Bob use 2 64 2", "Bob send PacketMarketAction pos=2,64,2 action=0"),
                    "[Bob] [DraraRia] Этот терминал принадлежит игроку Alice",
                    "[Bob] [DraraRia] Нет доступа к этому терминалу.");
        } finally {
            s.stop();
        }
        // The sale is keyed by today's day number, milliseconds divided by 86 400 000, and counts
        // the 64 auto-sold coal.
        String sales = new String(Files.readAllBytes(new File(s.dir, "world/drararia/sales.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(sales, sales.contains("|minecraft:coal@0\": {\n    \"day\": " + System.currentTimeMillis() / 86_400_000L
                + ",\n    \"count\": 64\n  }"));
    }

    @Test
    public void vendorListsOnAuction() throws Exception {
        TestServer s = TestServer.start("vendor");
        try {
            s.join("Alice", "Bob");
            // Window slots: 0-26 the vendor, 27-53 inventory, 54-62 hotbar.
            s.run("/eco set Bob 1000", "/give Alice drararia:vendor 1", "/give Alice minecraft:diamond 10");
            hasLines(s.run("Alice use 4 63 2"),
                    "[Alice] [DraraRia] Склад установлен. Открыть можешь только ты. Автоматика подаёт предметы с задней стороны (юг).");
            // quick_move on slot 55 moves all 10 diamonds into the vendor.
            String open = s.run("Alice use 4 64 2", "Alice click 55 0 quick_move");
            assertTrue(open, open.contains("[Alice] <- OpenGui {modGuiId=2, ") && open.contains("container=ContainerVendor, x=4, y=64, z=2}"));
            // A price of 0 is refused as out of range, and a price of 100 lists all 10 diamonds.
            hasLines(s.run("Alice send PacketAuctionAction action=2 pos=" + pos(4, 64, 2) + " price=0",
                            "Alice send PacketAuctionAction action=2 pos=" + pos(4, 64, 2) + " price=100"),
                    "[Alice] [DraraRia] Цена должна быть от 1 до 1000000000",
                    "[Alice] [DraraRia] Склад пуст или цена не подходит.",
                    "[Alice] [DraraRia] Выставлено на аукцион: 10 по 100 за штуку (комиссия 2%)");

            String out = s.run("Bob /shop");
            // Bob buys one diamond, using the listing found by its title and the x1 button.
            out = s.run(Screens.clickIn(out, "Bob", null, "title:\"§fitem.diamond.name\"", "label:\"x1\""));
            assertTrue(out, Screens.last(out, "Bob").contains("toast:\"Куплено: item.diamond.name x1 за $100\""));
            // The $100 sale pays Alice $98 after the 2% commission of $2, and Bob's 1000 drops to
            // 900.
            hasLines(out, "[Alice] [DraraRia] Продано на аукционе: item.diamond.name x1 -> $98 (комиссия $2)");
            hasLines(s.run("Alice /eco balance", "Bob /eco balance"),
                    "[Alice] [DraraRia] Твой баланс: $98", "[Bob] [DraraRia] Твой баланс: $900");

            hasLines(s.run("Bob use 4 64 2", "Bob send PacketAuctionAction action=3 pos=" + pos(4, 64, 2)),
                    "[Bob] [DraraRia] Склад принадлежит игроку Alice. Купить его товар можно на аукционе.",
                    "[Bob] [DraraRia] Это не твой склад.");
            // The first withdrawal takes back the remaining lot of 9, and the second finds nothing
            // to take.
            hasLines(s.run("Alice send PacketAuctionAction action=3 pos=" + pos(4, 64, 2),
                            "Alice send PacketAuctionAction action=3 pos=" + pos(4, 64, 2)),
                    "[Alice] [DraraRia] Снято лотов: 1", "[Alice] [DraraRia] Нечего снимать (или склад переполнен).");
        } finally {
            s.stop();
        }
    }

    @Test
    public void expiredLotGoesBackToTheVendor() throws Exception {
        TestServer s = TestServer.start("auction-expiry");
        try {
            s.join("Alice");
            // Lists the 10 diamonds at 100 each and sets the listing limit to one day before the
            // server stops.
            s.run("/give Alice drararia:vendor 1", "/give Alice minecraft:diamond 10", "Alice use 4 63 2", "Alice use 4 64 2",
                    "Alice click 55 0 quick_move", "Alice send PacketAuctionAction action=2 pos=" + pos(4, 64, 2) + " price=100",
                    "/ecoadmin config set auction listing_days 1");
            s.stop();
            File file = new File(s.dir, "world/drararia/auction.json");
            JsonArray lots = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonArray();
            for (JsonElement lot : lots) {
                // Every lot's created time is moved two days back, past the one-day limit.
                lot.getAsJsonObject().addProperty("created", System.currentTimeMillis() - 2 * 86_400_000L);
            }
            Files.write(file.toPath(), new Gson().toJson(lots).getBytes(StandardCharsets.UTF_8));
            // After the restart and the wait, the expired lot must be gone from the shop.
            s.restart();
            s.run("join Alice", "Alice /login secret123", "wait 30");
            assertTrue(Screens.last(s.run("Alice /shop"), "Alice").contains("text:\"§8Лотов пока нет.\""));
            // The items are back in the vendor: they can be listed again.
            hasLines(s.run("Alice use 4 64 2", "Alice send PacketAuctionAction action=2 pos=" + pos(4, 64, 2) + " price=100"),
                    "[Alice] [DraraRia] Выставлено на аукцион: 10 по 100 за штуку (комиссия 2%)");
        } finally {
            // Puts the listing limit back before stopping, because the config was changed through
            // the running server.
            s.run("/ecoadmin config reset auction listing_days");
            s.stop();
        }
    }

    @Test
    public void vendingSellsAndKeepsTheTill() throws Exception {
        TestServer s = TestServer.start("vending");
        try {
            s.join("Alice", "Bob");
            // Window slots: 0 the sample, 1-27 stock, 28-54 inventory, 55-63 hotbar.
            s.run("/op Alice", "/eco set Bob 1000", "/give Alice drararia:vending 1", "/give Alice minecraft:diamond 10");
            // Alice places the machine at 0 65 3, and Bob, using it before any goods are set, gets
            // the not-configured reply.
            hasLines(s.run("Alice use 0 64 3", "Bob use 0 65 3"),
                    "[Alice] [DraraRia] Автомат установлен. Открыть можешь только ты, остальные покупают кликом."
                            + " Вход для автоматики — грань с красной точкой.",
                    "[Bob] Автомат ещё не настроен владельцем");
            String open = s.run("Alice use 0 65 3");
            assertTrue(open, open.contains("[Alice] <- OpenGui {modGuiId=3, ") && open.contains("container=ContainerVending, x=0, y=65, z=3}"));
            // One diamond as the sample, the rest as stock.
            s.run("Alice click 56 0", "Alice click 0 1", "Alice click 56 0", "Alice click 56 0 quick_move");
            // At $50 for 2, Bob's click buys once: his 1000 drops to 950 and the till holds $50.
            hasLines(s.run("Alice send PacketVendingAction action=0 pos=" + pos(0, 65, 3) + " price=50 amount=2", "Alice close",
                            "Bob use 0 65 3"),
                    "[Alice] [DraraRia] Настройки сохранены: $50 за 2 шт.",
                    "[Alice] [DraraRia] Bob купил у тебя item.diamond.name x2 -> $50 (в кассе: $50)",
                    "[Bob] ✔ Оплата прошла | -$50 | осталось: $950 | получено: item.diamond.name x2");
            // Stock was 9, less the 2 sold, so 7 remain.
            hasLines(s.run("Alice /ecoadmin blockinfo"),
                    "[Alice]  Владелец: Alice",
                    "[Alice]  Товар: item.diamond.name x2 за $50",
                    "[Alice]  Остаток: 7 | в кассе: $50 | продано: 2");
            // A hopper restocks it from the back (south, as Alice faced it) only, and takes nothing out.
            hasLines(s.run("hopper push north 0 65 3 minecraft:diamond 5", "hopper push south 0 65 3 minecraft:diamond 5",
                            "hopper pull south 0 65 3", "Alice /ecoadmin blockinfo"),
                    "[server] hopper: no item handler on the north side", "[server] hopper: pushed 5 of 5 minecraft:diamond",
                    "[server] hopper: nothing to pull", "[Alice]  Остаток: 12 | в кассе: $50 | продано: 2");
            // The first withdrawal moves the $50 till to Alice, whose balance was 0, and the
            // second finds the till empty.
            hasLines(s.run("Alice send PacketVendingAction action=1 pos=" + pos(0, 65, 3),
                            "Alice send PacketVendingAction action=1 pos=" + pos(0, 65, 3), "Alice /eco balance"),
                    "[Alice] [DraraRia] Из кассы забрано: $50", "[Alice] [DraraRia] Касса пуста.",
                    "[Alice] [DraraRia] Твой баланс: $50");
            // With $10 Bob cannot pay $50, and only the owner may empty the till.
            hasLines(s.run("/eco set Bob 10", "Bob use 0 65 3", "Bob send PacketVendingAction action=1 pos=" + pos(0, 65, 3)),
                    "[Bob] ✖ Не хватает денег: нужно $50, у тебя $10", "[Bob] [DraraRia] Это не твой автомат.");
            // After adminshop and setowner, blockinfo reports Bob as the owner and the machine as
            // admin-run.
            hasLines(s.run("Alice /ecoadmin adminshop", "Alice /ecoadmin setowner Bob", "Alice /ecoadmin blockinfo"),
                    "[Alice] [DraraRia] Автомат стал админским: товар бесконечный, деньги исчезают.",
                    "[Alice] [DraraRia] Новый владелец блока: Bob",
                    "[Alice]  Владелец: Bob (админский)");
            // As the new owner, Bob's use now opens the machine's window.
            String bob = s.run("Bob use 0 65 3");
            assertTrue(bob, bob.contains("[Bob] <- OpenGui {modGuiId=3, "));
            // Moved far away, Alice is told to look at a block within 8, and Bob has no right to
            // /ecoadmin.
            hasLines(s.run("/tp Alice 0 64 -20", "Alice /ecoadmin blockinfo", "Bob /ecoadmin blockinfo"),
                    "[Alice] [DraraRia] Посмотри на блок (не дальше 8 блоков).",
                    "[Bob] You do not have permission to use this command.");
            // Its owner breaks it: the machine is harvested into one item (not two) that keeps its data and stock.
            s.run("Bob break 0 65 3");
            String drops = "";
            // Collects the tag of each item entity in Bob's world, one per line, so the drops can
            // be counted.
            for (Entity e : Screens.player("Bob").field_70170_p.field_72996_f)
                if (e instanceof EntityItem) drops += ((EntityItem) e).func_92059_d().func_77978_p() + "\n";
            // There must be exactly one drop, and it must carry the block entity data with the
            // stock of 12 diamonds.
            assertTrue(drops, drops.split("\n").length == 1 && drops.contains("BlockEntityTag:{")
                    && drops.contains("id:\"minecraft:diamond\",Count:12b"));
            // Placed again (Bob's bought diamonds tossed, so the machine comes to his hand), it has its goods, stock and till back.
            hasLines(s.run("Bob toss", "Bob pickup 0 65 3", "Bob use 0 64 3", "/tp Alice 0 64 0", "Alice /ecoadmin blockinfo"),
                    "[Alice]  Товар: item.diamond.name x2 за $50", "[Alice]  Остаток: 12 | в кассе: $0 | продано: 2");
        } finally {
            s.stop();
        }
    }
}
