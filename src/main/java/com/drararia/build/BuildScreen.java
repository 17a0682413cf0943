/*
 * Builds an admin-only tabbed building screen whose controls change the player's "build" selection
 * and pass the work to BuildManager and Generator. Each call to build draws the header, the tab
 * strip and a shared undo button, then hands off to one tab method chosen by the tab field. Values
 * typed on a tab live in instance fields. Several of them (block, block2, count, height, rot,
 * pasteAir, structure) are read by more than one tab, so a value set on one tab shows up on
 * another. Most button actions read these fields when they run, not when they are drawn.
 */
package com.drararia.build;

import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ItemKey;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.util.Selection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;

/**
 * Строитель: инструменты площадки для администратора — выделение, блоки,
 * фигуры, буфер, библиотека структур и генерация.
 */
public class BuildScreen extends UiScreen {

    /**
     * Each constant carries its Russian title and an item id string, which build turns into the
     * tab icon through UiUtil.icon.
     */
    private enum Tab {
        SEL("Выделение", "minecraft:golden_axe"),
        EDIT("Блоки", "minecraft:brick_block"),
        SHAPE("Фигуры", "minecraft:snowball"),
        CLIP("Буфер", "minecraft:paper"),
        LIB("Структуры", "minecraft:bookshelf"),
        GEN("Генерация", "minecraft:sapling");
        final String title;
        final String icon;

        Tab(String title, String icon) {
            this.title = title;
            this.icon = icon;
        }
    }

    /**
     * Pairs of a Rotation constant name and its label. The first element must match a Rotation
     * name exactly, because paste and place turn the stored rot back into a Rotation with valueOf.
     */
    private static final String[][] ROT = {
            {"NONE", "Без поворота"}, {"CLOCKWISE_90", "90° по часовой"},
            {"CLOCKWISE_180", "180°"}, {"COUNTERCLOCKWISE_90", "90° против часовой"}};

    /**
     * Starts on the selection tab; build reaches the selection view for it through the switch
     * default.
     */
    private Tab tab = Tab.SEL;

    // Живые поля вкладок
    private String block = "minecraft:stone";
    /**
     * Second block spec: the source block for replace on the edit tab, and the inner fill for
     * terrain, where its starting value is swapped for dirt.
     */
    private String block2 = "minecraft:cobblestone";
    private String shape = "sphere";
    /**
     * Shape radius; its number field allows 1..64.
     */
    private long radius = 5;
    /**
     * Shared by the cylinder height field (1..128) and the terrain hill height field (1..64), so a
     * value set on one tab may lie outside the other tab's range.
     */
    private long height = 8;
    private boolean hollow;
    /**
     * Name of a Rotation constant taken from ROT; used by clipboard paste and library placement.
     */
    private String rot = "NONE";
    private boolean pasteAir = true;
    private String dir = "forward";
    /**
     * Step or repeat count shared by the selection, clipboard and scatter tabs, whose fields allow
     * 1..256, 1..64 and 1..200.
     */
    private long count = 3;
    private String saveName = "";
    /**
     * Name of the structure opened on the library tab, and also the jigsaw start on the generation
     * tab, so picking a start there opens that entry on the library tab; null means none.
     */
    @Nullable private String structure;
    /**
     * Structure names chosen for generation; when empty, every library entry is eligible (see
     * poolList).
     */
    private final Set<String> pool = new HashSet<>();
    private String genMode = "jigsaw";
    private long pieces = 20;
    private long depth = 8;
    /**
     * The starting seed is the current time in milliseconds modulo 100000, so 0..99999, while the
     * seed field allows up to 999999.
     */
    private long seed = System.currentTimeMillis() % 100000;
    private long spacing = 4;
    private long percent = 15;
    private long scale = 24;

    public BuildScreen(EntityPlayerMP player) {
        super(player);
    }

    @Override
    protected boolean canView() {
        // The screen is visible only when Perms.isAdmin returns true for the player.
        return Perms.isAdmin(player);
    }

