/*
 * Builds an admin-only editor over the buffered content pack from CustomContent.buffer(). build()
 * draws the tab strip and hands off to one tab method; each tab shows a list, or the editor of one
 * definition when its selection field names a slot found in the buffer. Every change callback
 * edits the buffered definition in place and then calls saveBuffer(), so edits pile up without
 * touching applied content; the buffer tab applies or discards them through CustomContent. The
 * fields tab, block, item, fluid and paintSize keep state between redraws, and the shared
 * StepsEditor state can take over the screen as a modal before anything else is drawn.
 */
package com.drararia.content;

import com.drararia.dev.StepsEditor;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.util.Selection;

import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;

/**
 * Редактор своего контента в UI. Всё здесь меняет БУФЕР: изменения копятся
 * в нём и уходят в игру по «Применить» или при перезапуске сервера.
 */
public class ContentScreen extends UiScreen {

    /**
     * Each constant carries a caption and an icon id that goes through UiUtil.icon; declaration
     * order is the order build() draws the tabs in.
     */
    private enum Tab {
        BLOCKS("Блоки", "minecraft:grass"),
        ITEMS("Предметы", "minecraft:diamond"),
        FLUIDS("Жидкости", "minecraft:water_bucket"),
        TEXTURES("Текстуры", "minecraft:painting"),
        MODELS("3D-модели", "minecraft:armor_stand"),
        BUFFER("Буфер", "minecraft:chest");

        final String title; final String icon;
        Tab(String title, String icon) { this.title = title; this.icon = icon; }
    }

    /**
     * Rows of shape id, caption, hint and icon id. The id is what BlockDef.shape stores and what
     * blockEditor compares against; the same table fills both shape selects, and shapeTitle maps
     * ids back to captions.
     */
    private static final String[][] SHAPES = {
            {"cube", "Куб", "Одна текстура со всех сторон", "minecraft:stone"},
            {"column", "Столб", "Верх/низ и бока разные (как бревно)", "minecraft:log"},
            {"cross", "Растение", "Две плоскости крест-накрест (цветок, трава)", "minecraft:red_flower"},
            {"glass", "Стекло", "Прозрачные пиксели, соседние стёкла сливаются", "minecraft:glass"},
            {"model", "3D-модель", "Своя модель из постройки", "minecraft:armor_stand"}};

    /**
     * Pairs of the sound id stored in BlockDef.sound and its caption; the sound select offers only
     * these.
     */
    private static final String[][] SOUNDS = {
            {"stone", "Камень"}, {"wood", "Дерево"}, {"metal", "Металл"}, {"glass", "Стекло"},
            {"grass", "Трава"}, {"sand", "Песок"}, {"cloth", "Шерсть"}, {"snow", "Снег"}};

    /**
     * Current tab; a tab click also resets the three selections below.
     */
    private Tab tab = Tab.BLOCKS;
    /**
     * Selected block slot, or -1 for the list; when the lookup for this slot yields null, the list
     * is shown instead of an editor.
     */
    private int block = -1;
    private int item = -1;
    private int fluid = -1;
    /**
     * Initial text of the name fields on the textures and models tabs.
     */
    private String newKey = "";
    /**
     * Canvas side passed to every ContentNet.paint call; set from the textures tab select to 16 or
     * 32.
     */
    private int paintSize = 16;
    /**
     * Editing state of the right-click action editor, kept across redraws and checked first in
     * build().
     */
    private final StepsEditor.State steps = new StepsEditor.State();

    public ContentScreen(EntityPlayerMP player) { super(player); }

    @Override
    protected boolean canView() { return Perms.isAdmin(player); }

    /**
     * All reads and writes on this screen go to the buffer; CustomContent.active() is only asked
     * whether a slot is already live.
     */
    private static ContentPack pack() { return CustomContent.buffer(); }

    private static void save() { CustomContent.saveBuffer(); }

