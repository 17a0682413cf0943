/*
 * Draws a modal picker over a GuiWindow for one of four kinds ("sound", "item", "player",
 * "color"): the constructor loads every candidate into the all list once, and filter copies the
 * entries whose search text contains the typed query into shown. Each draw and click first runs
 * layout, so the cached x, y, w, h, listY and listH always match the current window before they
 * are used for painting or hit-testing. Item and color entries are drawn as an icon grid where
 * scroll counts grid rows; sounds and players are drawn as text rows where scroll is the index of
 * the first visible entry. Picking a value closes the overlay and passes the value to the field it
 * was opened for.
 */
package com.drararia.client.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Оверлей выбора: сетка предметов с иконками, поиск по названию/моду/id,
 * список звуков с кнопкой прослушивания, игроки по нику, палитра цветов.
 */
@SideOnly(Side.CLIENT)
final class PickerOverlay extends Overlay {

    private static final int ROW = 14, CELL = 20;

    /**
     * One candidate: value is what gets chosen, label and sub are shown as text, icon is drawn for
     * items, sound is non-null only for sound entries, and color is used only by the color
     * palette.
     */
    private static final class Entry {
        final String value, label, sub;
        final ItemStack icon;
        final SoundEvent sound;
        final int color;
        final String search;
        Entry(String value, String label, String sub, ItemStack icon, SoundEvent sound, int color) {
            this.value = value; this.label = label; this.sub = sub; this.icon = icon; this.sound = sound; this.color = color;
            // Built once per entry so filter can test it with a single contains call against
            // label, sub and value together.
            this.search = GuiWindow.W.plain(label + " " + sub + " " + value);
        }
    }

    private final String kind;
    GuiWindow.WField field;
    private final List<Entry> all = new ArrayList<Entry>();
    private final List<Entry> shown = new ArrayList<Entry>();
    private final GuiTextField search;
    private int scroll;
    private int x, y, w, h, listY, listH;

    /**
     * The search field's zero coordinates are overwritten by layout on every draw and click; load
     * must run before filter because filter copies from all.
     */
    PickerOverlay(GuiWindow g, GuiWindow.WField field, String kind) {
        this.field = field; this.kind = kind;
        search = new GuiTextField(9200, UiTheme.font(), 0, 0, 160, 10);
        search.func_146185_a(false);
        search.func_146203_f(64);
        search.func_146195_b(true);
        load();
        filter();
    }

    /**
     * Item and color kinds use the icon grid; every other kind uses text rows.
     */
    private boolean grid() { return "item".equals(kind) || "color".equals(kind); }

    /**
     * Returns "Minecraft" for the vanilla domain, the loaded mod's display name when the domain
     * matches a mod id, and otherwise the raw domain string.
     */
    private static String modName(String domain) {
        if ("minecraft".equals(domain)) return "Minecraft";
        Map<String, ModContainer> mods = Loader.instance().getIndexedModList();
        ModContainer mod = mods.get(domain);
        return mod == null ? domain : mod.getName();
    }

