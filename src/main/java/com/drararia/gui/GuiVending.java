/*
 * Client screen for a vending tile where the player edits a price and an amount, withdraws, and
 * sees balance, stock and sales figures. Both text fields are refilled from the TileVending each
 * time func_73866_w_ runs, so unsent edits are replaced by the tile's values then. Buttons send
 * PacketVendingAction with an action byte and the tile's position value from
 * func_174877_v().func_177986_g(). Drawing reads the tile and ClientCache.balance on every frame.
 */
package com.drararia.gui;

import com.drararia.client.ClientCache;
import com.drararia.client.Lang;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketVendingAction;
import com.drararia.tile.TileVending;
import com.drararia.util.Fmt;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;

/** GUI may ban: chinh gia + so luong. */
@SideOnly(Side.CLIENT)
public class GuiVending extends GuiContainer {

    private static final ResourceLocation TEXTURE = new ResourceLocation("drararia", "textures/gui/vending.png");
    private static final int ID_SAVE = 1;
    private static final int ID_WITHDRAW = 2;

    private final TileVending vending;
    private GuiTextField priceField;
    private GuiTextField amountField;

    public GuiVending(ContainerVending container, TileVending vending) {
        super(container);
        this.vending = vending;
        // Width and height double as the texture region size drawn in func_146976_a.
        this.field_146999_f = 176;
        this.field_147000_g = 240;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        Keyboard.enableRepeatEvents(true);
        // Cleared first so rerunning this method does not leave duplicate buttons.
        field_146292_n.clear();

        field_146292_n.add(new GuiButton(ID_SAVE,
                field_147003_i + 8, field_147009_r + 132, 80, 20,
                Lang.get("drararia.gui.save")));
        field_146292_n.add(new GuiButton(ID_WITHDRAW,
                field_147003_i + 92, field_147009_r + 132, 76, 20,
                Lang.get("drararia.gui.vending.withdraw")));

        // Price and amount fields sit side by side at y+41 with ids 0 and 1; their text is read
        // only when Save is pressed.
        priceField = new GuiTextField(0, field_146289_q, field_147003_i + 8, field_147009_r + 41, 58, 14);
        priceField.func_146203_f(12);
        priceField.func_146180_a(Long.toString(vending.getPrice()));
        amountField = new GuiTextField(1, field_146289_q, field_147003_i + 72, field_147009_r + 41, 30, 14);
        amountField.func_146203_f(3);
        amountField.func_146180_a(Integer.toString(vending.getAmount()));
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        if (priceField != null) priceField.func_146178_a();
        if (amountField != null) amountField.func_146178_a();
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        switch (button.field_146127_k) {
            case ID_SAVE:
                // Action 0 sends the position and the two field values. Price uses the tile's
                // price as parse fallback with a floor of 0, and amount uses the tile's amount as
                // fallback with a floor of 1. For example, an amount parsing to 0 goes out as 1,
                // and a price parsing to -5 goes out as 0.
                PacketHandler.sendToServer(new PacketVendingAction((byte) 0,
                        vending.func_174877_v().func_177986_g(),
                        Math.max(0L, GuiUtil.parseLong(priceField.func_146179_b(), vending.getPrice())),
                        Math.max(1, GuiUtil.parseInt(amountField.func_146179_b(), vending.getAmount()))));
                break;
            case ID_WITHDRAW:
                // Action 1 needs only the position, so price and amount are sent as 0.
                PacketHandler.sendToServer(new PacketVendingAction((byte) 1,
                        vending.func_174877_v().func_177986_g(), 0L, 0));
                break;
            default:
                super.func_146284_a(button);
                break;
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (priceField != null) priceField.func_146192_a(mouseX, mouseY, mouseButton);
        // Both fields receive every click before the superclass handles it.
        if (amountField != null) amountField.func_146192_a(mouseX, mouseY, mouseButton);
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Escape goes to the superclass before any field check, so it works even while a field has
        // focus.
        if (keyCode == Keyboard.KEY_ESCAPE) {
            super.func_73869_a(typedChar, keyCode);
            return;
        }
        // Price is checked first, so if both fields report focus only price gets the key; keys
        // taken by a field never reach the superclass.
        if (priceField != null && priceField.func_146206_l()) {
            priceField.func_146201_a(typedChar, keyCode);
            return;
        }
        if (amountField != null && amountField.func_146206_l()) {
            amountField.func_146201_a(typedChar, keyCode);
            return;
        }
        super.func_73869_a(typedChar, keyCode);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        if (priceField != null) priceField.func_146194_f();
        if (amountField != null) amountField.func_146194_f();
        func_191948_b(mouseX, mouseY);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        GuiUtil.bind(TEXTURE);
        func_73729_b(field_147003_i, field_147009_r, 0, 0, field_146999_f, field_147000_g);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        field_146289_q.func_78276_b(Lang.get("tile.drararia.vending.name"), 8, 6, 0xE8EAF0);
        String wallet = "\u00A77" + Lang.get("drararia.gui.balance") + ": \u00A7a" + Fmt.money(ClientCache.balance);
        // Right-aligns the balance as panel width minus 8 minus text width, so 176 - 8 - 60 = 108
        // for a 60-pixel string.
        field_146289_q.func_78276_b(wallet, field_146999_f - 8 - field_146289_q.func_78256_a(wallet), 6, 0xE8EAF0);

        field_146289_q.func_78276_b("\u00A77" + Lang.get("drararia.gui.vending.sample"), 30, 23, 0xE8EAF0);
        field_146289_q.func_78276_b("\u00A77" + Lang.get("drararia.gui.vending.fields"), 106, 45, 0xE8EAF0);

        // Admin shops show the admin label in place of the countStock() figure.
        String stock = vending.isAdminShop()
                ? "\u00A7d" + Lang.get("drararia.gui.vending.admin")
                : "\u00A77" + Lang.get("drararia.gui.vending.stock") + ": \u00A7f" + vending.countStock();
        field_146289_q.func_78276_b(stock, 8, 120, 0xE8EAF0);
        String cash = "\u00A77" + Lang.get("drararia.gui.vending.cash") + ": \u00A7a" + Fmt.money(vending.getStoredMoney())
                + " \u00A77| " + Lang.get("drararia.gui.vending.sold") + ": \u00A7f" + vending.getSoldTotal();
        // The cash and sold line is trimmed to 160 so it fits inside the panel.
        field_146289_q.func_78276_b(GuiUtil.trim(cash, 160), 8, 108, 0xE8EAF0);
    }
}