    @Override
    protected void build(Ui ui) {
        // While the step editor has a modal open, it draws the whole screen and the rest is
        // skipped.
        if (StepsEditor.modal(ui, player, steps)) return;
        boolean pending = CustomContent.pendingChanges() > 0;
        ui.title("Свой контент")
                .subtitle(pending
                        ? "&eЕсть изменения в буфере — «Буфер» → «Применить»"
                        : "&7Всё применено")
                .icon(new ItemStack(Blocks.field_150462_ai));

        // The buffer tab caption gets a marker while changes are pending. Any tab click clears all
        // three selections, so entering a tab always opens its list.
        for (Tab t : Tab.values()) {
            ui.tab(t.title + (t == Tab.BUFFER && pending ? " &e●" : ""), UiUtil.icon(t.icon),
                    tab == t, () -> { tab = t; block = -1; item = -1; fluid = -1; });
        }
        // The default branch covers BLOCKS.
        switch (tab) {
            case ITEMS: items(ui); break;
            case FLUIDS: fluids(ui); break;
            case TEXTURES: textures(ui); break;
            case MODELS: models(ui); break;
            case BUFFER: buffer(ui); break;
            default: blocks(ui); break;
        }
    }

    /** Выбор зарисованной текстуры по имени (или пусто). */
    private void textureSelect(Ui ui, String label, String value, Ui.Text set) {
        // An empty value is the "none" option.
        Ui.Select s = ui.select(label, "Нарисуй во вкладке «Текстуры»", value, set);
        s.option("", "— нет —", "");
        for (String k : pack().textures.keySet()) s.option(k, k, "");
        // A stored name that the buffer lacks is still added, flagged as absent, so the select
        // keeps showing the current choice instead of a blank.
        if (!value.isEmpty() && !pack().textures.containsKey(value)) {
            s.option(value, value, "нет такой");
        }
    }

    /** Выбор модели по имени (или пусто). */
    private void modelSelect(Ui ui, String value, Ui.Text set) {
        // Unlike textureSelect, a model name missing from the buffer gets no extra option.
        Ui.Select s = ui.select("3D-модель", "Сними во вкладке «3D-модели»", value, set);
        s.option("", "— нет —", "");
        for (String k : pack().models.keySet()) s.option(k, k, "");
    }

    // --------------------------------------------------------------- Блоки

    private void blocks(Ui ui) {
        // The editor replaces the list only when the selected slot resolves to a definition.
        ContentPack.BlockDef d = block < 0 ? null : pack().block(block);
        if (d != null) {
            blockEditor(ui, d);
            return;
        }
        ui.text("&7Свои блоки: текстура, форма (куб, столб, растение, стекло, 3D-модель), прочность, свет, звук. Слотов: 64.");
        for (ContentPack.BlockDef x : pack().blocks) {
            boolean live = CustomContent.active().block(x.slot) != null;
            ui.row(live ? new ItemStack(CustomContent.BLOCKS[x.slot]) : new ItemStack(Items.field_151121_aF),
                            ChatUtil.color(x.name) + " &8#" + x.slot)
                    .line("&7" + shapeTitle(x.shape) + (live ? "" : " &e· в буфере"))
                    .onClick(() -> block = x.slot)
                    .button("✎", 1, () -> block = x.slot);
        }
        // Picking a shape creates the definition at once in the first free slot and opens its
        // editor.
        Ui.Select add = ui.select("Новый блок", "Выбери форму", "", v -> {
            int slot = pack().freeBlock();
            // freeBlock returns a negative value when every slot is taken; the UiError aborts
            // before anything is added.
            if (slot < 0) throw new UiError("Все слоты блоков заняты.");
            ContentPack.BlockDef n = new ContentPack.BlockDef();
            n.slot = slot;
            n.shape = v;
            // Glass and plant shapes get fitting defaults at creation; other shapes keep
            // BlockDef's defaults. Changing the shape later in the editor does not reapply them.
            if ("glass".equals(v)) { n.cutout = true; n.sound = "glass"; }
            if ("cross".equals(v)) { n.collision = false; n.sound = "grass"; n.hardness = 0; }
            pack().blocks.add(n);
            save();
            block = slot;
        });
        for (String[] s : SHAPES) add.option(s[0], s[1], s[2], UiUtil.icon(s[3]));
    }

    /**
     * Unknown ids come back unchanged, e.g. "foo" returns "foo", while "column" returns its
     * caption.
     */
    static String shapeTitle(String shape) {
        for (String[] s : SHAPES) if (s[0].equals(shape)) return s[1];
        return shape;
    }

