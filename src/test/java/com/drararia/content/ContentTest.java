/*
 * Edits custom content in an admin buffer, applies it, and checks that players receive the
 * definitions and can use the cslot/citem slots. Block, item and fluid changes pile up in the
 * buffer until "Применить" sends them to everyone online, or until a restart applies them. Texture
 * and model uploads come from the client as PacketV2Action packets; they go into the same buffer
 * and are delivered on join after a restart.
 */
package com.drararia.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Custom content — the edit buffer, applying it to everyone, the cslot/citem slots, textures and models. */
public class ContentTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("content", "Alice", "Bob");
        ui = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void bufferAppliedToAllThenBlocksAndItemsWork() {
        ui.run("Alice /content");
        ui.click("Alice", "sel:Новый блок", "cube");
        // The block name keeps its "&6" colour code. The subtitle then warns that the buffer holds
        // unapplied changes.
        String named = ui.click("Alice", "fld:Название", "&6Gold Brick");
        assertTrue(named, named.contains("sub:\"§eЕсть изменения в буфере — «Буфер» → «Применить»\""));
        ui.click("Alice", "Предметы");
        ui.click("Alice", "+ Новый предмет");
        ui.click("Alice", "Текстом");
        ui.click("Alice", "Шаг", "msg used %player%");
        ui.click("Alice", "Готово");
        ui.click("Alice", "Буфер");
        // Applying sends every online player content_begin with a hash, then the definitions, then
        // content_end.
        String apply = ui.click("Alice", "Применить сейчас");
        assertTrue(apply, apply.contains("toast:\"Применено — игроки получат контент.\""));
        assertTrue(apply, apply.contains("[Bob] <- PacketV2 {type=content_begin, data={hash:\""));
        assertTrue(apply, apply.contains("defs:{blocks:[{slot:0,name:\"&6Gold Brick\",shape:\"cube\""));
        assertTrue(apply, apply.contains("[Bob] <- PacketV2 {type=content_end, data={}}"));

        // cslot_0 is the block defined in slot 0. Using it on 6 63 6 places it on top, at y 64.
        ui.run("/give Bob drararia:cslot_0 2", "Bob use 6 63 6");
        assertTrue(ui.run("/testforblock 6 64 6 drararia:cslot_0").contains("[server] Successfully found"));
        // Carol joins after the apply and still gets the definitions. citem_0 runs its text step
        // with %player% replaced by her name.
        String use = ui.run("join Carol", "Carol /register secret123 secret123", "/give Carol drararia:citem_0", "Carol use", "wait 2");
        assertTrue(use, use.contains("[Carol] used Carol"));
        assertTrue(use, use.contains("defs:{blocks:[{slot:0,name:\"&6Gold Brick\""));
    }

    @Test
    public void texturesAndModelsFromTheClientGoToTheBufferWhichRestartApplies() throws Exception {
        // The key "Ruby\sOre!" is stored under the normalised name ruby_ore, as the reply shows.
        String tex = ui.run("Alice send PacketV2Action type=px_save data={k:\"Ruby\\sOre!\",png:[B;1b,2b,3b]}");
        assertTrue(tex, tex.contains("[Alice] [DraraRia] Текстура «ruby_ore» сохранена в буфер."));
        // Bob is not an admin, so his upload gets no reply at all.
        TestServer.nothing(ui.run("Bob send PacketV2Action type=px_save data={k:\"x\",png:[B;1b]}"));

        StringBuilder gz = new StringBuilder("[B;");
        // Builds an SNBT byte-array literal of the gzipped model. A comma goes before each byte
        // except the first, because the builder is longer than "[B;" only once a byte has been
        // added.
        for (byte b : ContentPack.gzip("{\"elements\":[]}")) gz.append(gz.length() > 3 ? "," : "").append(b).append('b');
        // The whole model goes in one part: index 0 with last set.
        String model = ui.run("Alice send PacketV2Action type=model_part data={k:\"statue\",i:0,last:1b,b:" + gz + "]}");
        assertTrue(model, model.contains("[Alice] [DraraRia] Модель «statue» сохранена в буфер."));
        ui.run("Alice /content");
        ui.click("Alice", "Жидкости");
        ui.click("Alice", "+ Как лава");
        ui.run("Alice /content");
        // The buffer page counts the one texture and the one model saved above.
        assertTrue(ui.click("Alice", "Буфер").contains("текстур 1, моделей 1."));

        server.stop();
        // The restart applies the buffer. Alice's join brings the lava-like fluid in slot 12, the
        // texture and the model, and the buffer is empty afterwards.
        server.restart();
        String join = ui.run("join Alice");
        assertTrue(join, join.contains("fluids:[{slot:12,name:\"Жидкость\",color:16738816"));
        assertTrue(join, join.contains("[Alice] <- PacketV2 {type=content_tex, data={k:\"ruby_ore\",png:[B;1b,2b,3b]}}"));
        assertTrue(join, join.contains("[Alice] <- PacketV2 {type=content_model, data={k:\"statue\""));
        assertFalse(ui.run("Alice /content").contains("Есть изменения в буфере"));
        ui.run("join Bob");
    }
}