    @Override
    protected void build(Ui ui) {
        ui.title("Стройка").icon(new ItemStack(Items.field_151006_E));
        Selection.Sel sel = BuildManager.selection(player);
        // The subtitle shows the selection's description and volume, or a grey note when there is
        // no selection.
        ui.subtitle(sel == null ? "&7нет выделения"
                : "&7" + sel.describe() + " &8· " + sel.volume() + " бл.");

        // Each tab's click handler only switches the tab field; the highlight flag is true only
        // for the current tab.
        for (Tab x : Tab.values()) {
            Tab tx = x;
            ui.tab(x.title, UiUtil.icon(x.icon), tab == x, () -> tab = tx);
        }

        ui.sideLabel("&8Правка");
        // When the player's history count is positive it is appended to the label, so 3 gives
        // «Отменить (3)»; with zero the label stays bare.
        int h = BuildManager.historySize(player.func_110124_au());
        ui.sideButton("Отменить" + (h > 0 ? " (" + h + ")" : ""),
                new ItemStack(Items.field_151032_g), 4, () -> {
            BuildManager.undo(player);
            toast("Отменяю последнее действие.");
        });
        // While BuildManager reports the player busy, a note explains that blocks are being placed
        // in batches.
        if (BuildManager.busy(player.func_110124_au())) {
            ui.note(4, "Идёт работа — блоки ставятся порциями.");
        }

        // Tab.SEL falls into the default case, which also receives the current selection for its
        // view.
        switch (tab) {
            case EDIT -> edit(ui);
            case SHAPE -> shapes(ui);
            case CLIP -> clip(ui);
            case LIB -> lib(ui);
            case GEN -> gen(ui);
            default -> selection(ui, sel);
        }
    }

    // ----------------------------------------------------------- блоки

    /**
     * Поле для описания блока или узора с весами; рядом — выбор предмета из списка.
     */
    private void blockField(Ui ui, String label, String value, Ui.Text set) {
        // The value can be a single block or a comma-separated weighted pattern, as the hint
        // shows; the picker offers items to fill it.
        ui.field(label, "Блок или узор: minecraft:stone:3,minecraft:cobblestone:1 (вес после :)", value, set)
                .picker("item");
    }

    // ----------------------------------------------------------- выделение

    private void selection(Ui ui, @Nullable Selection.Sel sel) {
        ui.text("&7Возьми &6строительный топор&7: &fЛКМ&7 по блоку — точка 1, &fПКМ&7 — точка 2. "
                + "Рамка выделения видна частицами, пока топор в руке.");
        // Each point button passes null for the corner it does not set, so it sets one corner of
        // the "build" selection from the player's position.
        ui.buttons()
                .add("Взять топор", 2, () -> PlayerUtil.giveOrDrop(player, BuildFeature.wand()))
                .add("Точка 1 — здесь", 1, () -> Selection.set(player.func_110124_au(), "build",
                        player.field_71093_bK, player.func_180425_c(), null))
                .add("Точка 2 — здесь", 1, () -> Selection.set(player.func_110124_au(), "build",
                        player.field_71093_bK, null, player.func_180425_c()));

        // The resize and move controls appear only once a selection exists.
        if (sel == null) {
            return;
        }

        ui.header("Изменить выделение");
        dirSelect(ui);
        ui.number("На сколько блоков", "", count, 1, 256, v -> count = v);
        ui.buttons()
                .add("Расширить", 2, () -> resize((int) count))
                .add("Сжать", 0, () -> resize(-(int) count))
                .add("Сдвинуть рамку", 1, () -> {
                    // The same count along the chosen facing is applied to both stored corners, so
                    // the box keeps its size while it moves.
                    EnumFacing f = facing();
                    Selection.Sel s = BuildManager.need(player);
                    Selection.set(player.func_110124_au(), "build", player.field_71093_bK,
                            s.first.func_177967_a(f, (int) count), s.second.func_177967_a(f, (int) count));
                });
        ui.buttons()
                .add("Снять выделение", 3, () -> Selection.clear(player.func_110124_au(), "build"));
    }

    private void dirSelect(Ui ui) {
        // Directions are relative to where the player is looking; facing turns the chosen value
        // into an EnumFacing.
        ui.select("Куда", "Относительно того, куда ты смотришь", dir, v -> dir = v)
                .option("forward", "Вперёд").option("back", "Назад")
                .option("left", "Влево").option("right", "Вправо")
                .option("up", "Вверх").option("down", "Вниз");
    }