    private void blockEditor(Ui ui, ContentPack.BlockDef d) {
        ui.back(() -> block = -1);
        ui.header("Блок #" + d.slot);

        // Blank input falls back to the default name; otherwise the text is stored trimmed, e.g. "
        // Ruby " becomes "Ruby".
        ui.field("Название", "& — цвета", d.name, v -> { d.name = v.trim().isEmpty() ? "Свой блок" : v.trim(); save(); })
                .max(64);
        Ui.Select sh = ui.select("Форма", "", d.shape, v -> { d.shape = v; save(); });
        for (String[] s : SHAPES) sh.option(s[0], s[1], s[2], UiUtil.icon(s[3]));

        // The shape decides the pickers: model shows only the model select, column edits top and
        // side, every other shape edits the single texture.
        if ("model".equals(d.shape)) {
            modelSelect(ui, d.model, v -> { d.model = v; save(); });
        } else if ("column".equals(d.shape)) {
            textureSelect(ui, "Верх и низ", d.top, v -> { d.top = v; save(); });
            textureSelect(ui, "Бока", d.side, v -> { d.side = v; save(); });
        } else {
            textureSelect(ui, "Текстура", d.texture, v -> { d.texture = v; save(); });
        }
        ui.buttons().add("Нарисовать текстуру", 1, () -> {
            // Painting always targets d.texture, even for column blocks. If it is empty, the key
            // block_<slot> is assigned and saved first (slot 7 gets block_7), so the painted
            // texture is already linked to the block.
            String key = d.texture.isEmpty() ? "block_" + d.slot : d.texture;
            if (d.texture.isEmpty()) { d.texture = key; save(); }
            ContentNet.paint(player, key, paintSize);
        });

        // Hardness runs from 0 to 50 in steps of 0.1.
        ui.slider("Прочность", "Как долго ломать (камень — 1.5, обсидиан — 50)", d.hardness, 0, 50, 0.1, "", v -> { d.hardness = v; save(); });
        ui.slider("Взрывоустойчивость", "", d.resistance, 0, 2000, 1, "", v -> { d.resistance = v; save(); });
        // The slider gives a double, cast to int for a light level of 0 to 15.
        ui.slider("Свет", "0 — не светит, 15 — как светокамень", d.light, 0, 15, 1, "", v -> { d.light = (int) v; save(); });
        Ui.Select snd = ui.select("Звук", "", d.sound, v -> { d.sound = v; save(); });
        for (String[] s : SOUNDS) snd.option(s[0], s[1]);

        ui.toggle("Твёрдый", "Иначе сквозь него можно пройти", d.collision, on -> { d.collision = on; save(); });
        ui.toggle("Прозрачные пиксели", "Как листва и стекло", d.cutout, on -> { d.cutout = on; save(); });
        ui.toggle("Полупрозрачный", "Как цветное стекло и лёд", d.translucent, on -> { d.translucent = on; save(); });
        ui.toggle("Выпадает сам", "", d.dropsSelf, on -> { d.dropsSelf = on; save(); });
        ui.toggle("Скрыт в творческом", "", d.hidden, on -> { d.hidden = on; save(); });

        boolean live = CustomContent.active().block(d.slot) != null;
        // Taking a stack of 64 needs the applied block, so the button stays disabled until the
        // buffer is applied; deleting removes only the buffered definition.
        ui.buttons()
                .add("Взять блок", 2, () -> PlayerUtil.giveOrDrop(player, new ItemStack(CustomContent.BLOCKS[d.slot], 64)))
                .disabled(!live).tip(live ? "" : "Сначала примени буфер")
                .add("Удалить", 3, () -> { pack().blocks.remove(d); save(); block = -1; })
                .confirm("Удалить блок? Уже поставленные станут пустым слотом.");
    }

    // ------------------------------------------------------------- Предметы

