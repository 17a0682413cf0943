/*
 * Admin-only editor that redraws its whole content on every build. An open steps-editor modal
 * takes over first; otherwise the item id selects between the list of all custom items and the
 * card of one item. Each edit handler writes straight into the shared CustomItem and then calls
 * CustomItems.save, so changes persist at once. Clicks on rows, "create" and "back" only change
 * the item field, and the following build draws the matching view. The steps state and the
 * condition map live across rebuilds.
 */
package com.drararia.customitem;

import com.drararia.dev.ConditionCatalog;
import com.drararia.dev.ParamForm;
import com.drararia.dev.StepsEditor;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ItemKey;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Редактор своих предметов. Список → карточка: вид (на что похож, название, описание, свечение), характеристики,
 *  действие по ПКМ. Открыт только администратору. */
public class CustomItemScreen extends UiScreen {

    /**
     * Id of the item whose card is shown; null shows the list.
     */
    @Nullable
    private String item;
    /**
     * Kept across rebuilds so that an open step modal survives each redraw.
     */
    private final StepsEditor.State steps = new StepsEditor.State();
    /**
     * Working copy for the condition form: "c" holds the edited text and "was" the item condition
     * it was filled from.
     */
    private final Map<String, String> cond = new HashMap<>();

    public CustomItemScreen(EntityPlayerMP player, @Nullable String item) {
        super(player);
        this.item = item;
    }

    @Override
    protected boolean canView() {
        return Perms.isAdmin(player);
    }

    @Override
    protected void build(Ui ui) {
        if (StepsEditor.modal(ui, player, steps)) return;
        CustomItem it = item == null ? null : CustomItems.get(item);

        // An id that no longer resolves, for example after deletion, is dropped so later builds go
        // straight to the list.
        if (it == null) { item = null; list(ui); return; }
        card(ui, it);
    }

    // -- список ------------------------------------------------------------------

    private void list(Ui ui) {
        ui.title("Свои предметы").icon(new ItemStack(Items.field_151156_bN));
        ui.text("&7Обычный предмет Minecraft со своим именем, описанием, свечением, уроном и действием "
                + "по ПКМ. Выдать: кнопка, шаг сценария «Дать свой предмет», награда квеста (из руки).");

        for (CustomItem c : CustomItems.all()) {
            ui.row(CustomItems.stack(c, 1), c.name + " &8" + c.id)
                    .line("&7" + (c.steps.isEmpty() ? "без действия" : "ПКМ: " + c.steps.size() + " шаг.")
                            + (c.cooldown > 0 ? " · пауза " + c.cooldown + " с" : ""))
                    .onClick(() -> item = c.id)
                    .button("Взять", 2, () -> PlayerUtil.giveOrDrop(player,
                            CustomItems.stack(c, 1)));
        }

        // Pressing Enter creates the item and points the screen at it, so the next build opens its
        // card.
        ui.field("Новый предмет", "id — Enter", "", v -> item = CustomItems.create(v).id)
                .placeholder("magic_wand").max(32);

        ui.buttons().add("Из предмета в руке", 1, () -> {
            net.minecraft.item.ItemStack hand = player.func_184614_ca();
            if (hand.func_190926_b()) throw new UiError("В руке пусто.");
            // The id comes from the current item count, e.g. 3 existing items give "item_4".
            CustomItem made = CustomItems.create("item_" + (CustomItems.all().size() + 1));
            made.base = ItemKey.of(hand, false, true).toString();
            // A custom-named held stack keeps its name as it is; otherwise the plain display name
            // gets the "&b" colour prefix.
            made.name = hand.func_82837_s() ? hand.func_82833_r() : "&b" + hand.func_82833_r();
            CustomItems.save();
            item = made.id;
        });
    }

    // -- карточка ------------------------------------------------------------------