    private EnumFacing facing() {
        // Back, left and right are each derived from the player's facing f by a different method;
        // up and down are absolute; forward or any unknown value returns f unchanged.
        EnumFacing f = player.func_174811_aO();
        return switch (dir) {
            case "back" -> f.func_176734_d();
            case "left" -> f.func_176735_f();
            case "right" -> f.func_176746_e();
            case "up" -> EnumFacing.UP;
            case "down" -> EnumFacing.DOWN;
            default -> f;
        };
    }

    /**
     * Works on min and max rather than on the raw corners, so the result is the same whichever
     * point was set first.
     */
    private void resize(int n) {
        Selection.Sel s = BuildManager.need(player);
        EnumFacing f = facing();
        BlockPos a = s.min();
        BlockPos b = s.max();
        // For a facing with positive axis direction the max corner holds the face toward f;
        // otherwise the min corner does.
        boolean grow = f.func_176743_c() == EnumFacing.AxisDirection.POSITIVE;
        // Расширяем/сжимаем одну грань — та, в которую смотрим.
        if (grow) {
            b = b.func_177967_a(f, n);
        } else {
            a = a.func_177967_a(f, n);
        }
        // If shrinking crosses the opposite face the box would turn inside out, so it is rejected.
        // With x from 0 to 4 and facing east, n = -4 leaves x at 0..0, but n = -5 puts max x at -1
        // and throws.
        if (a.func_177958_n() > b.func_177958_n() || a.func_177956_o() > b.func_177956_o()
                || a.func_177952_p() > b.func_177952_p()) {
            throw new UiError("Меньше уже нельзя.");
        }
        // The corners are stored back as min and max, replacing the earlier order of the points.
        Selection.set(player.func_110124_au(), "build", player.field_71093_bK, a, b);
    }

    // ----------------------------------------------------------- редактирование

    private void edit(Ui ui) {
        // Input is trimmed before it is stored.
        blockField(ui, "Блок", block, v -> block = v.trim());
        ui.buttons()
                .add("Заполнить", 2, () -> BuildManager.fill(player, block))
                .add("Стены", 1, () -> BuildManager.walls(player, block, false))
                .add("Коробка", 1, () -> BuildManager.walls(player, block, true));
        ui.buttons()
                .add("Слой сверху", 1, () -> BuildManager.overlay(player, block))
                .add("Очистить", 3, () -> BuildManager.fill(player, "minecraft:air"))
                .add("Осушить", 0, () -> BuildManager.drain(player));

        ui.header("Замена");
        blockField(ui, "Что заменить", block2, v -> block2 = v.trim());
        // Replace uses block2 as the block to match and block as its replacement.
        ui.buttons().add("Заменить на «Блок»", 2, () -> BuildManager.replace(player, block2, block));

        // Ключ блока берётся из предмета в главной руке.
        ui.buttons().add("Взять блок из руки в «Блок»", 0, () -> {
            ItemStack st = player.func_184614_ca();
            // An empty hand is reported as an error, so no key is built from it.
            if (st.func_190926_b()) {
                throw new UiError("В руке пусто.");
            }
            block = ItemKey.of(st, false, true).toString();
        });
    }

    // ----------------------------------------------------------- фигуры

    private void shapes(Ui ui) {
        ui.text("&7Центр — точка 1 выделения (или где стоишь).");
        ui.select("Фигура", "", shape, v -> shape = v)
                .option("sphere", "Шар", "", new ItemStack(Items.field_151126_ay))
                .option("cylinder", "Цилиндр", "", new ItemStack(Blocks.field_150364_r))
                .option("pyramid", "Пирамида", "", new ItemStack(Blocks.field_150322_A));
        ui.number("Радиус", "", radius, 1, 64, v -> radius = v);
        // The height field appears only for cylinders, but the height value is passed for every
        // shape.
        if ("cylinder".equals(shape)) {
            ui.number("Высота", "", height, 1, 128, v -> height = v);
        }
        ui.toggle("Пустая внутри", "", hollow, on -> hollow = on);
        blockField(ui, "Блок", block, v -> block = v.trim());
        ui.buttons().add("Построить", 2,
                () -> BuildManager.shape(player, shape, (int) radius, (int) height, hollow, block));
    }

