/*
 * Admin screen for creating and editing custom menus held by MenuManager. The screen is rebuilt on
 * each interaction: build first gives way to the StepsEditor modal, then re-resolves the open menu
 * and draws one view chosen by the fields menu, tab, choosing and element. Click callbacks only
 * change those fields or mutate the CustomMenu in place, then call MenuManager.save, and also
 * syncEsc where the ESC button can be affected. The cond map and the steps state are reused across
 * rebuilds, so the condition form and the action editor keep their state between passes.
 */
package com.drararia.custommenu;

import com.drararia.dev.ConditionCatalog;
import com.drararia.dev.ParamForm;
import com.drararia.dev.StepsEditor;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.JsonUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Admin editor for custom menus: a windowed GUI assembled from elements
 * (header / text / note / row / button / item / side), each able to carry an action
 * and/or a visibility condition. Managed through tabs:
 *
 * <pre>
 * ┌─ menu title ───────────────────────────────────┬──────────┐
 * │ Tabs: Window settings | Elements | How to open │ side act │
 * └────────────────────────────────────────────────┴──────────┘
 * </pre>
 */
public class MenuEditor extends UiScreen {

    /** Element kinds exposed to the builder — id, title, hint, preview icon. */
    static final String[][] KINDS = {
            {"header", "Заголовок", "Разделитель с подписью", "minecraft:sign"},
            {"text", "Текст", "Абзац текста; \\n — новая строка", "minecraft:paper"},
            {"note", "Заметка", "Цветная плашка", "minecraft:map"},
            {"row", "Строка", "Иконка, название, описание — нажимается", "minecraft:item_frame"},
            {"button", "Кнопка", "Цветная кнопка", "minecraft:stone_button"},
            {"item", "Предмет в сетке", "Ячейка с предметом — нажимается", "minecraft:chest"},
            {"side", "Боковая кнопка", "Кнопка слева, рядом с вкладками", "minecraft:lever"}
    };

    /**
     * Pairs of {color id, label}, offered as options of the color select for button, note and side
     * elements.
     */
    static final String[][] COLORS = {
            {"blue", "Синий"}, {"green", "Зелёный"}, {"yellow", "Жёлтый"},
            {"red", "Красный"}, {"grey", "Серый"}};

    /**
     * build resets this to null whenever the id no longer resolves, for example after the menu is
     * deleted, so the screen falls back to the list.
     */
    @Nullable private String menu; // open menu id, null on list

    /**
     * Only list and the kind chooser assign the tab, so opening another menu from the list keeps
     * whichever tab was last shown.
     */
    private enum Tab { WINDOW, ELEMENTS, OPEN }
    private Tab tab = Tab.ELEMENTS;
    /** Index of the open element, -1 = the element list. */
    private int element = -1;
    /** Whether the kind chooser is open for the next added element. */
    private boolean choosing;
    /**
     * One StepsEditor state reused by the modal check in build and by the action editor of
     * whichever element is open.
     */
    private final StepsEditor.State steps = new StepsEditor.State();
    /**
     * Scratch map for the condition form: "c" holds the value the form edits and "was" holds the
     * condition it was filled from; menu and element conditions share it.
     */
    private final Map<String, String> cond = new HashMap<>();
    /**
     * Starting value of the new-menu id field.
     */
    private String newId = "";

    /**
     * A null menu opens the screen on the menu list.
     */
    public MenuEditor(EntityPlayerMP player, @Nullable String menu) {
        super(player);
        this.menu = menu;
    }

    @Override
    protected boolean canView() {
        // Only players for whom Perms.isAdmin is true can view this editor.
        return Perms.isAdmin(player);
    }

    /**
     * Linear search of KINDS by id; an unknown kind returns its own id as the title, e.g. "banner"
     * gives "banner".
     */
    static String kindTitle(String k) {
        for (String[] x : KINDS) {
            if (x[0].equals(k)) {
                return x[1];
            }
        }
        return k;
    }

    /**
     * Same search as kindTitle, but returns the preview item id, and the paper item for an unknown
     * kind.
     */
    static String kindIcon(String k) {
        for (String[] x : KINDS) {
            if (x[0].equals(k)) {
                return x[3];
            }
        }
        return "minecraft:paper";
    }

