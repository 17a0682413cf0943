// Stand-in for Minecraft 1.12.2's GuiScreen: only what the mod calls (keeps its fields; draws nothing).
package net.minecraft.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;

public class GuiScreen extends Gui {
    public Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;
    protected List<GuiButton> field_146292_n = new ArrayList<>();
    protected FontRenderer field_146289_q;

    public void func_146280_a(Minecraft mc, int width, int height) {
        this.field_146297_k = mc;
        this.field_146289_q = mc.field_71466_p;
        this.field_146294_l = width;
        this.field_146295_m = height;
        this.field_146292_n.clear();
        func_73866_w_();
    }

    public void func_73866_w_() { }

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) { }

    public void func_73876_c() { }

    public void func_146281_b() { }

    public boolean func_73868_f() { return true; }

    protected void func_146284_a(GuiButton button) throws IOException { }

    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == 1 && field_146297_k != null) field_146297_k.func_147108_a(null);
    }

    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton != 0) return;
        // Unlike the real screen, no press sound plays and no selected button is kept for the
        // release.
        for (GuiButton b : new ArrayList<>(field_146292_n)) {
            if (b.func_146116_c(field_146297_k, mouseX, mouseY)) func_146284_a(b);
        }
    }

    protected void func_146286_b(int mouseX, int mouseY, int state) { }

    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) { }

    /**
     * No input is read here, while the real screen polls mouse and keyboard and dispatches them.
     */
    public void func_146274_d() throws IOException { }

    public void func_146282_l() throws IOException { }

    public void func_146276_q_() { }

    public void func_146283_a(List<String> lines, int x, int y) { }

    protected void func_146285_a(ItemStack stack, int x, int y) { }

    public static boolean func_146271_m() { return false; }

    public static boolean func_146272_n() { return false; }
}
