package com.drararia.electric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Electric blocks from the kit, joined by wire: a solar panel in daylight lights a lamp and opens a door. */
public class ElectricTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("electric", "Alice");
        ui = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void wiredSolarPanelPowersLamp() {
        ui.run("Alice /dev");
        // The kit fills Alice's inventory with the electric blocks used below.
        ui.click("Alice", "Набор");
        // Hotbar slot 0 holds the solar panel, inventory slot 12 the lamps and 16 the wire.
        ui.run("Alice use 0 63 5", "Alice click 12 0 swap", "Alice use 3 63 5", "Alice click 16 0 swap");
        assertTrue(ui.run("Alice use 0 64 5").contains("[Alice] Откуда: Солнечная панель — теперь ПКМ по приёмнику"));
        assertTrue(ui.run("Alice use 3 64 5").contains("[Alice] Соединено: Солнечная панель → Лампа"));
        // The wait lets power flow before the lamp's screen is opened with an empty hand.
        String lamp = ui.run("wait 10", "Alice click 16 0 swap", "Alice use 3 64 5");
        assertTrue(lamp, lamp.contains("title:\"⚡ Лампа\"") && lamp.contains("{t:\"note\",text:\"Работает\",color:2}"));
        World world = Screens.player("Alice").field_70170_p;
        // Full block light at the lamp: it is powered.
        assertEquals(15, world.func_175642_b(EnumSkyBlock.BLOCK, new BlockPos(3, 64, 5)));

        // A door actuator (slot 13) wired to the same panel opens the door beside it.
        ui.run("Alice click 13 0 swap", "Alice use -3 63 5", "Alice click 16 0 swap", "/setblock -4 64 5 minecraft:wooden_door");
        // The wire is used on the panel first, then on the actuator; the wait lets the door react.
        String door = ui.run("Alice use 0 64 5", "Alice use -3 64 5", "wait 30");
        assertTrue(door, door.contains("[Alice] Соединено: Солнечная панель → Привод двери"));
        IBlockState open = world.func_180495_p(new BlockPos(-4, 64, 5));
        assertEquals(4, open.func_177230_c().func_176201_c(open)); // the lower half's open bit
    }
}
