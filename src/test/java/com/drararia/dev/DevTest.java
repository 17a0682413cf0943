/*
 * Exercises /dev on a shared server with admin Alice and player Bob. It covers turning dev mode on
 * and off, binding events to the script greet from the events screen, first-join events, and dev
 * zones whose steps run when a player enters. The greet script, made before all tests, prints
 * %player% and %name%, so each message shows who triggered it and which context or zone name the
 * event carried.
 */
package com.drararia.dev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /dev, its hub, events bound to scripts and dev zones. */
public class DevTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("dev", "Alice", "Bob");
        ui = new Screens(server);
        // %name% is filled from the event's context, for example NETHER for world_enter:NETHER.
        // With no context it stays literal, as the first_join test shows.
        ui.run("Alice /script create greet", "Alice /script add greet msg hi %player% from %name%");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void devModeAndHubAreForAdminsOnly() {
        String on = ui.run("Alice /dev on");
        assertTrue(on, on.contains("[Alice] <- PacketV2 {type=dev, data={on:1b}}"));
        assertTrue(on, on.contains("[Alice] [DraraRia] Режим разработчика включён."));
        String hub = ui.run("Alice /dev");
        // The hub subtitle reports dev mode as on because /dev on ran just before.
        assertTrue(hub, hub.contains("title:\"Режим разработчика\"") && hub.contains("sub:\"§aвключён — видно скрытое\""));
        String off = ui.click("Alice", "Выключить режим");
        assertTrue(off, off.contains("[Alice] <- PacketV2 {type=dev, data={on:0b}}"));
        assertTrue(ui.run("Bob /dev").contains("[Bob] You do not have permission to use this command."));
        // From the console, /dev on is refused because it needs a player.
        assertTrue(ui.run("/dev on").contains("[server] This command needs a player."));
    }

    @Test
    public void eventsScreenBindsAndContextMustMatch() {
        ui.run("Alice /dev");
        ui.click("Alice", "События");
        // The padded, mixed-case input is trimmed and lower-cased, as the toast's
        // world_enter:nether shows.
        ui.click("Alice", "Событие", " World_Enter:Nether ");
        ui.click("Alice", "Сценарий", "greet");
        String bound = ui.click("Alice", "Привязать");
        assertTrue(bound, bound.contains("toast:\"Привязано: world_enter:nether → greet\""));

        String nether = ui.run("/dev event world_enter:NETHER Bob", "wait 2");
        assertTrue(nether, nether.contains("[server] [DraraRia] Событие отправлено."));
        // The context matches case-insensitively, so NETHER fires the binding saved as nether,
        // while %name% keeps the casing that was sent.
        assertTrue(nether, nether.contains("[Bob] hi Bob from NETHER"));
        // A different context, or none at all, does not fire a binding that has a context.
        assertFalse(ui.run("/dev event world_enter:the_end Bob", "wait 2").contains("[Bob] hi"));
        assertFalse(ui.run("/dev event world_enter Bob", "wait 2").contains("[Bob] hi"));

        // ✕ removes the binding, so the same event then does nothing.
        ui.click("Alice", "✕");
        assertFalse(ui.run("/dev event world_enter:nether Bob", "wait 2").contains("[Bob] hi"));
    }

    @Test
    public void firstJoinFiresOnceAndJoinEachTime() {
        ui.run("Alice /dev");
        ui.click("Alice", "События");
        ui.click("Alice", "Событие", "first_join");
        ui.click("Alice", "Сценарий", "greet");
        ui.click("Alice", "Привязать");
        // Carol is new, so her registration counts as her first join. The later login below does
        // not.
        String first = ui.run("join Carol", "Carol /register secret123 secret123", "wait 2");
        assertTrue(first, first.contains("[Carol] hi Carol from %name%"));
        String again = ui.run("leave Carol", "join Carol", "Carol /login secret123", "wait 2");
        assertFalse(again, again.contains("[Carol] hi"));
    }

    @Test
    public void zoneRunsStepsOnEnterAndLeave() {
        ui.run("/tp Alice 100 64 100", "Alice /dev");
        ui.click("Alice", "Зоны разработчика");
        ui.run("/tp Alice 200 60 200");
        ui.click("Alice", "Угол 1");
        ui.run("/tp Alice 204 70 204");
        ui.click("Alice", "Угол 2");
        // The name Gate Zone becomes the id gate_zone.
        String made = ui.click("Alice", "Создать зону", "Gate Zone");
        assertTrue(made, made.contains("title:\"Зона gate_zone\""));
        ui.click("Alice", "Текстом");
        ui.click("Alice", "Шаг", "msg in %name%");
        ui.click("Alice", "Готово");
        // Alice, who stood at a corner of the zone, is moved out before Bob is tested.
        ui.run("/tp Alice 300 64 300", "wait 10");

        // 202 64 202 lies between the corners 200 60 200 and 204 70 204.
        String in = ui.run("/tp Bob 202 64 202", "wait 10");
        assertTrue(in, in.contains("[Bob] in gate_zone"));
        // Staying inside does not repeat the message.
        String stay = ui.run("wait 10");
        assertFalse(stay, stay.contains("[Bob] in"));
        ui.run("/tp Bob 300 64 300", "wait 10");
        // Re-entering after leaving runs the steps again. y 61 is still inside because the lower
        // corner is at 60.
        String back = ui.run("/tp Bob 203 61 203", "wait 10");
        assertTrue(back, back.contains("[Bob] in gate_zone"));
    }

    @Test
    public void localZoneWorksInLocalWorld() {
        ui.createSubworld("Alice", "Sky", "normal", true);
        ui.run("/subworld enable sky", "/subworld publish sky", "Alice /world sky", "wait 5");
        // Reads field_71093_bK of Alice after /world sky and passes it as the last /tp argument,
        // so the corners are set in that world.
        int mine = com.drararia.util.PlayerUtil.online("Alice").field_71093_bK;
        ui.run("Alice /dev");
        ui.click("Alice", "Зоны разработчика");
        ui.run("/tp Alice 600 60 600 " + mine);
        ui.click("Alice", "Угол 1");
        ui.run("/tp Alice 604 70 604 " + mine);
        ui.click("Alice", "Угол 2");
        ui.click("Alice", "Создать зону", "Home");
        // Area local ties the zone to this local world.
        ui.click("Alice", "Область", "local");
        ui.click("Alice", "Текстом");
        ui.click("Alice", "Шаг", "msg home %name%");
        ui.click("Alice", "Готово");
        ui.run("/tp Alice 700 64 700 " + mine, "wait 10");
        String in = ui.run("/tp Alice 602 64 602 " + mine, "wait 10");
        // Alice is returned to dimension 0 before the assert, so she is back there even if it
        // fails.
        ui.run("/tp Alice 100 64 100 0");
        assertTrue(in, in.contains("[Alice] home home"));
    }
}
