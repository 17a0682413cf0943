/*
 * Tests protected zones on one shared test server. Alice holds a danger zone wand and right-clicks
 * two blocks as corners. The new zone's id is read from the chat, and /zone subcommands run on
 * that id, with refusals for bad input, the console and a non-admin. A second zone is used to
 * check that breaking, placing, buckets, trampling and a blast leave its blocks whole, while a
 * permit wand lets Carl edit.
 */
package com.drararia.zone;

import static com.drararia.TestServer.hasLines;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Zones made with the wand, /zone, protection in a zone and the permit wand. */
public class ZoneTest {

    /**
     * Shared by both tests, and each test makes its own zone.
     */
    private static TestServer s;

    @BeforeClass
    public static void up() throws Exception {
        // Alice is the admin; Bob and Carl play the players the zones restrict.
        s = TestServer.startWithAdmin("zone", "Alice", "Bob", "Carl");
        // This one wand makes the zones of both tests.
        s.run("/give Alice drararia:zone_wand_danger");
    }

    @AfterClass
    public static void down() throws Exception {
        s.stop();
    }

    @Test
    public void wandAndCommands() {
        // The second click completes the zone.
        String out = s.run("Alice use 40 64 40", "Alice use 44 66 42");
        hasLines(out, "[Alice] [DraraRia] [BLOCK DESTROY DANGER] Точка 1: 40 64 40. Теперь кликни ПКМ по второму углу зоны.");
        // Pulls N from "Зона создана: #N" anywhere in the output, since the id depends on which
        // zones were made before.
        int id = Integer.parseInt(out.replaceAll("(?s).*Зона создана: #(\\d+).*", "$1"));
        // Bounds are inclusive: 40..44 gives 5, 64..66 gives 3 and 40..42 gives 3, so 5×3×3.
        hasLines(out, "[Alice] [DraraRia] Зона создана: #" + id + " BLOCK DESTROY DANGER (40 64 40) — (44 66 42), 5×3×3");

        hasLines(s.run("/tp Alice 42 65 41", "Alice /zone info"), "[Alice] [DraraRia] Ты в зоне: #" + id
                + " BLOCK DESTROY DANGER (40 64 40) — (44 66 42), 5×3×3");
        // vert stretches the zone from y 0 to 255, so its height is 256.
        hasLines(s.run("Alice /zone vert " + id), "[Alice] [DraraRia] Зона #" + id + " теперь на всю высоту мира: #" + id
                + " BLOCK DESTROY DANGER (40 0 40) — (44 255 42), 5×256×3");
        // silent drops DANGER from the shown type.
        hasLines(s.run("Alice /zone type " + id + " silent"), "[Alice] [DraraRia] Зона #" + id + ": BLOCK DESTROY");
        // Any type other than danger or silent gets the hint instead.
        hasLines(s.run("Alice /zone type " + id + " loud"),
                "[Alice] [DraraRia] Тип: danger (пишет предупреждение) или silent (молча).");
        hasLines(s.run("Alice /zone name #" + id + " Старый город"), "[Alice] [DraraRia] Зона #" + id + " названа «Старый город»");
        // The console list shows the name in quotes and the world in brackets.
        hasLines(s.run("/zone list"), "[server]  #" + id + " «Старый город» BLOCK DESTROY (40 0 40) — (44 255 42), 5×256×3 [overworld]");
        hasLines(s.run("/tp Alice 0 64 0", "Alice /zone tp " + id), "[Alice] [DraraRia] Телепорт к зоне #" + id);
        hasLines(s.run("Alice /zone info"), "[Alice] [DraraRia] Ты в зоне: #" + id
                + " «Старый город» BLOCK DESTROY (40 0 40) — (44 255 42), 5×256×3");
        // From the console, tp is refused as in-game only.
        hasLines(s.run("/zone tp " + id), "[server] [DraraRia] Только в игре.");
        // /zone tp put Alice inside the zone, so here removes that zone.
        hasLines(s.run("Alice /zone remove here"), "[Alice] [DraraRia] Зона #" + id + " удалена.");
        // The same id is now unknown.
        hasLines(s.run("Alice /zone remove " + id), "[Alice] [DraraRia] Зона " + id + " не найдена. Список: /zone list");
        // vert without an id prints the full usage.
        hasLines(s.run("Alice /zone vert"), "[Alice] [DraraRia] Использование: /zone list | info | remove <id|here> | vert <id> | type <id> "
                + "<danger|silent> | name <id> <имя> | tp <id>");
        // Bob lacks the permission for /zone.
        hasLines(s.run("Bob /zone list"), "[Bob] You do not have permission to use this command.");
    }

