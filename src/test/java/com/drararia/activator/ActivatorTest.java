/*
 * Drives the activator wand and commands on one server shared by the class, checking the exact
 * chat lines each step prints. Alice is made an operator and given the wand; she names a button
 * and a lever placed two blocks apart, Bob presses them, and the console binds a command, tests,
 * fires, teleports to and removes names. The steps depend on their order, since press counts, the
 * bound command and the balances carry from one step to the next.
 */
package com.drararia.activator;

import static com.drararia.TestServer.has;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Naming a button/lever with the activator wand, pressing it, /activator list|command|test|fire|tp|remove. */
public class ActivatorTest {

    /**
     * Started once before the class and stopped after it, so state built in one step stays for the
     * later ones.
     */
    private static TestServer s;

    @BeforeClass
    public static void up() throws Exception {
        s = TestServer.start("activator");
        s.join("Alice", "Bob");
        // Nothing is placed at 21 64 20, between the button and the lever, and the first step uses
        // that spot as a block that is neither.
        s.run("/op Alice", "/setblock 20 64 20 minecraft:stone_button", "/setblock 22 64 20 minecraft:lever",
                "/give Alice drararia:activator_wand");
    }

    @AfterClass
    public static void down() throws Exception {
        s.stop();
    }

    /** Names the block at x 64 20 through the wand's prompt. */
    private static String name(int x, String name) {
        String out = s.run("Alice use " + x + " 64 20");
        // The greedy (?s).* before the pattern makes it match the last PacketUi line sent to
        // Alice, which is the window the wand just opened.
        int win = Integer.parseInt(out.replaceAll("(?s).*\\[Alice\\] <- PacketUi \\{close=false, window=(\\d+).*", "$1"));
        // Sends the typed name to element 0 at revision 1, then clicks element 3 at revision 2;
        // ids and revisions are fixed to the layout of the wand's prompt.
        return s.run("Alice send PacketUiAction window=" + win + " revision=1 id=0 value=" + name,
                "Alice send PacketUiAction window=" + win + " revision=2 id=3");
    }

    @Test
    public void nameAndPress() {
        has(s.run("Alice use 21 64 20"), "[Alice] Это не кнопка и не рычаг\n");
        has(name(20, "door_1"), "[Alice] [DraraRia] Готово: «door_1» (20 64 20)\n");
        has(name(22, "lamp"), "[Alice] [DraraRia] Готово: «lamp» (22 64 20)\n");
        String out = s.run("/activator list");
        has(out, "[server]  «door_1» overworld 20 64 20 | нажатий: 0\n");
        has(out, "[server]  «lamp» overworld 22 64 20 | нажатий: 0\n");

        has(s.run("/activator command door_1 eco give %player% 10"),
                "[server] [DraraRia] При нажатии «door_1» выполнится: /eco give %player% 10 (%player% — ник игрока)\n");
        // The wait gives the press its later ticks before the output is read.
        out = s.run("Bob use 20 64 20", "wait 2");
        has(out, "[Bob] ✔ Активировано: door_1\n");
        // The button stays pressed for a while: a second press does nothing.
        assertFalse(out, s.run("Bob use 20 64 20", "wait 2").contains("Активировано"));
        // The balance is 10 and not 20, since the second press fired nothing.
        has(s.run("Bob /eco balance"), "[Bob] [DraraRia] Твой баланс: $10\n");
        has(s.run("Alice hit 20 64 20"), "[Alice] «door_1» — нажатий: 1 | команда: eco give %player% 10\n");

        has(s.run("/activator test door_1"), "[server] [DraraRia] Эта команда работает только в игре.\n");
        has(s.run("Alice /activator test door_1"), "[Alice] [DraraRia] Активация «door_1» выполнена от твоего имени (как будто нажал кнопку).\n");
        // Alice had no money before, so 10 shows that the test ran the bound command with her as
        // %player%.
        has(s.run("Alice /eco balance"), "[Alice] [DraraRia] Твой баланс: $10\n");
        has(s.run("/activator fire Bob lamp"), "[server] [DraraRia] «Активация» lamp засчитана игроку Bob\n");
        has(s.run("/activator fire Nobody lamp"), "[server] [DraraRia] Игрок Nobody не в сети.\n");
        has(s.run("/activator command nope x"), "[server] [DraraRia] Название nope не найдено. Список: /activator list\n");
        // After tp lamp, Alice stands at the lever at x 22, z 20, which lies in chunk 22 >> 4 = 1,
        // 20 >> 4 = 1, not in chunk 6, 6 where /tp put her.
        has(s.run("/tp Alice 100 64 100", "Alice /activator tp lamp", "Alice /claim info"), "[Alice] [DraraRia] Чанк 1, 1 свободен.\n");

        // The lever switches on: named, it fires too.
        has(s.run("Bob use 22 64 20", "wait 2"), "[Bob] ✔ Активировано: lamp\n");
        has(s.run("/activator remove lamp"), "[server] [DraraRia] Удалено: 1\n");
        has(s.run("/activator remove lamp"), "[server] [DraraRia] Название lamp не найдено.\n");
        // Two presses are counted, Bob's first press and Alice's test; the blocked second press
        // added none, and lamp no longer shows.
        has(s.run("/activator list"), "[server]  «door_1» overworld 20 64 20 | нажатий: 2 | команда: eco give %player% 10\n");
        // Bob was never made an operator, so the command is refused.
        has(s.run("Bob /activator list"), "[Bob] You do not have permission to use this command.\n");
    }
}
