/*
 * Adds auction, trade and worlds tab buttons plus a settings gear to the survival and creative
 * inventory screens, and handles their clicks, dragging and hotkeys. On each screen init the
 * handler rebuilds the buttons and remembers the screen they belong to. The action handler
 * intercepts clicks on the tab buttons and sends a request to the server. In screen mode the draw
 * handler lets the player Shift-drag a button and saves its new position on release, then draws a
 * hint next to the hovered button. Key input opens the same actions from the key bindings.
 */
package com.drararia.client;

import com.drararia.config.EcoConfig;
import com.drararia.gui.GuiPlanetButton;
import com.drararia.gui.GuiTabButton;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketSubworldAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.gui.inventory.GuiContainerCreative;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Mouse;

/**
 * Кнопки на экране инвентаря (обычного и творческого): «Аукцион»,
 * «Торговля», «Миры» и шестерёнка клиентских настроек.
 *
 * В экранном режиме координаты кнопок задаются от левого верхнего угла
 * экрана, и кнопки можно перетаскивать Shift+ЛКМ; в режиме «inventory»
 * они привязаны к границам панели инвентаря.
 */
@SideOnly(Side.CLIENT)
public class InventoryTabHandler {

    public static final int SHOP_BUTTON_ID = 47110;
    public static final int TRADE_BUTTON_ID = 47111;
    public static final int WORLDS_BUTTON_ID = 47112;

    private GuiTabButton shopButton;
    private GuiTabButton tradeButton;
    private GuiPlanetButton worldsButton;
    private ClientEvents.GearButton gearButton;
    private GuiButton dragged;
    /**
     * Screen whose init created the current buttons; dragging and hints apply only to that screen.
     */
    private GuiScreen owner;
    /**
     * Left mouse state from the previous frame, used to spot a fresh press.
     */
    private boolean wasDown;
    private int dragOffsetX;
    private int dragOffsetY;

    private static boolean supported(GuiScreen gui) {
        return gui instanceof GuiInventory || gui instanceof GuiContainerCreative;
    }

    private static boolean screenMode() {
        return !"inventory".equalsIgnoreCase(EcoConfig.tabMode);
    }

    /** Просит сервер открыть вкладку аукциона. */
    public static void openShop() {
        openShopTab("AUCTION");
    }

    public static void openTrade() {
        openShopTab("PLAYERS");
    }

    public static void openShopTab(String tab) {
        PacketHandler.sendToServer(new PacketSubworldAction(2, tab));
    }

    public static void openWorlds() {
        PacketHandler.sendToServer(new PacketSubworldAction(0, ""));
    }

