/*
 * Checks cameras, custom windows and item displays on one shared server, with Alice as admin and
 * Bob as a player. Each test opens a screen with its command, presses controls through the Screens
 * helper and reads the PacketV2 messages sent to each player. The cases are a timed camera view
 * that ends by itself, a window from a template whose button closes it, a conditional input, and a
 * display that follows Alice across dimensions.
 */
package com.drararia.scene;

import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /camera, /gui and /displays. */
public class Beta4Test {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("beta4", "Alice", "Bob");
        ui = new Screens(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void cameraViewForSecondsThenOff() {
        ui.run("Alice /camera");
        assertTrue(ui.click("Alice", "Камера здесь").contains("title:\"🎥 cam_1\""));
        assertTrue(ui.run("Alice /camera view nope").contains("[Alice] Нет камеры «nope»."));
        // The seconds argument must be a number, so x is refused.
        assertTrue(ui.run("Alice /camera view cam_1 Bob x").contains("[Alice] Секунды — число."));
        String view = ui.run("Alice /camera view cam_1 Bob 1");
        assertTrue(view, view.contains("[Bob] <- PacketV2 {type=camview, data={id:\"cam_1\""));
        assertTrue(view, view.contains("[Alice] На камеру «cam_1»: 1"));
        // A view of 1 second ends within a wait of 25, and camview_off is sent to Bob.
        assertTrue(ui.run("wait 25").contains("[Bob] <- PacketV2 {type=camview_off, data={}}"));
        assertTrue(ui.run("Alice /camera view cam_1 Nobody").contains("[Alice] Игрок «Nobody» не в сети."));
        assertTrue(ui.run("Bob /camera").contains("[Bob] You do not have permission to use this command."));
    }

    @Test
    public void guiFromTemplateOpensAndRunsItsButton() {
        ui.run("Alice /gui");
        ui.click("Alice", "sel:Шаблон", "Приветствие");
        assertTrue(ui.click("Alice", "fld:Создать", "hello").contains("[Alice] <- PacketV2 {type=cgui_design"));
        String open = ui.run("Alice /gui open hello Bob");
        assertTrue(open, open.contains("[Bob] <- PacketV2 {type=cgui_open") && open.contains("§fПривет, §eBob§f!"));
        // Pressing element 2 of hello closes Bob's window. The wait gives the button's action time
        // to run.
        String click = ui.run("Bob send PacketV2Action type=cgui_click data={id:\"hello\",i:2,in:{}}", "wait 2");
        assertTrue(click, click.contains("[Bob] <- PacketV2 {type=cgui_close, data={}}"));
        // The message about a missing window goes to Bob, the target, not to Alice.
        assertTrue(ui.run("Alice /gui open nope Bob").contains("[Bob] Нет окна «nope»"));
    }

    @Test
    public void anInputHiddenByItsConditionWritesNoVariable() {
        ui.run("Alice /gui");
        ui.click("Alice", "sel:Шаблон", "Поле ввода");
        ui.click("Alice", "fld:Создать", "form");
        ui.run("Alice send PacketV2Action type=cgui_steps data={id:\"form\",i:1}");
        // Making step 1 conditional hides its input, so the opened window carries no nickname.
        ui.click("Alice", "tog:Только при условии", "1");
        String open = ui.run("Alice /gui open form Bob");
        assertTrue(open, open.contains("[Bob] <- PacketV2 {type=cgui_open") && !open.contains("nickname"));
        String click = ui.run("Bob send PacketV2Action type=cgui_click data={id:\"form\",i:2,in:{\"1\":\"Steve\"}}", "wait 2");
        // Bob still sends Steve for input 1. The reply must not contain it, which shows the hidden
        // input stored nothing.
        assertTrue(click, click.contains("[Bob] Запомнил: ") && !click.contains("Steve"));
    }

    @Test
    public void displayComesToTheAdminInAnotherDimension() {
        ui.run("/give Alice minecraft:stone", "Alice /displays");
        String made = ui.click("Alice", "Из руки перед тобой");
        assertTrue(made, made.contains("[Alice] <- PacketV2 {type=displays, data={d:[{id:\"display_1\""));
        String nether = ui.run("/tp Alice 5 70 5 -1");
        // In the nether Alice's displays list is empty, because display_1 is in the overworld.
        assertTrue(nether, nether.contains("[Alice] <- PacketV2 {type=displays, data={d:[]}}"));
        ui.run("Alice /displays");
        ui.click("Alice", "row:display_1");
        String moved = ui.click("Alice", "Ко мне");
        // The display moves to Alice in the nether: x 5 and z 5, at 1.5 above her y of 70.
        assertTrue(moved, moved.contains("[Alice] <- PacketV2 {type=displays, data={d:[{id:\"display_1\",x:5.0d,y:71.5d,z:5.0d,"));
        String back = ui.run("/tp Alice 0 64 0 0");
        // Back in the overworld the list is empty, since the display now stays in the nether.
        assertTrue(back, back.contains("[Alice] <- PacketV2 {type=displays, data={d:[]}}"));
    }
}
