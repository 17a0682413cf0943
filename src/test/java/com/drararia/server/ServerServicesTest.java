/*
 * Checks the services around player sessions and saving: money and items waiting at login, trades
 * and money requests ended at logout, money lost on death, owned blocks, the item blacklist,
 * periodic saves and the work done when the server stops. Unlike the other suites, each test gets
 * a fresh server from start and stop, so a test can stop it, edit data files and restart it.
 * Config values changed through /ecoadmin config set are set back at the end of a test. The static
 * helpers uuid, read and write are also used by AdminCommandsTest, and click drives a UI window by
 * matching the text of its packets.
 */
package com.drararia.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The server services — login, logout, death loss, owned blocks, item blacklist, autosave, stop order. */
public class ServerServicesTest {

    private TestServer s;

    @Before
    public void start() throws Exception {
        s = TestServer.start("services");
    }

    @After
    public void stop() throws Exception {
        s.stop();
    }

    @Test
    public void loginDeliversPendingMoneyMailAndWelcomeOnce() throws Exception {
        // The server is stopped first so that the files written below are already in place when it
        // starts again.
        s.stop();
        // Money and items left for Alice while she was away (what a non-offline economy and a broken trade leave).
        File data = new File(s.dir, "world/drararia");
        // pending.json maps a player's offline UUID to the money owed; mailbox.json maps it to a
        // list of item NBT strings.
        write(new File(data, "pending.json"), "{\"" + uuid("Alice") + "\": 250}");
        write(new File(data, "mailbox.json"),
                "{\"" + uuid("Alice") + "\": [\"{id:\\\"minecraft:diamond\\\",Count:3b,Damage:0s}\"]}");
        s.restart();
        // The first join and /register deliver both, send a state packet with the new balance 250,
        // and show the two welcome lines.
        String first = s.run("join Alice", "Alice /register secret123 secret123");
        assertTrue(first, first.contains("[Alice] [DraraRia] Начислено за время отсутствия: $250\n"));
        assertTrue(first, first.contains("[Alice] [DraraRia] Возвращено предметов из незавершённого обмена: 1\n"));
        assertTrue(first, first.contains("[Alice] <- PacketPlayerState {balance=250,"));
        assertTrue(first, first.contains("[Alice] [DraraRia] Добро пожаловать! Магазин и обмен - кнопки слева сверху в инвентаре.\n"));
        assertTrue(first, first.contains("[Alice] [DraraRia] Магазин и баланс — кнопка [$] слева сверху в инвентаре. Обмен: /trade <ник>\n"));

        // A second session must deliver nothing again and show no welcome, so each is given once;
        // the balance stays at 250.
        String again = s.run("leave Alice", "join Alice", "Alice /login secret123", "Alice /eco balance");
        assertFalse(again, again.contains("Добро пожаловать!"));
        assertFalse(again, again.contains("Начислено за время отсутствия"));
        assertFalse(again, again.contains("Возвращено предметов"));
        assertTrue(again, again.contains("[Alice] [DraraRia] Твой баланс: $250\n"));
    }

    @Test
    public void logoutEndsTradesAndForgetsMoneyRequests() {
        s.join("Tom", "Ted");
        // Ted has accepted the trade when Tom leaves, so Ted is told it was cancelled.
        String trade = s.run("Tom /trade Ted", "Ted /trade accept", "leave Tom");
        assertTrue(trade, trade.contains("[Ted] [DraraRia] Обмен отменён: игрок вышел\n"));

        // Tom's request is dropped when he leaves, so Ted's accept finds nothing.
        s.run("join Tom", "Tom /eco request Ted 50", "leave Tom");
        String requests = s.run("Ted /eco accept");
        assertTrue(requests, requests.contains("[Ted] [DraraRia] Просьб о деньгах нет (или они истекли).\n"));
    }