    @Test
    public void protectionAndPermit() {
        // The corners span 10..14, 64..66 and 10..12, which contains 12 65 11, where Bob acts.
        String out = s.run("/tp Alice 0 64 0", "Alice use 10 64 10", "Alice use 14 66 12");
        int id = Integer.parseInt(out.replaceAll("(?s).*Зона создана: #(\\d+).*", "$1"));
        s.run("/setblock 12 65 11 minecraft:stone", "/tp Bob 12 65 11", "/give Bob minecraft:stone 2");
        out = s.run("Bob break 12 65 11", "/testforblock 12 65 11 minecraft:stone");
        hasLines(out, "[Bob] ⚠ Здесь ломать и ставить блоки нельзя!");
        hasLines(out, "[server] Successfully found the block at 12,65,11.");
        // use would place Bob's stone on top, and 12 66 11 staying air shows that placing is
        // blocked too.
        hasLines(s.run("Bob use 12 65 11", "/testforblock 12 66 11 minecraft:air"),
                "[server] Successfully found the block at 12,66,11.");
        // Nor a bucket, nor trampling; a blast leaves the zone whole (farmland outside turns to dirt, stone breaks).
        out = s.run("Bob toss", "/give Bob minecraft:water_bucket", "Bob bucket 12 65 11", "/setblock 13 64 11 minecraft:farmland",
                "/setblock 20 64 11 minecraft:farmland", "Bob trample 13 64 11", "Bob trample 20 64 11", "/setblock 15 65 11 minecraft:stone",
                "explode 14 65 11 2", "/testforblock 12 66 11 minecraft:air", "/testforblock 13 64 11 minecraft:farmland",
                "/testforblock 20 64 11 minecraft:dirt", "/testforblock 12 65 11 minecraft:stone", "/testforblock 15 65 11 minecraft:air");
        // Expected: no water at 12,66,11, farmland kept inside at 13,64,11, dirt outside at
        // 20,64,11, zone stone kept at 12,65,11, and the stone outside blown away at 15,65,11.
        for (String at : new String[]{"12,66,11", "13,64,11", "20,64,11", "12,65,11", "15,65,11"})
            hasLines(out, "[server] Successfully found the block at " + at + ".");

        // The permit wand lets Carl break; held in Adventure it grants the edit capability, again after a re-login.
        s.run("/give Carl drararia:permit_wand", "/tp Carl 12 65 11");
        // Holding the permit wand, Carl breaks the block Bob could not.
        hasLines(s.run("Carl break 12 65 11", "/testforblock 12 65 11 minecraft:air"),
                "[server] Successfully found the block at 12,65,11.");
        // Sneak-using the wand is the binding action, which is admin-only.
        hasLines(s.run("Carl sneak on", "Carl use", "Carl sneak off"), "[Carl] Привязывать палочку к зоне может только админ");
        String grant = "[Carl] <- SPacketPlayerAbilities {invulnerable=false, flying=false, mayfly=false, instabuild=false, mayBuild=true}";
        // After the switch to Adventure, abilities with mayBuild=true arrive within the wait.
        hasLines(s.run("/gamemode adventure Carl", "wait 6"), grant);
        // The grant comes once; a further wait does not repeat it.
        assertFalse(s.run("wait 6").contains(grant));
        // A re-login makes it come again.
        hasLines(s.run("leave Carl", "join Carl", "wait 6"), grant);
        // Removes this zone from the shared server.
        s.run("Alice /zone remove " + id);
    }
}
