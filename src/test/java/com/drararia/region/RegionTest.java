/*
 * Checks trigger zones and portals on one shared server, where Alice is admin and Carol is made an
 * operator at start. Each region is made by the make helper, which uses a wand on two corners and
 * names the region in the prompt. The tests then configure the region by command or screen and
 * move players through it. One portal test changes a config value and puts it back in a finally
 * block, so later tests see the default.
 */
package com.drararia.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Trigger zones and portals made with the wands, /trigger and /portal, the region screen, black holes. */
public class RegionTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("region", "Alice", "Bob", "Carol", "Dave");
        ui = new Screens(server);
        ui.run("/op Carol");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** The admin marks the area with the wand and names it in the prompt; returns what the naming showed. */
    private static String make(String admin, String wand, String name, String a, String b) {
        // The first wand use sets corner one. The second use must echo corner two with the exact
        // coordinates given.
        ui.run("/give " + admin + " drararia:" + wand, admin + " use " + a);
        String second = ui.run(admin + " use " + b);
        assertTrue(second, second.contains("[" + admin + "] [DraraRia] Точка 2: " + b));
        ui.click(admin, "Название", name);
        return ui.click(admin, "Готово");
    }

    @Test
    public void triggerFiresOnEnterOnceUntilReset() {
        String made = make("Alice", "trigger_wand", "gate", "10 64 10", "14 66 14");
        // The size counts both ends of each side: 14 − 10 + 1 = 5 and 66 − 64 + 1 = 3, giving
        // 5×3×5.
        assertTrue(made, made.contains("[Alice] Готово: зона-триггер gate 10 64 10 → 14 66 14 (5×3×5) [настроить]"));
        assertTrue(made, made.contains("toast:\"Зона «gate» создана. Выбери, что она делает.\""));
        // Alice is moved out of the zone so that only Bob's entries fire it.
        ui.run("/tp Alice 50 64 50");

        assertTrue(ui.run("/trigger set gate message Hi %player%").contains("[server] [DraraRia] Готово: gate.message = Hi %player%"));
        // Mode values are matched as written, so Once is refused with the list of allowed modes.
        assertTrue(ui.run("/trigger set gate mode Once").contains("[server] [DraraRia] mode: enter, once или cooldown"));
        assertTrue(ui.run("/trigger set gate target nowhere").contains("[server] [DraraRia] нет мира/подмира «nowhere»"));
        // The info output shows the doubled slash stored as a single leading slash in the command.
        ui.run("/trigger set gate mode once", "/trigger cmd gate add //give %player% minecraft:diamond");
        String info = ui.run("/trigger info gate");
        assertTrue(info, info.contains("[server]  Срабатывает: один раз на игрока\n[server]  Сообщение: Hi %player%\n"
                + "[server]  Команда: /give %player% minecraft:diamond"));

        // Bob teleports into the zone, and the wait lets the zone check run. He then gets the
        // message with his name filled in, and a diamond.
        String in = ui.run("/tp Bob 12 65 12", "wait 6");
        assertTrue(in, in.contains("[Bob] Hi Bob\n") && in.contains("[server] Given [minecraft:diamond] * 1 to Bob"));
        ui.run("/tp Bob 20 64 20", "wait 6");
        // In once mode, leaving and coming back does not fire the zone again for Bob.
        assertFalse(ui.run("/tp Bob 12 65 12", "wait 6").contains("[Bob] Hi Bob"));
        // The reset clears Bob's record, one player in all, so his next entry fires the zone
        // again.
        assertTrue(ui.run("/trigger reset gate Bob").contains("[server] [DraraRia] Сброшено у игроков: 1"));
        ui.run("/tp Bob 20 64 20", "wait 6");
        assertTrue(ui.run("/tp Bob 12 65 12", "wait 6").contains("[Bob] Hi Bob"));
        String test = ui.run("/trigger test gate Bob");
        assertTrue(test, test.contains("[Bob] Hi Bob") && test.contains("[server] [DraraRia] Сработало для Bob"));

        // Hitting a block inside the zone shows the admin its info line.
        assertTrue(ui.run("Alice hit 11 64 11").contains("[Alice] Зона gate 10 64 10 → 14 66 14 (5×3×5) [настроить]"));
        assertTrue(ui.run("/trigger remove gate").contains("[server] [DraraRia] Удалено: gate"));
        assertTrue(ui.run("/trigger info gate").contains("[server] [DraraRia] Нет области gate (/trigger list)"));
    }

    @Test
    public void portalTakesToItsTargetAndShowsAsBlackHole() {
        make("Carol", "portal_wand", "hole", "0 64 20", "2 66 20");
        ui.click("Carol", "sel:Куда ведёт", "nether");
        // The changed region list goes out on the server's timer, within the wait of the same run.
        ui.server.timed = true;
        String style = ui.click("Carol", "sel:Вид портала", "blackhole", "wait 41");
        // The flag is turned off right away, so it holds only for this one click and its wait.
        ui.server.timed = false;
        assertTrue(style, style.contains("{label:\"Эффекты\""));
        assertTrue(style, style.contains("[Carol] <- PacketBlackHole {op=0, dim=0, holes=[com.drararia"));
        // Corners 0 64 20 and 2 66 20 span 3×3×1, one block thick along z.
        assertTrue(ui.run("/portal list").contains("[server]  hole overworld 0 64 20 → 2 66 20 (3×3×1) → nether"));

        assertTrue(ui.run("/portal test hole Dave").contains("[server] [DraraRia] Сработало для Dave"));
        // The test run must move Dave through the nether portal, so his field reads -1. The later
        // screen-teleport test expects 0 for Carol.
        assertEquals(-1, Screens.player("Dave").field_71093_bK);
        assertTrue(ui.run("Dave /portal list").contains("[Dave] You do not have permission to use this command."));
        assertTrue(ui.run("/portal menu hole").contains("[server] [DraraRia] Меню открывается только в игре."));
    }

    @Test
    public void teleportFromTheScreenDoesNotFireThePortal() {
        // Carol logs in again with no pause after teleports (the setting is read again within 5 s); the portal is
        // less than teleport_detect_blocks (32) from where she stands, so only the guard the teleport starts holds it.
        ui.run("/ecoadmin config set portals grace_seconds 0", "wait 110", "leave Carol", "join Carol", "Carol /login secret123");
        try {
            make("Carol", "portal_wand", "pc", "0 4 40", "2 6 40");
            ui.run("/portal set pc target nether", "/tp Carol 30 4 30", "wait 10", "Carol /portal menu pc");
            // Teleporting from the region screen must not set off pc, even though pc leads to the
            // nether. Her field staying 0 after the wait shows this.
            ui.click("Carol", "Телепорт к ней", "", "wait 20");
            assertEquals(0, Screens.player("Carol").field_71093_bK);
        } finally {
            // Restoring the default in finally keeps a failed assertion from leaving the grace at
            // 0 for later tests.
            ui.run("/ecoadmin config reset portals grace_seconds");
        }
    }

    @Test
    public void portalLinkedToAPortalShowsItInInfoAndList() {
        // pb is made first, so it already exists to be chosen as pa's destination.
        make("Carol", "portal_wand", "pb", "30 4 80", "32 6 80");
        make("Carol", "portal_wand", "pa", "20 4 80", "22 6 80");
        ui.run("Carol /portal menu pa");
        ui.click("Carol", "sel:Куда ведёт", "portal");
        ui.click("Carol", "sel:Портал назначения", "pb");
        String out = ui.run("/portal info pa", "/portal list");
        // A portal target shows as the destination portal's name in both info and list.
        assertTrue(out, out.contains("[server]  Ведёт в: к порталу «pb» (portal)\n"));
        assertTrue(out, out.contains("[server]  pa overworld 20 4 80 → 22 6 80 (3×3×1) → к порталу «pb»\n"));
    }
}
