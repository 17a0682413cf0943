/*
 * Checks the backup commands against the real files they leave in the run folder's backups
 * directory. Each test gets a fresh server; the first makes a manual backup, waits for it, reads
 * the archive's entry names and the list and info output, and the second writes empty files with
 * set modification times to drive the age, count and size pruning rules one after another. After
 * each test the changed backup settings are put back with set before the server stops.
 */
package com.drararia.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** /ecobackup now|list|info|prune and the archives in backups/. */
public class BackupTest {

    private TestServer s;
    private File dir;

    @Before
    public void start() throws Exception {
        s = TestServer.start("backup");
        dir = new File(s.dir, "backups");
    }

    @After
    public void stop() throws Exception {
        // Put back with set: reset returns to the value of the last reload (see the report).
        s.run("/ecoadmin config set backup warn_seconds 10", "/ecoadmin config set backup keep_count 24",
                "/ecoadmin config set backup max_total_size_mb 20000");
        s.stop();
    }

    @Test
    public void nowZipsTheWorldAndListAndInfoShowIt() throws Exception {
        // The log is written before the backup so the check further down can show that it is left
        // out of the archive.
        Files.write(new File(s.dir, "world/drararia/trades.log").toPath(), "x".getBytes());
        s.run("/ecoadmin config set backup warn_seconds 1");
        // The second now arrives while the first is still scheduled and is refused; the one-second
        // warning keeps the wait short.
        String now = s.run("/ecobackup now", "/ecobackup now");
        assertTrue(now, now.contains("[server] [DraraRia] Бэкап мира через 1 сек. Возможен короткий лаг.\n"
                + "[server] [DraraRia] Бэкап запускается... (manual)\n"
                + "[server] [DraraRia] Бэкап уже запущен или запланирован.\n"));
        String done = "";
        // Polls in steps of wait 5, at most 40 times, joining the outputs until the ready line
        // shows.
        for (int i = 0; i < 40 && !done.contains("Бэкап готов"); i++) done += s.run("wait 5");
        assertTrue(done, done.contains("[server] [DraraRia] Сохраняю мир для бэкапа...\n"));
        assertTrue(done, done.matches("(?s).*\\[server\\] \\[DraraRia\\] Бэкап готов: drararia-[0-9_-]+\\.zip \\(.+ КБ, 0 сек\\)\n.*"));

        String[] zips = dir.list();
        // A single archive shows that the refused second request made none.
        assertEquals(Arrays.toString(zips), 1, zips.length);
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(dir, zips[0]))) {
            for (ZipEntry e : Collections.list(zip.entries())) names.add(e.getName());
        }
        assertTrue(names.toString(), names.contains("world/drararia/games.json"));
        assertTrue(names.toString(), names.contains("config/drararia/drararia.cfg"));
        assertTrue(names.toString(), names.contains("modlist.txt"));
        assertFalse(names.toString(), names.contains("world/drararia/trades.log"));

        String list = s.run("/ecobackup list", "/ecobackup info");
        // The list must begin with the header and then the archive's name, size and a date in
        // dd.mm.yyyy form.
        assertTrue(list, list.matches("(?s)\\[server\\] \\[DraraRia\\] === Бэкапы \\(1, .+ КБ\\) ===\n\\[server\\]  "
                + zips[0].replace(".", "\\.") + " - .+ КБ, \\d\\d\\.\\d\\d\\.\\d{4} [0-9:]+\n.*"));
        assertTrue(list, list.contains("[server]  Автобэкап: каждые 1 ч\n"));
        assertTrue(list, list.contains("[server]  Файлов сейчас: 1 ("));
        assertTrue(list, list.contains("[server]  Последний: "));
    }

    /** Age, count and size limits; the age rule once kept about half of the expired archives. */
    @Test
    public void pruneDropsExpiredThenSurplusThenOversizedArchives() throws Exception {
        long day = 86_400_000L, now = System.currentTimeMillis();
        archive("drararia-new.zip", now, 0);
        // Four archives 8 to 11 days old next to one of age 0; prune must drop all four by age and
        // keep the new one.
        for (int i = 1; i <= 4; i++) archive("drararia-old" + i + ".zip", now - (7 + i) * day, 0);
        String age = s.run("/ecobackup prune");
        assertTrue(age, age.contains("[server] [DraraRia] Удалено: 4. Осталось: 1 (0 Б)\n"));
        assertEquals(Arrays.asList("drararia-new.zip"), Arrays.asList(dir.list()));

        s.run("/ecoadmin config set backup keep_count 2");
        // With keep_count 2 and three archives (new, a at 3 days, b at 2 days), one is surplus and
        // the oldest, a, must go.
        archive("drararia-a.zip", now - 3 * day, 0);
        archive("drararia-b.zip", now - 2 * day, 0);
        String count = s.run("/ecobackup prune");
        assertTrue(count, count.contains("[server] [DraraRia] Удалено: 1. Осталось: 2 (0 Б)\n"));
        assertFalse(new File(dir, "drararia-a.zip").exists());

        s.run("/ecoadmin config set backup keep_count 24", "/ecoadmin config set backup max_total_size_mb 1");
        // Under a 1 MB limit the archives hold 700,000 + 700,000 bytes, over the limit, so the
        // older big one goes and 700,000 bytes, 683.6 KB at 1024 bytes per KB, remain in three
        // files.
        archive("drararia-big.zip", now - 4 * day, 700_000);
        archive("drararia-big2.zip", now - day / 2, 700_000);
        String size = s.run("/ecobackup prune");
        assertTrue(size, size.contains("[server] [DraraRia] Удалено: 1. Осталось: 3 (683.6 КБ)\n"));
        assertFalse(new File(dir, "drararia-big.zip").exists());
    }

    /**
     * Writes size zero bytes and sets the modification time that prune reads as the archive's age;
     * the test fails if the time cannot be set.
     */
    private void archive(String name, long modified, int size) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        assertTrue(f.setLastModified(modified));
    }
}