    @Test
    public void deathTakesPercentOfMoneyUpToTheCap() {
        s.join("Dan");
        s.run("/eco give Dan 2000");
        // With the default settings a death costs nothing; the balance prints with a space as the
        // thousands separator.
        String none = s.run("Dan die", "Dan /eco balance");
        assertFalse(none, none.contains("При смерти потеряно"));
        assertTrue(none, none.contains("[Dan] [DraraRia] Твой баланс: $2 000\n"));

        // 10 percent of 2000 is 200, above the cap of 150, so 150 is taken and 1850 remains.
        s.run("/ecoadmin config set economy death_loss_percent 10", "/ecoadmin config set economy death_loss_max 150");
        String capped = s.run("Dan die");
        assertTrue(capped, capped.contains("[Dan] [DraraRia] При смерти потеряно: $150\n"));
        // A cap of 0 means no cap: 10 percent of 1850 is 185, leaving 1665.
        s.run("/ecoadmin config set economy death_loss_max 0");
        String percent = s.run("Dan die", "Dan /eco balance");
        assertTrue(percent, percent.contains("[Dan] [DraraRia] При смерти потеряно: $185\n"));
        assertTrue(percent, percent.contains("[Dan] [DraraRia] Твой баланс: $1 665\n"));
        s.run("/ecoadmin config set economy death_loss_percent 0");
    }

    @Test
    public void ownedShopBlockResistsOthers() {
        s.join("Owner", "Thief", "Admin"); // three: the auth allows three accounts from one address
        s.run("/op Admin", "/setblock 20 63 20 minecraft:stone", "/give Owner drararia:vendor");
        // Using the vendor item on the stone places it at y 64, owned by Owner.
        String placed = s.run("Owner use 20 63 20");
        assertTrue(placed, placed.contains("[Owner] [DraraRia] Склад установлен."));

        // A blast breaks the stone under the vendor, not the vendor.
        String blast = s.run("explode 20 64 20 2", "/testforblock 20 64 20 drararia:vendor", "/testforblock 20 63 20 minecraft:air");
        assertTrue(blast, blast.contains("[server] Successfully found the block at 20,64,20.\n")
                && blast.contains("[server] Successfully found the block at 20,63,20.\n"));
        String thief = s.run("Thief break 20 64 20");
        assertTrue(thief, thief.contains("[Thief] [DraraRia] Этот блок принадлежит игроку Owner\n"));
        // Being an operator does not let Admin break it; only the owner gets no refusal.
        String admin = s.run("Admin break 20 64 20");
        assertTrue(admin, admin.contains("[Admin] [DraraRia] Этот блок принадлежит игроку Owner\n"));
        String owner = s.run("Owner break 20 64 20");
        assertFalse(owner, owner.contains("принадлежит"));
    }

    @Test
    public void blacklistedItemIsRefusedExceptToAdmins() {
        s.join("Bea", "Opa");
        s.run("/op Opa", "/setblock 0 63 0 minecraft:stone", "/give Bea drararia:vendor", "/give Opa drararia:vendor",
                "/ecoadmin blacklist add drararia:vendor");
        // With the blacklist switched off in the config, the listed vendor can still be used.
        String off = s.run("Bea use");
        assertFalse(off, off.contains("запрещён"));

        s.run("/ecoadmin config set blacklist enabled true");
        // Once enabled, Bea is refused, while the operator Opa gets no message at all.
        String use = s.run("Bea use", "Opa use");
        assertTrue(use, use.contains("[Bea] [DraraRia] Этот предмет запрещён на сервере.\n"));
        assertFalse(use, use.contains("[Opa]"));

        // Even with block_use false, placing the listed block on the stone is refused.
        s.run("/ecoadmin config set blacklist block_use false");
        String place = s.run("Bea use 0 63 0");
        assertTrue(place, place.contains("[Bea] [DraraRia] Этот предмет запрещён на сервере.\n"));
        assertFalse(place, place.contains("Склад установлен"));
        // Nor crafted: the planks Bea takes from her grid are gone.
        String craft = s.run("/ecoadmin blacklist add minecraft:planks", "/give Bea minecraft:log 1", "Bea click 37", "Bea click 1",
                "Bea click 0");
        // Planks are added to the list before the clicks, so the crafted planks are refused.
        assertTrue(craft, craft.contains("[Bea] [DraraRia] Этот предмет запрещён на сервере.\n"));
        // Every setting and entry this test changed is put back.
        s.run("/ecoadmin config set blacklist block_use true", "/ecoadmin config set blacklist enabled false",
                "/ecoadmin blacklist remove drararia:vendor", "/ecoadmin blacklist remove minecraft:planks");
    }

