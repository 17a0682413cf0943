package com.drararia.minigame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /race, its lobby with stakes, a race from start to payout. */
public class RaceTest {

    /** What /race submit says is missing: the item's name (its registry name in the stand-in) and count. */
    private static final Pattern NEED = Pattern.compile("Не хватает: (?:tile|item)\\.(\\w+)\\.name \\(0/(\\d+)\\)");

    private static TestServer server;
    private static Screens play;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start("race");
        play = new Screens(server);
        server.join("Alice", "Bob", "Carol");
        // Carol gets no money: only Alice and Bob can cover a stake.
        play.run("/eco give Alice 100", "/eco give Bob 100");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Alice (made op) builds an enabled void subworld marked as a race arena in /world menu. */
    static void arena(Screens play) {
        play.run("/op Alice", "Alice /world menu");
        play.clickLabel("Alice", "Создать подмир");
        play.clickLabel("Alice", "Название", "Арена");
        play.clickLabel("Alice", "Тип мира", "void");
        play.clickLabel("Alice", "Пометка МИНИ-ИГРА", "1");
        play.clickLast("Alice", "Создать подмир");
        play.clickLabel("Alice", "Подмир включён", "1");
    }

    /** Alice hosts a difficulty-1 lobby, Bob joins at the minimum stake and is ready, Alice starts. */
    static String startRace(Screens play) {
        play.run("Alice /race");
        play.clickLabel("Alice", "Создать лобби");
        String lobby = play.clickLabel("Alice", "Сложность", "1");
        assertTrue(lobby, lobby.contains("title:\"§fЦепочка крафта §7— "));
        play.run("Bob /race");
        String joined = play.clickLabel("Bob", "§fГонка Alice / Войти");
        assertTrue(joined, joined.contains("[Alice] [DraraRia] Bob зашёл в лобби."));
        play.clickLast("Bob", "Готов");
        // Returns what the start showed, so callers can check the task text and the bank.
        return play.clickLast("Alice", "Играть");
    }

    @Test
    public void raceCommand() {
        // The console has no player, so /race is refused before any menu is built.
        assertTrue(play.run("/race").contains("[server] This command needs a player."));
        String menu = play.run("Carol /race");
        assertTrue(menu, menu.contains("model={title:\"Квестовая гонка\""));
        assertTrue(menu, menu.contains("{label:\"Магазин\",icon:{id:\"minecraft:diamond_axe\",Count:1b,Damage:0s,tag:{ecoAnim:\"anim_auction\"}}"));
        assertTrue(play.run("Carol /race submit").contains("[Carol] [DraraRia] Ты сейчас не в игре."));
        assertTrue(play.run("Carol /race arena").contains("[Carol] [DraraRia] Ты сейчас не в игре."));
        // Leaving while not in a game says nothing at all.
        assertFalse(play.run("Carol /race leave").contains("[Carol] [DraraRia]"));
    }

    @Test
    public void raceTakesStakesAndPaysTheWinner() {
        arena(play);
        String started = startRace(play);
        // The task is drawn from the stand-in's vanilla recipes; both players are shown the same one.
        Matcher task = Pattern.compile("\\[Alice\\] \\[DraraRia\\] (Квестовая гонка началась! Задание: .+ Банк: \\$20)")
                .matcher(started);
        // A bank of $20 is the two stakes of 10.
        assertTrue(started, task.find());
        assertTrue(started, started.contains("[Bob] [DraraRia] " + task.group(1)));
        // Bob's 100 less his stake of 10.
        assertTrue(play.run("Bob /eco balance").contains("[Bob] [DraraRia] Твой баланс: $90"));
        // Submitting during the countdown is refused; the wait below runs past it.
        assertTrue(play.run("Alice /race submit").contains("[Alice] [DraraRia] Игра ещё не началась."));
        play.run("wait 110");
        // Alice hands in step after step: what a submit says is missing is given to her, then submitted.
        String done = "";
        // At most 9 rounds. The first submit has nothing to read; each later round gives what the
        // last submit lacked, then submits again.
        for (int i = 0; i < 9 && !done.contains("выполнил задание"); i++) {
            Matcher need = NEED.matcher(done);
            if (need.find()) play.run("/give Alice minecraft:" + need.group(1) + " " + need.group(2));
            done = play.run("Alice /race submit");
        }
        assertTrue(done, done.contains("[Bob] [DraraRia] Alice выполнил задание! Место: 1"));
        assertTrue(done, Pattern.compile("\\[Bob\\] \\[DraraRia\\] Итоги гонки «.+»:\n"
                + "1\\. Alice — выполнил за \\d+ сек \\+\\$20\n2\\. Bob — шагов 0/\\d -\\$10").matcher(done).find());
        assertTrue(done, done.contains("[Alice] [DraraRia] Шаг сдан!"));
        // Alice: 100 - 10 stake + 20 bank = 110; Bob's stake is lost and he keeps 90.
        assertTrue(play.run("Alice /eco balance").contains("[Alice] [DraraRia] Твой баланс: $110"));
        assertTrue(play.run("Bob /eco balance").contains("[Bob] [DraraRia] Твой баланс: $90"));
        // Once the results are out, the winner is no longer in a game either.
        assertTrue(play.run("Alice /race submit").contains("[Alice] [DraraRia] Ты сейчас не в игре."));
        // 15 s after the results the arena copy is deleted and both are sent back.
        String closed = play.run("wait 340");
        assertTrue(closed, closed.contains("[Alice] [DraraRia] Гонка окончена — ты вернулся туда, откуда пришёл."));
        assertTrue(closed, closed.contains("[Bob] [DraraRia] Гонка окончена — ты вернулся туда, откуда пришёл."));
    }
}