    /**
     * Draws one of four views per rebuild: the menu list, the element chooser, one element's
     * editor or a tab of the open menu.
     */
    @Override
    protected void build(Ui ui) {
        // While the action modal is open it takes the whole screen, so nothing else is drawn on
        // this pass.
        if (StepsEditor.modal(ui, player, steps)) {
            return;
        }
        // The menu is looked up again on every rebuild so a deleted or missing menu drops back to
        // the list.
        CustomMenu m = menu == null ? null : MenuManager.get(menu);
        if (m == null) {
            menu = null;
            list(ui);
            return;
        }
        // Back: out of an element, out of the chooser, then out of the menu.
        ui.back(() -> {
            // A first Back from an element or the chooser clears both, and only a further Back
            // leaves the menu.
            if (element < 0 && !choosing) {
                menu = null;
            } else {
                element = -1;
                choosing = false;
            }
        });
        ui.title("Меню: " + UiUtil.plain(m.title)).subtitle("&8" + m.id)
                .icon(UiUtil.icon(m.icon));

        ui.tab("Элементы &8(" + m.elements.size() + ")", new ItemStack(Items.field_151160_bD),
                tab == Tab.ELEMENTS, () -> tab = Tab.ELEMENTS);
        ui.tab("Окно", new ItemStack(Items.field_151159_an), tab == Tab.WINDOW,
                () -> tab = Tab.WINDOW);
        ui.tab("Как открыть", new ItemStack(Blocks.field_150442_at), tab == Tab.OPEN,
                () -> tab = Tab.OPEN);

        ui.sideLabel("&8Проверка");
        // Opens the real MenuScreen for this menu so the admin sees it as a player would.
        ui.sideButton("Открыть как игрок", new ItemStack(Items.field_151061_bv), 2,
                () -> new MenuScreen(player, m.id).open());

        switch (tab) {
            case WINDOW: window(ui, m); break;
            case OPEN: howToOpen(ui, m); break;
            default:
                if (choosing) {
                    chooser(ui, m);
                } else if (element >= 0 && element < m.elements.size()) {
                    elementEditor(ui, m, m.elements.get(element));
                } else {
                    element = -1;
                    elements(ui, m);
                }
                break;
        }
    }

    private void list(Ui ui) {
        ui.title("Свои меню").icon(new ItemStack(Items.field_151160_bD));
        ui.text("&7Собери своё окно: заголовки, текст, кнопки, строки и предметы. Кнопки "
                + "выполняют действия (дать предмет, телепорт, открыть другое меню…). "
                + "Открывается командой, предметом, блоком-программой, NPC или кнопкой "
                + "в меню паузы (ESC).");
        for (CustomMenu m : MenuManager.all()) {
            Ui.Row r = ui.row(UiUtil.icon(m.icon), m.title + " &8" + m.id)
                    .line("&7элементов: " + m.elements.size()
                            + (m.escButton ? " · &bв меню ESC" : ""));
            // Clicking the row and the pencil button both only set menu, and the next rebuild
            // opens it on the current tab.
            r.onClick(() -> menu = m.id);
            r.button("✎", 1, () -> menu = m.id)
                    .button("▶", 2, () -> new MenuScreen(player, m.id).open())
                    .tip("Открыть");
        }
        // Submitting an id creates the menu through MenuManager.create and jumps straight into the
        // kind chooser.
        ui.field("Новое меню", "id — Enter", newId, v -> {
            CustomMenu m = MenuManager.create(v);
            menu = m.id;
            tab = Tab.ELEMENTS;
            choosing = true; // straight into adding the first element
        }).placeholder("donate").max(32);
    }

