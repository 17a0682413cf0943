package com.drararia.restrict;

import static com.drararia.TestServer.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;
import com.drararia.util.PlayerUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /ecoadmin restrict with the rule screen and list, place/carry denials, the stash and /stash. */
public class RestrictTest {

    private static TestServer s;

    @BeforeClass
    public static void up() throws Exception {
        s = TestServer.startWithAdmin("restrict", "Alice", "Bob");
    }

    @AfterClass
    public static void down() throws Exception {
        s.stop();
    }

    /** A hit with an item whose use is forbidden is refused, with the warning. */
    @Test
    public void attackWithForbiddenItem() {
        String out = s.run("Alice /ecoadmin restrict edit minecraft:diamond@0");
        // Toggle id 3 turns on the ban this test relies on. Revision counts the changes sent to
        // one screen, one per action.
        s.run("Alice send PacketUiAction window=" + Screens.window(out, "Alice") + " revision=1 id=3 value=1");
        s.join("Carol"); // her first slot, the one she holds, gets the diamond
        String hit = s.run("/give Carol minecraft:diamond 1", "Carol attack Bob");
        has(hit, "[Carol] Этот предмет нельзя использовать в этом мире.\n");
        // No health update means the hit was cancelled before any damage.
        assertFalse(hit, hit.contains("SPacketUpdateHealth"));
        // Removed so the diamond rule does not reach rulesAndStash.
        s.run("/ecoadmin restrict remove minecraft:diamond@0");
    }

    @Test
    public void rulesAndStash() {
        // Empty hand: only the hint comes back, and no editor opens.
        has(s.run("Alice /ecoadmin restrict"), "[Alice] [DraraRia] Возьми предмет в руку и напиши /ecoadmin restrict — откроется редактор запретов.\n");
        String out = s.run("/give Alice minecraft:stone 1", "Alice /ecoadmin restrict");
        // The greedy match takes the last PacketUi sent to Alice; each later action must name this
        // window.
        int win = Integer.parseInt(out.replaceAll("(?s).*\\[Alice\\] <- PacketUi \\{close=false, window=(\\d+).*", "$1"));
        has(out, "sub:\"minecraft:stone@0\"");
        has(out, "{t:\"tog\",label:\"Установка блоком\",desc:\"Нельзя поставить как блок\",val:0b,dis:0b,id:\"4\"},"
                + "{t:\"tog\",label:\"Перенос (носить с собой)\",desc:\"Нельзя держать в инвентаре — уйдёт в буфер\",val:0b,dis:0b,id:\"5\"}");

        // Placing is denied to Bob; Alice (admin) is exempt.
        s.run("Alice send PacketUiAction window=" + win + " revision=1 id=4 value=1", "/give Bob minecraft:stone 5");
        // Bob uses his stone on 30 63 30; air above it shows the stone was not placed.
        out = s.run("Bob use 30 63 30", "/testforblock 30 64 30 minecraft:air");
        has(out, "[Bob] Этот блок нельзя ставить в этом мире.\n");
        has(out, "[server] Successfully found the block at 30,64,30.\n");
        has(s.run("Alice use 31 63 30", "/testforblock 31 64 30 minecraft:stone"), "[server] Successfully found the block at 31,64,30.\n");

        // Carrying: Bob's stone goes to his stash within a second; an admin may clear it.
        s.run("Alice send PacketUiAction window=" + win + " revision=2 id=5 value=1");
        // The wait gives the carry check, which runs about once a second, time to move the stone.
        has(s.run("wait 21"), "[Bob] [DraraRia] В этом мире нельзя носить: tile.stone.name x5. Предметы ушли в буфер и вернутся сами в мире, где они разрешены. (/stash)\n");
        has(s.run("Bob /stash"), "{t:\"h\",text:\"Предметы\",right:\"5 шт\"},{t:\"grid\",cells:[{count:5,item:{id:\"minecraft:stone\",Count:5b,Damage:0s},sel:0b,tip:[\"§cВ этом мире носить нельзя\"],id:\"0\"}]}");
        has(s.run("Bob /stash Alice"), "[Bob] [DraraRia] Чужой буфер может смотреть только админ.\n");
        has(s.run("/stash Bob"), "[server] [DraraRia] В буфере игрока Bob: 5 шт\n");
        has(s.run("/stash Bob clear"), "[server] [DraraRia] Буфер игрока Bob очищен (5 шт).\n");
        has(s.run("/stash Nobody"), "[server] [DraraRia] Игрок Nobody не найден.\n");
        // A stone on the ground is left there for Bob (Alice, the admin, then picks it up).
        s.run("/give Alice minecraft:stone 1", "Alice toss", "Bob pickup 0 64 0", "Alice pickup 0 64 0");
        assertEquals(1, PlayerUtil.online("Alice").func_184614_ca().func_190916_E());

        // "Everywhere except overworld" gives the stash back here.
        s.run("/give Bob minecraft:stone 3", "wait 21");
        // id 6 with value 2 sets where the rule applies. The overworld is now allowed, so Bob's
        // stash comes back here.
        out = s.run("Alice send PacketUiAction window=" + win + " revision=3 id=6 value=2", "wait 21");
        has(out, "\"§7Где: §fвезде, кроме: overworld\"");
        has(out, "[Bob] Из буфера: tile.stone.name x3\n");

        has(s.run("Alice send PacketUiAction window=" + win + " revision=4 id=0"), "{t:\"row\",icon:{id:\"minecraft:stone\",Count:1b,Damage:0s},title:\"§ftile.stone.name\","
                + "lines:[\"§7нельзя: установка блоком, перенос (носить с собой)\",\"§8везде, кроме: overworld\"]");
        has(s.run("/ecoadmin restrict list"), "[server]  tile.stone.name [установка блоком, перенос (носить с собой)] везде, кроме: overworld\n");
        has(s.run("/ecoadmin restrict remove minecraft:stone@0"), "[server] [DraraRia] Правило minecraft:stone@0 удалено.\n");
        // A second remove finds no rule and says so.
        has(s.run("/ecoadmin restrict remove minecraft:stone@0"), "[server] [DraraRia] Правила minecraft:stone@0 нет.\n");

        // Crafting: the planks of Bob's 2x2 grid can't be taken while the rule stands; once it is gone, they show again.
        PlayerUtil.online("Alice").field_71071_by.func_174888_l();
        PlayerUtil.online("Bob").field_71071_by.func_174888_l();
        // Alice must hold planks for the editor to open on them.
        out = s.run("/give Alice minecraft:planks 1", "Alice /ecoadmin restrict");
        win = Integer.parseInt(out.replaceAll("(?s).*\\[Alice\\] <- PacketUi \\{close=false, window=(\\d+).*", "$1"));
        // Bob puts his log in grid slot 1 from slot 36. After the wait he tries to take the result
        // from slot 0.
        s.run("Alice send PacketUiAction window=" + win + " revision=1 id=2 value=1", "/give Bob minecraft:log 1", "Bob click 36",
                "Bob click 1", "wait 2", "Bob click 0");
        assertTrue(PlayerUtil.online("Bob").field_71071_by.func_70445_o().func_190926_b());
        // Clicking grid slot 1 twice lifts the log and sets it back, so the result is worked out
        // again without the rule.
        s.run("/ecoadmin restrict remove minecraft:planks@0", "Bob click 1", "Bob click 1", "Bob click 0");
        // One log gives 4 planks once the rule is gone.
        assertEquals(4, PlayerUtil.online("Bob").field_71071_by.func_70445_o().func_190916_E());
    }
}