    private void card(Ui ui, CustomItem y) {
        ui.back(() -> item = null);
        ui.title(y.name).subtitle("&8" + y.id).icon(CustomItems.stack(y, 1));
        ui.sideButton("Взять", new ItemStack(Items.field_151156_bN), 2,
                () -> PlayerUtil.giveOrDrop(player, CustomItems.stack(y, 1)));

        // внешний вид
        ui.header("Вид");
        // Input that UiUtil.parseItemId cannot resolve raises UiError and leaves base unchanged.
        ui.field("Основа", "Какой предмет Minecraft (иконка и поведение)", y.base,
                v -> { String id = UiUtil.parseItemId(v);
                    if (id == null) throw new UiError("Не нашёл такой предмет.");
                    y.base = id; CustomItems.save(); }).picker("item");
        ui.field("Название", "& — цвета", y.name, v -> { y.name = v.trim(); CustomItems.save(); }).max(64);
        // Lore is edited as one string joined with "|"; on save it is split again, each part is
        // trimmed, and blank parts are dropped, so "a| |b" becomes [a, b].
        ui.field("Описание", "| — новая строка", String.join("|", y.lore),
                v -> { y.lore.clear(); for (String s : v.split("\\|")) if (!s.trim().isEmpty()) y.lore.add(s.trim());
                    CustomItems.save(); }).clearable().max(300);
        ui.toggle("Свечение", "Как у зачарованного", y.glow, on -> { y.glow = on; CustomItems.save(); });
        ui.toggle("Неразрушимый", "", y.unbreakable, on -> { y.unbreakable = on; CustomItems.save(); });

        // характеристики
        ui.header("Свойства в руке");
        // In each preset list, 0 is labelled as keeping the base item's value.
        dsel(ui, "Урон", "Сердечки ×2: 7 — как алмазный меч", y.damage,
                new double[] { 0, 4, 6, 7, 9, 12, 16, 20 }, v -> y.damage = v);
        dsel(ui, "Скорость атаки", "4 — как рука, 1.6 — как меч", y.attackSpeed,
                new double[] { 0, 0.8, 1.2, 1.6, 2, 3, 4 }, v -> y.attackSpeed = v);
        dsel(ui, "Скорость бега, %", "", y.moveSpeed,
                new double[] { 0, 10, 20, 30, 50, -20 }, v -> y.moveSpeed = v);
        dsel(ui, "Доп. здоровье", "Единиц (2 = сердце)", y.health,
                new double[] { 0, 2, 4, 6, 10, 20 }, v -> y.health = v);

        // действие
        ui.header("Действие по ПКМ");
        // Option keys are whole seconds as text and are parsed back to int on selection.
        ui.select("Пауза", "", Integer.toString(y.cooldown), v -> { y.cooldown = Integer.parseInt(v); CustomItems.save(); })
                .option("0", "Нет").option("1", "1 сек").option("5", "5 сек").option("10", "10 сек")
                .option("30", "30 сек").option("60", "1 мин").option("300", "5 мин");
        ui.toggle("Тратится", "Один предмет уходит при использовании", y.consume,
                on -> { y.consume = on; CustomItems.save(); });
        // Switching on seeds "role vip" as a starting condition; switching off clears it to the
        // empty string that means no condition.
        ui.toggle("Только при условии", "", !y.condition.isEmpty(),
                on -> { y.condition = on ? "role vip" : ""; CustomItems.save(); });
        // On the first build the map is empty, so cond.get("was") is null, equals is false, and
        // the short-circuit keeps the null cond.get("c") from being compared.
        if (!y.condition.isEmpty()) {
            // The form edits a copy in the map; in the rebuild after a click the item is saved only when
            // the map was filled from this condition ("was") and the value really changed, so building
            // the screen does not save every time.
            if (y.condition.equals(cond.get("was")) && !cond.get("c").equals(y.condition)) { y.condition = cond.get("c"); CustomItems.save(); }
            cond.put("c", y.condition);
            cond.put("was", y.condition);
            ParamForm.condition(ui, player, "c", cond);
            ui.note(1, "Условие: " + ConditionCatalog.describe(y.condition));
        }

        // The steps editor saves through the CustomItems::save callback after changing y.steps.
        StepsEditor.build(ui, steps, "Что делает", y.steps, CustomItems::save);

        // After deletion the id is cleared, so the next build shows the list.
        ui.buttons().add("Удалить", 3, () -> { CustomItems.delete(y); item = null; })
                .confirm("Удалить «" + y.id + "»? Уже выданные предметы останутся, но без действия.");
    }

    /**
     * Builds a select of numeric presets that saves on choice. If the current value is not among
     * the presets, it is appended as its own option so the select can still show it; e.g. damage 5
     * adds "5" after the eight damage presets.
     */
    private void dsel(Ui ui, String label, String hint, double cur, double[] opts,
            java.util.function.DoubleConsumer set) {
        Ui.Select s = ui.select(label, hint, fmt(cur), v -> { set.accept(Double.parseDouble(v)); CustomItems.save(); });
        boolean has = false;
        for (double o : opts) { s.option(fmt(o), o == 0 ? "как у основы" : fmt(o)); has |= o == cur; }
        if (!has) s.option(fmt(cur), fmt(cur));
    }

    /**
     * Whole numbers print without a fraction, so 7.0 gives "7" and -20.0 gives "-20", while 1.6
     * stays "1.6". Option keys and the current value both pass through here, so they compare as
     * equal strings.
     */
    private static String fmt(double d) {
        return d == Math.floor(d) ? Long.toString((long) d) : Double.toString(d);
    }
}