    private void items(Ui ui) {
        ContentPack.ItemDef d = item < 0 ? null : pack().item(item);
        if (d != null) {
            itemEditor(ui, d);
            return;
        }
        ui.text("&7Свои предметы со своей картинкой или 3D-моделью и действием по ПКМ. Слотов: 64.");
        for (ContentPack.ItemDef x : pack().items) {
            boolean live = CustomContent.active().item(x.slot) != null;
            ui.row(live ? new ItemStack(CustomContent.ITEMS[x.slot]) : new ItemStack(Items.field_151121_aF),
                            ChatUtil.color(x.name) + " &8#" + x.slot)
                    .line(live ? "" : "&e· в буфере")
                    .onClick(() -> item = x.slot)
                    .button("✎", 1, () -> item = x.slot);
        }
        // Items have no shape choice, so one button creates a default ItemDef in the first free
        // slot and opens it.
        ui.buttons().add("+ Новый предмет", 2, () -> {
            int slot = pack().freeItem();
            if (slot < 0) throw new UiError("Все слоты предметов заняты.");
            ContentPack.ItemDef n = new ContentPack.ItemDef();
            n.slot = slot;
            pack().items.add(n);
            save();
            item = slot;
        });
    }

    private void itemEditor(Ui ui, ContentPack.ItemDef d) {
        ui.back(() -> item = -1);
        ui.header("Предмет #" + d.slot);

        ui.field("Название", "& — цвета", d.name, v -> { d.name = v.trim().isEmpty() ? "Свой предмет" : v.trim(); save(); })
                .max(64);
        textureSelect(ui, "Картинка", d.texture, v -> { d.texture = v; save(); });
        ui.buttons().add("Нарисовать картинку", 1, () -> {
            // Same pattern as blocks: an empty texture gets the key item_<slot> before painting.
            String key = d.texture.isEmpty() ? "item_" + d.slot : d.texture;
            if (d.texture.isEmpty()) { d.texture = key; save(); }
            ContentNet.paint(player, key, paintSize);
        });
        modelSelect(ui, d.model, v -> { d.model = v; save(); });

        // Lore is joined with | for editing and split back on it. Blank pieces are dropped and the
        // rest trimmed, e.g. "a| |b " gives two lines, a and b. split takes a regex, hence the
        // escaped bar.
        ui.field("Описание", "| — новая строка", String.join("|", d.lore), v -> {
            d.lore.clear();
            for (String l : v.split("\\|")) if (!l.trim().isEmpty()) d.lore.add(l.trim());
            save();
        }).clearable().max(300);

        ui.slider("В стопке", "", d.maxStack, 1, 64, 1, "", v -> { d.maxStack = (int) v; save(); });
        ui.toggle("Свечение", "", d.glow, on -> { d.glow = on; save(); });

        // Cooldown is whole seconds, 0 to 300.
        ui.slider("Пауза между ПКМ", "секунд", d.cooldown, 0, 300, 1, " с", v -> { d.cooldown = (int) v; save(); });
        ui.toggle("Тратится", "", d.consume, on -> { d.consume = on; save(); });
        // Step edits go straight into d.steps; save is passed as the callback so they reach the
        // buffer like the other fields.
        StepsEditor.build(ui, steps, "Действие по ПКМ", d.steps, ContentScreen::save);

        boolean live = CustomContent.active().item(d.slot) != null;
        // Take is disabled until the item slot is live, because the stack is built from the
        // applied item.
        ui.buttons()
                .add("Взять", 2, () -> PlayerUtil.giveOrDrop(player, new ItemStack(CustomContent.ITEMS[d.slot])))
                .disabled(!live)
                .add("Удалить", 3, () -> { pack().items.remove(d); save(); item = -1; })
                .confirm("Удалить предмет?");
    }

    // -------------------------------------------------------------- Жидкости

    private void fluids(Ui ui) {
        ContentPack.FluidDef d = fluid < 0 ? null : pack().fluid(fluid);
        if (d != null) {
            fluidEditor(ui, d);
            return;
        }
        ui.text("&7Свои жидкости: цвет, свечение, вязкость. Ведро — у каждой. Слотов: 12 как вода и 4 как лава.");
        // Slot groups differ only by number: below 12 is water-like, the rest lava-like. The
        // number picks the row icon here and the header in fluidEditor.
        for (ContentPack.FluidDef x : pack().fluids) {
            ui.row(new ItemStack(x.slot < 12 ? Items.field_151131_as : Items.field_151129_at),
                            ChatUtil.color(x.name) + " &8#" + x.slot)
                    .line(String.format("&7#%06X", x.color))
                    .onClick(() -> fluid = x.slot)
                    .button("✎", 1, () -> fluid = x.slot);
        }
        ui.buttons()
                .add("+ Как вода", 1, () -> { int slot = newFluid(false); fluid = slot; })
                .add("+ Как лава", 4, () -> { int slot = newFluid(true); fluid = slot; });
    }