    // ----------------------------------------------------------- буфер

    private void rotSelect(Ui ui) {
        // Options come from ROT in order, and the current rot stays selected.
        Ui.Select s = ui.select("Поворот", "", rot, v -> rot = v);
        for (String[] r : ROT) {
            s.option(r[0], r[1]);
        }
    }

    private void clip(Ui ui) {
        // A null clipboard shows the empty note; otherwise the note shows its dimensions and, if
        // it has one, its name.
        Structure c = BuildManager.clipboard(player);
        ui.note(1, c == null ? "Буфер пуст."
                : "В буфере: " + c.sx + "×" + c.sy + "×" + c.sz
                        + (c.name.isEmpty() ? "" : " «" + c.name + "»"));

        ui.buttons()
                .add("Копировать", 2, () -> { BuildManager.copy(player, false); toast("Скопировано."); })
                .add("Вырезать", 4, () -> BuildManager.copy(player, true));

        rotSelect(ui);
        ui.toggle("Вставлять воздух", "Иначе пустота в копии не тронет то, что на месте", pasteAir,
                on -> pasteAir = on);
        // Rotation.valueOf needs rot to be one of the ROT names, which the select provides.
        ui.buttons().add("Вставить здесь", 1, () ->
                BuildManager.paste(player, Rotation.valueOf(rot), pasteAir));

        ui.header("Повторить / сдвинуть выделение");
        dirSelect(ui);
        // The count means repetitions for stack and blocks for move, both along facing().
        ui.number("Сколько", "Раз (повтор) или блоков (сдвиг)", count, 1, 64, v -> count = v);
        ui.buttons()
                .add("Повторить", 2, () -> BuildManager.stack(player, facing(), (int) count))
                .add("Сдвинуть", 1, () -> BuildManager.move(player, facing(), (int) count));
    }

    // ----------------------------------------------------------- библиотека

    private void lib(Ui ui) {
        // When structure names an entry that no longer exists, open is null and the list view is
        // drawn instead.
        Structure open = structure == null ? null : BuildManager.structure(structure);
        if (open != null) {
            // Back clears structure to return to the list.
            ui.back(() -> structure = null);
            ui.header("«" + open.name + "»", open.sx + "×" + open.sy + "×" + open.sz);
            if (!open.description.isEmpty()) {
                ui.text("&7" + open.description);
            }
            // Какие группы стыков в куске — как подсказка, что на него нужно.
            ui.text("&7Стыков: " + open.joints.size()
                    + (open.joints.isEmpty() ? "" : " &8(" + String.join(", ", groupsOf(open)) + ")"));

            // Edits are trimmed, written to the open structure and saved at once, capped at 120
            // characters.
            ui.field("Описание", "", open.description, v -> {
                open.description = v.trim();
                BuildManager.save(open);
            }).clearable().max(120);

            rotSelect(ui);
            ui.toggle("Вставлять воздух", "", pasteAir, on -> pasteAir = on);
            // Placement happens at the player's position with the current rot and pasteAir
            // settings.
            ui.buttons()
                    .add("Поставить здесь", 2, () -> BuildManager.place(player, open,
                            player.func_180425_c(), Rotation.valueOf(rot), pasteAir,
                            "Структура " + open.name))
                    .add("В буфер", 1, () -> { BuildManager.setClipboard(player, open); toast("В буфере."); })
                    .add("Удалить", 3, () -> { BuildManager.deleteStructure(open); structure = null; })
                    .confirm("Удалить структуру «" + open.name + "»?");

            // Shows how a script step places this structure at the relative position ~ ~ ~.
            ui.note(1, "В сценарии: шаг «Поставить структуру» — structure " + open.name + " ~ ~ ~");
            return;
        }

        ui.header("Сохранить выделение как структуру");
        ui.text("&7Маркеры &6«Стык структуры»&7 на краях (данные — группа) станут стыками для генерации. "
                + "Блок «пустота структуры» — не трогать при вставке.");
        // Names are trimmed and capped at 40 characters; an empty name falls back to the numbered
        // default below.
        ui.field("Имя", "", saveName, v -> saveName = v.trim()).placeholder("комната_2").max(40);
        ui.buttons().add("Сохранить", 2, () -> {
            // The selection is captured from its min corner to its max corner in the player's
            // world.
            Selection.Sel s = BuildManager.need(player);
            Structure st = Structure.capture(player.func_71121_q(), s.min(), s.max(), true);
            // When no name is given, the default is built from the library size plus one. With 3
            // saved structures it becomes "структура_4", counting up past any name already in use.
            st.name = saveName.isEmpty() ? UiUtil.numberedName("структура_", BuildManager.library().size(),
                    n -> BuildManager.structure(n) != null) : saveName;
            st.author = player.func_70005_c_();
            BuildManager.save(st);
            toast("Сохранено: " + st.name
                    + (st.joints.isEmpty() ? "" : ", стыков " + st.joints.size()));
            // The name field is cleared only at the end, so if any earlier step throws, the typed
            // name is kept.
            saveName = "";
        });

        ui.header("Библиотека", BuildManager.library().size() + "");
        for (Structure s : BuildManager.library()) {
            // The row icon and size line depend on whether the entry has joints. Clicking the row
            // opens it in detail, and its button places it at once with the current rot and
            // pasteAir.
            ui.row(new ItemStack(s.joints.isEmpty() ? Blocks.field_150336_V : Blocks.field_185779_df),
                    "&f" + s.name)
                    .line("&7" + s.sx + "×" + s.sy + "×" + s.sz
                            + (s.joints.isEmpty() ? "" : " · стыков " + s.joints.size())
                            + (s.author.isEmpty() ? "" : " · " + s.author))
                    .line(s.description.isEmpty() ? "" : "&8" + s.description)
                    .onClick(() -> structure = s.name)
                    .button("Поставить", 2, () -> BuildManager.place(player, s, player.func_180425_c(),
                            Rotation.valueOf(rot), pasteAir, "Структура " + s.name));
        }
    }

