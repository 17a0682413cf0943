/*
 * Builds an in-game admin editor for panels placed in the world, drawn through the Ui builder in
 * build. build shows either a list of all panels with a field to create one, or one panel with
 * three tabs for its elements, its look and its placement. The open panel id, tab and element
 * index are instance fields that click callbacks change, so the view a later build draws follows
 * them. Every edit changes the Panel object in place and then calls PanelManager.changed. A shared
 * map carries condition-form values between builds, and the StepsEditor state can take over the
 * whole screen.
 */
package com.drararia.panel;

import com.drararia.dev.ConditionCatalog;
import com.drararia.dev.ParamForm;
import com.drararia.dev.StepsEditor;
import com.drararia.ui.Ui;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Perms;
import com.drararia.world.WorldNames;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.Vec3d;

/** Admin editor for 3D panels: elements, look and placement. */
public class PanelScreen extends UiScreen {

    /**
     * Id of the open panel; null means the list of panels is shown.
     */
    @Nullable private String panel;
    private Tab tab = Tab.ELEMENTS;
    /**
     * Index into the open panel's elements; -1 means the element list is shown.
     */
    private int element = -1;

    private enum Tab { ELEMENTS, LOOK, PLACE }

    public PanelScreen(EntityPlayerMP player, @Nullable String panel) {
        super(player);
        this.panel = panel;
    }

    /**
     * Only admins, as Perms.isAdmin decides, may view this screen.
     */
    @Override protected boolean canView() { return Perms.isAdmin(player); }

    /**
     * Looks up the title column of KINDS by id, so "bar" gives "Полоса", while an unknown id such
     * as "foo" is returned as it is.
     */
    static String kindTitle(String k) {
        for (String[] x : KINDS) if (x[0].equals(k)) return x[1];
        return k;
    }

    /**
     * Shared by the modal check in build and by the button steps editor in element, so a modal
     * opened from the editor takes over the next build.
     */
    private final StepsEditor.State steps = new StepsEditor.State();
    /**
     * Scratch values for the condition forms, under the keys "c" and "was" for an element and "pc"
     * and "pwas" for the panel.
     */
    private final Map<String, String> cond = new HashMap<String, String>();

    /** Element kinds: id, title, description, icon item. */
    static final String[][] KINDS = {
            { "title", "Заголовок", "Крупный текст", "minecraft:sign" },
            { "text", "Текст", "Строка текста; подстановки %player%, %money%, %var:имя%", "minecraft:paper" },
            { "button", "Кнопка", "Нажимается взглядом + ПКМ", "minecraft:stone_button" },
            { "bar", "Полоса", "Заполнение по переменной игрока", "minecraft:experience_bottle" },
            { "line", "Разделитель", "Тонкая линия", "minecraft:string" } };

    @Override
    protected void build(Ui ui) {
        // When the steps modal draws itself, nothing else of the screen is built.
        if (StepsEditor.modal(ui, player, steps)) return;
        // An id that no longer resolves, for example after a delete, clears panel and falls back
        // to the list.
        Panel p = panel == null ? null : PanelManager.get(panel);
        if (p == null) {
            panel = null;
            ui.title("3D-панели").icon(new ItemStack(Items.field_151160_bD));
            ui.text("&7Окно прямо в мире: заголовок, текст с подстановками, кнопки (смотришь на кнопку и "
                    + "жмёшь ПКМ), полосы прогресса. Двигать и поворачивать удобно в редакторе сцены (/editor).");
            for (Panel x : PanelManager.all()) {
                ui.row(new ItemStack(Items.field_151160_bD), "&f" + x.id)
                        .line(String.format("&7%s %.0f %.0f %.0f · %.1f×%.1f", WorldNames.nameOf(x.dim),
                                x.x, x.y, x.z, x.width, x.height))
                        .onClick(() -> panel = x.id)
                        .button("✎", 1, () -> panel = x.id);
            }
            // The callback creates the panel from the typed id and opens it at once by storing the
            // id it got back.
            ui.field("Новая панель перед тобой", "id — Enter (пусто — само)", "",
                    v -> panel = PanelManager.create(player, v).id).placeholder("табло").max(32);
            return;
        }
        // Back leaves an open element first, and only a second press leaves the panel.
        ui.back(() -> { if (element >= 0) element = -1; else panel = null; });
        ui.title("Панель " + p.id).icon(new ItemStack(Items.field_151160_bD));

        ui.tab("Элементы", new ItemStack(Items.field_151121_aF), tab == Tab.ELEMENTS, () -> tab = Tab.ELEMENTS);
        ui.tab("Вид", new ItemStack(Items.field_151159_an), tab == Tab.LOOK, () -> tab = Tab.LOOK);
        ui.tab("Место", new ItemStack(Items.field_151111_aL), tab == Tab.PLACE, () -> tab = Tab.PLACE);
        switch (tab) {
            case LOOK:     look(ui, p); break;
            case PLACE:    place(ui, p); break;
            default:
                // The range check covers an index left over after elements were removed; a bad
                // index is reset to -1 and the list is shown instead.
                if (element >= 0 && element < p.elements.size()) element(ui, p, p.elements.get(element));
                else { element = -1; elements(ui, p); }
        }
    }