    /** Добавляет в буфер жидкость в свободный слот своей группы (вода или лава) и возвращает этот слот. */
    private int newFluid(boolean lava) {
        // freeFluid searches only the requested group, so a full lava group fails even while water
        // slots remain.
        int slot = pack().freeFluid(lava);
        if (slot < 0) throw new UiError("Слоты этого вида заняты.");
        ContentPack.FluidDef n = new ContentPack.FluidDef();
        n.slot = slot;
        // Lava-like fluids get hot, bright, heavy defaults; water-like ones keep FluidDef's
        // defaults.
        if (lava) { n.color = 0xFF6A00; n.luminosity = 15; n.density = 3000; n.viscosity = 6000; n.temperature = 1300; }
        pack().fluids.add(n);
        save();
        return slot;
    }

    private void fluidEditor(Ui ui, ContentPack.FluidDef d) {
        ui.back(() -> fluid = -1);
        ui.header("Жидкость #" + d.slot + (d.slot < 12 ? " &8(как вода)" : " &8(как лава)"));
        ui.field("Название", "", d.name, v -> { d.name = v.trim().isEmpty() ? "Жидкость" : v.trim(); save(); })
                .max(64);
        ui.color("Цвет", "", d.color, v -> { d.color = (int) v; save(); });
        ui.slider("Свечение", "", d.luminosity, 0, 15, 1, "", v -> { d.luminosity = (int) v; save(); });
        ui.slider("Вязкость", "Больше — течёт медленнее (вода 1000, лава 6000)",
                d.viscosity, 100, 10000, 100, "", v -> { d.viscosity = (int) v; save(); });
        // Density may go negative, down to -1000, which the hint says makes the fluid flow upward.
        ui.slider("Плотность", "Меньше нуля — течёт вверх, как газ",
                d.density, -1000, 5000, 50, "", v -> { d.density = (int) v; save(); });

        boolean live = CustomContent.active().fluid(d.slot) != null;
        ui.buttons()
                .add("Взять ведро", 2, () -> PlayerUtil.giveOrDrop(player, bucket(d.slot)))
                .disabled(!live)
                .add("Удалить", 3, () -> { pack().fluids.remove(d); save(); fluid = -1; })
                .confirm("Удалить жидкость?");
    }

    static ItemStack bucket(int slot) {
        // A bucket holds 1000 units. The stack comes from the applied fluid in FLUIDS, which is
        // why the bucket button waits for a live slot.
        return FluidUtil.getFilledBucket(new FluidStack(CustomContent.FLUIDS[slot], 1000));
    }

    // -------------------------------------------------------------- Текстуры

    private void textures(Ui ui) {
        ui.text("&7Текстуры рисуются прямо в игре: кисть, заливка, пипетка, палитра, можно взять картинку предмета из руки и перекрасить.");

        // The select offers only 16 and 32, so parseInt always gets one of them; the size affects
        // later paint calls, not existing textures.
        ui.select("Размер новой", "", Integer.toString(paintSize), v -> paintSize = Integer.parseInt(v))
                .option("16", "16×16 — как в Minecraft")
                .option("32", "32×32 — детальнее");

        // The size shown is the raw byte length of the stored texture data.
        for (Map.Entry<String, byte[]> e : pack().textures.entrySet()) {
            ui.row(new ItemStack(Items.field_151159_an), "&f" + e.getKey())
                    .line("&8" + e.getValue().length + " байт")
                    .button("Рисовать", 1, () -> ContentNet.paint(player, e.getKey(), paintSize))
                    .button("✕", 3, () -> { pack().textures.remove(e.getKey()); save(); })
                    .confirm("Удалить текстуру «" + e.getKey() + "»?");
        }

        // The name passes through ContentNet.clean, and an empty result is rejected; the same
        // paint call is made whether or not the key already exists.
        ui.field("Новая текстура", "Имя: латиница, цифры, _ — Enter", newKey, v -> {
            String key = ContentNet.clean(v);
            if (key.isEmpty()) throw new UiError("Нужно имя.");
            ContentNet.paint(player, key, paintSize);
        }).placeholder("ruby_ore").max(32);
    }

