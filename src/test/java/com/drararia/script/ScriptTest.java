/*
 * Drives the /script command and the scripts screen on one test server, checking replies, step
 * editing, the runner's timing and nesting, and player variables kept across a restart. The server
 * and the Screens helper are made once before all tests and stopped once after them, so scripts
 * made by one test stay for the rest; each test works on its own script names. A line prefixed
 * with a player name acts as that player, and a bare line acts as the console, whose replies carry
 * the [server] tag. The tests rely on Alice being allowed /script and Bob being refused.
 */
package com.drararia.script;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /script, the scripts screen and how the runner goes through steps. */
public class ScriptTest {

    /**
     * Shared by every test: created in start and stopped in stop, so it is not rebuilt between
     * tests.
     */
    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("script", "Alice", "Bob");
        ui = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void editStepsByCommand() {
        // The name is given as "Tour Guide", yet the reply names the script tour, so only the
        // first word, lower-cased, becomes the name; that is why the create of tour below is
        // refused as taken.
        String made = ui.run("Alice /script create Tour Guide");
        assertTrue(made, made.contains("[Alice] [DraraRia] Создан сценарий tour. Добавляй шаги: /script add tour <шаг>"));
        assertTrue(ui.run("Alice /script create tour").contains("[Alice] [DraraRia] Имя занято или некорректно"));
        assertTrue(ui.run("Alice /script add tour fly away").contains("[Alice] [DraraRia] неизвестный шаг «fly»"));
        assertTrue(ui.run("Alice /script add tour msg two").contains("[Alice] [DraraRia] Шаг 1: msg two"));
        // Trace: after add, step 1 is msg two; insert at 0 puts msg one first; insert at 99
        // appends msg four as step 3; set 3 turns it into msg three. Steps count from 1, so set 4
        // and remove 0 below are out of range.
        ui.run("Alice /script insert tour 0 msg one", "Alice /script insert tour 99 msg four", "Alice /script set tour 3 msg three");
        assertTrue(ui.run("Alice /script set tour 4 msg x").contains("[Alice] [DraraRia] Нет шага №4"));
        assertTrue(ui.run("Alice /script remove tour 0").contains("[Alice] [DraraRia] Нет шага №0"));
        ui.run("Alice /script desc tour A small tour");
        String show = ui.run("Alice /script show tour");
        assertTrue(show, show.contains("[Alice] [DraraRia] === Сценарий tour === A small tour\n"
                + "[Alice]  1. msg one [✎] [✖]\n[Alice]  2. msg two [✎] [✖]\n[Alice]  3. msg three [✎] [✖]\n"));
        assertTrue(ui.run("Alice /script remove tour 3").contains("[Alice] [DraraRia] Удалён шаг: msg three"));
        // Reload runs before list, so the count of 2 steps and the description show that the edits
        // survive a reload.
        String list = ui.run("/script reload", "/script list");
        assertTrue(list, list.contains("[server]  tour (2 шагов) A small tour"));
        assertTrue(ui.run("Alice /script delete tour").contains("[Alice] [DraraRia] Сценарий tour удалён."));
        assertTrue(ui.run("Alice /script show tour").contains("[Alice] [DraraRia] Нет сценария tour (/script list)"));
        // Bob lacks the permission, so even a read-only list is refused.
        assertTrue(ui.run("Bob /script list").contains("[Bob] You do not have permission to use this command."));
    }

    @Test
    public void runWaitsAndRefusesASecondRunUnlessParallel() {
        ui.run("Alice /script create slow", "Alice /script add slow msg start", "Alice /script add slow wait 10",
                "Alice /script add slow msg end");
        // Three units of waiting pass, fewer than the 10 of the wait step, so start is printed and
        // end is held back.
        String first = ui.run("/script run slow Bob", "wait 3");
        assertTrue(first, first.contains("[server] [DraraRia] Сценарий slow запущен для Bob"));
        assertTrue(first, first.contains("[Bob] start") && !first.contains("[Bob] end"));
        // A second run for the same player is refused while the first is still waiting.
        assertTrue(ui.run("/script run slow Bob").contains("[server] [DraraRia] Сценарий уже идёт у этого игрока."));
        // Twelve more units pass the rest of the wait step, so the first run prints end.
        assertTrue(ui.run("wait 12").contains("[Bob] end"));

        // Marking slow as parallel lets two runs for one player overlap.
        ui.run("Alice /script parallel slow");
        String two = ui.run("/script run slow Bob", "/script run slow Bob", "wait 2", "/script stop Bob", "wait 12");
        // Different first and last positions of start prove it was printed at least twice, once
        // per run; stop then ends both before either reaches end.
        assertTrue(two, two.indexOf("[Bob] start") != two.lastIndexOf("[Bob] start"));
        assertTrue(two, two.contains("[server] [DraraRia] Остановлено сценариев: 2"));
        assertFalse(two, two.contains("[Bob] end"));
        // Running for a player who is not online is refused.
        assertTrue(ui.run("/script run slow Nobody").contains("[server] [DraraRia] Игрок не в сети."));
    }

    @Test
    public void requireStopsAndRunNests() {
        // outer runs inner as a nested script, then requires role vip before its last step.
        ui.run("Alice /script create inner", "Alice /script add inner msg inner %name%",
                "Alice /script create outer", "Alice /script add outer run inner",
                "Alice /script add outer require role vip", "Alice /script add outer msg after");
        // Bob fails the require step, so outer stops there and after is never printed; the test
        // expects %name% in the nested message to come out as the word command.
        String bob = ui.run("/script run outer Bob", "wait 3");
        assertTrue(bob, bob.contains("[Bob] inner command"));
        assertFalse(bob, bob.contains("[Bob] after"));
        // Alice passes the require step, so the step after it runs.
        assertTrue(ui.run("/script run outer Alice", "wait 3").contains("[Alice] after"));
    }

    @Test
    public void playerVariablesOutliveARestart() throws Exception {
        // count adds 1 to the player variable visits, then prints it through %var:visits%.
        ui.run("Alice /script create count", "Alice /script add count add visits 1",
                "Alice /script add count msg visits %var:visits%");
        ui.run("/script run count Bob", "wait 2");
        // Restarting between two runs checks storage: the second run printing 2 means the first
        // value 1 was kept.
        server.stop();
        server.restart();
        // After a restart players must join again before commands can target them.
        ui.run("join Alice", "join Bob");
        assertTrue(ui.run("/script run count Bob", "wait 2").contains("[Bob] visits 2"));
    }

    @Test
    public void screenCreatesEditsAndRunsOnSelf() {
        ui.run("Alice /dev");
        ui.click("Alice", "Сценарии");
        // The third argument is the value sent with the click, which names the new script hello.
        String made = ui.click("Alice", "Новый сценарий", "hello");
        assertTrue(made, made.contains("title:\"Сценарий hello\""));
        ui.click("Alice", "Текстом");
        // The step text keeps %player% unexpanded; it is only replaced at run time, as the show
        // check below confirms.
        ui.click("Alice", "Шаг", "msg Hi %player%");
        ui.click("Alice", "Готово");
        // The wait after the click gives the script time to print its message to Alice.
        String run = ui.click("Alice", "Запустить на себе", "", "wait 2");
        assertTrue(run, run.contains("toast:\"Запущено.\""));
        assertTrue(run, run.contains("[Alice] Hi Alice"));
        assertTrue(ui.run("Alice /script show hello").contains("[Alice]  1. msg Hi %player% [✎] [✖]"));
    }
}
