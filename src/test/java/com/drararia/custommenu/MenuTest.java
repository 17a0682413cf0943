/*
 * Builds menus in the /menu editor, opens them as a player and presses their buttons, and checks
 * the saved condition forms. The class shares one server and Screens helper, with Alice as admin.
 * A "clicked" script is bound to the menu:shop event, so a press in menu shop runs both the
 * button's own steps and that script. The last two tests read the JSON files under world/drararia
 * to see that each condition form writes its change.
 */
package com.drararia.custommenu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /menu, the menu editor, menus opened by players, their buttons and the "menu" event. */
public class MenuTest {

    private static TestServer server;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.startWithAdmin("menu", "Alice", "Bob");
        ui = new Screens(server);
        // %name% expands to the menu id, so the script prints which menu fired the event.
        ui.run("Alice /script create clicked", "Alice /script add clicked msg clicked in %name%");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void editorMakesAMenuWhoseButtonRunsStepsAndFiresMenu() {
        ui.run("Alice /dev");
        ui.click("Alice", "События");
        // Binds the "clicked" script to presses in the menu with id shop.
        ui.click("Alice", "Событие", "menu:shop");
        ui.click("Alice", "Сценарий", "clicked");
        ui.click("Alice", "Привязать");

        ui.run("Alice /menu");
        assertTrue(ui.click("Alice", "Новое меню", "shop").contains("title:\"Меню: shop\""));
        ui.click("Alice", "row:Кнопка");
        ui.click("Alice", "fld:Надпись", "Buy");
        ui.click("Alice", "sel:После нажатия", "close");
        ui.click("Alice", "Текстом");
        ui.click("Alice", "Шаг", "msg bought");
        ui.run(Screens.back(ui.click("Alice", "Готово"), "Alice"));
        // Adds a side button and a row. Both close on press and ask "Sure?" first.
        for (String kind : new String[]{"row:Боковая кнопка", "row:Строка"}) {
            ui.click("Alice", "Добавить элемент");
            ui.click("Alice", kind);
            ui.click("Alice", "sel:После нажатия", "close");
            ui.run(Screens.back(ui.click("Alice", "fld:Спросить подтверждение", "Sure?"), "Alice"));
        }

        String open = ui.run("Bob /menu shop");
        // Elements get ids 0, 1 and 2 in the order they were added. The side button keeps colour
        // 1, and the row has an empty btns list.
        assertTrue(open, open.contains("{label:\"Buy\",color:1,id:\"0\"}"));
        assertTrue(open, open.contains("color:1,id:\"1\",confirm:\"Sure?\"}") && open.contains("btns:[],id:\"2\",confirm:\"Sure?\"}"));
        // One press on Buy does three things: it closes the window, runs the button's step and
        // fires the menu event.
        String click = ui.click("Bob", "Buy", "", "wait 2");
        assertTrue(click, click.contains("[Bob] <- PacketUi {close=true"));
        assertTrue(click, click.contains("[Bob] bought"));
        assertTrue(click, click.contains("[Bob] clicked in shop"));
        // /menu with no id prints its usage, and tab completion offers menu ids.
        assertTrue(ui.run("Bob /menu").contains("[Bob] /menu <id>"));
        assertTrue(ui.run("Bob tab /menu sh").contains("[Bob] tab: shop\n"));
    }

    @Test
    public void defaultInfoMenuHidesTheBonusOnceTaken() {
        String open = ui.run("join Carol", "Carol /register secret123 secret123", "Carol /menu info");
        // A new player gets the ESC button that opens this info menu.
        assertTrue(open, open.contains("[Carol] <- PacketV2 {type=esc_buttons, data={b:[{id:\"info\",label:\"Информация сервера\"}]}}"));
        assertTrue(open, open.contains("sub:\"§7Привет, Carol! Баланс: $0\""));
        String bonus = ui.click("Carol", "Ежедневный бонус", "", "wait 2");
        // The bonus pays 50, so the balance shows $50. The button is then gone from the menu.
        assertTrue(bonus, bonus.contains("[Carol] Получено 50 монет!"));
        String again = ui.run("Carol /menu info");
        assertTrue(again, again.contains("Баланс: $50"));
        assertFalse(again, again.contains("Ежедневный бонус"));
        // Nothing is printed from the shop-bound script, since the bonus press was in the info
        // menu.
        assertFalse(bonus, bonus.contains("[Carol] clicked"));
    }

    @Test
    public void windowConditionFormSavesItsChange() throws Exception {
        ui.run("Alice /menu");
        ui.click("Alice", "Новое меню", "cond");
        ui.click("Alice", "Окно");
        ui.click("Alice", "Только при условии", "1");
        ui.click("Alice", "sel:Условие", "money");
        String saved = new String(Files.readAllBytes(new File(server.dir, "world/drararia/menus.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"condition\": \"money \\u003e\\u003d 1\""));
    }
    /** The same form in a GUI element, a custom item and a panel (element and panel) saves its change too. */
    @Test
    public void otherConditionFormsSaveTheirChange() throws Exception {
        ui.run("Alice /gui");
        ui.click("Alice", "sel:Шаблон", "Приветствие");
        ui.click("Alice", "fld:Создать", "cond");
        // Opens the step list of element 3 of the new "cond" GUI directly by packet.
        ui.run("Alice send PacketV2Action type=cgui_steps data={id:\"cond\",i:3}");
        ui.click("Alice", "Только при условии", "1");
        ui.click("Alice", "sel:Условие", "money");
        ui.run("Alice /dev");
        ui.click("Alice", "Свои предметы");
        ui.click("Alice", "fld:Новый предмет", "zapper");
        ui.click("Alice", "Только при условии", "1");
        ui.click("Alice", "sel:Условие", "money");
        ui.run("Alice /panels");
        ui.click("Alice", "fld:Новая панель перед тобой", "board");
        ui.click("Alice", "sel:Добавить", "button");
        ui.click("Alice", "Показывать при условии", "1");
        ui.click("Alice", "sel:Условие", "money");
        ui.click("Alice", "Вид");
        ui.click("Alice", "Видна при условии", "1");
        ui.click("Alice", "sel:Условие", "money");
        String[] files = {"guis", "custom_items", "panels"};
        for (int i = 0; i < files.length; i++) { // the panel file holds two: its element's and its own
            String saved = new String(Files.readAllBytes(new File(server.dir, "world/drararia/" + files[i] + ".json").toPath()), StandardCharsets.UTF_8);
            // split with limit -1 gives one more piece than there are matches. So 2 means one
            // saved condition, and 3 means two in the panel file.
            assertTrue(saved, saved.split("\"condition\": \"money", -1).length == (i == 2 ? 3 : 2));
        }
    }
}