    // ---------------------------------------------------------------- Модели

    private void models(Ui ui) {
        ui.text("&7Модель снимается с постройки: построй её из блоков (до 16×16×16), выдели топором стройки (/build) и нажми «Снять». Каждый блок станет кубиком модели со своими текстурами.");

        // This lookup only drives the note; the callback looks the selection up again, because it
        // can change between drawing and submitting.
        Selection.Sel sel = Selection.complete(player.func_110124_au(), "build", player.field_71093_bK);
        ui.note(sel == null ? 4 : 1,
                sel == null ? "Нет выделения стройки." : "Выделено: " + sel.describe());

        ui.field("Снять модель", "Имя: латиница, цифры, _ — Enter", newKey, v -> {
            String key = ContentNet.clean(v);
            Selection.Sel s = Selection.complete(player.func_110124_au(), "build", player.field_71093_bK);
            if (s == null) throw new UiError("Сначала выдели постройку топором стройки.");
            BlockPos min = s.min();
            BlockPos max = s.max();
            // Each axis is checked as max minus min: a difference of 15 (16 blocks) passes, while
            // 16 (17 blocks) is rejected.
            if (max.func_177958_n() - min.func_177958_n() >= 16 || max.func_177956_o() - min.func_177956_o() >= 16
                    || max.func_177952_p() - min.func_177952_p() >= 16) {
                throw new UiError("Не больше 16 блоков по каждой стороне.");
            }
            // The name is checked only after the selection and its size.
            if (key.isEmpty()) throw new UiError("Нужно имя.");
            // Both corners go to ContentNet.capture, and the toast is shown right after the call.
            ContentNet.capture(player, key, min, max);
            toast("Снимаю модель…");
        }).placeholder("statue").max(32);

        for (String k : pack().models.keySet()) {
            ui.row(new ItemStack(Items.field_179565_cj), "&f" + k)
                    .line("&8" + pack().models.get(k).length() / 1024 + " КБ")
                    .button("Блок с ней", 2, () -> {
                        int slot = pack().freeBlock();
                        if (slot < 0) throw new UiError("Все слоты блоков заняты.");
                        ContentPack.BlockDef n = new ContentPack.BlockDef();
                        n.slot = slot;
                        n.shape = "model";
                        n.model = k;
                        n.name = k;
                        pack().blocks.add(n);
                        save();
                        tab = Tab.BLOCKS;
                        block = slot;
                    })
                    .button("✕", 3, () -> { pack().models.remove(k); save(); })
                    .confirm("Удалить модель «" + k + "»?");
        }
    }

    // --------------------------------------------------------------- Буфер

    private void buffer(Ui ui) {
        // pending is the only thing that enables the apply and discard buttons below.
        boolean pending = CustomContent.pendingChanges() > 0;
        ui.note(pending ? 4 : 2,
                pending ? "В буфере есть изменения." : "Буфер совпадает с тем, что в игре.");
        ui.text("&7Всё созданное копится здесь. Применить можно сразу — у всех игроков подгрузятся текстуры и модели (пара секунд подвисания), или оставить: при перезапуске сервера буфер применится сам.");

        ui.text("&7В буфере: блоков " + pack().blocks.size() + ", предметов " + pack().items.size()
                + ", жидкостей " + pack().fluids.size() + ", текстур " + pack().textures.size()
                + ", моделей " + pack().models.size() + ".");

        ui.buttons()
                .add("Применить сейчас", 2, () -> {
                    CustomContent.applyNow();
                    toast("Применено — игроки получат контент.");
                })
                .disabled(!pending)
                .confirm("Применить буфер? У всех игроков обновятся ресурсы.")
                .add("Отменить изменения", 3, CustomContent::discard)
                .disabled(!pending)
                .confirm("Вернуть буфер к тому, что сейчас в игре?");

        ui.note(1, "Игроки без мода свои блоки увидят пустыми — для своего контента мод нужен у всех.");
    }
}
