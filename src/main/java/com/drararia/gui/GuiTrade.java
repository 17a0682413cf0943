/*
 * Client-side trade screen where the player sets a money offer, toggles their confirmation or
 * cancels, while the item slots come from the ContainerTrade passed in. No trade state is changed
 * here directly. Each button or Enter press sends a PacketTradeAction whose first byte picks the
 * action. The screen only reads ClientCache.tradeState to draw names, the partner's offer, check
 * marks and a status line, and closing it resets that shared state.
 */
package com.drararia.gui;

import com.drararia.client.ClientCache;
import com.drararia.client.Lang;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketTradeAction;
import com.drararia.trade.ContainerTrade;
import com.drararia.util.Fmt;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;

/**
 * GUI kia doi: chinh tien + confirm / huy giao dich.
 */
@SideOnly(Side.CLIENT)
public class GuiTrade extends GuiContainer {

    private static final ResourceLocation TEXTURE = new ResourceLocation("drararia", "textures/gui/trade.png");

    private static final int ID_SET_MONEY = 1, ID_CONFIRM = 2, ID_CANCEL = 3;

    private GuiTextField moneyField;
    private GuiButton confirmButton;

    public GuiTrade(ContainerTrade container) {
        super(container);
        // This size is also the texture region drawn in func_146976_a, so both stay tied to the
        // trade.png layout.
        this.field_146999_f = 176;
        this.field_147000_g = 222;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        Keyboard.enableRepeatEvents(true);
        // Clearing first keeps repeated runs of this method from stacking duplicate buttons.
        field_146292_n.clear();

        field_146292_n.add(new GuiButton(ID_SET_MONEY,
                field_147003_i + 68, field_147009_r + 87, 22, 16, Lang.get("drararia.gui.ok")));
        confirmButton = new GuiButton(ID_CONFIRM,
                field_147003_i + 8, field_147009_r + 108, 80, 20, Lang.get("drararia.gui.trade.confirm"));
        field_146292_n.add(confirmButton);
        field_146292_n.add(new GuiButton(ID_CANCEL,
                field_147003_i + 92, field_147009_r + 108, 76, 20, Lang.get("drararia.gui.trade.cancel")));

        // When this method runs again with moneyField already built, the typed text and the focus
        // flag carry over to the new field. Only on the first run does the text start from
        // ClientCache.tradeState.ownMoney.
        String old = moneyField == null ? null : moneyField.func_146179_b();
        boolean focused = moneyField != null && moneyField.func_146206_l();
        moneyField = new GuiTextField(0, field_146289_q, field_147003_i + 8, field_147009_r + 88, 56, 14);
        moneyField.func_146203_f(16);
        moneyField.func_146180_a(old != null ? old : Long.toString(ClientCache.tradeState.ownMoney));
        moneyField.func_146195_b(focused);
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        // Undoes the repeat-events switch turned on in func_73866_w_.
        Keyboard.enableRepeatEvents(false);
        // Dong GUI la bo trang thai trade cu o client
        ClientCache.tradeState.reset();
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        if (moneyField != null) moneyField.func_146178_a();
        if (confirmButton != null) {
            // The label follows ClientCache.tradeState.ownConfirm on every update, not the last
            // click, so it stays right when that state changes without a button press.
            confirmButton.field_146126_j = Lang.get(
                    ClientCache.tradeState.ownConfirm
                            ? "drararia.gui.trade.unconfirm" : "drararia.gui.trade.confirm");
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        switch (button.field_146127_k) {
            case ID_SET_MONEY:
                // Action 0 carries the offer, parsed with 0 as fallback; any negative result is
                // sent as 0, so a parse of -50 goes out as 0.
                PacketHandler.sendToServer(new PacketTradeAction(
                        (byte) 0,
                        Math.max(0L, GuiUtil.parseLong(moneyField.func_146179_b(), 0L))));
                break;
            case ID_CONFIRM:
                // Sends 1 when ownConfirm is false and 2 when it is true, matching the confirm and
                // unconfirm labels set in func_73876_c; the amount slot is unused.
                PacketHandler.sendToServer(new PacketTradeAction(
                        ClientCache.tradeState.ownConfirm
                                ? (byte) 2 : (byte) 1, 0L));
                break;
            case ID_CANCEL:
                PacketHandler.sendToServer(new PacketTradeAction((byte) 3, 0L));
                field_146297_k.func_147108_a(null);
                break;
            default:
                super.func_146284_a(button);
                break;
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (moneyField != null) moneyField.func_146192_a(mouseX, mouseY, mouseButton);
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // While the field has focus it takes every key but Escape, so Escape still reaches the
        // superclass and other keys never do.
        if (moneyField != null && moneyField.func_146206_l() && keyCode != Keyboard.KEY_ESCAPE) {
            // Enter sends the same action 0 as the OK button and is not passed to the field.
            if (keyCode == Keyboard.KEY_RETURN) {
                PacketHandler.sendToServer(new PacketTradeAction((byte) 0,
                        Math.max(0L, GuiUtil.parseLong(moneyField.func_146179_b(), 0L))));
                return;
            }
            moneyField.func_146201_a(typedChar, keyCode);
            return;
        }
        super.func_73869_a(typedChar, keyCode);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        if (moneyField != null) moneyField.func_146194_f();
        func_191948_b(mouseX, mouseY);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        GuiUtil.bind(TEXTURE);
        func_73729_b(field_147003_i, field_147009_r, 0, 0, field_146999_f, field_147000_g);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        ClientCache.TradeState st = ClientCache.tradeState;
        field_146289_q.func_175063_a(Lang.get("drararia.gui.trade.title"), 2.0F, -10.0F, 0xFFFFFF);

        String self = Lang.get("drararia.gui.trade.you");
        // A null or empty partner name falls back to the localized partner label, and the name is
        // cut to 60 to fit the right column.
        String other = st.otherName == null || st.otherName.isEmpty()
                ? Lang.get("drararia.gui.trade.partner") : st.otherName;
        field_146289_q.func_78276_b("\u00A7a" + self + (st.ownConfirm ? " \u00A7a\u2714" : ""), 8, 8, 0xE8EAF0);
        field_146289_q.func_78276_b("\u00A79" + GuiUtil.trim(other, 60)
                + (st.otherConfirm ? " \u00A7a\u2714" : ""), 98, 8, 0xE8EAF0);

        field_146289_q.func_78276_b("\u00A77" + Lang.get("drararia.gui.trade.money"), 8, 78, 0xE8EAF0);
        field_146289_q.func_78276_b("\u00A76" + Fmt.money(st.otherMoney), 98, 90, 0xE8EAF0);

        String status;
        // Checked in this order: both confirmed, only the partner, only the player, neither. For
        // example, ownConfirm true with otherConfirm false shows waiting_other.
        if (st.ownConfirm && st.otherConfirm) status = "\u00A7a" + Lang.get("drararia.gui.trade.both_ready");
        else if (st.otherConfirm) status = "\u00A7e" + Lang.get("drararia.gui.trade.waiting_you");
        else if (st.ownConfirm) status = "\u00A7e" + Lang.get("drararia.gui.trade.waiting_other");
        else status = "\u00A77" + Lang.get("drararia.gui.trade.hint");
        field_146289_q.func_78276_b(GuiUtil.trim(status, 160), 8, 131, 0xE8EAF0);
    }
}
