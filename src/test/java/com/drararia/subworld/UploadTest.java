/*
 * Drives the world upload protocol with client packets sent by test players: type 0 opens an
 * upload with a name and a declared total size, type 1 sends one file chunk with a path and an
 * offset, type 2 finishes it, and the server answers with PacketUploadReply, where type 3 carries
 * a refusal. One test uploads a world, sees it listed, has a second upload under the same name
 * refused, and then builds a subworld from it, waiting for the copy that runs on another thread.
 * The other test checks three refusals and that none of them leaves a folder behind. Both tests
 * share one server started once for the class.
 */
package com.drararia.subworld;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drararia.Screens;
import com.drararia.TestServer;

/** A world uploaded from the game (PacketUpload) lands in drararia_uploads and makes a subworld. */
public class UploadTest {

    /**
     * Twelve bytes of UTF-8 text sent as Base64 in the data field; 12 matches the total=12
     * declared on open, so this single chunk completes an upload, while total=20 in refusedUploads
     * leaves it 8 bytes short.
     */
    private static final String REGION = Base64.getEncoder().encodeToString("hello region".getBytes(StandardCharsets.UTF_8));
    private static TestServer s;

    @BeforeClass
    public static void start() throws Exception {
        // Only Admin is made admin; Bob stays a plain player so refusedUploads can check that
        // uploads need admin rights.
        s = TestServer.startWithAdmin("upload", "Admin", "Bob");
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    @Test
    public void uploadThenCreateSubworld() {
        // Replies echo the seq of the packet they answer: the open is answered with seq 0 and the
        // finish with seq 1.
        String up = s.run("Admin send PacketUpload type=0 name=Castle total=12",
                "Admin send PacketUpload type=1 seq=0 path=region/r.0.0.mca offset=0 data=" + REGION,
                "Admin send PacketUpload type=2 seq=1");
        assertTrue(up, up.contains("[Admin] <- PacketUploadReply {type=0, seq=0, message=Castle}\n"));
        assertTrue(up, up.contains("[Admin] <- PacketUploadReply {type=2, seq=1, message=Castle}\n"
                + "[Admin] [DraraRia] Мир Castle загружен на сервер (12 Б). Теперь его можно выбрать при создании подмира.\n"));
        String list = s.run("/subworld uploads");
        assertTrue(list, list.contains("drararia_uploads (1)\n[server]  Castle 12 Б\n"));
        // The finished upload now owns the name in the uploads folder, so opening another upload
        // under it is refused at once with reply type 3.
        String taken = s.run("Admin send PacketUpload type=0 name=Castle total=12");
        assertTrue(taken, taken.contains("[Admin] <- PacketUploadReply {type=3, seq=0, message=Имя «Castle» уже занято в папке загрузок — переименуй мир.}"));

        // The "custom" kind builds the subworld from an uploaded world, here the one named Castle.
        String made = new Screens(s).createSubworld("Admin", "Castle", "custom", false);
        assertTrue(made, made.contains("[Admin] [DraraRia] Подмир Castle создан (/world castle)."));
        // The world is copied on a thread of its own; when the new dimension got loaded during the copy, the install
        // finishes only after it unloads (300 ticks empty), so the wait covers that path too.
        String done = "";
        // At most 80 rounds of "wait 5", stopping early once the install message appears; output
        // is accumulated so the assertion below sees everything printed during the wait.
        for (int i = 0; i < 80 && !done.contains("установлен"); i++) done += s.run("wait 5");
        assertTrue(done, done.contains("[server] [DraraRia] Мир «Castle» установлен в подмир castle (12 Б, регионов: 1)."));
        String info = s.run("/subworld list");
        assertTrue(info, info.contains("[server]  castle Castle — свой мир «Castle», доступ всегда"));
    }

    @Test
    public void refusedUploads() {
        String player = s.run("Bob send PacketUpload type=0 name=Mine total=12");
        assertTrue(player, player.contains("[Bob] <- PacketUploadReply {type=3, seq=0, message=Загружать миры могут только админы.}"));
        // The chunk path names a file outside what an uploaded world may contain, so the upload is
        // aborted at the first chunk.
        String path = s.run("Admin send PacketUpload type=0 name=Bad total=12",
                "Admin send PacketUpload type=1 seq=0 path=mods/x.jar offset=0 data=" + REGION);
        assertTrue(path, path.contains("[Admin] <- PacketUploadReply {type=3, seq=0, message=Загрузка прервана: недопустимый файл mods/x.jar}"));
        // The twelve bytes sent fall short of the declared 20, so the finish (seq 1) is refused
        // and the upload is discarded.
        String size = s.run("Admin send PacketUpload type=0 name=Short total=20",
                "Admin send PacketUpload type=1 seq=0 path=region/r.0.0.mca offset=0 data=" + REGION,
                "Admin send PacketUpload type=2 seq=1");
        assertTrue(size, size.contains("[Admin] <- PacketUploadReply {type=3, seq=1, message=Загрузка не сошлась по размеру — попробуй ещё раз.}"));
        String list = s.run("/subworld uploads");
        assertTrue(list, !list.contains("Short") && !list.contains("Bad"));
    }
}
