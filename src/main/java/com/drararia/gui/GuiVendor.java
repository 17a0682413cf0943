/*
 * Client screen for a vendor tile that sets a default price, lists or unlists the tile's goods on
 * the auction, and opens the auction tab. List and unlist send PacketAuctionAction with an action
 * byte and the tile's position value; listing also sends a price parsed as a double. The
 * foreground counts this tile's lots and items by scanning AuctionManager.all() for listings whose
 * pos equals that position value. It shows them beside the owner name, earnings and balance.
 */
package com.drararia.gui;

import com.drararia.auction.AuctionManager;
import com.drararia.auction.Listing;
import com.drararia.client.ClientCache;
import com.drararia.client.InventoryTabHandler;
import com.drararia.client.Lang;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketAuctionAction;
import com.drararia.tile.TileVendor;
import com.drararia.util.Fmt;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;

/** GUI may ban tu dong: gia mac dinh + dang / go hang len dau gia. */
@SideOnly(Side.CLIENT)
public class GuiVendor extends GuiContainer {

    private static final ResourceLocation TEXTURE = new ResourceLocation("drararia", "textures/gui/vendor.png");
    private static final int ID_LIST = 1;
    private static final int ID_CANCEL_ALL = 2;
    private static final int ID_AUCTION = 3;

    private final TileVendor vendor;
    private GuiTextField priceField;

    public GuiVendor(ContainerVendor container, TileVendor vendor) {
        super(container);
        this.vendor = vendor;
        this.field_146999_f = 176;
        // These sizes are also the texture region drawn in func_146976_a.
        this.field_147000_g = 244;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        Keyboard.enableRepeatEvents(true);
        field_146292_n.clear();

        field_146292_n.add(new GuiButton(ID_LIST, field_147003_i + 68, field_147009_r + 97, 100, 20, Lang.get("drararia.gui.vendor.list")));
        field_146292_n.add(new GuiButton(ID_CANCEL_ALL, field_147003_i + 8, field_147009_r + 121, 80, 20, Lang.get("drararia.gui.vendor.unlist")));
        field_146292_n.add(new GuiButton(ID_AUCTION, field_147003_i + 92, field_147009_r + 121, 76, 20, Lang.get("drararia.gui.tab.auction")));

        // The field starts from Fmt.price(vendor.getPrice()), the same price later used as parse
        // fallback, so an unreadable entry lists at the tile's current price.
        priceField = new GuiTextField(0, field_146289_q, field_147003_i + 8, field_147009_r + 99, 56, 16);
        priceField.func_146203_f(12);
        priceField.func_146180_a(Fmt.price(vendor.getPrice()));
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
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        switch (button.field_146127_k) {
            case ID_LIST:
                // Action 2 fills the two unused slots with 0L and 0, and a negative parsed price
                // is raised to 0.0.
                PacketHandler.sendToServer(new PacketAuctionAction((byte) 2,
                        0L, 0, vendor.func_174877_v().func_177986_g(),
                        Math.max(0.0, GuiUtil.parseDouble(priceField.func_146179_b(), vendor.getPrice()))));
                break;
            case ID_CANCEL_ALL:
                // Action 3 needs only the position; the price slot is sent as 0.0.
                PacketHandler.sendToServer(new PacketAuctionAction((byte) 3,
                        0L, 0, vendor.func_174877_v().func_177986_g(), 0.0));
                break;
            case ID_AUCTION:
                // Switches to the auction tab on the client alone; no packet is sent here.
                InventoryTabHandler.openShopTab("AUCTION");
                break;
            default:
                super.func_146284_a(button);
                break;
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (priceField != null) priceField.func_146192_a(mouseX, mouseY, mouseButton);
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // While focused, the field takes all keys but Escape, Enter included, so no listing packet
        // is ever sent from the keyboard.
        if (priceField != null && priceField.func_146206_l() && keyCode != Keyboard.KEY_ESCAPE) {
            priceField.func_146201_a(typedChar, keyCode);
            return;
        }
        super.func_73869_a(typedChar, keyCode);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        if (priceField != null) priceField.func_146194_f();
        func_191948_b(mouseX, mouseY);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        GuiUtil.bind(TEXTURE);
        func_73729_b(field_147003_i, field_147009_r, 0, 0, field_146999_f, field_147000_g);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        field_146289_q.func_78276_b(Lang.get("tile.drararia.vendor.name"), 8, 6, 0xE8EAF0);
        String wallet = "\u00A77" + Lang.get("drararia.gui.balance") + ": \u00A7a" + Fmt.money(ClientCache.balance);
        field_146289_q.func_78276_b(wallet, field_146999_f - 8 - field_146289_q.func_78256_a(wallet), 6, 0xE8EAF0);

        // Thong ke lo thuoc may
        int lots = 0;
        int items = 0;
        long posLong = vendor.func_174877_v().func_177986_g();
        List<Listing> own = AuctionManager.all();
        // Runs every frame over every listing. For example, two listings at this position with
        // counts 16 and 4 give lots 2 and items 20, drawn as "2 (20)".
        for (int i = 0; i < own.size(); i++) {
            if (own.get(i).pos == posLong) {
                lots++;
                items += own.get(i).count;
            }
        }
        // An empty owner name shows the no_owner label instead.
        field_146289_q.func_78276_b(Lang.get("drararia.gui.owner") + ": \u00A7f"
                + (vendor.getOwnerName().isEmpty() ? Lang.get("drararia.gui.no_owner") : vendor.getOwnerName()), 8, 74, 0xE8EAF0);
        field_146289_q.func_78276_b(Lang.get("drararia.gui.vendor.listed") + ": \u00A76" + lots + " \u00A7f(" + items + ") \u00A7f| "
                + Lang.get("drararia.gui.earned") + ": \u00A7a" + Fmt.money(vendor.getEarnedTotal()), 8, 85, 0xE8EAF0);

        field_146289_q.func_78276_b("\u00A77" + Lang.get("drararia.gui.vendor.price"), 8, 143, 0xE8EAF0);
        // The hint is trimmed to 160 to fit the panel width.
        field_146289_q.func_78276_b("\u00A77" + GuiUtil.trim(Lang.get("drararia.gui.vendor.back_hint"), 160), 8, 152, 0xE8EAF0);
    }
}
