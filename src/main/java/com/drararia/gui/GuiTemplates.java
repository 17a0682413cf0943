/*
 * Builds the preset windows for the designer. el() fills the shared element fields and removes the
 * background from text and item elements. all() puts each preset into a map keyed by display name,
 * in insertion order, starting with the blank one. It normalizes every preset before returning the
 * map.
 */
package com.drararia.gui;

import com.drararia.gui.CustomGui.El;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Готовые шаблоны окон для конструктора.
 */
public final class GuiTemplates {
    private GuiTemplates() {}

    static El el(String kind, int x, int y, int w, int h, String text) {
        El e = new El();
        e.kind = kind;
        e.x = x;
        e.y = y;
        e.w = w;
        e.h = h;
        e.text = text;
        // Only text and item elements get bgAlpha 0, so only their content shows. Every other kind
        // keeps whatever El starts with.
        if ("text".equals(kind) || "item".equals(kind)) e.bgAlpha = 0; // без фона
        return e;
    }

    /**
     * blank() does not call normalize on its own. When all() calls it, the blank preset is
     * normalized along with the rest.
     */
    public static CustomGui blank() {
        CustomGui g = new CustomGui();
        g.title = "&fМоё окно";
        El t = el("text", 10, 22, 200, 30,
                "&7Перетащи элементы слева на окно. Двойной щелчок по тексту — изменить.");
        g.elements.add(t);
        El b = el("button", 70, 100, 80, 18, "Закрыть");
        b.then = "close";
        g.elements.add(b);
        return g;
    }

    public static Map<String, CustomGui> all() {
        Map<String, CustomGui> m = new LinkedHashMap<String, CustomGui>();

        // ===== Пустое =====
        m.put("Пустое", blank());

        // ===== Приветствие: текст + разделитель + кнопки =====
        CustomGui hi = new CustomGui();
        hi.width = 240;
        hi.height = 150;
        hi.title = "&6Добро пожаловать!";
        // The "\\n" in the source stores a backslash followed by n, not a newline character. The
        // %player% text is stored exactly as written.
        El t = el("text", 12, 26, 216, 50,
                "&fПривет, &e%player%&f!\\n&7Это наш сервер. Нажми кнопку, чтобы начать.");
        hi.elements.add(t);
        El r = el("rect", 12, 82, 216, 1, "");
        r.bg = 0x3A3F4C;
        hi.elements.add(r);
        El start = el("button", 20, 112, 96, 20, "&aНачать");
        start.bg = 0x2E8B57;
        start.steps.add("msg &aУдачи!");
        start.then = "close";
        hi.elements.add(start);
        El rules = el("button", 124, 112, 96, 20, "Правила");
        rules.bg = 0x3A3F4C;
        rules.steps.add("msg &7Правила: не гриферить, уважать других.");
        hi.elements.add(rules);
        m.put("Приветствие", hi);

        // ===== Магазин: строки товаров, действия с условиями =====
        CustomGui shop = new CustomGui();
        shop.width = 230;
        shop.height = 160;
        shop.title = "&eМагазин";
        shop.refresh = 2;
        // баланс — через переменную %money%
        El money = el("text", 12, 24, 206, 12, "&7Баланс: &a%money%");
        shop.elements.add(money);
        // Each row holds the item id with its @0 suffix, the display name, and the price as a
        // string. The price is reused in both the label and the step commands.
        String[][] goods = {
                {"minecraft:diamond@0", "Алмаз", "100"},
                {"minecraft:golden_apple@0", "Золотое яблоко", "50"},
                {"minecraft:ender_pearl@0", "Жемчуг Края", "30"}};
        for (int i = 0; i < goods.length; i++) {
            // Rows start at y 44, 78 and 112 and are 30 pixels high, leaving 4 pixels between
            // them. The last row ends at 142, inside the 160-high window.
            int y = 44 + i * 34;
            El box = el("rect", 12, y, 206, 30, "");
            box.bg = 0x1F232C;
            box.border = 0x2C303B;
            shop.elements.add(box);
            El it = el("item", 18, y + 7, 16, 16, "");
            it.item = goods[i][0];
            it.tooltip = goods[i][1];
            shop.elements.add(it);
            El name = el("text", 40, y + 11, 100, 10,
                    "&f" + goods[i][1] + " &7— " + goods[i][2]);
            shop.elements.add(name);
            El buy = el("button", 158, y + 6, 54, 18, "Купить");
            buy.bg = 0x2E8B57;
            // Removing "@0" turns "minecraft:diamond@0" into "minecraft:diamond". The diamond
            // button therefore gets "if money >= 100 then give minecraft:diamond 1" and then "if
            // money >= 100 then money -100 else msg &cНе хватает денег".
            String item = goods[i][0].replace("@0", "");
            buy.steps.add("if money >= " + goods[i][2]
                    + " then give " + item + " 1");
            buy.steps.add("if money >= " + goods[i][2]
                    + " then money -" + goods[i][2]
                    + " else msg &cНе хватает денег");
            shop.elements.add(buy);
        }
        m.put("Магазин", shop);

        // ===== Да / Нет: обе кнопки закрывают окно =====
        CustomGui ask = new CustomGui();
        ask.width = 200;
        ask.height = 100;
        ask.title = "&fПодтверждение";
        // With no close button, the two answer buttons are the only way out, and both set then to
        // "close".
        ask.closeButton = false;
        ask.elements.add(el("text", 10, 26, 180, 30, "&7Точно сделать это?"));
        El yes = el("button", 16, 68, 80, 18, "&aДа");
        yes.bg = 0x2E8B57;
        yes.then = "close";
        ask.elements.add(yes);
        El no = el("button", 104, 68, 80, 18, "&cНет");
        no.bg = 0x8B2E2E;
        no.then = "close";
        ask.elements.add(no);
        m.put("Да / Нет", ask);

        // ===== Поле ввода + переменная =====
        CustomGui form = new CustomGui();
        form.width = 220;
        form.height = 120;
        form.title = "&bАнкета";
        form.elements.add(el("text", 12, 26, 196, 10, "&7Как тебя зовут в игре?"));
        El in = el("input", 12, 42, 196, 16, "");
        // The input writes to the variable nickname, which the Done button's message reads back as
        // %var:nickname%.
        in.var = "nickname";
        in.tooltip = "Например, Стив";
        form.elements.add(in);
        El ok = el("button", 70, 84, 80, 18, "Готово");
        ok.steps.add("msg &aЗапомнил: %var:nickname%");
        ok.then = "close";
        form.elements.add(ok);
        m.put("Поле ввода", form);

        for (CustomGui g : m.values()) g.normalize();
        return m;
    }
}
