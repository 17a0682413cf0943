/*
 * Runs the quest integration against a test server whose quest book is the BOOK text. Setup starts
 * the server once, stops it, writes the book into the run folder and restarts so the book is
 * loaded, then Alice, made op, builds two subworlds through the screens: Vault, entered only
 * through a quest reward, and Sky, with one world per team and a barrier of radius 50. The three
 * tests share that server, its players and their balances; tasksAndRewards drives every task and
 * reward type and checks progress after a restart, and the other two use the book from a race
 * lobby and from the subworld shop.
 */
package com.drararia.integration.quests;

import static com.drararia.TestServer.has;
import static com.drararia.TestServer.hasLines;
import static org.junit.Assume.assumeTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Quests;

/** The FTB Quests jobs, with the stand-in's FTB Quests switched on (the pom's ftb-quests run). */
public class FtbQuestsTest {

    /**
     * Each line declares a chapter, quest, task or reward with a numeric id; a task or reward
     * belongs to the quest declared above it, and "after 2" keeps quest 5 locked until quest 2 is
     * done. Quest 21's single task, four planks, is what both the race and the shop test hand in.
     */
    private static final String BOOK = String.join("\n",
            "chapter 1 {title:\"Начало\"}",
            "quest 2 {title:\"Ворота\"}",
            "task 3 drararia:activation {name:\"gate\"}",
            "reward 4 drararia:money {amount:50}",
            "quest 5 after 2 {title:\"Секреты\"}",
            "task 6 drararia:hidden {trigger:\"activation\",value:\"secret\"}",
            "task 7 drararia:hidden {trigger:\"dimension\",value:\"nether\"}",
            "task 8 drararia:hidden {trigger:\"item\",value:\"minecraft:diamond\"}",
            "reward 9 drararia:role {role:\"vip\"}",
            "quest 10 {title:\"Взрослый\"}",
            "task 11 drararia:age {filter:\">=18\"}",
            "reward 12 drararia:money {amount:100,multiplier:\"yes\"}",
            "quest 13 {title:\"Богач\"}",
            "task 14 drararia:money {amount:200}",
            "task 15 drararia:money {amount:100,mode:\"pay\"}",
            "reward 16 drararia:subworld_access {subworld:\"vault\"}",
            "quest 17 {title:\"VIP\"}",
            "task 18 drararia:has_role {roles:\"vip\"}",
            "reward 19 drararia:subworld_expand {subworld:\"sky\",amount:16}",
            "chapter 20 {title:\"Гонка\"}",
            "quest 21 {title:\"Доски\"}",
            "task 22 ftbquests:item {items:[{id:\"minecraft:planks\",Count:1b}],count:4L}");

