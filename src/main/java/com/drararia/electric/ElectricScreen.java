/*
 * Builds the once-a-second refreshed screen for one electric block at a fixed position, looking
 * the tile up again on every build so that it shows current values. It shows the power state, the
 * settings for the block's type and a label field, and lists the outgoing wires with buttons to
 * remove them. Every callback writes directly to the TileElectric fields and then calls changed().
 * If the block is gone, the screen shows only a short note.
 */
package com.drararia.electric;

import com.drararia.ui.Ui;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.PlayerUtil;
import com.drararia.v2.ModRegistry2;

import java.util.ArrayList;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/**
 * Экран электрического блока: состояние тока, настройки типа, подпись
 * и список исходящих проводов с кнопками «отключить».
 */
public class ElectricScreen extends UiScreen {

    /**
     * The screen keeps only the position, not the tile itself, so each rebuild sees whatever now
     * stands at that spot.
     */
    private final BlockPos pos;

    public ElectricScreen(EntityPlayerMP player, BlockPos pos) {
        super(player);
        this.pos = pos;
    }

    @Override
    protected int refreshSeconds() {
        return 1; // полоски заряда и счётчики обновляются каждую секунду
    }

    /**
     * Returns null when the TileEntity returned for pos is missing or is not a TileElectric, for
     * example after the block was broken.
     */
    private TileElectric tile() {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        return te instanceof TileElectric ? (TileElectric) te : null;
    }