    /**
     * Collects distinct joint groups in first-seen order: groups room, hall, room give [room,
     * hall].
     */
    private static List<String> groupsOf(Structure s) {
        List<String> g = new ArrayList<>();
        for (Structure.Joint j : s.joints) {
            if (!g.contains(j.group)) {
                g.add(j.group);
            }
        }
        return g;
    }

    // ----------------------------------------------------------- генерация

    private void gen(Ui ui) {
        // The mode decides which controls follow; any value other than jigsaw, scatter or terrain
        // draws the sprinkle controls.
        ui.select("Что сгенерировать", "", genMode, v -> genMode = v)
                .option("jigsaw", "Подземелье по стыкам",
                        "Комнаты и коридоры цепляются друг к другу", new ItemStack(Blocks.field_185779_df))
                .option("scatter", "Расставить структуры", "Дома, башни, деревья по земле в выделении",
                        new ItemStack(Blocks.field_150336_V))
                .option("terrain", "Рельеф", "Холмы в выделении", new ItemStack(Blocks.field_150349_c))
                .option("sprinkle", "Россыпь", "Цветы, трава, камни по поверхности", new ItemStack(Blocks.field_150328_O));
        // Jigsaw and scatter add one to the seed after each run, so pressing again uses a
        // different seed; terrain and sprinkle leave it unchanged.
        ui.number("Зерно (seed)", "Одно и то же — тот же результат", seed, 0, 999999, v -> seed = v);

        switch (genMode) {
            case "jigsaw" -> {
                ui.text("&7Начало — где стоишь. Подойдут структуры со стыками одной группы "
                        + "(пример: «комната», «коридор», «поворот», «тупик»).");
                // Стартовая — только со стыками, иначе расти некуда.
                Ui.Select start = ui.select("Стартовая структура", "", structure == null ? "" : structure,
                        v -> structure = v);
                // Only entries with joints are listed as possible starts, each with its joint
                // count.
                for (Structure s : BuildManager.library()) {
                    if (!s.joints.isEmpty()) {
                        start.option(s.name, s.name, s.joints.size() + " стыков");
                    }
                }
                poolPicker(ui, true);
                // Pieces are limited to 2..300 and depth to 1..50.
                ui.number("Кусков", "", pieces, 2, 300, v -> pieces = v);
                ui.number("Глубина", "Как далеко от начала", depth, 1, 50, v -> depth = v);
                ui.buttons().add("Сгенерировать", 2, () -> {
                    // A missing or deleted start is reported instead of generating.
                    Structure st = BuildManager.structure(structure);
                    if (st == null) {
                        throw new UiError("Выбери стартовую структуру.");
                    }
                    // The jigsaw pool keeps only entries with joints; the returned piece count is
                    // shown in a toast.
                    int n = Generator.jigsaw(player, st, poolList(true), (int) pieces, (int) depth, seed);
                    toast("Кусков: " + n);
                    seed += 1;
                });
            }
            case "scatter" -> {
                poolPicker(ui, false);
                ui.number("Сколько", "", count, 1, 200, v -> count = v);
                ui.number("Расстояние между", "блоков", spacing, 0, 64, v -> spacing = v);
                ui.buttons().add("Расставить в выделении", 2, () -> {
                    // The count and spacing fields are narrowed to int, and the returned number of
                    // placed structures is shown.
                    int n = Generator.scatter(player, poolList(false), (int) count, (int) spacing, true, seed);
                    toast("Поставлено: " + n);
                    seed += 1;
                });
            }
            case "terrain" -> {
                ui.number("Высота холмов", "", height, 1, 64, v -> height = v);
                ui.number("Ширина холмов", "Больше — пологие", scale, 4, 256, v -> scale = v);
                // While block still holds its initial minecraft:stone, the terrain top is shown
                // and used as minecraft:grass, and an untouched block2 becomes minecraft:dirt. The
                // action repeats this substitution because the fields themselves stay unchanged
                // until edited.
                blockField(ui, "Верх", block.equals("minecraft:stone") ? "minecraft:grass" : block, v -> block = v.trim());
                blockField(ui, "Внутри", block2.equals("minecraft:cobblestone") ? "minecraft:dirt" : block2, v -> block2 = v.trim());
                ui.buttons().add("Сделать рельеф", 2, () ->
                        Generator.terrain(player, (int) height, scale,
                                block.equals("minecraft:stone") ? "minecraft:grass" : block,
                                block2.equals("minecraft:cobblestone") ? "minecraft:dirt" : block2, seed));
            }
            default -> {
                // As with terrain, an untouched block is replaced by a grass-and-flowers pattern,
                // both in the field and in the action.
                blockField(ui, "Что сыпать", block.equals("minecraft:stone")
                        ? "minecraft:tallgrass@1:6,minecraft:red_flower:1,minecraft:yellow_flower:1" : block,
                        v -> block = v.trim());
                ui.number("Плотность, %", "", percent, 1, 100, v -> percent = v);
                ui.buttons().add("Рассыпать", 2,
                        () -> Generator.sprinkle(player, block.equals("minecraft:stone")
                                ? "minecraft:tallgrass@1:6,minecraft:red_flower:1,minecraft:yellow_flower:1" : block,
                                (int) percent, seed));
            }
        }
    }

