/*
 * Runs the build tools on one server that both tests share; it is started once with Alice and Bob
 * and stopped after the class. The first test takes one selection through fill, saving, undo,
 * placing and generation, and its steps build on each other: the saved plinth is placed after the
 * fill has been undone. The second test checks that a top layer and a full-density sprinkle touch
 * one block per column.
 */
package com.drararia.build;

import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /build, the build axe's selection, filling with undo, structures saved and placed, and generation from them. */
public class BuildTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("build", "Alice", "Bob");
        ui = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void axeSelectsFillUndoAndStructure() {
        // Nobody has built anything yet, so undo has nothing to revert.
        assertTrue(ui.run("Alice /build undo").contains("[Alice] Отменять нечего."));
        assertTrue(ui.run("Bob /build").contains("[Bob] You do not have permission to use this command."));
        ui.run("Alice /build wand");
        assertTrue(ui.run("Alice hit 20 64 20").contains("[Alice] Точка 1: 20 64 20"));
        // Hitting sets point 1 and using sets point 2. Sizes count both ends, so 20..22 × 64..65 ×
        // 20..21 is 3×2×2, which is the 12 blocks filled below.
        assertTrue(ui.run("Alice use 22 65 21").contains("[Alice] Точка 2: 22 65 21 · 20 64 20 → 22 65 21 (3×2×2)"));

        String open = ui.run("Alice /build");
        assertTrue(open, open.contains("sub:\"§720 64 20 → 22 65 21 (3×2×2) §8· 12 бл.\""));
        ui.click("Alice", "Блоки");
        ui.click("Alice", "fld:Блок", "minecraft:stone");
        String fill = ui.click("Alice", "Заполнить", "", "wait 3");
        assertTrue(fill, fill.contains("[Alice] Заполнение: готово, блоков 12"));
        assertTrue(ui.run("/testforblock 22 65 21 minecraft:stone").contains("[server] Successfully found the block at 22,65,21."));

        ui.click("Alice", "Структуры");
        ui.click("Alice", "fld:Имя", "plinth");
        assertTrue(ui.click("Alice", "Сохранить").contains("toast:\"Сохранено: plinth\""));
        assertTrue(new File(server.dir, "world/drararia/structures/plinth.nbt").isFile());
        // A blank name skips a numbered default that is already taken.
        int taken = BuildManager.library().size() + 2;
        ui.click("Alice", "fld:Имя", "структура_" + taken);
        ui.click("Alice", "Сохранить");
        String auto = ui.click("Alice", "Сохранить");
        assertTrue(auto, auto.contains("toast:\"Сохранено: структура_" + (taken + 1) + "\""));

        // Undo reverts the fill, so the corner at 20 64 20 is air again.
        String undo = ui.run("Alice /build undo", "wait 3");
        assertTrue(undo, undo.contains("[Alice] Отмена: Заполнение: готово, блоков 12"));
        assertTrue(ui.run("/testforblock 20 64 20 minecraft:air").contains("[server] Successfully found"));

        ui.run("/tp Alice 40 70 40");
        // Alice stands at 40 70 40, so the stone at 42 71 41 is offset 2, 1, 1, the same as 22 65
        // 21 from 20 64 20.
        String placed = ui.click("Alice", "row:plinth");
        placed = ui.click("Alice", "Поставить здесь", "", "wait 3");
        assertTrue(placed, placed.contains("[Alice] Структура plinth: готово, блоков 12"));
        assertTrue(ui.run("/testforblock 42 71 41 minecraft:stone").contains("[server] Successfully found"));

        ui.run("/tp Alice 100 64 100");
        ui.click("Alice", "Генерация");
        ui.click("Alice", "sel:Стартовая структура", "комната");
        String gen = ui.click("Alice", "Сгенерировать", "", "wait 10");
        // The number of pieces is not asserted, only that the toast and the finish line appear.
        assertTrue(gen, gen.contains("toast:\"Кусков: ") && gen.contains(" кусков: готово, блоков "));

        // Terrain and sprinkle with their default blocks (grass over dirt; tall grass and flowers).
        ui.click("Alice", "sel:Что сгенерировать", "terrain");
        String terrain = ui.click("Alice", "Сделать рельеф", "", "wait 10");
        assertTrue(terrain, terrain.contains("[Alice] Рельеф: готово, блоков "));
        ui.click("Alice", "sel:Что сгенерировать", "sprinkle");
        String sprinkle = ui.click("Alice", "Рассыпать", "", "wait 10");
        assertTrue(sprinkle, sprinkle.contains("[Alice] Россыпь: готово, блоков "));
    }

    @Test
    public void overlayAndSprinkleCoverOneLayer() {
        // Carol, so that Alice's undo history stays as the other test expects.
        server.join("Carol");
        // Carol's selection from 60 64 60 to 62 64 62 is a single 3×3 layer, filled with stone.
        ui.run("/op Carol", "Carol /build wand", "Carol hit 60 64 60", "Carol use 62 64 62", "Carol /build");
        ui.click("Carol", "Блоки");
        ui.click("Carol", "fld:Блок", "minecraft:stone");
        ui.click("Carol", "Заполнить", "", "wait 3");
        // Moving point 2 up to 62 68 62 makes the selection reach five blocks high over the stone.
        ui.run("Carol use 62 68 62", "Carol /build");
        ui.click("Carol", "Блоки");
        ui.click("Carol", "fld:Блок", "minecraft:cobblestone");
        String layer = ui.click("Carol", "Слой сверху", "", "wait 3");
        // The top layer is one block for each column of the 3×3 footprint, which is 9.
        assertTrue(layer, layer.contains("[Carol] Слой сверху: готово, блоков 9"));
        ui.run("Carol /build undo", "wait 3");
        ui.click("Carol", "Генерация");
        ui.click("Carol", "sel:Что сгенерировать", "sprinkle");
        ui.click("Carol", "fld:Что сыпать", "minecraft:cobblestone");
        ui.click("Carol", "Плотность", "100");
        String sprinkle = ui.click("Carol", "Рассыпать", "", "wait 3");
        // After the undo removed the cobblestone, density 100 also places 9 blocks, one per
        // column.
        assertTrue(sprinkle, sprinkle.contains("[Carol] Россыпь: готово, блоков 9"));
    }
}