    @Override
    protected void build(Ui ui) {
        TileElectric t = tile();
        // With no tile there is nothing to read, so the screen shows a note and stops here; the
        // next refresh repeats the check.
        if (t == null) {
            ui.title("Электричество").note(0, "Блока больше нет.");
            return;
        }
        // The type indexes every ElectricTypes array, so it is expected to be in the range 0 to
        // 15.
        int type = t.type();
        ui.title("⚡ " + ElectricTypes.TITLES[type]).subtitle("&7" + ElectricTypes.HINTS[type])
                .icon(new ItemStack(ModRegistry2.ELECTRIC, 1, type));
        ui.sideButton("Взять провод", new ItemStack(Items.field_151007_F), 2,
                () -> PlayerUtil.giveOrDrop(player, ElectricFeature.wire()));

        // === энергия ===
        ui.header("Сейчас");
        int use = ElectricTypes.USE[type];
        // For sources, the bar's maximum is fixed at 50 for a generator and 20 for a solar panel;
        // a battery uses its rate, clamped to at least 1. For example, a battery with rate 25 and
        // out 10 shows 10 of 25.
        if (ElectricTypes.source(type)) {
            ui.bar("Отдаёт", t.out, type == ElectricTypes.GENERATOR ? 50
                    : type == ElectricTypes.SOLAR ? 20 : Math.max(1, t.rate), 4);
        } else {
            // The maximum is the larger of in and demand, never below 1, so the bar always has a
            // non-zero scale. The colour is 2 only when the incoming power covers this block's own
            // use; for a door with use 5 and in 3, it is 3.
            ui.bar("Приходит", t.in, Math.max(1, Math.max(t.in, t.demand)), t.in >= use ? 2 : 3);
            ui.text("&7Нужно этому блоку: &f" + use + "&7 · вся ветка дальше просит: &f" + t.demand
                    + "&7 · уходит дальше: &f" + t.out);
        }
        // The checks run in order: lit, then source, then shortage. A lamp with use 2, in 1 and
        // not lit reports "need 2, getting 1". "Off" is shown only when power is enough but the
        // block is still not lit.
        ui.note(t.lit ? 2 : 0,
                t.lit ? "Работает"
                        : ElectricTypes.source(type) ? "Не отдаёт ток (нет спроса или нечем)"
                        : t.in < use ? "Мало тока: нужно " + use + ", приходит " + t.in
                        : "Выключено");

        // === настройки типа ===
        switch (type) {
            // A solar panel has no type settings.
            case ElectricTypes.SOLAR:
                break;
            case ElectricTypes.GENERATOR: {
                // Integer division truncates, so a fuel value of 59 is shown as 2 seconds.
                int seconds = t.fuel / 20;
                ui.text("&7Топливо: &f" + seconds + " сек &8(уголь — 90 с, бревно — 30 с, огненный стержень — 120 с; ПКМ топливом по блоку)");
                break;
            }
            case ElectricTypes.BATTERY:
                ui.bar("Заряд", t.energy, t.capacity, 2);
                ui.select("Отдача", "Сколько ед. отдаёт и берёт за раз", Integer.toString(t.rate),
                        v -> {
                            t.rate = Integer.parseInt(v);
                            t.changed();
                        })
                        .option("10", "10 ед. — маленькая")
                        .option("25", "25 ед. — средняя")
                        .option("50", "50 ед. — большая")
                        .option("100", "100 ед. — промышленная");
                ui.select("Ёмкость", "", Integer.toString(t.capacity),
                        v -> {
                            t.capacity = Integer.parseInt(v);
                            // Lowering the capacity clamps the stored energy. For example, 300000
                            // stored with 100000 chosen leaves 100000.
                            t.energy = Math.min(t.energy, t.capacity);
                            t.changed();
                        })
                        .option("20000", "20 000")
                        .option("100000", "100 000")
                        .option("500000", "500 000");
                break;
            case ElectricTypes.SWITCH:
                ui.toggle("Включён", "Можно щёлкать ПКМ по блоку", t.on, on -> {
                    t.on = on;
                    t.changed();
                });
                break;
            case ElectricTypes.TIMER:
                ui.select("Период", "Сколько секунд вкл. и столько же выкл.", Integer.toString(t.interval),
                        v -> {
                            t.interval = Integer.parseInt(v);
                            t.changed();
                        })
                        .option("1", "1 сек").option("2", "2 сек").option("5", "5 сек")
                        .option("10", "10 сек").option("30", "30 сек").option("60", "1 мин");
                break;
            case ElectricTypes.SENSOR:
            case ElectricTypes.DOOR:
                // Sensors and door drives share the range field, with a maximum of 16 blocks for a
                // sensor and 6 for a door drive. The minimum is 1 for both.
                ui.number(type == ElectricTypes.SENSOR ? "Радиус датчика" : "Радиус поиска дверей",
                        "блоков", t.range, 1, type == ElectricTypes.SENSOR ? 16 : 6,
                        v -> {
                            t.range = (int) v;
                            t.changed();
                        });
                break;
        }
        ui.field("Подпись", "Видна над блоком в очках разработчика", t.label, v -> {
            // The label is trimmed first and then cut to 32 characters, in line with the field's
            // max(32).
            t.label = UiUtil.cut(v.trim(), 32);
            t.changed();
        }).clearable().max(32);

        // === исходящие провода ===
        ui.header("Провода", t.outputs.size() + "/" + ElectricTypes.OUTS[type]);
        ui.text("&7Провод: &fПКМ&7 по этому блоку, затем по тому, куда вести ток. &fShift+ПКМ&7 проводом — снять все провода.");
        // Обходим копию: кнопка отключения меняет t.outputs.
        for (BlockPos o : new ArrayList<>(t.outputs)) {
            TileEntity te = player.field_70170_p.func_175625_s(o);
            // If a wire's target no longer holds a TileElectric, the row shows a red "empty"
            // instead of a title, so dead wires can still be removed.
            String name = te instanceof TileElectric
                    ? ElectricTypes.TITLES[((TileElectric) te).type()] : "&cпусто";
            ui.row(new ItemStack(Items.field_151007_F), "&f→ " + name)
                    .line("&8" + o.func_177958_n() + " " + o.func_177956_o() + " " + o.func_177952_p())
                    .button("✕", 3, () -> {
                        // The wire is removed by position equality from the live list, not from
                        // the copy being iterated.
                        t.outputs.remove(o);
                        t.changed();
                    });
        }
    }
}