    private void window(Ui ui, CustomMenu m) {
        ui.field("Заголовок", "& — цвета, %player%, %money%, %var:имя%", m.title, v -> {
                    // A blank title falls back to the menu id, e.g. "   " for menu "donate"
                    // becomes "donate".
                    m.title = v.trim().isEmpty() ? m.id : v;
                    MenuManager.save();
                    // Title, condition and ESC settings all call syncEsc after saving, because
                    // each of them can change what the ESC button shows.
                    MenuManager.syncEsc();
                }).max(64);
        ui.field("Подзаголовок", "", m.subtitle, v -> {
                    m.subtitle = v;
                    MenuManager.save();
                }).clearable().max(120);
        ui.field("Иконка", "", m.icon, v -> {
                    // An unknown item throws UiError before anything is assigned, so the icon and
                    // the saved file stay unchanged.
                    String id = UiUtil.parseItemId(v);
                    if (id == null) {
                        throw new UiError("Не нашёл такой предмет.");
                    }
                    m.icon = id;
                    MenuManager.save();
                }).picker("item");
        ui.select("Обновлять", "Чтобы баланс и переменные менялись на глазах",
                        Integer.toString(m.refresh), v -> {
                            // The value always comes from one of the options "0", "1" or "5", so
                            // parseInt gets a number string here.
                            m.refresh = Integer.parseInt(v);
                            MenuManager.save();
                        })
                .option("0", "Нет").option("1", "Каждую секунду").option("5", "Раз в 5 секунд");
        ui.toggle("Только при условии", "Кто не подходит — не откроет меню и не увидит "
                        + "кнопку в ESC",
                !m.condition.isEmpty(), on -> {
                    // Switching on seeds "role vip" so the form has a non-empty condition to edit;
                    // switching off empties it, which also hides the form below.
                    m.condition = on ? "role vip" : "";
                    MenuManager.save();
                    MenuManager.syncEsc();
                });
        if (!m.condition.isEmpty()) {
            conditionForm(ui, m.condition, c -> {
                m.condition = c;
                MenuManager.save();
                MenuManager.syncEsc();
            });
        }
        // Deletion asks for confirmation first, then clears menu so the next rebuild shows the
        // list.
        ui.buttons().add("Удалить меню", 3, () -> {
                    MenuManager.delete(m);
                    menu = null;
                })
                .confirm("Удалить меню «" + m.id + "»?");
    }

    private void conditionForm(Ui ui, String current, CondSet set) {
        // The form writes its result back into the shared map on a click; in the rebuild that follows,
        // only a real change to the condition the map was filled from ("was") is pushed to the setter,
        // so rebuilding the screen does not save on every pass.
        if (current.equals(cond.get("was")) && !cond.get("c").equals(current)) {
            // Worked case: a condition "role vip" is drawn, so c and was both hold "role vip"; the
            // form changes c to "role admin"; on the next rebuild current still equals was but c
            // differs, so the setter gets "role admin". On the first pass "was" is absent,
            // equals(null) is false and c is never read.
            set.set(cond.get("c"));
            current = cond.get("c");
        }
        // Both keys are reset to the current value before drawing, so a condition of a different
        // element that does not match "was" is never pushed; the form is simply refilled from it.
        cond.put("c", current);
        cond.put("was", current);
        // The form is bound to key "c" of the shared map, and the note below describes whatever
        // that key holds.
        ParamForm.condition(ui, player, "c", cond);
        ui.note(1, "Условие: " + ConditionCatalog.describe(cond.get("c")));
    }

    /** The ESC button settings plus an overview of the other ways to open the menu. */
    private void howToOpen(Ui ui, CustomMenu m) {
        // Only the ESC toggle and label change data here; the other rows only describe ways to
        // open the menu, and Take only gives the key item.
        ui.header("Кнопка в меню паузы (ESC)");
        ui.toggle("Показывать кнопку в ESC", "Слева вверху в меню паузы у всех игроков с "
                        + "модом",
                m.escButton, on -> {
                    m.escButton = on;
                    MenuManager.save();
                    MenuManager.syncEsc();
                });
        if (m.escButton) {
            // The label field appears only while the ESC button is on; the value is trimmed before
            // saving.
            ui.field("Надпись на кнопке", "пусто — заголовок меню", m.escLabel, v -> {
                        m.escLabel = v.trim();
                        MenuManager.save();
                        MenuManager.syncEsc();
                    }).max(32);
        }
        ui.header("Другие способы");
        ui.row(new ItemStack(Blocks.field_150483_bI), "&fКоманда").line("&7/menu " + m.id);
        ui.row(new ItemStack(Items.field_151099_bA), "&fШаг сценария")
                .line("&7menu " + m.id
                        + " &8— в блоке-программе, NPC, зоне, другом меню");
        ui.row(UiUtil.icon(m.icon), "&fПредмет-ключ").line("&7ПКМ этим предметом — открыть "
                + "меню")
                .button("Взять", 2, () -> PlayerUtil.giveOrDrop(player,
                        MenuManager.keyItem(m)));
        ui.row(new ItemStack(Blocks.field_150430_aB), "&fМеню блока")
                .line("&7Поставь блок-программу: «Когда» → нажатие, «Действия» → "
                        + "«Открыть меню». Блок можно спрятать под любой текстурой рядом.");
    }