    @Test
    public void storesAreSavedEveryThirtySeconds() throws Exception {
        s.join("Sam");
        s.run("/eco give Sam 777");
        File economy = new File(s.dir, "world/drararia/economy.json");
        // Right after the give, the file does not hold the amount yet, so the loop below observes
        // the autosave itself.
        assertFalse(read(economy).contains("777"));
        // At most 32 waits of 20, stopping once 777 appears, so a save that never happens fails
        // the test instead of hanging it.
        for (int i = 0; i < 32 && !read(economy).contains("777"); i++) s.run("wait 20");
        assertTrue(read(economy), read(economy).contains("\"" + uuid("Sam") + "\": 777"));
    }

    /** The stake of a game still running when the server stops comes back and is kept. */
    @Test
    public void stopRefundsGameStakeBeforeSavingTheEconomy() throws Exception {
        s.join("Gia");
        s.run("/op Gia", "/eco give Gia 500");
        // /games answers with a UI packet; each click below picks an element id out of the last
        // window shown and sends it back.
        String ui = s.run("Gia /games");
        ui = click("Gia", ui, "label:\"Настроить игры\".*?id:\"(\\d+)\"", null);
        ui = click("Gia", ui, "Память\".*?label:\"⚙\",color:\\d+,id:\"(\\d+)\"", null);
        // Sets the entry stake of the Память game to 100.
        click("Gia", ui, "label:\"Ставка за вход\".*?id:\"(\\d+)\"", "100");
        ui = s.run("Gia /games");
        ui = click("Gia", ui, "Память\",lines:.*?label:\"Создать лобби\",color:\\d+,id:\"(\\d+)\"", null);
        click("Gia", ui, "label:\"Начать\",color:\\d+,id:\"(\\d+)\"", null);
        // Once the game has started, 100 of Gia's 500 is held, leaving 400.
        String started = s.run("wait 130", "Gia /eco balance");
        assertTrue(started, started.contains("[Gia] [DraraRia] Игра «Память» началась!\n"));
        assertTrue(started, started.contains("[Gia] [DraraRia] Твой баланс: $400\n"));
        // Stopping while the game runs must refund the stake before the economy is saved, so after
        // the restart the balance is back to 500.
        s.stop();

        s.restart();
        String after = s.run("join Gia", "Gia /login secret123", "Gia /eco balance");
        assertTrue(after, after.contains("[Gia] [DraraRia] Твой баланс: $500\n"));
    }

    /** Clicks the element the pattern finds in the last window shown, as the client would. */
    private String click(String who, String out, String element, String value) {
        // Scans every open-window packet, and the loop keeps the window number and revision of the
        // last one.
        Matcher w = Pattern.compile("<- PacketUi \\{close=false, window=(\\d+), model=\\{.*?rev:(\\d+)").matcher(out);
        String window = null, rev = null;
        while (w.find()) {
            window = w.group(1);
            rev = w.group(2);
        }
        // The element pattern is searched only from the last open-window packet on, so older
        // windows in the output are ignored; its first group must capture the element id.
        Matcher m = Pattern.compile(element).matcher(out.substring(out.lastIndexOf("<- PacketUi {close=false")));
        // Fails with the pattern and the whole output when no window was shown or the element is
        // absent.
        assertTrue(element + " in " + out, window != null && m.find());
        // A value is added only when given, for example the stake 100.
        return s.run(who + " send PacketUiAction window=" + window + " revision=" + rev + " id=" + m.group(1)
                + (value == null ? "" : " value=" + value));
    }

    static UUID uuid(String name) {
        // The offline-mode UUID is a name-based UUID of "OfflinePlayer:" plus the name, so the
        // keys in the data files can be predicted.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        // A missing file reads as an empty string, so a contains check fails instead of throwing.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void write(File f, String text) throws Exception {
        // Creates the parent folders so that data files can be written before the server has made
        // them.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
