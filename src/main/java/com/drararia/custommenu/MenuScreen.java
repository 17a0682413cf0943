/*
 * Draws one custom menu for one player and handles clicks on its elements. The screen stores only
 * the id and re-fetches the menu in refreshSeconds and build, so edits show up and a deleted menu
 * shows a note. Elements whose condition fails after placeholder substitution are left out, and
 * kinds map to headers, text, notes, buttons, side buttons, grid tiles or rows. A click runs the
 * element's steps, then may close the screen or switch the stored id to another allowed menu.
 */
package com.drararia.custommenu;

import com.drararia.content.Actions;
import com.drararia.dev.DevEvents;
import com.drararia.script.ScriptRunner;
import com.drararia.script.ScriptSteps;
import com.drararia.ui.Ui;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Perms;

import net.minecraft.entity.player.EntityPlayerMP;

/** Открывает игроку меню по id — поэтому экран держит только id, а меню берёт свежим. */
public class MenuScreen extends UiScreen {

    /**
     * Not final: click replaces it when an element leads to another menu.
     */
    private String menu;

    public MenuScreen(EntityPlayerMP player, String menu) { super(player); this.menu = menu; }

    @Override
    protected int refreshSeconds() {
        CustomMenu m = MenuManager.get(menu);
        // A deleted menu returns 0 seconds.
        return m == null ? 0 : m.refresh;
    }

    /** Подставляет плейсхолдеры игрока в текст меню. */
    private String ph(String s, CustomMenu m) {
        return Actions.placeholders(s, player, m.id);
    }

    @Override
    protected void build(Ui u) {
        CustomMenu m = MenuManager.get(menu);
        if (m == null) { u.title("Меню").note(0, "Меню удалено."); return; }

        u.title(ph(m.title, m)).icon(UiUtil.icon(m.icon));
        if (!m.subtitle.isEmpty()) u.subtitle(ph(m.subtitle, m));

        // Admins also get an edit button that opens MenuEditor for this menu.
        if (Perms.isAdmin(player))
            u.sideButton("Изменить", UiIcons.gear(), 0, () -> new MenuEditor(player, m.id).open());

        // The grid reset sits after the condition check, so in item, hidden text, item both tiles
        // share one grid, but in item, text, item they form two.
        Ui.Grid grid = null;
        for (CustomMenu.Element e : m.elements) {
            /* Элементы с невыполненным условием просто не показываются. */
            if (!e.condition.trim().isEmpty()
                    && !ScriptSteps.condition(player, ph(e.condition, m), m.id)) continue;

            /* Плитки подряд собираются в одну сетку; любой другой элемент её обрывает. */
            if (!"item".equals(e.kind)) grid = null;

            switch (e.kind) {
                case "header": u.header(ph(e.text, m), ph(e.desc, m)); break;
                case "text":
                    // Splits on a literal backslash-n or a real newline, so the example's "1.
                    // ...\n2. ..." gives separate lines.
                    for (String l : ph(e.text, m).split("\\\\n|\n")) u.text(l);
                    break;
                case "note":   u.note(color(e.color), ph(e.text, m)); break;
                case "button":
                    Ui.Button b = u.buttons().add(ph(e.text, m), color(e.color), () -> click(m, e));
                    if (!e.confirm.isEmpty()) b.confirm(ph(e.confirm, m));
                    break;
                case "side":
                    Ui.Side sb = u.sideButton(ph(e.text, m), UiUtil.icon(e.icon), color(e.color), () -> click(m, e));
                    if (!e.confirm.isEmpty()) sb.confirm(ph(e.confirm, m));
                    break;
                case "item":
                    if (grid == null) grid = u.grid();
                    grid.cell(UiUtil.icon(e.icon), false, x -> click(m, e), ph(e.text, m), ph(e.desc, m));
                    break;
                // "row" and any unknown kind end up here as rows.
                default:
                    Ui.Row r = u.row(UiUtil.icon(e.icon), ph(e.text, m));
                    /* Описание может быть «многострочным» через \n — раскладываем по строкам. */
                    for (String l : ph(e.desc, m).split("\\\\n|\n")) if (!l.isEmpty()) r.line(l);
                    // A row is clickable only if it has steps or a then action.
                    if (!e.steps.isEmpty() || !e.then.isEmpty()) r.onClick(() -> click(m, e));
                    if (!e.confirm.isEmpty()) r.confirm(ph(e.confirm, m));
            }
        }
    }

    /** Логика клика — общая для всех кликабельных элементов. */
    private void click(CustomMenu m, CustomMenu.Element e) {
        // The dev event fires on every click, even when the element has no steps.
        DevEvents.fire("menu", player, m.id);
        // Steps start before the then action, so "close" still runs them.
        if (!e.steps.isEmpty()) ScriptRunner.startSteps(player, "menu:" + m.id, e.steps, m.id);
        if ("close".equals(e.then)) {
            close();
        } else if (e.then.startsWith("menu:")) {
            CustomMenu next = MenuManager.get(e.then.substring("menu:".length()));
            // An unknown or forbidden target leaves the current menu shown, with no message.
            if (next != null && MenuManager.allowed(player, next)) menu = next.id;
        }
    }

    /** Имя цвета → цвет UI. */
    public static int color(String c) {
        // Null and unknown names give 1; for example "blue" gives 1, "yellow" gives 4.
        switch (c == null ? "" : c) {
            case "red": return 3;
            case "green": return 2;
            case "grey": return 0;
            case "yellow": return 4;
            default: return 1;
        }
    }
}