    // ---- elements ----

    private void elements(Ui ui, CustomMenu m) {
        if (m.elements.isEmpty()) {
            ui.text("&8Меню пустое — добавь первый элемент.");
        }
        for (int i = 0; i < m.elements.size(); i++) {
            // The loop index is copied into an effectively final local because the click lambdas
            // capture it.
            int idx = i;
            CustomMenu.Element e = m.elements.get(i);
            // Row, item and side elements show their own icon in the list; other kinds show the
            // preview icon of their kind.
            boolean grid = "row".equals(e.kind) || "item".equals(e.kind) || "side".equals(e.kind);
            Ui.Row r = ui.row(UiUtil.icon(grid ? e.icon : kindIcon(e.kind)),
                    "&f" + (i + 1) + ". " + kindTitle(e.kind) + " &7"
                            + UiUtil.cut(UiUtil.plain(e.text).replace("\\n", " "), 40));
            StringBuilder b = new StringBuilder();
            if (!e.steps.isEmpty()) {
                b.append("действий: ").append(e.steps.size()).append(" ");
            }
            if ("close".equals(e.then)) {
                b.append("· закрывает ");
            } else if (e.then.startsWith("menu:")) {
                b.append("· → меню ").append(e.then.substring(5)).append(' ');
            }
            if (!e.condition.isEmpty()) {
                b.append("&9· если ").append(ConditionCatalog.describe(e.condition));
            }
            if (b.length() > 0) {
                r.line("&8" + b);
            }
            r.onClick(() -> element = idx);
            r.button("✎", 1, () -> element = idx)
                    .button("↑", 0, () -> move(m, idx, -1))
                    .button("↓", 0, () -> move(m, idx, 1))
                    .button("⧉", 0, () -> {
                        // A Gson round trip makes an independent copy, so editing the copy cannot
                        // change the original; the copy is inserted right after it.
                        CustomMenu.Element c = JsonUtil.GSON.fromJson(
                                JsonUtil.GSON.toJson(m.elements.get(idx)),
                                CustomMenu.Element.class);
                        m.elements.add(idx + 1, c);
                        MenuManager.save();
                    })
                    .tip("Копия")
                    .button("✕", 3, () -> {
                        // The editor stays on the list after removal, because element is still -1
                        // here.
                        m.elements.remove(idx);
                        MenuManager.save();
                    });
        }
        ui.buttons().add("Добавить элемент", 2, () -> choosing = true);
    }

    /**
     * Moves one element by d places: i=2, d=-1 gives j=1, removes index 2 and reinserts it at 1,
     * swapping the neighbours. A move past either end does nothing and does not save.
     */
    private static void move(CustomMenu m, int i, int d) {
        int j = i + d;
        if (j >= 0 && j < m.elements.size()) {
            m.elements.add(j, m.elements.remove(i));
            MenuManager.save();
        }
    }

    /** Element kind picker — one row per kind with an illustration and a description. */
    private void chooser(Ui ui, CustomMenu m) {
        // Picking a kind appends a new element with defaults, saves it and opens its editor.
        ui.header("Что добавить?");
        for (String[] k : KINDS) {
            ui.row(UiUtil.icon(k[3]), "&f" + k[1]).line("&7" + k[2]).onClick(() -> {
                CustomMenu.Element e = new CustomMenu.Element();
                e.kind = k[0];
                // Header, text and note elements get their own default text; every other kind gets
                // "Нажми меня".
                e.text = "header".equals(k[0]) ? "Раздел"
                        : "text".equals(k[0]) ? "&7Текст"
                        : "note".equals(k[0]) ? "Заметка" : "Нажми меня";
                // Item elements start with a diamond icon and every other kind starts with paper.
                e.icon = "item".equals(k[0]) ? "minecraft:diamond" : "minecraft:paper";
                m.elements.add(e);
                MenuManager.save();
                choosing = false;
                // The new element is last in the list, so its index is size minus one.
                element = m.elements.size() - 1;
            });
        }
    }