    private void elements(Ui ui, Panel p) {
        for (int i = 0; i < p.elements.size(); i++) {
            // The loop index is copied into a final local because the button lambdas capture it.
            final int f = i;
            Panel.Element e = p.elements.get(i);
            ui.row(UiUtil.icon(icon(e.kind)),
                            "&f" + (i + 1) + ". " + kindTitle(e.kind)
                                    + " &7" + UiUtil.cut(UiUtil.plain(e.text), 40))
                    .line(e.steps.isEmpty() ? "" : "&8действий: " + e.steps.size())
                    .onClick(() -> element = f)
                    .button("✎", 1, () -> element = f)
                    .button("↑", 0, () -> { if (f > 0) { p.elements.add(f - 1, p.elements.remove(f)); PanelManager.changed(p); } })
                    .button("✕", 3, () -> { p.elements.remove(f); PanelManager.changed(p); });
        }
        Ui.Select add = ui.select("Добавить", "Выбери, что добавить", "", v -> {
            Panel.Element e = new Panel.Element();
            e.kind = v;
            // Each new element gets a default text by kind, and "text" and "line" both get
            // "Текст".
            e.text = "button".equals(v) ? "Кнопка" : "title".equals(v) ? "&6Заголовок" : "bar".equals(v) ? "Прогресс" : "Текст";
            p.elements.add(e);
            PanelManager.changed(p);
            // After adding, the new last element opens in the element editor.
            element = p.elements.size() - 1;
        });
        for (String[] k : KINDS) add.option(k[0], k[1], k[2], UiUtil.icon(k[3]));
    }

    /**
     * Returns the icon column of KINDS for a kind, or paper for a kind not in the table.
     */
    static String icon(String kind) {
        for (String[] k : KINDS) if (k[0].equals(kind)) return k[3];
        return "minecraft:paper";
    }

    private void element(Ui ui, Panel p, Panel.Element e) {
        ui.header(kindTitle(e.kind));
        // Line elements have no text, so the text field is left out for them.
        if (!"line".equals(e.kind))
            ui.field("Текст", "& — цвета, %player%, %money%, %online%, %var:имя%", e.text, v -> {
                e.text = v; PanelManager.changed(p);
            }).max(200);
        ui.color("Цвет текста", "", e.color, v -> { e.color = (int) v; PanelManager.changed(p); });
        // Only buttons and bars have a second color, held in bg.
        if ("button".equals(e.kind) || "bar".equals(e.kind))
            ui.color("button".equals(e.kind) ? "Цвет кнопки" : "Цвет полосы", "", e.bg,
                    v -> { e.bg = (int) v; PanelManager.changed(p); });
        if ("bar".equals(e.kind)) {
            ui.field("Переменная", "Имя переменной игрока (шаги «Задать/Прибавить»)", e.var, v -> {
                e.var = v.trim(); PanelManager.changed(p);
            }).max(32);
            // The bar's maximum is kept between 1 and 10000 in steps of 1.
            ui.slider("Максимум", "", e.max, 1, 10000, 1, "", v -> { e.max = v; PanelManager.changed(p); });
        }
        ui.toggle("Показывать при условии", "", !e.condition.isEmpty(), on -> {
            // Switching on seeds the condition with "role vip"; switching off clears it, which
            // hides the form below on the next build.
            e.condition = on ? "role vip" : ""; PanelManager.changed(p);
        });
        if (!e.condition.isEmpty()) {
            // The shared cond map acts as a scratch buffer for ParamForm; in the rebuild after a click
            // the edited value is written back and marked changed only when the map was filled from
            // this condition ("was") and it differs, which avoids a save on every rebuild.
            if (e.condition.equals(cond.get("was")) && !cond.get("c").equals(e.condition)) { e.condition = cond.get("c"); PanelManager.changed(p); }
            // When another element's condition filled the map before, "was" does not match, so the
            // old "c" value is replaced here and not applied to this element.
            cond.put("c", e.condition);
            cond.put("was", e.condition);
            ParamForm.condition(ui, player, "c", cond);
            // Shows the condition as ConditionCatalog describes it, below the form.
            ui.note(1, "Условие: " + ConditionCatalog.describe(e.condition));
        }
        if ("button".equals(e.kind))
            StepsEditor.build(ui, steps, "Действия кнопки", e.steps, () -> PanelManager.changed(p));
    }

