/*
 * Adds a settings button and up to eight server-defined buttons to the in-game pause menu.
 * register installs a handler that replaces the button list whenever an "esc_buttons" message
 * arrives. onInit builds the buttons from that list, and onAction opens the settings screen or
 * sends the clicked button's id back as "esc_click".
 */
package com.drararia.client.v2;

import com.drararia.client.ClientSettings;
import com.drararia.client.GuiClientSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Кнопка «Настройки» + кнопки, присланные сервером, в ESC-меню. */
@SideOnly(Side.CLIENT)
public class EscMenu {

    /**
     * Server buttons use ids BASE to BASE+7, and the settings id sits just below them.
     */
    private static final int BASE = 47200;
    private static final int SETTINGS = 47199;
    /**
     * Each entry is {id, label}.
     */
    private static final List<String[]> BUTTONS = new ArrayList<String[]>();

    public static void register() {
        // Each message replaces the whole list rather than adding to it.
        ClientV2.on("esc_buttons", d -> {
            BUTTONS.clear();
            NBTTagList l = d.func_150295_c("b", 10);
            for (int i = 0; i < l.func_74745_c(); i++) {
                NBTTagCompound t = l.func_150305_b(i);
                BUTTONS.add(new String[] { t.func_74779_i("id"), t.func_74779_i("label") });
            }
        });
    }

    /** Сбрасывает присланные сервером кнопки. */
    public static void reset() { BUTTONS.clear(); }

    @SubscribeEvent
    public void onInit(GuiScreenEvent.InitGuiEvent.Post event) {
        if (!(event.getGui() instanceof GuiIngameMenu)) return;
        int w = event.getGui().field_146294_l;
        // Placed in the top-right corner, 120 px wide with a 4 px margin.
        event.getButtonList().add(new GuiButton(SETTINGS, w - 124, 4, 120, 20,
            "\u2699 " + ClientSettings.t("Настройки DraraRia")));
        // Server buttons stack down the left side, 22 px apart.
        for (int i = 0; i < BUTTONS.size() && i < 8; i++)
            event.getButtonList().add(new GuiButton(BASE + i, 4, 4 + i * 22, 140, 20, BUTTONS.get(i)[1]));
    }

    @SubscribeEvent
    public void onAction(GuiScreenEvent.ActionPerformedEvent.Pre event) {
        if (!(event.getGui() instanceof GuiIngameMenu) || event.getButton() == null) return;
        int id = event.getButton().field_146127_k;
        if (id == SETTINGS) {
            event.setCanceled(true);
            Minecraft.func_71410_x().func_147108_a(new GuiClientSettings(event.getGui()));
            return;
        }
        // The range check lets vanilla button ids pass through and ignores ids past the current
        // list.
        int i = id - BASE;
        if (i >= 0 && i < BUTTONS.size()) {
            event.setCanceled(true);
            NBTTagCompound d = new NBTTagCompound();
            d.func_74778_a("id", BUTTONS.get(i)[0]);
            // Closes the menu before notifying the server.
            Minecraft.func_71410_x().func_147108_a(null);
            ClientV2.send("esc_click", d);
        }
    }
}
