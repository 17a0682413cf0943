package com.drararia.cc;

import static com.drararia.TestServer.hasLines;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * B9: /ecocc key &lt;secret&gt;|- on the block looked at (CcKeys, cc_keys.json) and /ecocc confirm|deny &lt;id&gt;.
 * Requests come only from ComputerCraft, which is not here, so confirm and deny meet no live request.
 */
public class EcoCcTest {

    @Test
    public void keysOnOwnBlocksAndAnswers() throws Exception {
        TestServer s = TestServer.start("ecocc");
        File keys = new File(s.dir, "world/drararia/cc_keys.json");
        try {
            s.join("Alice", "Bob");
            hasLines(s.run("Alice /ecocc key abc"),
                    "[Alice] [DraraRia] Смотри на свой торговый терминал, склад продавца или торговый автомат.");
            // A market two blocks ahead of the players' eyes.
            s.run("/give Alice drararia:market 1", "Alice use 0 64 3");
            hasLines(s.run("Alice /ecocc key s3cret", "Bob /ecocc key hack"),
                    "[Alice] [DraraRia] Ключ задан. В программе: peripheral.wrap(...).auth(\"s…\") — после этого компьютеру"
                            + " доступны действия владельца.",
                    "[Bob] [DraraRia] Это не твой блок.");
            String stored = new String(Files.readAllBytes(keys.toPath()), StandardCharsets.UTF_8);
            assertTrue(stored, stored.contains("\"0:0:65:3\": \"") && !stored.contains("s3cret"));
            hasLines(s.run("Alice /ecocc key -"),
                    "[Alice] [DraraRia] Ключ убран: компьютерам доступно только чтение и запросы игрокам.");
            assertTrue(new String(Files.readAllBytes(keys.toPath()), StandardCharsets.UTF_8).trim().equals("{}"));
            hasLines(s.run("Alice /ecocc confirm 5", "Alice /ecocc deny x", "Alice /ecocc"),
                    "[Alice] [DraraRia] Этот запрос уже не действует.",
                    "[Alice] [DraraRia] Номер запроса — число.",
                    "[Alice] [DraraRia] /ecocc key <секрет> | /ecocc confirm|deny <номер>");
        } finally {
            s.stop();
        }
    }
}
