/*
 * Exercises the /ecoadmin subcommands on one server shared by all tests, started before them and
 * stopped after, where Ben is refused and the console and Ann are allowed. Each test sends command
 * lines, bare for the console or prefixed with a player name, and checks the replies, the files
 * written under the world folder, and the blacklist file in the config folder. Tests that change
 * shared state (a blacklist entry, a placed vendor, a config flag, a scheduled restart) undo it at
 * their end. That matters because JUnit does not run tests in the order they are declared.
 */
package com.drararia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;
import com.drararia.config.EcoConfig;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /ecoadmin reload|save|info|lag|restart|cancelrestart|announce|blacklist. */
public class AdminCommandsTest {

    /**
     * One server for the whole class; its dir field locates the data files the tests read.
     */
    private static TestServer s;

    @BeforeClass
    public static void start() throws Exception {
        s = TestServer.startWithAdmin("admin", "Ann", "Ben");
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    @Test
    public void infoSaveAndReloadAnswerAdminsOnly() throws Exception {
        // Ben has no admin rights, so even the read-only info is refused.
        String denied = s.run("Ben /ecoadmin info");
        assertTrue(denied, denied.contains("[Ben] You do not have permission to use this command.\n"));

        String info = s.run("/ecoadmin info");
        assertTrue(info, info.contains("[server] [DraraRia] === DraraRia ===\n"
                + "[server]  Экономика: internal (офлайн-выплаты: напрямую)\n"
                + "[server]  FTB: money=false, quests=false (мост квестов: нет)\n"));
        // A freshly started server has no backups, so both the count and the size are zero.
        assertTrue(info, info.contains("[server]  Бэкапы: 0 (0 Б)\n"));

        // The amount reaches economy.json through the explicit save; the file is then read
        // directly and must hold Ben's offline UUID key mapped to 4321.
        s.run("/eco give Ben 4321");
        File economy = new File(s.dir, "world/drararia/economy.json");
        String save = s.run("/ecoadmin save");
        assertTrue(save, save.contains("[server] [DraraRia] Данные DraraRia сохранены.\n"));
        assertTrue(ServerServicesTest.read(economy).contains("\"" + ServerServicesTest.uuid("Ben") + "\": 4321"));

        // The file gets a valid id and a blank entry; after reload the list shows one item, so the
        // blank entry is dropped on load.
        ServerServicesTest.write(blacklist(), "[\"minecraft:diamond\", \" \"]");
        String reload = s.run("/ecoadmin reload", "/ecoadmin blacklist list");
        assertTrue(reload, reload.contains("[server] [DraraRia] Конфиг, прайс-лист, чёрный список и запреты по мирам перезагружены.\n"
                + "[server] [DraraRia] === Чёрный список (1) ===\n[server]  minecraft:diamond\n"));
        // Removing the diamond leaves an empty blacklist for the other tests.
        s.run("/ecoadmin blacklist remove minecraft:diamond");
    }

    @Test
    public void lagReportCountsWorldsEntitiesAndTiles() {
        // Stone is set at y 63 so that Ben's use there places the vendor on top at y 64; the
        // vendor gives the overworld its one tile entity.
        s.run("/setblock 30 63 30 minecraft:stone", "/give Ben drararia:vendor", "Ben use 30 63 30");
        String lag = s.run("/ecoadmin lag");
        // TPS with one decimal and milliseconds per tick with two vary between runs, so they are
        // matched by pattern.
        assertTrue(lag, lag.matches("(?s)\\[server\\] === Нагрузка сервера === TPS \\d+\\.\\d \\(\\d+\\.\\d\\d мс/тик\\)\n.*"));
        // Chunk counts vary and are matched as digits; the one tile is the vendor, listed under
        // top tiles by its class name.
        assertTrue(lag, lag.matches("(?s).*\\[server\\] DIM 0 overworld: сущностей 2, тайлов 1, чанков \\d+\n"
                + "\\[server\\] DIM -1 the_nether: сущностей 0, тайлов 0, чанков \\d+\n"
                + "\\[server\\] DIM 1 the_end: сущностей 0, тайлов 0, чанков \\d+\n"
                + "\\[server\\] Всего: сущностей 2, тайлов 1\n\\[server\\] Топ тайлов:\n\\[server\\]   TileVendor x1\n.*"));
        // Breaking the vendor at y 64 removes the tile, so later reports are not affected.
        s.run("Ben break 30 64 30");
    }

    @Test
    public void restartCountdownIsAnnouncedAndCancelled() {
        // The info right after scheduling shows a little under two minutes left, hence the pattern
        // allowing 1 min 5x sec.
        String start = s.run("/ecoadmin restart 2", "/ecoadmin info");
        assertTrue(start, start.contains("[Ben] [DraraRia] Перезапуск сервера через 2 мин. Сохранитесь!\n"));
        assertTrue(start, start.contains("[server] [DraraRia] Перезапуск запланирован через 2 мин\n"));
        // The clock time in front of the remaining time varies, so only digits, dots, colons and
        // spaces are required there.
        assertTrue(start, start.matches("(?s).*\\[server\\]  Перезапуск: [0-9.: ]+ \\(через 1 мин 5\\d сек\\)\n.*"));

        // The first cancel succeeds, the second finds nothing scheduled, restart with a non-number
        // is rejected, and the last info must have no restart line.
        String cancel = s.run("/ecoadmin cancelrestart", "/ecoadmin cancelrestart", "/ecoadmin restart soon",
                "/ecoadmin info");
        assertTrue(cancel, cancel.contains("[Ben] [DraraRia] Перезапуск отменён.\n"));
        assertTrue(cancel, cancel.contains("[server] [DraraRia] Нет запланированного ручного перезапуска.\n"));
        assertTrue(cancel, cancel.contains("[server] [DraraRia] Некорректное число минут.\n"));
        assertFalse(cancel, cancel.contains("Перезапуск:"));
    }

    @Test
    public void announceReachesPlayersAndConsole() {
        // The &e prefix does not appear in the text that players and console receive; the second
        // announce has no text, so it gets the usage line.
        String out = s.run("/ecoadmin announce &eЯрмарка в полдень", "/ecoadmin announce");
        assertTrue(out, out.contains("[Ann] [DraraRia] Ярмарка в полдень\n"));
        assertTrue(out, out.contains("[Ben] [DraraRia] Ярмарка в полдень\n"));
        assertTrue(out, out.contains("[server] [DraraRia] Ярмарка в полдень\n"));
        assertTrue(out, out.contains("[server] [DraraRia] Использование: /ecoadmin announce <текст>\n"));
    }

    @Test
    public void rconGetsPlainRepliesAndErrorsWithTheMainThreadOnOrOff() {
        // Lines starting with rcon go through the remote console: replies come back plain under
        // [rcon], the announcement still reaches players, and a player-only command returns an
        // error with a § colour code.
        String on = s.run("rcon /eco give Ann 50", "rcon /ecoadmin announce Ярмарка", "rcon /eco daily");
        TestServer.hasLines(on, "[rcon] Выдано Ann: $50", "[Ben] [DraraRia] Ярмарка", "[rcon] \u00a7cThis command needs a player.");
        try {
            // With the rcon main_thread setting false, the same commands must still answer; Ann's
            // balance reads 55, the 50 given above plus 5.
            s.run("/ecoadmin config set rcon main_thread false");
            TestServer.hasLines(s.run("rcon /eco give Ann 5", "rcon /eco balance Ann"), "[rcon] Выдано Ann: $5",
                    "[rcon] Баланс Ann: $55");
        } finally {
            // The finally block restores the setting even when an assertion fails, because the
            // server is shared with the other tests.
            s.run("/ecoadmin config set rcon main_thread true");
        }
    }

    @Test
    public void blacklistAddListRemoveKeepsTheFile() throws Exception {
        // Ann holds an emerald, so her add without an id stores the held item as id@meta; the
        // console has no hand and must name the id.
        s.run("/give Ann minecraft:emerald");
        String add = s.run("Ann /ecoadmin blacklist add", "/ecoadmin blacklist add", "/ecoadmin blacklist add minecraft:stick",
                "/ecoadmin blacklist");
        // The note in brackets appears because the blacklist is switched off in the config.
        assertTrue(add, add.contains("[Ann] [DraraRia] Добавлено: minecraft:emerald@0 (чёрный список выключен в конфиге!)\n"));
        assertTrue(add, add.contains("[server] [DraraRia] Из консоли укажи id: /ecoadmin blacklist add <modid:item@meta>\n"));
        assertTrue(add, add.contains("[server] [DraraRia] === Чёрный список (2) ===\n"
                + "[server]  minecraft:emerald@0\n[server]  minecraft:stick\n"));
        // The file is rewritten as a JSON array indented by two spaces, in the order the entries
        // were added.
        assertEquals("[\n  \"minecraft:emerald@0\",\n  \"minecraft:stick\"\n]", ServerServicesTest.read(blacklist()));

        // Sequence: remove stick, remove it again (not found), remove with no key (usage), remove
        // the emerald; the final list is empty.
        String remove = s.run("/ecoadmin blacklist remove minecraft:stick", "/ecoadmin blacklist remove minecraft:stick",
                "/ecoadmin blacklist remove", "/ecoadmin blacklist remove minecraft:emerald@0", "/ecoadmin blacklist list");
        assertTrue(remove, remove.contains("[server] [DraraRia] Удалено.\n[server] [DraraRia] Не найдено.\n"
                + "[server] [DraraRia] Использование: /ecoadmin blacklist remove <ключ>\n[server] [DraraRia] Удалено.\n"
                + "[server] [DraraRia] === Чёрный список (0) ===\n[server]  пусто\n"));

        // A broken file reads as an empty list.
        ServerServicesTest.write(blacklist(), "[\"minecraft:stick\",");
        // A file cut off mid-array reloads as zero entries instead of making the reload fail.
        String broken = s.run("/ecoadmin reload", "/ecoadmin blacklist list");
        assertTrue(broken, broken.contains("[server] [DraraRia] === Чёрный список (0) ===\n"));
        // Deleting the file leaves no blacklist behind for the tests that follow.
        blacklist().delete();
    }

    /** C/blacklist.json of the config the mod has loaded. */
    private static File blacklist() {
        // The path follows the config folder the mod reports, not the test server's dir.
        return new File(EcoConfig.getConfigDir(), "blacklist.json");
    }
}