    /**
     * Fields are shown according to the element's current kind; a kind change keeps every stored
     * field, and the new set of fields appears on the next rebuild.
     */
    private void elementEditor(Ui ui, CustomMenu m, CustomMenu.Element e) {
        ui.header(kindTitle(e.kind) + " " + (element + 1));
        Ui.Select kind = ui.select("Вид", "", e.kind, v -> {
            e.kind = v;
            MenuManager.save();
        });
        for (String[] k : KINDS) {
            kind.option(k[0], k[1], k[2], UiUtil.icon(k[3]));
        }
        // Only these four kinds get the after-click choice, the confirmation field and the action
        // steps.
        boolean clickable = "row".equals(e.kind) || "button".equals(e.kind)
                || "item".equals(e.kind) || "side".equals(e.kind);
        ui.field("text".equals(e.kind) ? "Текст" : "Надпись",
                        "& — цвета, %player%, %money%, %var:имя%, \\n — строка", e.text, v -> {
                            e.text = v;
                            MenuManager.save();
                        })
                .max(400);
        // A header uses the description as its right-hand caption, while row and item use it as a
        // description.
        if ("row".equals(e.kind) || "item".equals(e.kind) || "header".equals(e.kind)) {
            ui.field("header".equals(e.kind) ? "Справа" : "Описание", "", e.desc, v -> {
                        e.desc = v;
                        MenuManager.save();
                    })
                    .clearable().max(300);
        }
        if ("row".equals(e.kind) || "item".equals(e.kind) || "side".equals(e.kind)) {
            ui.field("Иконка", "", e.icon, v -> {
                        String id = UiUtil.parseItemId(v);
                        if (id == null) {
                            throw new UiError("Не нашёл такой предмет.");
                        }
                        e.icon = id;
                        MenuManager.save();
                    })
                    .picker("item");
        }
        // Only button, note and side elements offer a color.
        if ("button".equals(e.kind) || "note".equals(e.kind) || "side".equals(e.kind)) {
            Ui.Select c = ui.select("Цвет", "", e.color, v -> {
                e.color = v;
                MenuManager.save();
            });
            for (String[] x : COLORS) {
                c.option(x[0], x[1]);
            }
        }
        // Same seeding rule as the menu condition: switching on starts from "role vip", switching
        // off clears it.
        ui.toggle("Показывать при условии", "Иначе элемент скрыт", !e.condition.isEmpty(), on -> {
            e.condition = on ? "role vip" : "";
            MenuManager.save();
        });
        if (!e.condition.isEmpty()) {
            conditionForm(ui, e.condition, c -> {
                e.condition = c;
                MenuManager.save();
            });
        }

        if (clickable) {
            // The targets are: stay, close, or open any other menu; the menu being edited is
            // excluded, so an element cannot reopen its own menu.
            Ui.Select then = ui.select("После нажатия", "", e.then, v -> {
                e.then = v;
                MenuManager.save();
            });
            then.option("", "Остаться в меню", "", new ItemStack(Items.field_151160_bD));
            then.option("close", "Закрыть меню", "", new ItemStack(Blocks.field_180413_ao));
            for (CustomMenu o : MenuManager.all()) {
                if (!o.id.equals(m.id)) {
                    then.option("menu:" + o.id, "Открыть «" + UiUtil.plain(o.title) + "»",
                            o.id, UiUtil.icon(o.icon));
                }
            }
            ui.field("Спросить подтверждение", "пусто — без вопроса", e.confirm, v -> {
                        e.confirm = v.trim();
                        MenuManager.save();
                    })
                    .clearable().max(120);
            // The actions edit e.steps in place through the shared steps state, and
            // MenuManager.save runs after changes.
            StepsEditor.build(ui, steps, "Действия при нажатии", e.steps, MenuManager::save);
        }
    }

    /**
     * Receives a changed condition string from conditionForm so the caller can store and save it.
     */
    private interface CondSet { void set(String v); }
}
