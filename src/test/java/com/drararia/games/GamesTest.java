/*
 * Drives one shared test server through scripted player commands and screen clicks. The tests
 * cover the mini-game menu, lobby stakes and payouts, and several arena behaviours. Every test
 * reuses the same server, balances and game settings, so most tests end with /games leave to keep
 * a player from staying in a game. The stake helper walks the admin editor screen by screen before
 * a lobby is made. Rounds start only after a "wait 110" countdown.
 */
package com.drararia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /games, the lobby with its stake, a played round with payouts, the pressure game's valves. */
public class GamesTest {

    /**
     * Started once in start and stopped once in stop; all tests share this server and its economy
     * state.
     */
    private static TestServer server;
    private static Screens play;

    @BeforeClass
    public static void start() throws Exception {
        // Alice drives every admin editor flow below. Carol gets no /eco give, and the stake test
        // relies on that.
        server = TestServer.startWithAdmin("games", "Alice", "Bob", "Carol");
        play = new Screens(server);
        // Both balances start at 500. The stake test subtracts from this figure: 500 - 100 stake =
        // 400.
        play.run("/eco give Alice 500", "/eco give Bob 500");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Sets a built-in game's stake and prize in the admin editor of /games. */
    static void stake(Screens play, String game, String stake, String reward) {
        play.run("Alice /games");
        play.clickLabel("Alice", "Настроить игры");
        play.clickLabel("Alice", "§f" + game + " / ⚙");
        play.clickLabel("Alice", "Ставка за вход", stake);
        play.clickLabel("Alice", "Приз победителю от сервера", reward);
    }

    @Test
    public void gamesCommand() {
        // Carol is an ordinary player, so the menu shows the three listed games and no admin entry
        // is asserted.
        String menu = play.run("Carol /games");
        assertTrue(menu, menu.contains("[Carol] <- PacketUi {close=false") && menu.contains("title:\"Мини-игры\""));
        assertTrue(menu, menu.contains("icon:{id:\"minecraft:cauldron\",Count:1b,Damage:0s},title:\"§f§3Давление\""));
        assertTrue(menu, menu.contains("icon:{id:\"minecraft:tnt\",Count:1b,Damage:0s},title:\"§f§cГорячая картошка\""));
        assertTrue(menu, menu.contains("icon:{id:\"minecraft:snow\",Count:1b,Damage:0s},title:\"§f§bОсыпающийся пол\""));
        assertTrue(play.run("Carol /games leave").contains("[Carol] [DraraRia] Ты не в игре."));
        // A command with no player prefix runs as the server console, which is refused here.
        assertTrue(play.run("/games").contains("[server] You do not have permission to use this command."));
    }

    @Test
    public void stakeIsTakenInTheLobbyAndThePotGoesToTheWinner() {
        // Stake 100 and server prize 50 feed the payout arithmetic checked further down.
        stake(play, "§bОсыпающийся пол", "100", "50");
        play.run("Alice /games");
        String created = play.clickLabel("Alice", "§f§bОсыпающийся пол / Создать лобби");
        assertTrue(created, created.contains("[Alice] [DraraRia] Alice в лобби «Осыпающийся пол» (1)"));

        // Carol has no money for the stake; Bob pays it on entry and gets it back on leaving the lobby.
        play.run("Carol /games");
        // Carol received no money in start, so she cannot cover the 100 stake and only gets a
        // toast.
        String poor = play.clickLabel("Carol", "Войти");
        assertTrue(poor, poor.contains("toast:\"Ставка $100 — не хватает денег.\""));
        play.run("Bob /games");
        play.clickLabel("Bob", "Войти");
        // 500 - 100 = 400 once the stake is taken on entry; leaving the lobby refunds it back to
        // 500.
        assertTrue(play.run("Bob /eco balance").contains("[Bob] [DraraRia] Твой баланс: $400"));
        assertTrue(play.run("Bob /games leave").contains("[Bob] [DraraRia] Ты вышел из игры."));
        assertTrue(play.run("Bob /eco balance").contains("[Bob] [DraraRia] Твой баланс: $500"));
        play.run("Bob /games");
        play.clickLabel("Bob", "Войти");

        play.run("Alice /games");
        play.clickLabel("Alice", "Начать");
        // The round begins only after this wait; earlier clicks only set up the lobby.
        String begun = play.run("wait 110");
        assertTrue(begun, begun.contains("[Alice] [DraraRia] Игра «Осыпающийся пол» началась!"));
        // Bob logs out in the middle of the round: he is out, Alice stays last on the floor.
        String end = play.run("leave Bob", "wait 5");
        assertTrue(end, end.contains("[Alice] [DraraRia] Alice занял 1 место (последний на полу)"));
        assertTrue(end, end.contains("1. Alice ✔ последний на полу\n2. Bob ✘ вышел"));
        // The pot holds both stakes, 2 × 100 = 200, and the server adds the 50 prize separately.
        assertTrue(end, end.contains("[Alice] [DraraRia] +$200 (Мини-игра «Осыпающийся пол»: выигрыш)"));
        assertTrue(end, end.contains("[Alice] [DraraRia] +$50 (Мини-игра «Осыпающийся пол»: награда)"));
        // 500 - 100 + 200 + 50 = 650.
        assertTrue(play.run("Alice /eco balance").contains("[Alice] [DraraRia] Твой баланс: $650"));
        // Bob returns and logs in. His stake stays in the pot, so he keeps 400 and gets no refund.
        play.run("join Bob", "Bob /login secret123");
        assertTrue(play.run("Bob /eco balance").contains("[Bob] [DraraRia] Твой баланс: $400"));
        // The round has ended, so Alice is no longer counted as in a game.
        assertTrue(play.run("Alice /games leave").contains("[Alice] [DraraRia] Ты не в игре."));
    }

    /** On the arena a hit hurts nobody: in TNT tag it passes the TNT to the one hit. */
    @Test
    public void tntTagHitPassesTheTnt() {
        play.run("Bob /games");
        play.clickLabel("Bob", "§f§cГорячая картошка / Создать лобби");
        play.run("Carol /games");
        play.clickLabel("Carol", "Войти");
        play.run("Bob /games");
        play.clickLabel("Bob", "Начать");
        // The game picks the first holder, so the test records whether Bob holds the TNT and makes
        // that holder hit the other player.
        boolean bob = play.run("wait 110").contains("[Bob] [DraraRia] Bob держит динамит");
        String hit = play.run("wait 12", bob ? "Bob attack Carol" : "Carol attack Bob");
        assertTrue(hit, hit.contains("[Bob] [DraraRia] " + (bob ? "Carol" : "Bob") + " держит динамит"));
        // No health update packet in the output means the hit dealt no damage.
        assertFalse(hit, hit.contains("SPacketUpdateHealth"));
        play.run("Bob /games leave", "Carol /games leave");
    }

    @Test
    public void pressureValveVentsSteamUntilTheBoilerBlows() {
        play.run("Alice /games");
        play.clickLabel("Alice", "Настроить игры");
        play.clickLabel("Alice", "§f§3Давление / ⚙");
        // Difficulty is set on the built-in pressure game before Carol opens her lobby.
        play.clickLabel("Alice", "Сложность", "5");
        play.run("Carol /games");
        play.clickLabel("Carol", "§f§3Давление / Создать лобби");
        play.clickLabel("Carol", "Начать");
        String begun = play.run("wait 110");
        assertTrue(begun, begun.contains("[Carol] [DraraRia] Давление растёт! ПКМ по вентилю — пульт. Стравливайте пар вместе."));

        // The first valve stands 8 blocks east of the boiler in arena slot 1 (x 1024, y 100).
        play.run("wait 40");
        // x 1032 = arena slot x 1024 + 8 blocks east; y 101 is one above the slot's y 100.
        String panel = play.run("Carol use 1032 101 0");
        assertTrue(panel, panel.contains("title:\"Давление\",sub:\"вентиль 1\""));
        String vented = play.clickLabel("Carol", "Стравить пар");
        // After venting, the button is sent with dis:1b, and the valve reports a 6 s cooldown.
        assertTrue(vented, vented.contains("label:\"Стравить пар\",color:1,id:\"1\",dis:1b"));
        assertTrue(vented, vented.contains("lines:[\"§7стравил пар 1 раз\"]"));
        assertTrue(vented, vented.contains("title:\"§fВентиль 1\",lines:[\"§7остывает 6 с\"]"));
        // Another block of the arena is no valve: no panel opens (the open one refreshes every second, same window).
        String other = play.run("Carol use 1028 100 0").replace("window=" + Screens.window(vented, "Carol") + ",", "");
        assertFalse(other, other.contains("PacketUi {close=false, window="));

        StringBuilder end = new StringBuilder();
        // Polls up to 30 times with "wait 20" and stops as soon as the results header appears, so
        // a quick explosion does not waste waits.
        for (int i = 0; i < 30 && end.indexOf("Итоги") < 0; i++) end.append(play.run("wait 20"));
        assertTrue(end.toString(), end.indexOf("[Carol] [DraraRia] Котёл взорвался! Давление не удержали.") >= 0);
        // With only one player the single result line is Carol's loss, with the time cut off after
        // "0:".
        assertTrue(end.toString(), end.indexOf("[Carol] [DraraRia] Итоги «Давление»:\n1. Carol ✘ котёл взорвался на 0:") >= 0);
        // The end of the round closes the open valve panel with a close=true packet.
        assertTrue(end.toString(), end.indexOf("[Carol] <- PacketUi {close=true") >= 0);
        assertTrue(play.run("Carol /games leave").contains("[Carol] [DraraRia] Ты не в игре."));
    }

    @Test
    public void mazeGateSendsThePlayerBackToTheLastGroundOutsideAGate() {
        play.run("Alice /games");
        play.clickLabel("Alice", "Настроить игры");
        play.clickLabel("Alice", "§f§2Лабиринт / ⚙");
        // Size 6 with gate setting 40, matching the 13×13-cell layout the comment below relies on.
        play.clickLabel("Alice", "Размер", "6");
        play.clickLabel("Alice", "Ворот", "40");
        play.run("Carol /games");
        play.clickLabel("Carol", "§f§2Лабиринт / Создать лобби");
        play.clickLabel("Carol", "Начать");
        assertTrue(play.run("wait 110").contains("[Carol] [DraraRia] Игра «Лабиринт» началась!"));
        // Carol starts in room (1,1) of the 13×13-cell maze (cells of 2×2 blocks); she steps onto room (3,3).
        World world = Screens.player("Carol").field_70170_p;
        // origin is Carol's position offset by (-2,0,-2), so Carol stands at origin + (2,0,2),
        // room (1,1) in 2-block cells. Room (3,3) is origin + (6,0,6).
        BlockPos origin = Screens.player("Carol").func_180425_c().func_177982_a(-2, 0, -2);
        play.run("Carol move " + (origin.func_177958_n() + 6) + " " + origin.func_177956_o() + " " + (origin.func_177952_p() + 6));
        BlockPos gate = null;
        // Polls up to 10 times with "wait 20" and stops on the first pass that finds a match;
        // within one pass the last matching cell wins.
        for (int i = 0; i < 10 && gate == null; i++) {
            play.run("wait 20");
            // Scans cells 1..11 where tx + tz is odd, since tz starts at 1 + tx % 2 and steps by
            // 2, so only cells between rooms are checked. tx + tz > 4 drops (1,2) and (2,1), which
            // sum to 3.
            for (int tx = 1; tx < 12; tx++)
                for (int tz = 1 + tx % 2; tz < 12; tz += 2)
                    if (tx + tz > 4 && world.func_180495_p(origin.func_177982_a(tx * 2, 0, tz * 2)).func_177230_c() == Blocks.field_150411_aY)
                        gate = origin.func_177982_a(tx * 2, 0, tz * 2);
        }
        assertTrue(gate != null);
        // Waits in steps of 5, at most 40 times, until the check on the gate position turns true,
        // before moving Carol in.
        for (int i = 0; i < 40 && world.func_175623_d(gate) == false; i++) play.run("wait 5");
        // Carol steps into the open gate; when it closes on her she goes back to room (3,3), where she last stood.
        play.run("Carol move " + gate.func_177958_n() + " " + gate.func_177956_o() + " " + gate.func_177952_p());
        StringBuilder out = new StringBuilder();
        // Keeps waiting while that check stays true, so the loop ends when the gate changes, and
        // one more wait follows to let the move back happen.
        for (int i = 0; i < 40 && world.func_175623_d(gate); i++) out.append(play.run("wait 5"));
        out.append(play.run("wait 5"));
        // Being sent back must not come with the crushed-by-gates message.
        assertFalse(out.toString(), out.indexOf("Зажало воротами") >= 0);
        // Room (3,3) starts at origin + 6; the expected 6.5 on x and z is the middle of that
        // block.
        assertEquals(origin.func_177958_n() + 6.5, Screens.player("Carol").field_70165_t, 1e-6);
        assertEquals(origin.func_177952_p() + 6.5, Screens.player("Carol").field_70161_v, 1e-6);
        assertTrue(play.run("Carol /games leave").contains("[Carol] [DraraRia] Ты вышел из игры."));
    }

    @Test
    public void colorRunWallsTouchTheFloorOnEverySide() {
        play.run("Carol /games");
        play.clickLabel("Carol", "§f§dЦветной пол / Создать лобби");
        play.clickLabel("Carol", "Начать");
        assertTrue(play.run("wait 110").contains("[Carol] [DraraRia] Игра «Цветной пол» началась!"));
        // Carol starts at (-3, 1, -3); the default 8 cells of 3 blocks floor x and z from -12 to 11.
        World world = Screens.player("Carol").field_70170_p;
        // Carol at (-3, 1, -3) plus (3, -1, 3) gives origin (0, 0, 0) on the floor level.
        BlockPos origin = Screens.player("Carol").func_180425_c().func_177982_a(3, -1, 3);
        // The floor spans -12..11, so +12 east and south and -13 west are the first blocks just
        // past its edges.
        Block east = world.func_180495_p(origin.func_177982_a(12, 0, 0)).func_177230_c();
        Block south = world.func_180495_p(origin.func_177982_a(0, 0, 12)).func_177230_c();
        Block west = world.func_180495_p(origin.func_177982_a(-13, 0, 0)).func_177230_c();
        // Leaving happens before the asserts, so a failed assert cannot leave Carol in the game.
        assertTrue(play.run("Carol /games leave").contains("[Carol] [DraraRia] Ты вышел из игры."));
        assertEquals(Blocks.field_150359_w, east);
        assertEquals(Blocks.field_150359_w, south);
        assertEquals(Blocks.field_150359_w, west);
    }

    @Test
    public void adminMakesAGameOfAKindAndPlayersSeeOnlyEnabledOnes() {
        play.run("Alice /games");
        play.clickLabel("Alice", "Настроить игры");
        // The new game copies the pressure kind, and its description shows up in Carol's list.
        play.clickLabel("Alice", "На основе", "pressure");
        // The & colour code in the typed name comes back as § in the editor title.
        String made = play.clickLabel("Alice", "Название новой игры", "&aКотельная");
        assertTrue(made, made.contains("title:\"Игра §aКотельная\",sub:\"своя\""));
        String list = play.run("Carol /games");
        assertTrue(list, list.contains("title:\"§f§aКотельная\",lines:[\"§7Давление в котле растёт."));
        // Setting Включена to 0 hides the game from players, while the admin still sees it marked
        // as off.
        play.clickLabel("Alice", "Включена", "0");
        assertFalse(play.run("Carol /games").contains("Котельная"));
        String admin = play.run("Alice /games");
        assertTrue(admin, admin.contains("title:\"§f§aКотельная\"") && admin.contains("{text:\"выключена\",color:0}"));
        play.clickLabel("Alice", "Настроить игры");
        play.clickLabel("Alice", "§f§aКотельная / ⚙");
        // Deleting it from the editor removes it from the admin menu as well.
        play.clickLabel("Alice", "Удалить");
        assertFalse(play.run("Alice /games").contains("Котельная"));
    }
}
