/*
 * Tests the per-player GLITCH item storage: how items get into it, through an admin panel action
 * or a template publish that overwrites a player's block, and how a glitch chest hands them back.
 * Each test starts its own server and stops it at the end, restarting midway where the storage
 * must survive a restart. Screens helpers click UI elements by their text. The results are checked
 * in chat replies, UI packet text, a player's inventory, and block states read straight from
 * loaded dimensions.
 */
package com.drararia.subworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.drararia.Screens;
import com.drararia.TestServer;
import com.drararia.util.PlayerUtil;

import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.DimensionManager;

/**
 * GLITCH storage (glitch.dat) and its retrieval through a glitch chest, whose shown kinds are
 * picked with the GLITCH SELECT stick.
 */
public class GlitchTest {

    @Test
    public void adminGiftTakenFromChestAfterRestart() throws Exception {
        TestServer s = TestServer.start("glitch");
        Screens ui = new Screens(s);
        s.join("Admin", "Bob");
        // The chest is placed at 5 64 5 and both players are teleported beside it so that their
        // use reaches it.
        s.run("/op Admin", "/give Admin drararia:glitch_select", "/setblock 5 64 5 drararia:glitch_chest",
                "/tp Admin 5 65 4", "/tp Bob 5 65 6");
        // Bob's storage is still empty, so the chest shows its reason text and an item count of 0.
        String empty = ui.run("Bob use 5 64 5");
        assertTrue(empty, empty.contains("text:\"Здесь твои пропавшие предметы: снесено правкой шаблона.")
                && empty.contains("{t:\"h\",text:\"Предметы\",right:\"0\"}"));

        // The stick opens the chest's settings instead of the chest.
        String select = ui.run("Admin use 5 64 5");
        assertTrue(select, select.contains("[Admin] <- PacketUi {close=false") && select.contains("title:\"GLITCH SELECT\""));
        // Sets the chest's from-admin option to 1; that reason later appears in the chest's text.
        ui.clickText("Admin", "от админа", "1");
        // The admin panel puts the held item (the stick) into Bob's storage.
        ui.run("Admin /world menu");
        ui.tab("Admin", "Админ-панель");
        // The value typed is the target player's name; an unknown name, as in the next call, gets
        // a not-found toast.
        String put = ui.clickText("Admin", "Положить в хранилище ГЛИТЧ", "Bob");
        assertTrue(put, put.contains("toast:\"Положено в хранилище ГЛИТЧ игрока Bob\""));
        String none = ui.clickText("Admin", "Положить в хранилище ГЛИТЧ", "Zed");
        assertTrue(none, none.contains("toast:\"Игрок Zed не найден.\""));

        // The restart checks that the stored item is kept across a server restart.
        s.stop();
        s.restart();
        s.run("join Bob");
        String list = s.run("/subworld glitch list Bob");
        assertTrue(list, list.contains("[server] [DraraRia] В хранилище ГЛИТЧ игрока Bob: 1 предметов."));
        String chest = ui.run("Bob use 5 64 5");
        assertTrue(chest, chest.contains("снесено правкой шаблона, от админа.")
                && chest.contains("item:{id:\"drararia:glitch_select\",Count:1b,Damage:0s},sel:0b,tip:[\"§dот админа §7(от Admin§7)\""));
        String taken = ui.clickText("Bob", "Забрать всё, что влезет");
        assertTrue(taken, taken.contains("toast:\"Забрано: 1\""));
        // The item taken lands in inventory slot 0, read from the player's main inventory list.
        assertEquals("drararia:glitch_select", PlayerUtil.online("Bob").field_71071_by.field_70462_a.get(0)
                .func_77973_b().getRegistryName().toString());
        String after = s.run("/subworld glitch list Bob");
        assertTrue(after, after.contains("[server] [DraraRia] В хранилище ГЛИТЧ игрока Bob: 0 предметов."));
        s.stop();
    }

    /**
     * A local world is copied from the published template; a block its player placed where a later
     * publish puts another goes to his GLITCH storage as "снесено правкой шаблона".
     */
    @Test
    public void templateEditMovesPlayersBlockToGlitch() throws Exception {
        TestServer s = TestServer.start("glitch-edit");
        Screens ui = new Screens(s);
        s.join("Admin", "Bob");
        s.run("/op Admin");
        // Sky is a normal-type subworld with local worlds, and it is enabled so that Bob can
        // enter.
        ui.createSubworld("Admin", "Sky", "normal", true);
        s.run("/subworld enable sky");
        // The template's dimension id is looked up so that setblock can target it.
        int tpl = SubworldRegistry.find("sky", "template").dim;
        // The first publish copies the stone at 3 70 3 into the local world Bob gets when he
        // enters.
        s.run("/setblock 3 70 3 minecraft:stone " + tpl, "/subworld publish sky", "Bob /world sky");
        // Bob's current dimension is his local copy.
        int mine = PlayerUtil.online("Bob").field_71093_bK;
        assertEquals("minecraft:stone", block(mine, 3, 70, 3));

        // Using stone on 5 69 5 places Bob's own block at y 70 above it.
        s.run("/give Bob minecraft:stone", "Bob use 5 69 5");
        assertEquals("minecraft:stone", block(mine, 5, 70, 5));
        // The template now puts glass where Bob's stone is; the next publish overwrites it, and
        // the wait lets the publish finish.
        s.run("/setblock 5 70 5 minecraft:glass " + tpl);
        String publish = s.run("/subworld publish sky", "wait 30");
        assertTrue(publish, publish.contains("[server] [DraraRia] Опубликована версия 2"));
        assertEquals("minecraft:glass", block(mine, 5, 70, 5));
        String list = s.run("/subworld glitch list Bob");
        assertTrue(list, list.contains("[server] [DraraRia] В хранилище ГЛИТЧ игрока Bob: 1 предметов."));
        // A chest placed in Bob's own world shows his storage: the stone, with the template-edit
        // reason.
        s.run("/setblock 5 64 5 drararia:glitch_chest " + mine, "/tp Bob 5 65 6 " + mine);
        String chest = ui.run("Bob use 5 64 5");
        assertTrue(chest, chest.contains("item:{id:\"minecraft:stone\",Count:1b,Damage:0s},sel:0b,tip:[\"§dснесено правкой шаблона"));
        s.stop();
    }

    /** The registry name of a block in a loaded dimension. */
    private static String block(int dim, int x, int y, int z) {
        // DimensionManager.getWorld gives null for a dimension that is not loaded, so the
        // dimension must be loaded here.
        return DimensionManager.getWorld(dim).func_180495_p(new BlockPos(x, y, z))
                .func_177230_c().getRegistryName().toString();
    }
}
