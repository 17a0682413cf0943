package com.drararia.subworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drararia.Screens;
import com.drararia.TestServer;
import com.drararia.extra.ExtraConfig;
import com.drararia.util.PlayerUtil;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.GameType;

/** Subworld rules on enter, leave and login; the instance barrier; the abyss. */
public class SubworldRulesTest {

    private static TestServer s;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        s = TestServer.start("rules");
        // A hit lands right after a login or teleport (the config file, which the mod rereads, says so too).
        ExtraConfig.arrivalProtectSeconds = 0;
        s.run("/ecoadmin config set worlds arrival_protect_seconds 0");
        s.join("Admin", "Bob", "Carol");
        s.run("/op Admin");
        ui = new Screens(s);
        ui.createSubworld("Admin", "Islands", "void", false);
        ui.run("Admin /world menu");
        ui.tab("Admin", "Создать подмир");
        ui.clickText("Admin", "Название", "Sky");
        ui.clickText("Admin", "Свой мир у каждой команды", "1");
        // With a barrier radius of 20, the player moved to x 200 must end up at x below 20.
        ui.clickText("Admin", "Барьер: начальный радиус", "20");
        ui.clickText("Admin", "Создать подмир");
        s.run("/subworld enable sky");
    }

    @AfterClass
    public static void stop() throws Exception {
        s.run("/ecoadmin config set worlds arrival_protect_seconds 5");
        ExtraConfig.arrivalProtectSeconds = 5;
        s.stop();
    }

    private static EntityPlayerMP player(String name) {
        return PlayerUtil.online(name);
    }

    /** Game mode, welcome and a starter kit given once; the old game mode comes back outside. */
    @Test
    public void rulesOnEnterAndLeave() {
        s.run("/give Admin minecraft:diamond 5");
        ui.run("Admin /subworld menu islands");
        ui.tab("Admin", "Правила");
        ui.clickText("Admin", "Режим игры", "adventure");
        ui.clickText("Admin", "Приветствие на экране", "Hello|There");
        // The hotbar becomes the kit, including the 5 diamonds Admin was just given.
        ui.clickText("Admin", "Взять из хотбара");

        String enter = s.run("Carol /world islands");
        // "Hello|There" is split at the bar into two texts, which arrive There first.
        assertTrue(enter, enter.contains("[Carol] There\n[Carol] Hello\n"));
        assertEquals(GameType.ADVENTURE, player("Carol").field_71134_c.func_73081_b());
        assertEquals(5, player("Carol").field_71071_by.field_70462_a.get(0).func_190916_E());
        s.run("Carol /world leave");
        assertEquals(GameType.SURVIVAL, player("Carol").field_71134_c.func_73081_b());
        s.run("Carol /world islands");
        // Still 5 after entering again: the kit is not given twice.
        assertEquals(5, player("Carol").field_71071_by.field_70462_a.get(0).func_190916_E());

        // Changed while she is away: her mode follows the world when she logs in again.
        s.run("leave Carol");
        // The mode changes while Carol is offline; it takes effect when she logs in.
        ui.clickText("Admin", "Режим игры", "creative");
        s.run("join Carol");
        assertEquals(GameType.CREATIVE, player("Carol").field_71134_c.func_73081_b());
    }

    /** In a subworld with PvP and fall damage off, a hit or a fall there hurts nobody; outside the hit lands. */
    @Test
    public void pvpAndFallDamageOff() {
        ui.createSubworld("Admin", "Duel", "void", false);
        ui.run("Admin /subworld menu duel");
        ui.tab("Admin", "Правила");
        ui.clickText("Admin", "PvP", "0");
        ui.tab("Admin", "Доп. правила");
        ui.clickText("Admin", "Без урона от падения", "1");
        // Both the hit and the fall happen inside Duel, and neither may send a health update.
        String in = s.run("Admin /world duel", "Bob /world duel", "Bob attack Admin", "Admin fall 10");
        assertFalse(in, in.contains("SPacketUpdateHealth"));
        // Outside Duel the same hit lands, taking Admin from 20 to 19.0.
        assertTrue(s.run("Admin /world leave", "Bob attack Admin").contains("[Admin] <- SPacketUpdateHealth {health=19.0"));
        s.run("Bob /world leave");
    }

    /** A player put out of a team is evicted from its local world when he logs in. */
    @Test
    public void nonMemberEvictedOnLogin() {
        s.run("Bob /world sky", "Bob /world add Admin", "Admin /world accept");
        s.run("Bob /world add Carol", "Carol /world accept", "Carol /world sky", "leave Carol",
                "Bob /world kick Carol", "join Carol");
        // The check runs a little after login, so the eviction message needs the wait.
        String out = s.run("wait 25");
        assertTrue(out, out.contains("[Carol] [DraraRia] Ты больше не участник этого локального мира."));
        // Carol ends up outside every subworld dimension.
        assertFalse(SubworldRegistry.isOurs(player("Carol").field_71093_bK));
    }

    /** A local world's barrier puts a player who went past it back inside. */
    @Test
    public void instanceBarrierHolds() {
        s.run("Bob /world sky");
        int dim = player("Bob").field_71093_bK;
        String out = s.run("/tp Bob 200 80 200 " + dim, "wait 25");
        assertTrue(out, out.contains("[Bob] За барьер локального мира нельзя."));
        assertTrue(player("Bob").field_70165_t < 20);
    }

    /** Falling below the abyss returns the player to spawn with the error screen; OK re-arms it. */
    @Test
    public void abyssReturnsToSpawn() {
        ui.run("Admin /subworld menu islands");
        ui.tab("Admin", "ГЛИТЧ-бездна");
        ui.clickText("Admin", "ГЛИТЧ-бездна включена", "1");
        s.run("Bob /world islands");
        int dim = player("Bob").field_71093_bK;
        // Dropping below the abyss, not a slow fall, triggers the return to spawn.
        String fall = s.run("/tp Bob 0 -30 0 " + dim, "wait 2");
        assertTrue(fall, fall.contains("[Bob] <- PacketGlitchFx {kind=0, x=0.0, y=-8.0, z=0.0, distort=true, self=true"));
        assertTrue(fall, fall.contains("[Bob] <- PacketSubworldClient {action=1, data={wait:1b,fade:3,effect:8,"
                + "shader:1b,overlay:1b,texts:[{lang:\"ru_ru\",title:\"ENGINE ERROR\""));
        assertTrue(player("Bob").field_70163_u > 0);
        // Until OK (or 1.5 s) a second fall does not fire; after OK it does.
        assertFalse(s.run("/tp Bob 0 -30 0 " + dim, "wait 2").contains("PacketSubworldClient"));
        // Moving Bob up first and then sending OK (action 1) re-arms the abyss for the next fall.
        s.run("/tp Bob 0 80 0 " + dim, "Bob send PacketSubworldAction action=1", "wait 1");
        assertTrue(s.run("/tp Bob 0 -30 0 " + dim, "wait 2").contains("[Bob] <- PacketSubworldClient {action=1"));
    }
}
