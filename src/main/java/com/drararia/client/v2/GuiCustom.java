/*
 * Shows a layout described by the server and reports clicks back to it. register sets up three
 * packet handlers: cgui_open builds a screen from the JSON in the tag, cgui_update swaps the
 * layout of the open screen when its id matches, and cgui_close marks the screen closed by the
 * server before dismissing it. Every draw, hit test and text-field position goes through one
 * mapping: a uniform scale plus left/top offsets that layout recomputes. Text fields for "input"
 * elements live in inputs, keyed by element index, and their text is kept across updates and sent
 * with each click.
 */
package com.drararia.client.v2;

import com.drararia.gui.CustomGui;
import com.drararia.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.init.SoundEvents;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;

/** Client side renderer for the v2 {@link CustomGui} layouts. */
@SideOnly(Side.CLIENT)
public class GuiCustom extends GuiScreen {

    /**
     * update replaces this whole. Elements are read in list order, and later elements win both
     * hover and clicks.
     */
    private CustomGui gui;
    /**
     * Text fields for "input" elements, keyed by element index. If two inputs share an index, only
     * the first gets a field.
     */
    private final Map<Integer, GuiTextField> inputs = new HashMap<>();
    /**
     * Set by the cgui_close handler so that func_146281_b does not report the close back to the
     * server.
     */
    private boolean closedByServer;
    /**
     * Never above 1. left and top are in scaled units, so screen position = (layout coordinate +
     * left) * scale.
     */
    private float scale = 1f;
    private int left, top;