    private void poolPicker(Ui ui, boolean jointsOnly) {
        // The header shows how many names are chosen, or «все» when the pool is empty, meaning all
        // entries.
        ui.header("Из каких структур", pool.isEmpty() ? "&8все" : pool.size() + "");
        for (Structure s : BuildManager.library()) {
            // For jigsaw, entries without joints are hidden; names picked for scatter stay in the
            // pool, and poolList filters them out.
            if (jointsOnly && s.joints.isEmpty()) {
                continue;
            }
            // Toggling adds the name to the pool or removes it; the pool is shared by both modes.
            ui.toggle(s.name, s.sx + "×" + s.sy + "×" + s.sz, pool.contains(s.name), on -> {
                if (on) {
                    pool.add(s.name);
                } else {
                    pool.remove(s.name);
                }
            });
        }
    }

    /**
     * Returns the library entries the pool allows, keeping only those with joints when jointsOnly
     * is set. With pool {a, b} where a has no joints, jointsOnly gives [b]; with an empty pool it
     * gives every entry that has joints.
     */
    private List<Structure> poolList(boolean jointsOnly) {
        List<Structure> out = new ArrayList<>();
        for (Structure s : BuildManager.library()) {
            if ((pool.isEmpty() || pool.contains(s.name)) && (!jointsOnly || !s.joints.isEmpty())) {
                out.add(s);
            }
        }
        return out;
    }
}