    @SubscribeEvent
    public void onGuiInit(GuiScreenEvent.InitGuiEvent.Post event) {
        // Init events for screens other than the one now open are ignored, so they can't replace
        // the buttons.
        if (event.getGui() != Minecraft.func_71410_x().field_71462_r) {
            return; // Только экран, который действительно открыт.
        }
        // References are cleared on every init so that buttons from a previous screen are never
        // moved or saved.
        shopButton = null;
        tradeButton = null;
        worldsButton = null;
        gearButton = null;
        dragged = null;
        owner = event.getGui();
        if (!supported(event.getGui())) {
            return;
        }
        GuiContainer gui = (GuiContainer) event.getGui();
        int gx, gy;
        if (screenMode()) {
            int sx = ClientSettings.get().gearX;
            int sy = ClientSettings.get().gearY;
            // A saved gear position is used only if the 18 px gear fits on screen. Otherwise it
            // defaults to 36 px right of and 7 px below the worlds tab.
            if (sx < 0 || sy < 0 || sx > gui.field_146294_l - 18 || sy > gui.field_146295_m - 18) {
                sx = EcoConfig.worldsTabX + 32 + 4;
                sy = EcoConfig.worldsTabY + 7;
            }
            gx = clamp(sx, gui.field_146294_l - 18);
            gy = clamp(sy, gui.field_146295_m - 18);
        } else {
            // В режиме над инвентарём шестерёнка сидит над правым краем панели.
            gx = gui.getGuiLeft() + gui.getXSize() - 18;
            gy = gui.getGuiTop() - 18;
        }
        gearButton = new ClientEvents.GearButton(gx, gy);
        event.getButtonList().add(gearButton);

        if (EcoConfig.showWorldsButton) {
            int wx, wy;
            if (screenMode()) {
                wx = clamp(EcoConfig.worldsTabX, gui.field_146294_l - 32);
                wy = clamp(EcoConfig.worldsTabY, gui.field_146295_m - 32);
            } else {
                wx = gui.getGuiLeft() + 54 + EcoConfig.inventoryTabOffsetX;
                wy = gui.getGuiTop() - 34 + EcoConfig.inventoryTabOffsetY;
            }
            worldsButton = new GuiPlanetButton(WORLDS_BUTTON_ID, wx, wy);
            event.getButtonList().add(worldsButton);
        }

        // The trade tab is placed only after this check, so it appears only when the auction tab
        // is shown.
        if (!EcoConfig.showInventoryTab) {
            return;
        }
        int x, y;
        if (screenMode()) {
            x = clamp(EcoConfig.tabX, gui.field_146294_l - 26);
            y = clamp(EcoConfig.tabY, gui.field_146295_m - 26);
        } else {
            x = gui.getGuiLeft() + EcoConfig.inventoryTabOffsetX;
            y = gui.getGuiTop() - 28 + EcoConfig.inventoryTabOffsetY;
        }
        shopButton = new GuiTabButton(SHOP_BUTTON_ID, x, y, 0);
        event.getButtonList().add(shopButton);

        if (EcoConfig.showTradeButton) {
            int tx, ty;
            if (screenMode()) {
                tx = clamp(EcoConfig.tradeTabX, gui.field_146294_l - 26);
                ty = clamp(EcoConfig.tradeTabY, gui.field_146295_m - 26);
            } else {
                // In inventory mode the trade tab sits right of the 26 px auction tab with a 1 px
                // gap.
                tx = x + 26 + 1;
                ty = y;
            }
            tradeButton = new GuiTabButton(TRADE_BUTTON_ID, tx, ty, 1);
            event.getButtonList().add(tradeButton);
        }
    }

    /**
     * Limits value to 0..max, and a negative max counts as 0. Example: clamp(500, 401) is 401, and
     * clamp(-5, 401) is 0.
     */
    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    @SubscribeEvent
    public void onAction(GuiScreenEvent.ActionPerformedEvent.Pre event) {
        GuiButton pressed = event.getButton();
        if (pressed == null || !supported(event.getGui())) {
            return;
        }
        if (pressed.field_146127_k != SHOP_BUTTON_ID
                && pressed.field_146127_k != TRADE_BUTTON_ID
                && pressed.field_146127_k != WORLDS_BUTTON_ID) {
            return;
        }
        // The event is cancelled before the Shift check, so a Shift-click in screen mode starts a
        // drag and triggers nothing else.
        event.setCanceled(true);
        if (GuiScreen.func_146272_n() && screenMode()) {
            return;
        }
        if (pressed.field_146127_k == SHOP_BUTTON_ID) {
            openShop();
        } else if (pressed.field_146127_k == WORLDS_BUTTON_ID) {
            openWorlds();
        } else {
            openTrade();
        }
    }