    /** Registers all inbound v2 GUI packet handlers. */
    public static void register() {
        ClientV2.on("cgui_open", tag -> {
            CustomGui gui = read(tag);
            if (gui != null) Minecraft.func_71410_x().func_147108_a(new GuiCustom(gui));
        });
        ClientV2.on("cgui_update", tag -> {
            CustomGui gui = read(tag);
            Minecraft mc = Minecraft.func_71410_x();
            // The id check drops updates meant for a layout other than the one currently shown.
            if (gui != null && mc.field_71462_r instanceof GuiCustom
                    && ((GuiCustom) mc.field_71462_r).gui.id.equals(gui.id)) {
                ((GuiCustom) mc.field_71462_r).update(gui);
            }
        });
        ClientV2.on("cgui_close", tag -> {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71462_r instanceof GuiCustom) {
                ((GuiCustom) mc.field_71462_r).closedByServer = true;
                // closedByServer must be set before this call, because func_146281_b reads it.
                mc.func_147108_a(null);
            }
        });
    }

    /**
     * Any parse failure, including a missing or malformed "json" string, yields null, and the
     * handlers ignore null.
     */
    static CustomGui read(NBTTagCompound tag) {
        try {
            CustomGui gui = JsonUtil.GSON.fromJson(tag.func_74779_i("json"), CustomGui.class);
            if (gui != null) gui.normalize();
            return gui;
        } catch (Exception e) {
            return null;
        }
    }

    public GuiCustom(CustomGui gui) {
        this.gui = gui;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        layout();
        syncInputs();
    }

    private void layout() {
        // The layout shrinks to fit with a 4-pixel margin on each side but never grows. With
        // field_146294_l 328 and gui.width 400, (328 − 8) / 400 gives 0.8.
        scale = Math.min(1f, Math.min((field_146294_l - 8) / (float) gui.width, (field_146295_m - 8) / (float) gui.height));
        // Centres in scaled space. Continuing the example, (328 / 0.8 − 400) / 2 = 5.
        left = (int) ((field_146294_l / scale - gui.width) / 2f);
        top = (int) ((field_146295_m / scale - gui.height) / 2f);
    }

    private void update(CustomGui newGui) {
        Map<Integer, String> keep = new HashMap<>();
        // Typed text is saved by element index because the fields are about to be rebuilt from the
        // new layout.
        for (Map.Entry<Integer, GuiTextField> e : inputs.entrySet()) keep.put(e.getKey(), e.getValue().func_146179_b());
        gui = newGui;
        layout();
        // Clearing first matters: syncInputs skips indices already present, so stale fields would
        // otherwise survive with old sizes and colours.
        inputs.clear();
        syncInputs();
        // Text goes back only to inputs whose index still exists. Fields new in this update keep
        // their element text.
        for (Map.Entry<Integer, String> e : keep.entrySet()) {
            GuiTextField f = inputs.get(e.getKey());
            if (f != null) f.func_146180_a(e.getValue());
        }
    }

    private void syncInputs() {
        for (CustomGui.El e : gui.elements) {
            if (!"input".equals(e.kind) || inputs.containsKey(e.index)) continue;
            // The position stays at 0,0 here; the draw loop places the field each frame from the
            // current layout.
            GuiTextField f = new GuiTextField(500 + e.index, field_146289_q, 0, 0, e.w - 6, e.h);
            f.func_146185_a(false);
            f.func_146203_f(200);
            f.func_146180_a(e.text);
            f.func_146193_g(0xFF000000 | e.color);
            inputs.put(e.index, f);
        }
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        // Sent unless the cgui_close handler set closedByServer.
        if (!closedByServer) ClientV2.send("cgui_closed", new NBTTagCompound());
    }

    // ---- mapping of raw mouse into layout-local coordinates ----

    private int mx(int mouseX) {
        // With scale 0.8 and left 5, mouseX 100 maps to 125 − 5 = 120.
        return (int) (mouseX / scale) - left;
    }

    private int my(int mouseY) {
        return (int) (mouseY / scale) - top;
    }

    private static boolean inside(CustomGui.El e, int x, int y) {
        return x >= e.x && x < e.x + e.w && y >= e.y && y < e.y + e.h;
    }

    private static boolean clickable(CustomGui.El e) {
        return "button".equals(e.kind) || "item".equals(e.kind) || "image".equals(e.kind);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        if (gui.dim) func_146276_q_();
        final int x = mx(mouseX), y = my(mouseY);

        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(scale, scale, 1f);
        GuiRender.window(gui, left, top, false);

        CustomGui.El hovered = null;
        for (CustomGui.El e : gui.elements) {
            boolean hov = inside(e, x, y);
            // There is no break, so the last matching element in list order becomes hovered. This
            // matches the reverse search in the click handler.
            if (hov) hovered = e;
            GuiRender.element(e, left, top, hov && clickable(e), false);
            if ("input".equals(e.kind)) {
                GuiTextField f = inputs.get(e.index);
                if (f != null) {
                    // Field coordinates are in scaled space, so they include left/top but not the
                    // scale.
                    f.field_146209_f = left + e.x + 4;
                    f.field_146210_g = top + e.y + (e.h - 8) / 2;
                    f.field_146218_h = e.w - 8;
                    f.func_146194_f();
                    // The tooltip doubles as a grey placeholder for empty, unfocused inputs.
                    if (f.func_146179_b().isEmpty() && !f.func_146206_l() && !e.tooltip.isEmpty())
                        field_146289_q.func_78276_b("§8" + e.tooltip, f.field_146209_f, f.field_146210_g, 0xFFFFFF);
                }
            }
        }
        // The tooltips below are drawn after the scale is popped, so they use the raw mouse
        // position.
        GlStateManager.func_179121_F();

        if (hovered != null) {
            List<String> tip = new ArrayList<>();
            // Inputs are excluded because their tooltip is the placeholder. Item elements without
            // a tooltip show the stack's own tooltip instead.
            if (!hovered.tooltip.isEmpty() && !"input".equals(hovered.kind)) {
                tip.addAll(GuiRender.lines(hovered.tooltip, 200));
            } else if ("item".equals(hovered.kind)) {
                ItemStack st = GuiRender.stack(hovered.item);
                if (!st.func_190926_b()) func_146285_a(st, mouseX, mouseY);
            }
            if (!tip.isEmpty()) func_146283_a(tip, mouseX, mouseY);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        int x = mx(mouseX), y = my(mouseY);
        // Fields get the scaled but not offset position, because their stored coordinates already
        // include left/top.
        for (GuiTextField f : inputs.values()) f.func_146192_a((int) (mouseX / scale), (int) (mouseY / scale), button);
        if (button != 0) return;
        // The close box is the 13×14 area at the layout's top-right corner. Only button 0 reaches
        // it.
        if (gui.closeButton && x >= gui.width - 13 && x < gui.width && y >= 0 && y < 14) {
            field_146297_k.func_147108_a(null);
            return;
        }
        // Searched from the end, so the element drawn last, on top, takes the click. Only the
        // first hit is sent.
        for (int i = gui.elements.size() - 1; i >= 0; i--) {
            CustomGui.El e = gui.elements.get(i);
            if (clickable(e) && inside(e, x, y)) {
                field_146297_k.func_147118_V()
                        .func_147682_a(PositionedSoundRecord.func_184371_a(SoundEvents.field_187909_gi, 1f));
                NBTTagCompound d = new NBTTagCompound();
                d.func_74778_a("id", gui.id);
                d.func_74768_a("i", e.index);
                NBTTagCompound in = new NBTTagCompound();
                // Every input's current text goes with the click, keyed by its index as a decimal
                // string.
                for (Map.Entry<Integer, GuiTextField> f : inputs.entrySet())
                    in.func_74778_a(Integer.toString(f.getKey()), f.getValue().func_146179_b());
                d.func_74782_a("in", in);
                ClientV2.send("cgui_click", d);
                return;
            }
        }
    }

    @Override
    protected void func_73869_a(char c, int code) throws IOException {
        for (GuiTextField f : inputs.values()) {
            if (f.func_146206_l()) {
                // While a field has focus it consumes every key. Escape and Return only drop
                // focus, so they never reach the base handler.
                if (code == Keyboard.KEY_ESCAPE || code == Keyboard.KEY_RETURN) f.func_146195_b(false);
                else f.func_146201_a(c, code);
                return;
            }
        }
        super.func_73869_a(c, code);
    }

    @Override
    public void func_73876_c() {
        for (GuiTextField f : inputs.values()) f.func_146178_a();
    }
}
