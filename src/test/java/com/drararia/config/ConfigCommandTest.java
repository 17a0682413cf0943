/*
 * Drives the mod's config command from the server console and checks two things: the chat replies,
 * and the drararia.cfg file on disk. Every test sends its commands through s.run, which returns
 * the collected output lines, and asserts on substrings of that output; cfg() reads the file, so a
 * write is checked where it lands. One server is shared by the whole class, so values persist
 * between tests. The refused-values test expects keep_count=24 in the file, and that holds in
 * either test order because 24 is the default.
 */
package com.drararia.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /ecoadmin config|settings list|get|set|reset from the console, the file and the hooks. */
public class ConfigCommandTest {

    private static TestServer s;

    @BeforeClass
    public static void start() throws Exception {
        s = TestServer.start("config");
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    @Test
    public void setGetResetAndListAValue() throws Exception {
        // The expected reply shows the two words "1 0" after the key read as 10, and "settings
        // get" answers for the same key that "config set" wrote.
        String set = s.run("/ecoadmin config set backup keep_count 1 0", "/ecoadmin settings get backup keep_count",
                "/ecoadmin config list backup");
        assertTrue(set, set.contains("[server] [DraraRia] Готово: backup.keep_count = 10\n"));
        // get prints the value line, then the key's description on the next line, indented by one
        // space.
        assertTrue(set, set.contains("[server] [DraraRia] backup.keep_count = 10\n"
                + "[server]  Сколько последних бэкапов хранить (0 = без лимита по количеству)\n"));
        assertTrue(set, set.contains("[server] [DraraRia] === Бэкапы (backup) ===\n"));
        // list shows each key's current value with its default in brackets.
        assertTrue(set, set.contains("[server]  keep_count = 10 (по умолч.: 24)\n"));
        // Integer keys sit in the file with an "I:" prefix and a four-space indent.
        assertTrue(cfg().contains("    I:keep_count=10\n"));

        String reset = s.run("/ecoadmin config reset backup keep_count");
        assertTrue(reset, reset.contains("[server] [DraraRia] backup.keep_count = 24 (по умолчанию)\n"));
        assertTrue(cfg().contains("    I:keep_count=24\n"));
    }

    @Test
    public void refusedValuesAndNamesChangeNothing() throws Exception {
        // Each of these seven commands is refused for a different reason; one run collects all the
        // replies.
        String out = s.run("/ecoadmin config set backup keep_count many", "/ecoadmin config set backup keep_count 0",
                "/ecoadmin config set general admins_open_private perhaps", "/ecoadmin config set backup keep_count",
                "/ecoadmin config get backup nokey", "/ecoadmin config list nocat", "/ecoadmin config frob");
        assertTrue(out, out.contains("[server] [DraraRia] Не записано: нужно целое число\n"));
        assertTrue(out, out.contains("[server] [DraraRia] Не записано: не меньше 1\n"));
        assertTrue(out, out.contains("[server] [DraraRia] Не записано: нужно да/нет (true/false)\n"));
        assertTrue(out, out.contains("[server] [DraraRia] Укажи значение. Для списков — строки через «;».\n"));
        assertTrue(out, out.contains("[server] [DraraRia] Нет параметра backup.nokey (список: /ecoadmin config list backup)\n"));
        assertTrue(out, out.contains("[server] [DraraRia] Нет раздела nocat\n"));
        assertTrue(out, out.contains("[server] [DraraRia] Использование: /ecoadmin config [list <раздел> | get|reset"
                + " <раздел> <ключ> | set <раздел> <ключ> <значение>]\n"));
        // No "Готово" anywhere means none of the seven wrote anything, and the file still holds
        // the default.
        assertFalse(out, out.contains("Готово"));
        assertTrue(cfg().contains("    I:keep_count=24\n"));
    }

    /** ConfigHooks: a new restart time is taken up at once. */
    @Test
    public void changedRestartTimesTakeEffectAtOnce() {
        String before = s.run("/ecoadmin info");
        // With restart disabled, info has no restart line at all.
        assertFalse(before, before.contains("Перезапуск:"));
        String list = s.run("/ecoadmin config set restart times 03:07", "/ecoadmin config set restart enabled true",
                "/ecoadmin info");
        assertTrue(list, list.contains("[server] [DraraRia] Готово: restart.times = 03:07\n"));
        // The restart line shows a dd.mm.yyyy date with the new 03:07:00 time, followed by the
        // time left.
        assertTrue(list, list.matches("(?s).*\\[server\\]  Перезапуск: \\d\\d\\.\\d\\d\\.\\d{4} 03:07:00 \\(через .*"));
        // Puts back 04:00 and disabled so later info output has no restart line.
        s.run("/ecoadmin config set restart times 04:00", "/ecoadmin config set restart enabled false");
    }

    /** The config file the mod reads (the first run folder's: the mod is loaded once per JVM). */
    private static String cfg() throws Exception {
        // Carriage returns are stripped so the "\n"-ended assertions also match on CRLF files.
        return new String(Files.readAllBytes(new File(EcoConfig.getConfigDir(), "drararia.cfg").toPath()),
                StandardCharsets.UTF_8).replace("\r", "");
    }
}