    @SubscribeEvent
    public void onDraw(GuiScreenEvent.DrawScreenEvent.Post event) {
        boolean down = Mouse.isButtonDown(0);
        if ((shopButton == null && worldsButton == null && gearButton == null)
                || event.getGui() != owner
                || !supported(event.getGui()) || !screenMode()) {
            // Mouse state is still recorded here, so a press held from before doesn't count as a
            // new drag start later.
            wasDown = down;
            return;
        }
        int mouseX = event.getMouseX();
        int mouseY = event.getMouseY();
        GuiButton hovered = hovered(mouseX, mouseY);

        // Shift+ЛКМ перетаскивает кнопку; позиция сохраняется при отпускании.
        if (down && !wasDown && hovered != null && GuiScreen.func_146272_n()) {
            dragged = hovered;
            // The grab offset keeps the point where the button was grabbed under the cursor while
            // it moves.
            dragOffsetX = mouseX - dragged.field_146128_h;
            dragOffsetY = mouseY - dragged.field_146129_i;
        }
        if (dragged != null) {
            if (down) {
                dragged.field_146128_h = clamp(mouseX - dragOffsetX,
                        event.getGui().field_146294_l - dragged.field_146120_f);
                dragged.field_146129_i = clamp(mouseY - dragOffsetY,
                        event.getGui().field_146295_m - dragged.field_146121_g);
            } else {
                // Each button saves to its own store: auction, worlds and trade to EcoConfig, and
                // the gear to ClientSettings.
                if (dragged == shopButton) {
                    EcoConfig.saveTabPosition(dragged.field_146128_h, dragged.field_146129_i);
                } else if (dragged == worldsButton) {
                    EcoConfig.saveWorldsTabPosition(dragged.field_146128_h, dragged.field_146129_i);
                } else if (dragged == gearButton) {
                    ClientSettings.get().gearX = dragged.field_146128_h;
                    ClientSettings.get().gearY = dragged.field_146129_i;
                    ClientSettings.get().save();
                } else {
                    EcoConfig.saveTradeTabPosition(dragged.field_146128_h, dragged.field_146129_i);
                }
                dragged = null;
            }
        }
        wasDown = down;
        if (hovered != null && dragged == null) {
            Minecraft mc = Minecraft.func_71410_x();
            String title = hovered == gearButton
                    ? ClientSettings.t("Клиентские настройки")
                    : Lang.get(hovered == shopButton ? "drararia.gui.tab.auction"
                    : (hovered == worldsButton ? "drararia.gui.tab.worlds" : "drararia.gui.tab.players"));
            String hint = title + " \u00a77(" + Lang.get("drararia.gui.drag_hint") + ")";
            // The hint is drawn 2 px right of the button, and the -4 centers the text on the
            // button's height.
            mc.field_71466_p.func_175063_a(hint,
                    hovered.field_146128_h + hovered.field_146120_f + 2,
                    hovered.field_146129_i + hovered.field_146121_g / 2 - 4,
                    0xFFFFA0);
        }
    }

    /**
     * Buttons are checked in a fixed order, so the first one listed wins where two overlap.
     */
    private GuiButton hovered(int mouseX, int mouseY) {
        if (inside(shopButton, mouseX, mouseY)) {
            return shopButton;
        }
        if (inside(tradeButton, mouseX, mouseY)) {
            return tradeButton;
        }
        if (inside(worldsButton, mouseX, mouseY)) {
            return worldsButton;
        }
        if (inside(gearButton, mouseX, mouseY)) {
            return gearButton;
        }
        return null;
    }

    /**
     * Uses a half-open rectangle, so the pixel just past the right or bottom edge is outside.
     */
    private static boolean inside(GuiButton button, int mouseX, int mouseY) {
        return button != null
                && mouseX >= button.field_146128_h && mouseX < button.field_146128_h + button.field_146120_f
                && mouseY >= button.field_146129_i && mouseY < button.field_146129_i + button.field_146121_g;
    }

    @SubscribeEvent
    public void onKeyInput(InputEvent.KeyInputEvent event) {
        // The null checks cover input that arrives before KeyBindings.register() has run. Each
        // binding is checked on its own, so several can fire on one event.
        if (KeyBindings.openShop != null && KeyBindings.openShop.func_151468_f()) {
            openShop();
        }
        if (KeyBindings.openTrade != null && KeyBindings.openTrade.func_151468_f()) {
            openTrade();
        }
        if (KeyBindings.openSettings != null && KeyBindings.openSettings.func_151468_f()) {
            // Opens the settings screen and passes it the screen that was open.
            Minecraft.func_71410_x().func_147108_a(new GuiClientSettings(Minecraft.func_71410_x().field_71462_r));
        }
        if (KeyBindings.openWorlds != null && KeyBindings.openWorlds.func_151468_f()) {
            openWorlds();
        }
    }
}
