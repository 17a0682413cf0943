/*
 * Exercises the quest book on one shared test server, with Alice as admin and Bob and Carol as
 * players. It covers the console and player forms of /quests, finishing the book's wood quest by
 * breaking logs, and finishing its follow-up by crafting. It also covers quests built in the
 * editor with advancement and event tasks. The last test stops and restarts the same server and
 * logs everyone back in, so progress and rewards must be kept on disk. The tests share one server,
 * so a quest created in one test stays for the others.
 */
package com.drararia.quest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /quests and its admin words, the book's example quests, the editor, progress over a restart. */
public class QuestTest {

    private static TestServer server;
    private static Screens play;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("quests", "Alice", "Bob", "Carol");
        play = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void questsCommand() {
        String book = play.run("Carol /quests");
        assertTrue(book, book.contains("model={title:\"Квесты\""));
        assertTrue(book, book.contains("title:\"§fДерево\",lines:[\"§7условий: 0 / 1\"],chips:[{text:\"доступен\",color:1}]"));
        // A run with no player name in front comes from the console, which cannot open the book.
        assertTrue(play.run("/quests").contains("[server] This command needs a player."));
        // Admin words are only a quest id for a player: Carol just gets the book.
        String notAdmin = play.run("Carol /quests reset Bob");
        assertTrue(notAdmin, notAdmin.contains("model={title:\"Квесты\"") && !notAdmin.contains("Прогресс сброшен"));
        // An admin subcommand with too few words prints the usage line listing every form.
        assertTrue(play.run("/quests complete").contains("[server] [DraraRia] /quests [квест] | /quests event|complete|reset <ник> ... | /quests reload | /quests check"));
        assertTrue(play.run("/quests complete Nobody wood").contains("[server] [DraraRia] Игрок не найден."));
        assertTrue(play.run("/quests complete Carol nosuch").contains("[server] [DraraRia] Нет квеста nosuch"));
        assertTrue(play.run("/quests reload").contains("[server] [DraraRia] Книга квестов перечитана."));
    }

    @Test
    public void miningLogsCompletesTheWoodQuest() {
        // Each pass places a log at x = 1..8 on y 70, z 9 and has Bob break it, which gives the
        // wood task its eight logs.
        for (int x = 1; x <= 8; x++) play.run("/setblock " + x + " 70 9 minecraft:log", "Bob break " + x + " 70 9");
        String wood = play.run("Bob /quests wood");
        assertTrue(wood, wood.contains("title:\"§a✔ Добыть tile.log.name × 8\",lines:[\"§78 / 8\"]"));
        String claimed = play.clickLast("Bob", "Забрать награду");
        assertTrue(claimed, claimed.contains("toast:\"Награда получена!\""));
        // The claim is checked through the balance, which must read $50 afterwards.
        assertTrue(play.run("Bob /eco balance").contains("[Bob] [DraraRia] Твой баланс: $50"));
        // The dependent quest opens once «Дерево» is done.
        String book = play.run("Bob /quests");
        assertTrue(book, book.contains("title:\"§fИнструменты\",lines:[\"§7условий: 0 / 1\"],chips:[{text:\"доступен\",color:1}]"));
        // Its task: a stone pickaxe crafted at a workbench (3 cobblestone, 2 sticks).
        String craft = play.run("/give Bob minecraft:cobblestone 3", "/give Bob minecraft:stick 2", "/setblock 3 70 12 minecraft:crafting_table",
                "Bob use 3 70 12", "Bob click 37", "Bob click 1 1", "Bob click 2 1", "Bob click 3 1", "Bob click 38", "Bob click 4 1",
                "Bob click 5 1", "Bob click 0");
        // The completion message must appear in the output of the crafting sequence itself,
        // without Bob opening the book.
        assertTrue(craft, craft.contains("[Bob] [DraraRia] Квест выполнен: Инструменты — забери награду: /quests\n"));
    }

    @Test
    public void advancementTaskIsMetOnceGranted() {
        play.run("Alice /quests");
        play.clickLabel("Alice", "Редактор");
        play.clickLabel("Alice", "Новый квест", "deep");
        play.clickLabel("Alice", "Добавить условие", "advancement");
        play.clickLabel("Alice", "Цель", "minecraft:story/enter_the_nether");
        play.clickLast("Alice", "Готово");
        // Before the grant, a wait of 25 passes with no completion message, so the task is not met
        // early.
        assertFalse(play.run("wait 25").contains("Квест выполнен: deep"));
        String granted = play.run("/advancement grant Carol only minecraft:story/enter_the_nether", "wait 25");
        // After the grant, the same wait is enough for deep to be reported done for Carol.
        assertTrue(granted, granted.contains("[Carol] [DraraRia] Квест выполнен: deep"));
    }

    @Test
    public void editorQuestWithAnEventTaskKeepsProgressOverARestart() throws Exception {
        play.run("Alice /quests");
        play.clickLabel("Alice", "Редактор");
        play.clickLabel("Alice", "Новый квест", "door");
        // Before any task is added, /quests check flags the new quest as impossible to complete.
        assertTrue(play.run("/quests check").contains("[server] [DraraRia] - Квест «door»: нет условий — его нельзя выполнить"));
        play.clickLabel("Alice", "Добавить условие", "event");
        play.clickLabel("Alice", "Цель", "door_opened");
        play.clickLabel("Alice", "Количество", "2");
        play.clickLast("Alice", "Готово");
        play.clickLabel("Alice", "Добавить награду", "money");
        play.clickLabel("Alice", "Количество", "30");
        play.clickLast("Alice", "Готово");

        // The event task needs 2: the first event leaves it short, and the second completes it.
        assertFalse(play.run("/quests event Carol door_opened").contains("Квест выполнен"));
        assertTrue(play.run("/quests event Carol door_opened").contains("[Carol] [DraraRia] Квест выполнен: door — забери награду: /quests"));
        assertTrue(play.run("/quests reset Carol door").contains("[server] [DraraRia] Прогресс сброшен."));
        // After the reset the progress reads 0 / 2. One more event before the restart leaves 1 /
        // 2, which must still show after the restart.
        assertTrue(play.run("Carol /quests door").contains("title:\"§fСобытие «door_opened»\",lines:[\"§70 / 2\"]"));
        play.run("/quests event Carol door_opened");
        // Tools is marked complete by hand here; after the restart its craft task must show as
        // ticked.
        assertTrue(play.run("/quests complete Carol tools").contains("[server] [DraraRia] Квест отмечен выполненным."));

        server.stop();
        // The same server object is restarted, so the play driver still points at it. Every player
        // must join and log in again.
        server.restart();
        play.run("join Alice", "Alice /login secret123", "join Bob", "Bob /login secret123",
                "join Carol", "Carol /login secret123");
        String door = play.run("Carol /quests door");
        assertTrue(door, door.contains("title:\"§fСобытие «door_opened»\",lines:[\"§71 / 2\"]"));
        // The $30 money reward set in the editor must also survive the restart.
        assertTrue(door, door.contains("title:\"§e$30\""));
        String tools = play.run("Carol /quests tools");
        assertTrue(tools, tools.contains("title:\"§a✔ Скрафтить "));
    }
}