    private void look(Ui ui, Panel p) {
        // Width and height are kept between 0.5 and 16 in steps of 0.1.
        ui.slider("Ширина", "Блоков", p.width, 0.5, 16, 0.1, "", v -> { p.width = v; PanelManager.changed(p); });
        ui.slider("Высота", "Блоков", p.height, 0.5, 16, 0.1, "", v -> { p.height = v; PanelManager.changed(p); });
        ui.slider("Размер текста", "", p.textScale, 0.3, 4, 0.05, "×",
                v -> { p.textScale = v; PanelManager.changed(p); });
        ui.color("Фон", "", p.bg, v -> { p.bg = (int) v; PanelManager.changed(p); });
        // Background opacity runs from 0 to 1 in steps of 0.01.
        ui.slider("Непрозрачность фона", "", p.bgAlpha, 0, 1, 0.01, "",
                v -> { p.bgAlpha = v; PanelManager.changed(p); });
        ui.color("Рамка", "", p.border, v -> { p.border = (int) v; PanelManager.changed(p); });
        ui.toggle("Всегда лицом к игроку", "", p.billboard,
                on -> { p.billboard = on; PanelManager.changed(p); });
        // View distance is kept between 4 and 128 in whole steps.
        ui.slider("Видно с расстояния", "Блоков", p.viewDistance, 4, 128, 1, "",
                v -> { p.viewDistance = v; PanelManager.changed(p); });
        // Works like the element condition toggle: on seeds "role vip", off clears it.
        ui.toggle("Видна при условии", "", !p.condition.isEmpty(), on -> {
            p.condition = on ? "role vip" : ""; PanelManager.changed(p);
        });
        if (!p.condition.isEmpty()) {
            // This uses separate keys "pc" and "pwas" so the panel-level condition does not clash with
            // an element's "c" entry in the same map.
            if (p.condition.equals(cond.get("pwas")) && !cond.get("pc").equals(p.condition)) { p.condition = cond.get("pc"); PanelManager.changed(p); }
            cond.put("pc", p.condition);
            cond.put("pwas", p.condition);
            ParamForm.condition(ui, player, "pc", cond);
        }
    }

    private void place(Ui ui, Panel p) {
        // Shows the stored dimension name and position to two decimals.
        ui.text(String.format("&7%s %.2f %.2f %.2f", WorldNames.nameOf(p.dim), p.x, p.y, p.z));
        ui.buttons()
                .add("Перед собой", 2, () -> {
                    // The panel takes the player's dimension and coordinates, moved by three times
                    // the x and z parts of the returned vector and 1.6 up, with 180 added to the
                    // player's angle and pitch set to 0.
                    Vec3d look = player.func_70040_Z();
                    p.dim = player.field_71093_bK;
                    p.x = player.field_70165_t + look.field_72450_a * 3;
                    p.y = player.field_70163_u + 1.6;
                    p.z = player.field_70161_v + look.field_72449_c * 3;
                    p.yaw = player.field_70177_z + 180;
                    p.pitch = 0;
                    PanelManager.changed(p);
                })
                .add("Выше", 0, () -> { p.y += 0.25; PanelManager.changed(p); })
                .add("Ниже", 0, () -> { p.y -= 0.25; PanelManager.changed(p); });
        // The shown yaw is wrapped into -180 to 180, so 190 gives (190 + 540) % 360 - 180 = -170
        // and -400 gives -40.
        ui.slider("Поворот", "", ((p.yaw % 360) + 540) % 360 - 180, -180, 180, 1, "°",
                v -> { p.yaw = (float) v; PanelManager.changed(p); });
        ui.slider("Наклон", "", p.pitch, -90, 90, 1, "°",
                v -> { p.pitch = (float) v; PanelManager.changed(p); });
        ui.buttons()
                .add("Удалить панель", 3, () -> { PanelManager.delete(p); panel = null; })
                .confirm("Удалить панель «" + p.id + "»?");
        // Shows the event name that a button press raises, made from the panel id and the button
        // number.
        ui.row(new ItemStack(Blocks.field_150483_bI), "&fСобытие")
                .line("&7panel_click:" + p.id + ":номер — нажатие кнопки");
    }
}