    private void load() {
        switch (kind) {
        case "sound": {
            // Registry keys are copied and sorted by their full "domain:path" text so the list
            // order is stable.
            List<ResourceLocation> keys = new ArrayList<ResourceLocation>(ForgeRegistries.SOUND_EVENTS.getKeys());
            Collections.sort(keys, (a, b) -> a.toString().compareTo(b.toString()));
            for (ResourceLocation rl : keys) {
                all.add(new Entry(rl.toString(), rl.func_110623_a(), modName(rl.func_110624_b()),
                        ItemStack.field_190927_a, ForgeRegistries.SOUND_EVENTS.getValue(rl), 0));
            }
            break;
        }
        case "item":
            for (Item item : ForgeRegistries.ITEMS.getValuesCollection()) {
                // Each item fills a list of its variant stacks; if that throws the list is
                // cleared, and an empty list falls back to one default stack of the item.
                NonNullList<ItemStack> list = NonNullList.func_191196_a();
                try { item.func_150895_a(CreativeTabs.field_78027_g, list); } catch (Throwable t) { list.clear(); }
                if (list.isEmpty()) list.add(new ItemStack(item));
                for (ItemStack stack : list) {
                    // Empty stacks and stacks of the one excluded item are not listed.
                    if (stack.func_190926_b() || stack.func_77973_b() == Items.field_190931_a) continue;
                    ResourceLocation rl = stack.func_77973_b().getRegistryName();
                    // Values have the form "registry name@metadata"; with a null registry name the
                    // id falls back to "minecraft:air".
                    String id = (rl == null ? "minecraft:air" : rl.toString()) + "@" + stack.func_77960_j();
                    String name;
                    // A display name that throws is replaced by the id, so one faulty item does
                    // not break the whole list.
                    try { name = stack.func_82833_r(); } catch (Throwable t) { name = id; }
                    all.add(new Entry(id, name, rl == null ? "" : modName(rl.func_110624_b()), stack, null, 0));
                }
            }
            break;
        case "player": {
            NetHandlerPlayClient netHandler = Minecraft.func_71410_x().func_147114_u();
            List<String> names = new ArrayList<String>();
            // With no network handler the player list stays empty and the overlay shows "ничего не
            // найдено".
            if (netHandler != null) {
                for (NetworkPlayerInfo info : netHandler.func_175106_d()) {
                    // Each level is null-checked before the name is read; names are then sorted
                    // ignoring case.
                    if (info != null && info.func_178845_a() != null && info.func_178845_a().getName() != null) {
                        names.add(info.func_178845_a().getName());
                    }
                }
            }
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (String n : names) all.add(new Entry(n, n, "в сети", ItemStack.field_190927_a, null, 0));
            break;
        }
        case "color": {
            int[] colors = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
                    0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF,
                    0x87CEEB, 0x78A7FF, 0x1A1A2E, 0x2B0F3A, 0x4B0082, 0x8A2BE2, 0xFF1493, 0x00FFFF,
                    0xFF6347, 0xFFD700, 0x2E8B57, 0x3A5FCD, 0x101014, 0x6B4226, 0xC0C0C0, 0xF5F5DC};
            for (int c : colors) {
                // A color becomes its value and label as six upper-case hex digits, e.g. 0x55FF55
                // gives "#55FF55".
                String hex = String.format("#%06X", c);
                all.add(new Entry(hex, hex, "", ItemStack.field_190927_a, null, c));
            }
            break;
        }
        }
    }

    private void filter() {
        shown.clear();
        // The query is lower-cased and trimmed; an empty query keeps every entry.
        String f = search.func_146179_b().toLowerCase(Locale.ROOT).trim();
        for (Entry e : all) if (f.isEmpty() || e.search.contains(f)) shown.add(e);
        // Scroll is reset because the old offset may point past the end of the new, shorter list.
        scroll = 0;
    }

    private void layout(GuiWindow g) {
        // The panel is at most 360 by 240 and otherwise 30 pixels smaller than the window, centred
        // inside it.
        w = Math.min(g.winW - 30, 360);
        h = Math.min(g.winH - 30, 240);
        x = g.left + (g.winW - w) / 2;
        y = g.top + (g.winH - h) / 2;
        search.field_146209_f = x + 18;
        search.field_146210_g = y + 26;
        listY = y + 42;
        // The list leaves 42 pixels above for title and search bar and 22 below for the footer;
        // with h = 240 listH is 176.
        listH = h - 42 - 22;
    }

    /**
     * Columns across the inner width, at least one; with w = 360 this is (360 - 12) / 20 = 17.
     */
    private int cols() { return Math.max(1, (w - 12) / CELL); }
    /**
     * With listH = 176 the grid shows 176 / 20 = 8 rows and the text list 176 / 14 = 12 rows.
     */
    private int visibleRows() { return grid() ? Math.max(1, listH / CELL) : Math.max(1, listH / ROW); }
    /**
     * Grid rows round up, so 35 entries over 17 columns need (35 + 16) / 17 = 3 rows.
     */
    private int totalRows() { return grid() ? (shown.size() + cols() - 1) / cols() : shown.size(); }

    private String title() {
        switch (kind) {
        // Counts come from all, so they do not change while filtering.
        case "sound": return "Выбор звука (" + all.size() + ")";
        case "item": return "Выбор предмета (" + all.size() + ")";
        case "player": return "Игроки в сети";
        case "color": return "Выбор цвета";
        default: return "Выбор";
        }
    }

    @Override
    void draw(GuiWindow g, int mx, int my, float partialTicks) {
        layout(g);
        UiTheme.rect(x - 1, y - 1, w + 2, h + 2, 0xFF07080A);
        UiTheme.panel(x, y, w, h, 0xFF16181F, UiTheme.ACCENT);
        UiTheme.rect(x + 1, y + 1, w - 2, 18, UiTheme.TITLE);
        UiTheme.shadow(title(), x + 8, y + 6, UiTheme.TEXT);
        boolean closeHover = GuiWindow.inside(mx, my, x + w - 18, y + 2, 16, 16);
        UiTheme.center("✕", x + w - 10, y + 6, closeHover ? 0xFFFFFFFF : UiTheme.DIM);

        UiTheme.panel(x + 6, y + 22, w - 12, 15, UiTheme.INPUT, UiTheme.ACCENT);
        UiTheme.text("⌕", x + 9, y + 26, UiTheme.MUTED);
        if (search.func_146179_b().isEmpty()) UiTheme.text("поиск по названию, моду или id…", x + 18, y + 26, UiTheme.MUTED);
        search.func_146194_f();

        UiTheme.scissor(x + 2, listY, w - 4, listH);
        Entry hovered = null;
        if (grid()) {
            int cols = cols();
            // Only indexes inside the visible rows are drawn: from scroll * cols up to (scroll +
            // visibleRows) * cols, capped by shown.size().
            for (int i = scroll * cols; i < shown.size() && i < (scroll + visibleRows()) * cols; i++) {
                Entry e = shown.get(i);
                int cx = x + 6 + (i % cols) * CELL;
                int cy = listY + (i / cols - scroll) * CELL;
                boolean hover = GuiWindow.inside(mx, my, cx, cy, CELL - 1, CELL - 1);
                // The current selection is read from the field's text box when it has one,
                // otherwise from its stored value, and compared ignoring case.
                boolean cur = e.value.equalsIgnoreCase(field.tf == null ? field.val : field.tf.func_146179_b());
                UiTheme.panel(cx, cy, CELL - 1, CELL - 1, hover ? 0xFF262A35 : 0xFF111318, cur ? UiTheme.ACCENT : UiTheme.BORDER);
                if ("color".equals(kind)) UiTheme.rect(cx + 3, cy + 3, CELL - 7, CELL - 7, 0xFF000000 | e.color);
                else UiTheme.item(e.icon, cx + 1, cy + 1);
                if (hover) hovered = e;
            }
        } else {
            for (int i = 0; i < visibleRows() && scroll + i < shown.size(); i++) {
                Entry e = shown.get(scroll + i);
                int ry = listY + i * ROW;
                boolean hover = GuiWindow.inside(mx, my, x + 4, ry, w - 8, ROW);
                if (hover) { UiTheme.rect(x + 4, ry, w - 8, ROW, 0xFF262D3D); hovered = e; }
                int tx = x + 8;
                if (e.sound != null) {
                    // The play glyph occupies a 12-pixel box at the row's left edge; click treats
                    // any x left of x + 20 in that row as a play press.
                    boolean playHover = GuiWindow.inside(mx, my, x + 6, ry + 1, 12, 12);
                    UiTheme.text("▶", x + 8, ry + 3, playHover ? 0xFF55D17C : UiTheme.DIM);
                    tx += 12;
                }
                String sub = e.sub;
                // The sub text is right-aligned and its width plus a gap is reserved before the
                // label is trimmed to the space left.
                int subW = sub.isEmpty() ? 0 : UiTheme.width(sub) + 6;
                UiTheme.text(UiTheme.trim(e.label, w - (tx - x) - subW - 12), tx, ry + 3, UiTheme.TEXT);
                if (!sub.isEmpty()) UiTheme.text(sub, x + w - 10 - UiTheme.width(sub), ry + 3, UiTheme.MUTED);
            }
        }
        // Closes the clip region opened for the list, so later drawing is not cut off.
        UiTheme.endScissor();
        if (shown.isEmpty()) UiTheme.center("ничего не найдено", x + w / 2, listY + 10, UiTheme.MUTED);

        // scrollbar
        int total = totalRows();
        if (total > visibleRows()) {
            // The thumb is proportional to the visible share but never under 10 pixels; with listH
            // 176, 12 visible and 100 total it is 21 pixels, moving over 155 pixels as scroll goes
            // from 0 to 88.
            int thumbH = Math.max(10, listH * visibleRows() / total);
            int thumbY = listY + (listH - thumbH) * scroll / Math.max(1, total - visibleRows());
            UiTheme.rect(x + w - 5, thumbY, 3, thumbH, 0xFF6A7183);
        }

        String hint = "sound".equals(kind) ? "▶ — послушать, клик по названию — выбрать" : "клик — выбрать, колёсико — листать";
        if ("item".equals(kind)) {
            boolean handHover = GuiWindow.inside(mx, my, x + w - 86, y + h - 19, 80, 16);
            UiTheme.button(x + w - 86, y + h - 19, 80, 16, "Из руки", 1, handHover, false);
        }
        UiTheme.text(UiTheme.trim(hint, w - 100), x + 8, y + h - 14, UiTheme.MUTED);

        if (hovered != null) {
            List<String> tip = new ArrayList<String>();
            tip.add(hovered.label);
            if (!hovered.sub.isEmpty()) tip.add(hovered.sub);
            // The raw value is shown last, behind a Minecraft formatting code prefix.
            tip.add("§8" + hovered.value);
            g.setTooltip(tip);
        }
    }

    @Override
    boolean click(GuiWindow g, int mx, int my, int button) {
        layout(g);
        // Clicks outside the panel or on the close glyph return false so the caller can handle
        // them; every other click inside is consumed.
        if (!GuiWindow.inside(mx, my, x, y, w, h) || GuiWindow.inside(mx, my, x + w - 18, y + 2, 16, 16)) return false;
        // The search bar strip refocuses the text field.
        if (my >= y + 22 && my < y + 37) { search.func_146195_b(true); return true; }
        if ("item".equals(kind) && GuiWindow.inside(mx, my, x + w - 86, y + h - 19, 80, 16)) {
            // Builds the same "registry name@metadata" id from the local player's held stack; with
            // no player, an empty stack or no registry name nothing is chosen, yet the click is
            // still consumed.
            ItemStack held = Minecraft.func_71410_x().field_71439_g == null ? ItemStack.field_190927_a : Minecraft.func_71410_x().field_71439_g.func_184614_ca();
            if (!held.func_190926_b() && held.func_77973_b().getRegistryName() != null)
                choose(g, held.func_77973_b().getRegistryName() + "@" + held.func_77960_j());
            return true;
        }
        if (my >= listY && my < listY + listH) {
            if (grid()) {
                int cols = cols();
                // Column and row are derived from the offset inside the list area, with scroll
                // added in rows; the column test rejects clicks right of the last column.
                int col = (mx - x - 6) / CELL;
                int row = (my - listY) / CELL + scroll;
                int i = row * cols + col;
                if (col >= 0 && col < cols && i >= 0 && i < shown.size()) choose(g, shown.get(i).value);
            } else {
                int i = (my - listY) / ROW + scroll;
                if (i >= 0 && i < shown.size()) {
                    Entry e = shown.get(i);
                    // In a sound row the left strip previews the sound at pitch 1.0 without
                    // choosing it or closing the overlay.
                    if (e.sound != null && mx < x + 20) {
                        Minecraft.func_71410_x().func_147118_V().func_147682_a(PositionedSoundRecord.func_184371_a(e.sound, 1.0F));
                        return true;
                    }
                    choose(g, e.value);
                }
            }
            return true;
        }
        return true; // clicks anywhere inside the overlay are consumed
    }

    /**
     * Clears g.overlay so the picker closes, then hands the value to the field it was opened for.
     */
    private void choose(GuiWindow g, String value) {
        g.click();
        g.overlay = null;
        field.setAndApply(g, value);
    }

    @Override
    void key(GuiWindow g, char c, int code) {
        String before = search.func_146179_b();
        search.func_146201_a(c, code);
        // Filtering only on a real text change keeps keys such as arrows from resetting scroll to
        // the top.
        if (!before.equals(search.func_146179_b())) filter();
    }

    @Override
    void wheel(int dir) { scroll = Math.max(0, Math.min(Math.max(0, totalRows() - visibleRows()), scroll + dir * 2)); }

    @Override
    void tick() { search.func_146178_a(); }
}
