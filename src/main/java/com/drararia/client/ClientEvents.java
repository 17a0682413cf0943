/*
 * Client event handler that reacts to the settings gear button and the /ecosettings command by
 * opening GuiClientSettings, re-sends client prefs on world join and whenever the game language
 * changes, and, when hideInventorySlots is on, covers the player-inventory part of the mod's chest
 * window. The command only sets openNextTick, and the tick handler opens the screen once no other
 * screen is shown. The draw and mouse handlers both use playerArea, so the covered panel and the
 * rectangle where clicks are blocked are the same.
 */
package com.drararia.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public class ClientEvents {
    /** Button id of the settings gear button. */
    public static final int GEAR_BUTTON_ID = 47113;

    /**
     * The settings gear button: a themed panel with the animated gear sprite,
     * highlighted on hover.
     */
    static final class GearButton extends GuiButton {
        GearButton(int x, int y) {
            super(GEAR_BUTTON_ID, x, y, 18, 18, "");
        }

        /**
         * Draws nothing while the button is hidden.
         */
        public void func_191745_a(Minecraft mc, int mouseX, int mouseY, float partialTicks) {
            if (!field_146125_m) return;
            // Hover is recomputed on every draw from the button's own bounds, and that same flag
            // picks the panel colours and the sprite's hover state.
            field_146123_n = mouseX >= field_146128_h && mouseY >= field_146129_i
                    && mouseX < field_146128_h + field_146120_f
                    && mouseY < field_146129_i + field_146121_g;
            net.minecraft.client.renderer.GlStateManager.func_179131_c(1, 1, 1, 1);
            com.drararia.client.ui.UiTheme.panel(field_146128_h, field_146129_i, 18, 18,
                    field_146123_n ? com.drararia.client.ui.UiTheme.ROW_HOVER : com.drararia.client.ui.UiTheme.WINDOW,
                    field_146123_n ? com.drararia.client.ui.UiTheme.ACCENT : com.drararia.client.ui.UiTheme.BORDER);
            net.minecraft.client.renderer.GlStateManager.func_179131_c(1, 1, 1, 1);
            com.drararia.client.ui.AnimSprite.GEAR.draw(field_146128_h + 1, field_146129_i + 1, field_146123_n);
        }
    }

    /** Window id of the mod's chest container. */
    private static final int MOD_CHEST_WINDOW = 101;

    /** Set by /ecosettings; the settings gui opens on the next tick once no
     *  screen is open. */
    public static boolean openNextTick;

    /** /ecosettings — the chat counterpart of the gear button. */
    public static final class Command extends net.minecraft.command.CommandBase {
        public String func_71517_b() {
            return "ecosettings";
        }

        public java.util.List<String> func_71514_a() {
            return java.util.Collections.singletonList("настройки");
        }

        public String func_71518_a(net.minecraft.command.ICommandSender sender) {
            return "/ecosettings — клиентские настройки DraraRia";
        }

        /**
         * Permission level 0, so no operator rights are needed.
         */
        public int func_82362_a() {
            return 0;
        }

        /**
         * Returns true for every sender, so anyone may run the command.
         */
        public boolean func_184882_a(net.minecraft.server.MinecraftServer server,
                                     net.minecraft.command.ICommandSender sender) {
            return true;
        }

        public void func_184881_a(net.minecraft.server.MinecraftServer server,
                                  net.minecraft.command.ICommandSender sender, String[] args) {
            // Opening a screen is left to the tick handler, which waits until no screen is shown.
            ClientEvents.openNextTick = true;
        }
    }

    // --- language propagation: re-send prefs when the client language changes ---

    private static String sentLanguage = "";
    /**
     * Counts end-phase ticks, but only while a player exists, and is reset after each check.
     */
    private static int langCheck;

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.phase == TickEvent.Phase.END && mc.field_71439_g != null
                && ++langCheck >= 100) {   // ~5 s; only re-sends on an actual change
            langCheck = 0;
            // sentLanguage starts empty while valueOf never yields an empty string, so the first
            // check after a player appears always sends prefs once.
            String lang = String.valueOf(mc.field_71474_y.field_74363_ab);
            if (!lang.equals(sentLanguage)) {
                sentLanguage = lang;
                ClientHooks.sendPrefs();
            }
        }
        if (event.phase != TickEvent.Phase.END || !openNextTick) return;
        if (Minecraft.func_71410_x().field_71462_r == null) {
            openNextTick = false;
            // The parent is null here, whereas the gear-button path passes the screen the button
            // sat on.
            Minecraft.func_71410_x().func_147108_a(new GuiClientSettings(null));
        }
    }

    @SubscribeEvent
    public void onJoin(net.minecraftforge.event.entity.EntityJoinWorldEvent event) {
        // Only the local player joining the client-side world triggers a send; other entities and
        // server-side joins are ignored.
        if (event.getWorld().field_72995_K && event.getEntity() == Minecraft.func_71410_x().field_71439_g)
            ClientHooks.sendPrefs();
    }

    @SubscribeEvent
    public void onAction(net.minecraftforge.client.event.GuiScreenEvent.ActionPerformedEvent.Pre event) {
        if (event.getButton() == null || event.getButton().field_146127_k != GEAR_BUTTON_ID) return;
        // Cancelling happens before the shift check, so a shift-click neither opens settings nor
        // reaches the screen's own button handling.
        event.setCanceled(true);
        if (net.minecraft.client.gui.GuiScreen.func_146272_n()) return;   // ignore shift-clicks
        Minecraft.func_71410_x().func_147108_a(new GuiClientSettings(event.getGui()));
    }

    /**
     * Matches only a GuiChest whose container carries MOD_CHEST_WINDOW as its window id, and only
     * while the hideInventorySlots setting is on.
     */
    private static boolean modChest(net.minecraft.client.gui.GuiScreen gui) {
        return gui instanceof net.minecraft.client.gui.inventory.GuiChest
                && ((net.minecraft.client.gui.inventory.GuiChest) gui).field_147002_h != null
                && ((net.minecraft.client.gui.inventory.GuiChest) gui).field_147002_h.field_75152_c == MOD_CHEST_WINDOW
                && ClientSettings.get().hideInventorySlots;
    }

    /** The player-inventory block (3 rows + hotbar) as a covered area. */
    private static int[] playerArea(net.minecraft.client.gui.inventory.GuiChest gui) {
        // Chest rows come from the gui height minus 114 for the title and player inventory; for
        // example, a height of 222 gives 6 rows, y = top + 126, and a covered height of 96.
        int rows = (gui.getYSize() - 114) / 18;
        int x = gui.getGuiLeft();
        int y = gui.getGuiTop() + 17 + rows * 18 + 1;
        return new int[]{x, y, gui.getXSize(), gui.getGuiTop() + gui.getYSize() - y};
    }

    @SubscribeEvent
    public void onDraw(net.minecraftforge.client.event.GuiScreenEvent.DrawScreenEvent.Post event) {
        if (!modChest(event.getGui())) return;
        int[] area = playerArea((net.minecraft.client.gui.inventory.GuiChest) event.getGui());
        // Lighting and depth testing are turned off so the panel is drawn over the slot items;
        // afterwards only depth testing is turned back on.
        net.minecraft.client.renderer.GlStateManager.func_179140_f();
        net.minecraft.client.renderer.GlStateManager.func_179097_i();
        com.drararia.client.ui.UiTheme.panel(area[0] + 3, area[1], area[2] - 6, area[3] - 3,
                com.drararia.client.ui.UiTheme.WINDOW, com.drararia.client.ui.UiTheme.BORDER);
        com.drararia.client.ui.UiTheme.center("§7" + ClientSettings.t("Инвентарь скрыт"),
                area[0] + area[2] / 2, area[1] + area[3] / 2 - 9, com.drararia.client.ui.UiTheme.DIM);
        com.drararia.client.ui.UiTheme.center("§8(" + ClientSettings.t("клиентские настройки") + ")",
                area[0] + area[2] / 2, area[1] + area[3] / 2 + 2, com.drararia.client.ui.UiTheme.MUTED);
        net.minecraft.client.renderer.GlStateManager.func_179126_j();
    }

    @SubscribeEvent
    public void onMouse(net.minecraftforge.client.event.GuiScreenEvent.MouseInputEvent.Pre event) {
        // Only presses are filtered; releases and other mouse events always pass through.
        if (!modChest(event.getGui()) || !org.lwjgl.input.Mouse.getEventButtonState()) return;
        net.minecraft.client.gui.GuiScreen gui = event.getGui();
        // Converts raw display pixels to scaled gui coordinates; y is flipped because the mouse
        // origin is bottom-left while gui y grows downward.
        int mx = org.lwjgl.input.Mouse.getEventX() * gui.field_146294_l / Minecraft.func_71410_x().field_71443_c;
        int my = gui.field_146295_m - org.lwjgl.input.Mouse.getEventY() * gui.field_146295_m
                / Minecraft.func_71410_x().field_71440_d - 1;
        int[] area = playerArea((net.minecraft.client.gui.inventory.GuiChest) gui);
        // Cancelling a press inside the covered area stops clicks on the hidden slots, and presses
        // outside it reach the chest normally.
        if (mx >= area[0] && mx < area[0] + area[2] && my >= area[1] && my < area[1] + area[3])
            event.setCanceled(true);
    }
}
