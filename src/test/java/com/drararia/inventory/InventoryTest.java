/*
 * Checks per-world-group inventories: a config switch turns them on, a group "hell" is mapped to
 * the nether, and /ecoadmin inventories reports the state. Bob moves between dimensions by /tp
 * with a dimension argument. Placing a block with "use" shows which group's items he holds, and
 * /testforblock checks the result. down switches the feature off again before stopping the server.
 */
package com.drararia.inventory;

import static com.drararia.TestServer.has;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Separate inventories per world group, switched on by config, and /ecoadmin inventories. */
public class InventoryTest {

    private static TestServer s;

    @BeforeClass
    public static void up() throws Exception {
        s = TestServer.start("inventory");
        // Bob is the only player; every inventory switch below is his.
        s.join("Bob");
    }

    @AfterClass
    public static void down() throws Exception {
        s.run("/ecoadmin config set inventories enabled false");
        s.stop();
    }

    @Test
    public void groupsKeepTheirOwnItems() {
        s.run("/ecoadmin config set inventories enabled true");
        has(s.run("/ecoadmin config set inventories groups hell: nether"), "[server] [DraraRia] Готово: inventories.groups = hell: nether\n");
        String out = s.run("/ecoadmin inventories");
        has(out, "[server] [DraraRia] === Раздельные инвентари: включены ===\n");
        has(out, "[server]  hell: nether\n");

        // Stone stays behind in the overworld (group default); the nether starts empty.
        s.run("/give Bob minecraft:stone 3");
        // The last /tp argument selects the dimension, and entering the nether swaps in the hell
        // group.
        has(s.run("/tp Bob 0 64 0 -1"), "[Bob] Инвентарь группы миров hell\n");
        has(s.run("/ecoadmin inventories Bob"), "[server]  Bob: сейчас у игрока вещи группы hell, сохранены: default\n");
        // Hell starts empty, so using the ground places nothing and air is found above it.
        has(s.run("Bob use 10 63 10", "/testforblock 10 64 10 minecraft:air -1"), "[server] Successfully found the block at 10,64,10.\n");
        s.run("/give Bob minecraft:cobblestone 1");
        has(s.run("/tp Bob 0 64 0 0"), "[Bob] Инвентарь группы миров default\n");
        // Back in default, the stone returns and gets placed.
        has(s.run("Bob use 10 63 10", "/testforblock 10 64 10 minecraft:stone"), "[server] Successfully found the block at 10,64,10.\n");
        s.run("/tp Bob 0 64 0 -1");
        // The cobblestone given in the nether stayed with the hell group.
        has(s.run("Bob use 12 63 10", "/testforblock 12 64 10 minecraft:cobblestone -1"), "[server] Successfully found the block at 12,64,10.\n");
        has(s.run("/ecoadmin inventories Bob"), "[server]  Bob: сейчас у игрока вещи группы hell, сохранены: default, hell\n");
        has(s.run("/ecoadmin inventories Nobody"), "[server] [DraraRia] Игрок Nobody не найден.\n");

        // Stone held on the cursor of an open workbench stays with the default group, not dropped in the nether.
        s.run("/tp Bob 0 64 0 0", "/setblock 3 64 3 minecraft:crafting_table", "Bob use 3 64 3", "Bob click 37");
        // Switching to hell and back must keep the cursor stone in default; the next line places
        // it to prove that.
        s.run("/tp Bob 0 64 0 -1", "/tp Bob 0 64 0 0");
        has(s.run("Bob use 14 63 10", "/testforblock 14 64 10 minecraft:stone"), "[server] Successfully found the block at 14,64,10.\n");
    }
}
