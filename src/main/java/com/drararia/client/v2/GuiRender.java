/*
 * Draws the custom windows and their elements, both for the running GUI and, with designer set,
 * for the builder preview. window paints a window's frame and title, and element paints one
 * element at an offset, choosing a style by its kind string. Both build colours through argb and
 * send text through drawText, which wraps it with lines. Item icons come from stack, whose lookups
 * are cached in STACKS.
 */
package com.drararia.client.v2;

import com.drararia.client.ui.UiTheme;
import com.drararia.gui.CustomGui;
import com.drararia.util.ChatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Shared rendering for the custom windows/elements (runtime + builder). */
@SideOnly(Side.CLIENT) public final class GuiRender {
    private GuiRender(){}
    /**
     * Holds every key looked up so far, failed lookups included as the empty stack, so each
     * distinct key is parsed only once; entries are never removed.
     */
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    /** ARGB int from RGB + alpha (0..1). Alpha 0 => fully transparent. */
    public static int argb(int rgb, double alpha) {
        // Alpha is clamped to 0..1 before scaling, so 1.7 gives 0xFF, while 0.5 rounds 127.5 up to
        // 128, making argb(0x336699, 0.5) equal 0x80336699. Any alpha bits already in rgb are
        // masked off.
        int a = (int) Math.round(Math.max(0, Math.min(1, alpha)) * 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Cached item stack for a "registry:name@meta" key; empty when unknown. */
    public static ItemStack stack(String key) {
        ItemStack s = STACKS.get(key);
        if (s != null) return s;
        try {
            // "minecraft:wool@14" splits into the registry name and meta 14, and a key without @
            // gets meta 0. A non-numeric meta or any other exception gives the empty stack, which
            // is cached just like a hit.
            String[] p = key.split("@");
            Item it = ForgeRegistries.ITEMS.getValue(new ResourceLocation(p[0]));
            s = it == null ? ItemStack.field_190927_a
                    : new ItemStack(it, 1, p.length > 1 ? Integer.parseInt(p[1]) : 0);
        } catch (Exception e) { s = ItemStack.field_190927_a; }
        STACKS.put(key, s);
        return s;
    }

    /** Split text into wrapped lines for a pixel width. */
    public static List<String> lines(String text, int width) {
        FontRenderer f = Minecraft.func_71410_x().field_71466_p;
        List<String> out = new ArrayList<>();
        // Literal backslash-n pairs from stored text also count as breaks. The -1 limit keeps
        // trailing empty parts, so "a\n" gives two lines, and empty parts are added as blank lines
        // without wrapping; the wrap width never drops below 8 pixels.
        for (String part : text.replace("\\n", "\n").split("\n", -1)) {
            if (part.isEmpty()) out.add("");
            else out.addAll(f.func_78271_c(part, Math.max(8, width)));
        }
        return out;
    }

    /** Draw the window background (x,y = top-left on screen). */
    public static void window(CustomGui g, int x, int y, boolean designer) {
        // A border colour below zero means no border. Only the designer passes the title through
        // ChatUtil.color, and the title is centred by its measured pixel width, 7 pixels below the
        // top.
        UiTheme.rect(x, y, g.width, g.height, argb(g.bg, g.bgAlpha));
        if (g.border >= 0) UiTheme.border(x, y, g.width, g.height, argb(g.border, 1.0));
        String title = designer ? ChatUtil.color(g.title) : g.title;
        if (!title.isEmpty()) {
            Minecraft.func_71410_x().field_71466_p.func_175063_a(title,
                    x + (g.width - Minecraft.func_71410_x().field_71466_p.func_78256_a(title)) / 2, y + 7, 0xFFFFFF);
        }
        if (g.closeButton) {
            Minecraft.func_71410_x().field_71466_p.func_78276_b("\u00A77\u2715", x + g.width - 11, y + 5, 0xFFFFFF);
        }
    }

    /** Draw one element at offset (ox,oy). designer=true renders the builder preview. */
    public static void element(CustomGui.El e, int ox, int oy, boolean hover, boolean designer) {
        Minecraft mc = Minecraft.func_71410_x();
        FontRenderer f = mc.field_71466_p;
        int x = ox + e.x, y = oy + e.y;
        String text = designer ? ChatUtil.color(e.text) : e.text;
        switch (e.kind) {
            case "button": {
                int fill = argb(e.bg, e.bgAlpha);
                if (hover) fill = UiTheme.lighter(fill, 0.18f);
                if (e.round) {
                    // A rounded button paints a darker full-height shape and then the fill one
                    // pixel shorter on top, leaving a darker bottom edge. Hover has already
                    // lightened the fill by 0.18, so the edge follows the hovered colour.
                    UiTheme.round(x, y, e.w, e.h, UiTheme.darker(fill, 0.35f));
                    UiTheme.round(x, y, e.w, e.h - 1, fill);
                } else {
                    UiTheme.rect(x, y, e.w, e.h, fill);
                }
                if (e.border >= 0) UiTheme.border(x, y, e.w, e.h, argb(e.border, 1));
                drawText(text, e, x, y, true);
                break;
            }
            case "rect":
                if (e.round) {
                    UiTheme.round(x, y, e.w, e.h, argb(e.bg, e.bgAlpha));
                } else {
                    UiTheme.rect(x, y, e.w, e.h, argb(e.bg, e.bgAlpha));
                }
                if (e.border >= 0) UiTheme.border(x, y, e.w, e.h, argb(e.border, 1));
                if (!text.isEmpty()) drawText(text, e, x, y, true);
                break;
            case "line":
                // Width and height are at least 1 pixel, so a zero-sized line still shows.
                UiTheme.rect(x, y, Math.max(1, e.w), Math.max(1, e.h), argb(e.bg, e.bgAlpha));
                break;
            case "bar": {
                // The track is a darker shade of the bar colour with at least 0.6 alpha; the OR
                // gives darker an opaque input, and argb then replaces that alpha.
                UiTheme.rect(x, y, e.w, e.h, argb(UiTheme.darker(0xFF000000 | e.bg, 0.65f), Math.max(0.6, e.bgAlpha)));
                double v = designer ? 0.6 : e.value;
                // The fill width is w times the value, rounded, so w 100 and value 0.25 give 25
                // pixels; the designer always previews 0.6.
                UiTheme.rect(x, y, (int) Math.round(e.w * v), e.h, argb(e.bg, e.bgAlpha));
                if (e.border >= 0) UiTheme.border(x, y, e.w, e.h, argb(e.border, 1));
                if (!text.isEmpty()) drawText(text, e, x, y, true);
                break;
            }
            case "input":
                // A background of exactly 0x2F5BB0 is swapped for 0x0C0E12, alpha is at least 0.5,
                // and a missing border falls back to 0x383D49. Text is drawn only in the designer:
                // the element text, or else a grey hint from the tooltip or a fixed label.
                UiTheme.rect(x, y, e.w, e.h, argb(e.bg == 0x2F5BB0 ? 0x0C0E12 : e.bg, Math.max(0.5, e.bgAlpha)));
                UiTheme.border(x, y, e.w, e.h, argb(e.border >= 0 ? e.border : 0x383D49, 1));
                if (designer) {
                    String hint = text.isEmpty() ? "\u00A78" + (e.tooltip.isEmpty() ? "поле ввода" : e.tooltip) : text;
                    f.func_78276_b(UiTheme.trim(hint, e.w - 6), x + 4, y + (e.h - 8) / 2, argb(e.color, 1));
                }
                break;
            case "item": {
                if (e.bgAlpha > 0.01) UiTheme.rect(x, y, e.w, e.h, argb(e.bg, e.bgAlpha));
                if (hover && !designer) UiTheme.rect(x, y, e.w, e.h, 0x40FFFFFF);
                ItemStack st = stack(e.item);
                if (!st.func_190926_b()) {
                    // The 16-pixel icon is scaled to the smaller side and centred: a 32 by 24 box
                    // gives scale 1.5, a 24-pixel icon and a 4-pixel horizontal offset.
                    float s = Math.min(e.w, e.h) / 16f;
                    GlStateManager.func_179094_E();
                    GlStateManager.func_179109_b(x + (e.w - 16 * s) / 2f, y + (e.h - 16 * s) / 2f, 0);
                    GlStateManager.func_179152_a(s, s, 1);
                    RenderHelper.func_74520_c();
                    mc.func_175599_af().func_180450_b(st, 0, 0);
                    RenderHelper.func_74518_a();
                    GlStateManager.func_179121_F();
                    GlStateManager.func_179140_f();
                    GlStateManager.func_179097_i();
                }
                if (!text.isEmpty()) f.func_175063_a(text, x + e.w - f.func_78256_a(text), y + e.h - 8, 0xFFFFFF);
                GlStateManager.func_179126_j();
                break;
            }
            case "image":
                if (e.image.isEmpty()) {
                    UiTheme.rect(x, y, e.w, e.h, 0x60404858);
                    UiTheme.border(x, y, e.w, e.h, 0xFF606878);
                    UiTheme.center("\u00A77\uD83D\uDDBC", x + e.w / 2, y + e.h / 2 - 4, 0xFFFFFF);
                } else {
                    GlStateManager.func_179131_c(1, 1, 1, 1);
                    GlStateManager.func_179147_l();
                    // The texture size passed equals the box size, so the whole image is stretched
                    // over the box.
                    mc.func_110434_K().func_110577_a(new ResourceLocation("drararia", "textures/custom/" + e.image + ".png"));
                    Gui.func_146110_a(x, y, 0, 0, e.w, e.h, e.w, e.h);
                }
                // Hover tint shows only at runtime and only on images that have steps.
                if (hover && !designer && !e.steps.isEmpty()) UiTheme.rect(x, y, e.w, e.h, 0x30FFFFFF);
                if (e.border >= 0) UiTheme.border(x, y, e.w, e.h, argb(e.border, 1));
                break;
            default: // text
                if (e.bgAlpha > 0.01) UiTheme.rect(x, y, e.w, e.h, argb(e.bg, e.bgAlpha));
                drawText(text, e, x, y, false);
                break;
        }
    }

    /**
     * Works in scaled units: w 100 at scale 2 gives boxW 50 and a wrap width of 48. Lines are 10
     * units apart and the block is lines times 10 minus 2 tall, so three lines centred in a
     * 40-unit box start at (40 - 28) / 2 = 6; uncentred text starts 2 from the top. align 1
     * centres, 2 right-aligns with a 2-unit margin, and anything else left-aligns at 2.
     */
    private static void drawText(String text, CustomGui.El e, int x, int y, boolean centerV) {
        if (text.isEmpty()) return;
        FontRenderer f = Minecraft.func_71410_x().field_71466_p;
        double s = e.scale;
        int innerW = (int) ((e.w - 4) / s);
        List<String> ls = lines(text, innerW);
        int lineH = 10, total = ls.size() * lineH - 2;
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0);
        GlStateManager.func_179152_a((float) s, (float) s, 1);
        int boxW = (int) (e.w / s), boxH = (int) (e.h / s);
        int ty = centerV ? (boxH - total) / 2 : 2;
        int color = 0xFF000000 | e.color;
        for (int i = 0; i < ls.size(); i++) {
            String l = ls.get(i);
            int w = f.func_78256_a(l);
            int tx = e.align == 1 ? (boxW - w) / 2 : e.align == 2 ? boxW - w - 2 : 2;
            if (e.shadow) f.func_175063_a(l, tx, ty + i * lineH, color);
            else f.func_78276_b(l, tx, ty + i * lineH, color);
        }
        GlStateManager.func_179121_F();
    }
}