    /**
     * Shared by all tests; left null when the assumption below skips the class, which is why stop
     * checks it.
     */
    private static TestServer s;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        // With Quests.ON false the whole class is skipped before any server is started.
        assumeTrue("needs -Dstandin.ftb=true (the pom's ftb-quests run)", Quests.ON);
        s = TestServer.start("ftb");
        // The server is stopped before the book is written, so the restart loads it as the server
        // starts.
        s.stop();
        Files.write(new File(s.dir, "ftbquests.txt").toPath(), BOOK.getBytes(StandardCharsets.UTF_8));
        s.restart();
        ui = new Screens(s);
        s.join("Alice", "Bob");
        s.run("/op Alice");
        // Vault opens only by a quest reward; Sky gives each team a local world with a barrier of radius 50.
        ui.createSubworld("Alice", "Vault", "void", false);
        // In Vault's «Доступ» tab the way in is set to quest, which makes entry depend on a
        // subworld_access reward.
        ui.tab("Alice", "Доступ");
        ui.clickText("Alice", "Как попасть", "quest");
        ui.run("Alice /world menu");
        ui.tab("Alice", "Создать подмир");
        ui.clickText("Alice", "Название", "Sky");
        ui.clickText("Alice", "Свой мир у каждой команды", "1");
        ui.clickText("Alice", "Барьер: начальный радиус", "50");
        ui.clickText("Alice", "Создать подмир");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (s != null) s.stop();
    }

    /** Each task type completes by its own trigger, each reward type is given, progress outlives a restart. */
    @Test
    public void tasksAndRewards() throws Exception {
        // Quests are detected while FTB money is not, so the internal economy pays the money
        // rewards.
        has(s.run("/ecoadmin info"), "[server]  FTB: money=false, quests=true (мост квестов: активен)\n");
        s.run("/subworld enable sky", "Alice /world sky");
        hasLines(s.run("Alice quests"), "[Alice] quest 5 «Секреты» in chapter 1 «Начало»: locked");
        hasLines(s.run("Alice quests claim 2"), "[Alice] quest 2 is not complete");

        // One command per task: gate and secret fire tasks 3 and 6, dimension -1 satisfies the
        // nether task 7, the diamond task 8, $300 covers the $200 check of task 14, and a birth
        // year of 2000 meets the age filter of task 11; the wait lets progress update.
        s.run("/activator fire Alice gate", "/activator fire Alice secret", "/tp Alice 0 64 0 -1",
                "/give Alice minecraft:diamond", "/eco give Alice 300", "/birthday set Alice 01.01.2000", "wait 100");
        hasLines(s.run("Alice quests"), "[Alice]   task 3 drararia:activation «Активация: gate» 1/1",
                "[Alice]   task 6 drararia:hidden «Секрет открыт» 1/1", "[Alice]   task 7 drararia:hidden «Секрет открыт» 1/1",
                "[Alice]   task 8 drararia:hidden «Секрет открыт» 1/1", "[Alice]   task 11 drararia:age «Возраст: от 18 лет» 1/1",
                "[Alice]   task 14 drararia:money «Деньги: $200» 1/1", "[Alice]   task 15 drararia:money «Заплатить: $100» 0/1");
        hasLines(s.run("Alice quests submit 15"), "[Alice] [DraraRia] Оплачено: $100");
        hasLines(s.run("Alice quests claim 2", "Alice quests claim 5", "Alice quests claim 13"),
                "[Alice] [DraraRia] Награда квеста: +$50", "[Alice] [DraraRia] Получена роль VIP",
                "[Alice] [DraraRia] Открыт доступ в подмир Vault! Меню миров — кнопка-планета в инвентаре.");
        // Task 18 can complete only once Alice holds the VIP role from quest 5, so the wait lets
        // it update before quest 17 is claimed.
        s.run("wait 100");
        hasLines(s.run("Alice quests claim 10", "Alice quests claim 17"), "[Alice] [DraraRia] Награда квеста: +$150",
                "[Alice] [DraraRia] Барьер мира «Мир 1» расширен: 50 → 66");
        // Bob never claimed the Vault reward, so he is refused, while Alice gets in.
        hasLines(s.run("Bob /world vault"), "[Bob] [DraraRia] Доступ в «Vault» открывается наградой в квестах.");
        hasLines(s.run("Alice /world vault"), "[Alice] Vault");
        // Trace of the balance: 300 given, 100 paid for task 15, +50 from quest 2 and +150 from
        // quest 10 leaves $400.
        has(s.run("Alice /eco balance"), "Твой баланс: $400\n");

        // After a stop and restart, task progress and the claimed state of reward 4 are read back
        // from disk.
        s.stop();
        s.restart();
        s.run("join Alice", "Alice /login secret123", "join Bob", "Bob /login secret123");
        hasLines(s.run("Alice quests"), "[Alice]   task 3 drararia:activation «Активация: gate» 1/1",
                "[Alice]   reward 4 drararia:money «+$50» claimed");
    }

    /** A race lobby with «Задания из FTB Quests» on draws a chain from the book; a step is handed in. */
    @Test
    public void raceDrawsFromTheBook() {
        // Carol hosts the race and Bob joins it; both get $100 for the stake, and an enabled void
        // subworld marked МИНИ-ИГРА serves as the arena.
        s.join("Carol");
        s.run("/eco give Carol 100", "/eco give Bob 100");
        ui.run("Alice /world menu");
        ui.clickLabel("Alice", "Создать подмир");
        ui.clickLabel("Alice", "Название", "Арена");
        ui.clickLabel("Alice", "Тип мира", "void");
        ui.clickLabel("Alice", "Пометка МИНИ-ИГРА", "1");
        ui.clickLast("Alice", "Создать подмир");
        ui.clickLabel("Alice", "Подмир включён", "1");
        ui.run("Carol /race");
        ui.clickLabel("Carol", "Создать лобби");
        String lobby = ui.clickLabel("Carol", "Сложность", "1");
        has(lobby, "label:\"Задания из FTB Quests\"");
        // At difficulty 1 the chain drawn from the book has one step.
        has(lobby, "title:\"§fЦепочка квестов §7— 1 шаг.\"");
        ui.run("Bob /race");
        ui.clickLabel("Bob", "§fГонка Carol / Войти");
        ui.clickLast("Bob", "Готов");
        has(ui.clickLast("Carol", "Играть"), "[Carol] [DraraRia] Квестовая гонка началась! Задание: Доски");
        // The drawn step is quest 21 «Доски», so four planks are given to Carol before she
        // submits.
        has(s.run("wait 110", "/give Carol minecraft:planks 4", "Carol /race submit"), "[Carol] [DraraRia] Шаг сдан!");
    }

    /** The subworld screen lists the book's chapters; a shop item that needs a quest is refused before it, sold after. */
    @Test
    public void subworldChaptersAndShopQuest() {
        // Opens Sky's screen and switches its own quests and shop on to list the book's chapters,
        // then off again.
        ui.run("Alice /subworld menu sky");
        ui.tab("Alice", "Квесты и магазин");
        String chapters = ui.clickText("Alice", "Свои квесты и магазин", "1");
        // Chapter ids show as eight hex digits: chapter 1 is 00000001 and chapter 20 is 00000014.
        has(chapters, "{t:\"tog\",label:\"Начало\",desc:\"§8id 00000001\"");
        has(chapters, "{t:\"tog\",label:\"Гонка\",desc:\"§8id 00000014\"");
        ui.clickText("Alice", "Свои квесты и магазин", "0");
        // Alice adds a diamond priced 5 that needs quest 21, and buying from the screen is
        // switched on for the test.
        s.run("Alice send PacketShopEdit op=0 json={\"key\":\"minecraft:diamond@0\",\"buyPrice\":5,\"requiredQuest\":\"21\"}",
                "/eco give Bob 50", "/ecoadmin config set market allow_buy_from_gui true");
        hasLines(s.run("Bob send PacketBuy key=minecraft:diamond@0 count=1", "wait 2"),
                "[Bob] [DraraRia] Сначала выполни нужный квест.");
        // Four planks handed in for task 22 complete quest 21 for Bob, so the next purchase
        // succeeds.
        s.run("/give Bob minecraft:planks 4", "Bob quests submit 22");
        has(s.run("Bob send PacketBuy key=minecraft:diamond@0 count=1", "wait 2"), "[Bob] [DraraRia] Куплено: ");
        // Removes the shop entry and switches screen buying off again, leaving the shop as it was
        // before the test.
        s.run("Alice send PacketShopEdit op=1 key=minecraft:diamond@0", "/ecoadmin config set market allow_buy_from_gui false");
    }
}
