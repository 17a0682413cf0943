/*
 * Shows a modal warning with a title bar, a word-wrapped message and one button, and notifies
 * ClientAbyss.onOk() once when it is dismissed. Screen setup wraps the text and sizes the box from
 * the number of lines; drawing reuses that layout every frame. The button, Escape, Enter or any
 * switch to another screen all lead to the notification, and the done flag stops a second one.
 */
package com.drararia.client;

import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;

/**
 * Полноэкранное предупреждение с заголовком, текстом и одной кнопкой.
 * Закрытие окна любым способом сообщает {@link ClientAbyss#onOk()}.
 */
@SideOnly(Side.CLIENT)
public class GuiEngineError extends GuiScreen {

    /**
     * Shared by all instances and used only for the occasional title jitter.
     */
    private static final Random RANDOM = new Random();
    private static final int WIDTH = 260;

    private final String title;
    private final String text;
    private final String button;

    private List<String> lines;
    private int top;
    private int boxHeight;
    /**
     * Set on the first dismissal so that ClientAbyss.onOk() runs only once per screen, whichever
     * close path fires first.
     */
    private boolean done;

    public GuiEngineError(String title, String text, String button) {
        this.title = title;
        this.text = text == null ? "" : text;
        this.button = button;
    }

    @Override
    public void func_73866_w_() {
        // Wraps the message to 240 px, the box width minus 10 px of padding on each side.
        this.lines = this.field_146289_q.func_78271_c(this.text, WIDTH - 20);
        // 44 px covers the header and the gap above the text, and 30 px holds the button. With 3
        // lines: 44 + 30 + 30 = 104 px, and on a 240 px tall screen top = (240 - 104) / 2 = 68.
        this.boxHeight = 44 + this.lines.size() * 10 + 30;
        this.top = (this.field_146295_m - this.boxHeight) / 2;
        this.field_146292_n.clear();
        // The button sits 28 px above the box bottom, which leaves 16 px below the last text line
        // (top + 30 + 10n ends at top + 46 + 10n - 16).
        this.field_146292_n.add(new GuiButton(0, this.field_146294_l / 2 - 40,
                this.top + this.boxHeight - 28, 80, 20, this.button));
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Dims and tints the whole screen behind the box.
        this.func_73733_a(0, 0, this.field_146294_l, this.field_146295_m,
                0x60000000, 0x90200020);
        int left = (this.field_146294_l - WIDTH) / 2;
        // Рамка окна.
        this.func_73734_a(left - 1, this.top - 1, left + WIDTH + 1,
                this.top + this.boxHeight + 1, 0xFFFF1493);
        this.func_73734_a(left, this.top, left + WIDTH,
                this.top + this.boxHeight, 0xF0101014);
        // Тёмно-красная шапка заголовка.
        this.func_73734_a(left, this.top, left + WIDTH, this.top + 20, 0xFF3A0018);
        int tx = this.field_146294_l / 2 - this.field_146289_q.func_78256_a(this.title) / 2;
        // Изредка заголовок слегка «дрожит».
        int jitter = RANDOM.nextInt(10) == 0 ? RANDOM.nextInt(5) - 2 : 0;
        // Cyan and pink copies are offset by one pixel in opposite directions, and the white copy
        // is drawn on top. On about one frame in ten the jitter, between -2 and 2, pushes the
        // copies further apart.
        this.field_146289_q.func_78276_b(this.title, tx - 1 + jitter, this.top + 6, 0x00FFFF);
        this.field_146289_q.func_78276_b(this.title, tx + 1 - jitter, this.top + 6, 0xFF1493);
        this.field_146289_q.func_78276_b(this.title, tx, this.top + 6, 0xFFFFFF);
        this.field_146289_q.func_78276_b("⚠", left + 6, this.top + 6, 0xFFD000);
        int y = this.top + 30;
        for (String line : this.lines) {
            this.field_146289_q.func_78276_b(line, left + 10, y, 0xE0E0E0);
            y += 10;
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    protected void func_146284_a(GuiButton guiButton) {
        if (guiButton.field_146127_k == 0) {
            close();
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        // The superclass is not called, so only Escape and Enter react here and every other key is
        // ignored.
        if (keyCode == Keyboard.KEY_ESCAPE || keyCode == Keyboard.KEY_RETURN) {
            close();
        }
    }

    private void close() {
        if (this.done) {
            return;
        }
        // The flag is raised before the screen is replaced because replacing it calls this
        // screen's close hook, which then sees done and does not notify again.
        this.done = true;
        // Сначала закрываем экран, потом сообщаем ClientAbyss.
        this.field_146297_k.func_147108_a(null);
        ClientAbyss.onOk();
    }

    @Override
    public void func_146281_b() {
        // Закрыли иначе (сменился экран) — тоже считаем это согласием.
        if (!this.done) {
            this.done = true;
            ClientAbyss.onOk();
        }
    }

    /**
     * Returning false keeps a single-player game running while the warning is open.
     */
    @Override
    public boolean func_73868_f() {
        return false;
    }
}
