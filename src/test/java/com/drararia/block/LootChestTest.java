/*
 * Tests the loot chest on one server that the class's tests share; it is started once with three
 * players and stopped after the last test. A player fills the template through the chest's screen,
 * each other player then takes from a 27-slot copy, and a second visit is refused.
 */
package com.drararia.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import net.minecraft.item.ItemStack;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The loot chest — admins set the template, every player gets their own copy once. */
public class LootChestTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("lootchest", "Alice", "Bob", "Carol");
        ui = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Adds up the counts of the non-empty stacks whose registry name is minecraft:diamond in the
     * player's inventory list that the loop reads.
     */
    private static int diamonds(String player) {
        int n = 0;
        for (ItemStack s : Screens.player(player).field_71071_by.field_70462_a) {
            if (!s.func_190926_b() && "minecraft:diamond".equals(s.func_77973_b().getRegistryName().toString())) {
                n += s.func_190916_E();
            }
        }
        return n;
    }

    @Test
    public void eachPlayerLootsTheTemplateOnce() {
        ui.run("/setblock 10 64 10 drararia:loot_chest");
        assertTrue(ui.run("Alice use 10 64 10").contains("title:\"Сундук добычи\""));
        ui.click("Alice", "Название", "Treasure");
        ui.run("/give Alice minecraft:diamond 5");
        // The template window has 36 slots, so the player's own inventory comes after them in the
        // window.
        assertTrue(ui.click("Alice", "Изменить образец").contains("windowTitle=Образец добычи, slotCount=36"));
        // The template is the top 36 slots; the player's hotbar starts at 36 + 27.
        ui.run("Alice click 63", "Alice click 0", "Alice close");

        // Bob's copy is titled with the name set on the chest and has 27 slots.
        assertTrue(ui.run("Bob use 10 64 10").contains("[Bob] <- SPacketOpenWindow {windowId=101, inventoryType=minecraft:container, windowTitle=Treasure, slotCount=27}"));
        ui.run("Bob click 0 0 quick_move", "Bob close");
        // Bob receives all 5 diamonds that Alice placed in slot 0.
        assertEquals(5, diamonds("Bob"));
        assertTrue(ui.run("Bob use 10 64 10").contains("[Bob] Ты уже забрал эту добычу."));
        ui.run("Bob close", "Carol use 10 64 10", "Carol click 0 0 quick_move", "Carol close");
        assertEquals(5, diamonds("Carol"));
        // Alice moved her 5 diamonds into the template, and the others took from their own copies,
        // so she ends with none.
        assertEquals(0, diamonds("Alice"));
    }
}
