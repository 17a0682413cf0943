/*
 * Runs /world and /worldborder as an admin, two plain players and the console on one shared test
 * server, and checks the chat and packet lines each run prints. A world's access price is set by
 * clicking through its settings screen with the Screens helper before a player tries to buy.
 * Border changes are checked in each world while running. They are checked again after a restart
 * reloads them from the settings file, which is edited on disk while the server is stopped.
 */
package com.drararia.world;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drararia.Screens;
import com.drararia.TestServer;

/** /world list, teleport, leave, buy, menu, and /worldborder per world. */
public class WorldCommandTest {

    /**
     * Shared by all tests; borderPerWorld stops and restarts it in place.
     */
    private static TestServer s;
    /**
     * Wraps the same server so screen elements can be clicked by their text instead of numeric
     * ids.
     */
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        // Admin gets admin rights; Bob and Carol are refused admin-only actions, as the /world
        // nether Admin check shows.
        s = TestServer.startWithAdmin("world", "Admin", "Bob", "Carol");
        ui = new Screens(s);
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    @Test
    public void listTeleportAndLeave() {
        String list = s.run("Bob /world");
        // The three worlds are listed on one line in this order.
        assertTrue(list, list.contains("[Bob] Миры: [overworld] [nether] [end] \n"));
        String go = s.run("Bob /world end");
        assertTrue(go, go.contains("[Bob] ➜ end"));
        // Sending another player is refused because Bob is not an admin.
        String sent = s.run("Bob /world nether Admin");
        assertTrue(sent, sent.contains("[Bob] [DraraRia] Отправлять других игроков может только админ."));
        String unknown = s.run("Bob /world mars");
        assertTrue(unknown, unknown.contains("[Bob] [DraraRia] Мир mars не найден. Список: /world"));
        // Bob is in end, yet leave is refused: end does not count as a subworld here, and the buy
        // test gets the same answer.
        String leave = s.run("Bob /world leave");
        assertTrue(leave, leave.contains("[Bob] [DraraRia] Ты не в подмире."));
        // From the console, naming a player sends that player.
        String byAdmin = s.run("/world overworld Bob");
        assertTrue(byAdmin, byAdmin.contains("[server] [DraraRia] Игрок Bob отправлен в overworld"));
        // Tab completion of the partial name ov gives overworld.
        String tab = s.run("Bob tab /world ov");
        assertTrue(tab, tab.contains("[Bob] tab: overworld\n"));
        String menu = s.run("Bob /world menu");
        assertTrue(menu, menu.contains("[Bob] <- PacketUi {close=false") && menu.contains("title:\"Миры\""));
    }

    /** A world whose access is sold (set in its settings screen) is bought once with /world buy. */
    @Test
    public void buyAccessToPricedWorld() {
        ui.run("Admin /world menu");
        // Clicks the ⚙ that follows nether's title in the world menu, which opens nether's
        // settings.
        ui.clickAfter("Admin", "title:\"§fnether\"", "⚙");
        ui.tab("Admin", "Доступ");
        // Sets how to enter to price, then sets the price to 100.
        ui.clickText("Admin", "Как попасть", "price");
        ui.clickText("Admin", "Цена доступа", "100");

        String denied = s.run("Carol /world nether");
        // The refusal shows the price and is followed by a buy button line.
        assertTrue(denied, denied.contains("[Carol] [DraraRia] Доступ в «nether» стоит $100.\n[Carol] [Купить доступ]"));
        String poor = s.run("Carol /world buy nether");
        assertTrue(poor, poor.contains("[Carol] [DraraRia] Не хватает денег: нужно $100"));
        // 150 covers the price of 100.
        s.run("/eco give Carol 150");
        String bought = s.run("Carol /world buy nether");
        assertTrue(bought, bought.contains("[Carol] [DraraRia] Доступ в мир nether куплен! Вход: /world nether"));
        // A second buy is refused as already open, so the balance below shows only one charge: 150
        // − 100 = 50.
        String again = s.run("Carol /world buy nether");
        assertTrue(again, again.contains("[Carol] [DraraRia] Доступ уже открыт: /world nether"));
        String go = s.run("Carol /world nether");
        assertTrue(go, go.contains("[Carol] ➜ nether"));
        String balance = s.run("Carol /eco balance");
        assertTrue(balance, balance.contains("[Carol] [DraraRia] Твой баланс: $50"));
        // end sells no access, so buy reports it as not found.
        String notSold = s.run("Carol /world buy end");
        assertTrue(notSold, notSold.contains("[Carol] [DraraRia] Подмир end не найден."));
    }

    /** /worldborder changes only the world it names (or the sender's), and keeps it in the settings. */
    @Test
    public void borderPerWorld() throws Exception {
        // Only end changes: it goes from the default 60000000 to 500 wide.
        String set = s.run("/worldborder in end set 500");
        assertTrue(set, set.contains("[server] Border set to 500.0 blocks wide (from 60000000.0).")
                && set.contains("[server] Барьер изменён только в мире end. Другой мир: /worldborder in <мир> ..."));
        String end = s.run("/worldborder in end get");
        assertTrue(end, end.contains("[server] Border is 500.0 blocks wide, centered at 0.0, 0.0."));
        // Without in, the console reads the main world, still at the default.
        String main = s.run("/worldborder get");
        assertTrue(main, main.contains("[server] Border is 60000000.0 blocks wide, centered at 0.0, 0.0."));
        String none = s.run("/worldborder in mars get");
        assertTrue(none, none.contains("[server] [DraraRia] Мир mars не найден или не загрузился."));
        // Once Admin is in end, a border command without in applies to his world, and the new
        // center reaches him as a packet.
        s.run("Admin /world end");
        String here = s.run("Admin /worldborder center 10 20");
        assertTrue(here, here.contains("[Admin] <- SPacketWorldBorder {action=SET_CENTER, centerX=10.0, centerZ=20.0"));
        // The stored settings must hold both changes: size 500 set from the console and center x
        // 10 set by Admin.
        WorldSettings.Settings saved = WorldSettings.peek(1);
        assertTrue(saved != null && saved.border != null && saved.border.size == 500 && saved.border.centerX == 10);
        // Bob is not an admin, so he gets no border reading.
        String player = s.run("Bob /worldborder get");
        assertFalse(player, player.contains("Border is"));

        // At the next start the border comes back from the settings file (edited while stopped, so the
        // copy the last run left in memory cannot pass for it).
        s.stop();
        File file = new File(s.dir, "world/drararia/world_settings.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Replaces size 500 with 300 in the saved JSON; if the exact "size": 500.0 text is not
        // there, the file is unchanged and the last assert fails.
        Files.write(file.toPath(), json.replace("\"size\": 500.0", "\"size\": 300.0").getBytes(StandardCharsets.UTF_8));
        s.restart();
        // Read right after the restart, before anyone rejoins.
        String back = s.run("/worldborder in end get");
        // The restart dropped the players, so each one rejoins and logs in again.
        for (String n : new String[] {"Admin", "Bob", "Carol"}) s.run("join " + n, n + " /login secret123");
        // 300 comes from the edited file, and center 10, 20 survived the restart.
        assertTrue(back, back.contains("[server] Border is 300.0 blocks wide, centered at 10.0, 20.0."));
    }
}
