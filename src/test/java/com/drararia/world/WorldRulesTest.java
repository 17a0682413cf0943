package com.drararia.world;

import static com.drararia.TestServer.has;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;
import com.drararia.util.PlayerUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** World rules set in the main-world screen: flight, effects, build lock, spawn protection, keepInventory. */
public class WorldRulesTest {

    private static TestServer s;
    private static int win;
    /**
     * Revision of the next action; line() counts it up, so each action carries a new one.
     */
    private static int rev;

    @BeforeClass
    public static void up() throws Exception {
        s = TestServer.startWithAdmin("worldrules", "Alice", "Bob");
        String out = s.run("Alice /world menu");
        int menu = Screens.window(out, "Alice");
        // Element 17 of the menu opens the overworld screen.
        out = s.run("Alice send PacketUiAction window=" + menu + " revision=1 id=17");
        assertTrue(out, out.contains("title:\"Мир: overworld\""));
        win = Screens.window(out, "Alice");
        // The world screen is a new window, so its revisions count from 1 again.
        rev = 1;
    }

    @AfterClass
    public static void down() throws Exception {
        s.stop();
    }

    /** Clicks element id of the world screen (value for toggles, selects and fields). */
    private static String click(int id, String value) {
        return s.run(line(id, value));
    }

    /**
     * Builds the action without running it, so it can share one run with a wait or a query.
     */
    private static String line(int id, String value) {
        return "Alice send PacketUiAction window=" + win + " revision=" + rev++ + " id=" + id + " value=" + value;
    }

    @Test
    public void extras() {
        // Element 4 shows the flight toggle, id 11, off and enabled.
        has(click(4, ""), "{t:\"tog\",label:\"Полёт для всех\",desc:\"Можно летать, как в творческом. При выходе из мира полёт пропадает\",val:0b,dis:0b,id:\"11\"}");
        // The rules apply on the server's timer: each click runs with its wait, so nothing falls between two runs.
        click(17, "minecraft:speed");
        String out = s.run(line(11, "1"), "wait 101");
        has(out, "[Bob] <- SPacketPlayerAbilities {invulnerable=false, flying=false, mayfly=true, instabuild=false, mayBuild=true}\n");
        has(out, "[Bob] <- SPacketEntityEffect {effect.speed x 1, Duration: 300}\n");
        has(s.run(line(11, "0"), "wait 21"), "[Bob] <- SPacketPlayerAbilities {invulnerable=false, flying=false, mayfly=false, instabuild=false, mayBuild=true}\n");

        click(14, "1");
        // Bob may not break under the build lock, so the stone stays.
        out = s.run("/setblock 40 64 40 minecraft:stone", "Bob break 40 64 40", "/testforblock 40 64 40 minecraft:stone");
        has(out, "[Bob] В этом мире строят только админы.\n");
        has(out, "[server] Successfully found the block at 40,64,40.\n");
        PlayerUtil.online("Bob").field_71071_by.func_174888_l();
        // Nor may he empty a bucket: the block above stays air.
        has(s.run("/give Bob minecraft:water_bucket", "Bob bucket 40 64 40", "/testforblock 40 65 40 minecraft:air"),
                "[server] Successfully found the block at 40,65,40.\n");
        has(s.run("Alice break 40 64 40", "/testforblock 40 64 40 minecraft:air"), "[server] Successfully found the block at 40,64,40.\n");
        // Every rule is turned back off, because all tests share one server and one world screen.
        click(14, "0");

        // Spawn protection (radius 10 around 0,0): refused inside, allowed outside.
        click(15, "10");
        out = s.run("/setblock 5 64 5 minecraft:stone", "/setblock 40 64 40 minecraft:stone", "wait 61",
                "Bob break 5 64 5", "Bob break 40 64 40", "/testforblock 5 64 5 minecraft:stone", "/testforblock 40 64 40 minecraft:air");
        has(out, "[Bob] Здесь защита спавна (10 блоков).\n");
        has(out, "[server] Successfully found the block at 5,64,5.\n");
        // 40,40 lies outside radius 10, so Bob's break goes through there.
        has(out, "[server] Successfully found the block at 40,64,40.\n");
        click(15, "0");

        // No tossing: Bob's stack comes back with the notice.
        click(16, "1");
        has(s.run("/give Bob minecraft:stone 1", "Bob toss"), "[Bob] В этом мире нельзя выбрасывать предметы.\n");
        click(16, "0");
    }

    @Test
    public void mobFilter() {
        click(3, "");
        // Each filter is sent in the same run as the spawn query, so the answer shows that filter.
        has(s.run(line(13, "peaceful"), "spawns 0 64 0"), "[server] spawns monster: none\n[server] spawns creature: pig, cow, sheep, chicken\n");
        has(s.run(line(13, "none"), "spawns 0 64 0"), "[server] spawns monster: none\n[server] spawns creature: none\n");
        has(s.run(line(13, "all"), "spawns 0 64 0"), "[server] spawns monster: zombie, skeleton, creeper, spider\n");
    }

    @Test
    public void keepInventory() {
        // The world says "items drop" although the game rule keeps them: the mod drops them itself.
        s.run("/gamerule keepInventory true");
        has(click(3, ""), "{t:\"sel\",label:\"Сохранение инвентаря\",desc:\"Что с вещами и опытом при смерти в этом мире\",val:\"\"");
        click(12, "off");
        // Using 50 63 50 puts stone at 50 64 50 only if Bob still holds it, so air shows the stack
        // was dropped.
        has(s.run("/give Bob minecraft:stone 2", "Bob die", "Bob respawn", "Bob use 50 63 50", "/testforblock 50 64 50 minecraft:air"),
                "[server] Successfully found the block at 50,64,50.\n");
        // Back to the game rule: the items stay.
        click(12, "");
        // A fresh column, so the earlier block cannot pass this check.
        has(s.run("/give Bob minecraft:stone 2", "Bob die", "Bob respawn", "Bob use 52 63 50", "/testforblock 52 64 50 minecraft:stone"),
                "[server] Successfully found the block at 52,64,50.\n");
        // The world keeps them although the game rule does not: items and XP come back on respawn.
        s.run("/gamerule keepInventory false");
        click(12, "on");
        String back = s.run("/give Bob minecraft:stone 2", "/xp 5L Bob", "Bob die", "Bob respawn", "Bob use 54 63 50",
                "/testforblock 54 64 50 minecraft:stone");
        // Level 5 comes back after death.
        has(back, "[Bob] <- SPacketSetExperience {experienceBar=0.0, totalExperience=0, level=5}\n");
        has(back, "[server] Successfully found the block at 54,64,50.\n");
        click(12, "");
    }
}
