/*
 * Client screen for a market block. It offers selling now, an auto-sell toggle, an owner name
 * field with a picker of online names, and a forecast of the sale. Button clicks become market
 * action packets carrying the block position, an action code and a text. Each frame it recomputes
 * a sale preview from the first 18 container slots. That preview feeds both the forecast line and
 * its hover tooltip. While the picker is open it takes over wheel, click and Escape input, and
 * hover tooltips are not drawn.
 */
package com.drararia.gui;

import com.drararia.client.ClientCache;
import com.drararia.client.ClientShop;
import com.drararia.client.Lang;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketMarketAction;
import com.drararia.shop.ShopService;
import com.drararia.tile.TileMarket;
import com.drararia.util.Fmt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Интерфейс магазина (кастомная текстура).
 * Кнопка «продать сейчас», тумблер авто-продажи, владелец.
 */
@SideOnly(Side.CLIENT)
public class GuiMarket extends GuiContainer {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("drararia", "textures/gui/market.png");

    /**
     * Button ids are matched in the button action switch below.
     */
    private static final int ID_SELL = 1;
    private static final int ID_AUTO = 2;
    private static final int ID_OWNER_SELF = 3;
    private static final int ID_OWNER_SET = 4;
    private static final int ID_PICK = 5;
    /**
     * The picker shows five rows of 14 pixels, from 12 pixels below its top.
     */
    private static final int PICK_ROWS = 5;
    private static final int PICK_ROW_H = 14;

    private final TileMarket market;
    private GuiTextField ownerField;
    private GuiButton autoButton;
    /**
     * While true, the picker is drawn on top and takes all mouse and Escape input.
     */
    private boolean pickOpen;
    /**
     * First visible picker row, kept between 0 and online size minus five.
     */
    private int pickScroll;
    /** Кэш прогноза: считаем раз в кадр, используем и в tooltip ниже. */
    private ShopService.Preview preview;
    /**
     * Online names, sorted case-insensitively. Refilled each time the picker opens.
     */
    private final List<String> online = new ArrayList<>();

    public GuiMarket(ContainerMarket container, TileMarket market) {
        super(container);
        this.market = market;
        // Panel size 176 by 222, the same region the background copies from the texture.
        field_146999_f = 176;
        field_147000_g = 222;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        // Turns on key repeat for the owner field. It is turned off again when the screen closes.
        Keyboard.enableRepeatEvents(true);
        // Cleared so repeated initialization does not stack duplicate buttons.
        field_146292_n.clear();
        field_146292_n.add(new GuiButton(ID_SELL, field_147003_i + 8, field_147009_r + 94,
                80, 20, Lang.get("drararia.gui.sell_now")));
        autoButton = new GuiButton(ID_AUTO, field_147003_i + 92, field_147009_r + 94,
                76, 20, autoLabel());
        field_146292_n.add(autoButton);
        field_146292_n.add(new GuiButton(ID_OWNER_SELF, field_147003_i + 8, field_147009_r + 116,
                56, 18, Lang.get("drararia.gui.owner_me")));
        field_146292_n.add(new GuiButton(ID_PICK, field_147003_i + 126, field_147009_r + 116,
                18, 18, "\u25BC"));
        field_146292_n.add(new GuiButton(ID_OWNER_SET, field_147003_i + 146, field_147009_r + 116,
                22, 18, Lang.get("drararia.gui.ok")));
        ownerField = new GuiTextField(0, field_146289_q, field_147003_i + 68, field_147009_r + 117,
                54, 16);
        ownerField.func_146203_f(24);
        ownerField.func_146180_a(market.getOwnerName());
    }

    private String autoLabel() {
        return Lang.get(market.isAutoSell() ? "drararia.gui.auto_on" : "drararia.gui.auto_off");
    }

    /** Онлайн-список из таб-листа (данные, которые уже пришли на клиент). */
    private void refreshOnline() {
        online.clear();
        // Without a connection the list stays empty and the picker shows "-".
        NetHandlerPlayClient connection = field_146297_k.func_147114_u();
        if (connection == null) return;
        Collection<NetworkPlayerInfo> infos = connection.func_175106_d();
        for (NetworkPlayerInfo info : infos)
            if (info != null && info.func_178845_a() != null && info.func_178845_a().getName() != null)
                online.add(info.func_178845_a().getName());
        // Sorting resets scroll, so a fresh list always starts at its top.
        Collections.sort(online, String.CASE_INSENSITIVE_ORDER);
        pickScroll = 0;
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        if (ownerField != null) ownerField.func_146178_a();
        // Relabelled every update so the toggle follows the block's auto-sell state once the
        // server changes it.
        if (autoButton != null) autoButton.field_146126_j = autoLabel();
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        switch (button.field_146127_k) {
            case ID_SELL:
                // Action codes sent: 0 sell now, 1 toggle auto-sell, 3 owner self, 2 owner set
                // with the field text.
                PacketHandler.sendToServer(new PacketMarketAction(market.func_174877_v(),
                        (byte) 0, ""));
                break;
            case ID_AUTO:
                PacketHandler.sendToServer(new PacketMarketAction(market.func_174877_v(),
                        (byte) 1, ""));
                break;
            case ID_OWNER_SELF:
                PacketHandler.sendToServer(new PacketMarketAction(market.func_174877_v(),
                        (byte) 3, ""));
                break;
            case ID_OWNER_SET:
                PacketHandler.sendToServer(new PacketMarketAction(market.func_174877_v(),
                        (byte) 2, ownerField.func_146179_b()));
                break;
            case ID_PICK:
                // The picker button toggles it, and opening reloads the name list.
                pickOpen = !pickOpen;
                if (pickOpen) refreshOnline();
                break;
            default:
                super.func_146284_a(button);
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        if (pickOpen) {
            int wheel = Mouse.getEventDWheel();
            if (wheel != 0) {
                // Wheel up scrolls toward the top. With 12 names the scroll is clamped to 0..7.
                // The event is consumed so the container does not scroll.
                pickScroll += wheel > 0 ? -1 : 1;
                pickScroll = Math.max(0, Math.min(pickScroll, Math.max(0, online.size() - PICK_ROWS)));
                return;
            }
        }
        super.func_146274_d();
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        // Пикер открыт — модальный: выбор строки или клик мимо закрывает его.
        if (pickOpen) {
            // Same box as drawPicker: 160 by 84 at offset 8,30.
            int x = field_147003_i + 8, y = field_147009_r + 30, w = 160, h = 84;
            if (GuiUtil.inside(mouseX, mouseY, x, y, w, h)) {
                // floorDiv keeps clicks in the title band negative, so they fall outside the row
                // range. A click 42 pixels below the box top gives row 2, and with scroll 3 that
                // picks name 5.
                int row = Math.floorDiv(mouseY - (y + 12), PICK_ROW_H);
                int index = row + pickScroll;
                if (row >= 0 && row < PICK_ROWS && index < online.size()) {
                    ownerField.func_146180_a(online.get(index));
                    pickOpen = false;
                }
                // Any click inside the box is consumed, even on an empty row, and the picker stays
                // open.
                return;
            }
            // A click outside only closes the picker and does not reach buttons or slots.
            pickOpen = false;
            return;
        }
        if (ownerField != null) ownerField.func_146192_a(mouseX, mouseY, mouseButton);
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Escape (key code 1) closes the picker first instead of the whole screen.
        if (pickOpen && keyCode == 1) {
            pickOpen = false;
            return;
        }
        // A focused field takes every key except Escape, so typed letters are not treated as
        // shortcuts.
        if (ownerField != null && ownerField.func_146206_l() && keyCode != 1) {
            ownerField.func_146201_a(typedChar, keyCode);
            return;
        }
        super.func_73869_a(typedChar, keyCode);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Preview is computed once per frame, before the foreground layer and tooltip read it.
        preview = computePreview();
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        if (ownerField != null) ownerField.func_146194_f();
        // The picker covers slot and preview tooltips while it is open.
        if (pickOpen) drawPicker(mouseX, mouseY);
        else {
            func_191948_b(mouseX, mouseY);
            drawPreviewTooltip(mouseX, mouseY);
        }
    }

    private ShopService.Preview computePreview() {
        List<ItemStack> stacks = new ArrayList<>();
        // Only slots 0 to 17 feed the preview.
        for (int i = 0; i < 18; i++)
            stacks.add(field_147002_h.func_75139_a(i).func_75211_c());
        return ShopService.preview(stacks, ClientCache.serverTaxPercent, ClientShop.list());
    }

    /** Хинт над полосой прогноза: расшифровка ожиданий пачек (ждём до N/M). */
    private void drawPreviewTooltip(int mouseX, int mouseY) {
        // Shown only when some stacks await a full batch and the cursor is on the 10-pixel band
        // that holds the forecast line.
        if (preview == null || preview.waiting.isEmpty()
                || !GuiUtil.inside(mouseX, mouseY, field_147003_i + 8, field_147009_r + 81,
                field_146999_f - 16, 10)) return;
        List<String> lines = new ArrayList<>();
        lines.add("\u00A76" + Lang.get("drararia.gui.until_batch") + ":");
        // Each line shows a name and its current count over the count needed for a batch.
        for (Map.Entry<String, int[]> e : preview.waiting.entrySet())
            lines.add("\u00A7f" + e.getKey() + " \u00A77" + e.getValue()[0] + "/" + e.getValue()[1]
                    + " " + Lang.get("drararia.unit.pcs"));
        lines.add("\u00A77" + Lang.get("drararia.gui.market_wait_hint"));
        func_146283_a(lines, mouseX, mouseY);
    }

    private void drawPicker(int mouseX, int mouseY) {
        int x = field_147003_i + 8, y = field_147009_r + 30, w = 160, h = 84;
        GuiUtil.fill(x - 1, y - 1, w + 2, h + 2, 0xFF07080B);
        GuiUtil.fill(x, y, w, h, 0xFF1B1E26);
        field_146289_q.func_78276_b("\u00A77" + Lang.get("drararia.gui.pick_title"), x + 4, y + 3, 0xE8EAF0);
        if (online.isEmpty()) {
            field_146289_q.func_78276_b("\u00A77-", x + 4, y + 16, 0x808080);
            return;
        }
        for (int i = 0; i < PICK_ROWS; i++) {
            int index = pickScroll + i;
            if (index >= online.size()) break;
            int rowY = y + 12 + i * PICK_ROW_H;
            if (GuiUtil.inside(mouseX, mouseY, x, rowY, w, PICK_ROW_H))
                GuiUtil.fill(x, rowY, w, PICK_ROW_H, 0x60FFD700);
            field_146289_q.func_78276_b(GuiUtil.trim(online.get(index), w - 10),
                    x + 4, rowY + 3, 0xE8EAF0);
        }
        // Page counter appears only past five names. For example, scroll 3 of 12 shows "4-8/12".
        if (online.size() > PICK_ROWS)
            field_146289_q.func_78276_b("\u00A77" + (pickScroll + 1) + "-"
                            + Math.min(online.size(), pickScroll + PICK_ROWS)
                            + "/" + online.size(), x + w - 40, y + 3, 0xE8EAF0);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        GuiUtil.bind(TEXTURE);
        func_73729_b(field_147003_i, field_147009_r, 0, 0, field_146999_f, field_147000_g);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        field_146289_q.func_78276_b(Lang.get("tile.drararia.market.name"), 8, 6, 0xE8EAF0);
        String owner = market.getOwnerName().isEmpty() ? Lang.get("drararia.gui.no_owner") : market.getOwnerName();
        field_146289_q.func_78276_b(Lang.get("drararia.gui.owner") + ": \u00A7f" + owner,
                8, 58, 0xE8EAF0);
        field_146289_q.func_78276_b(Lang.get("drararia.gui.earned") + ": \u00A7a"
                + Fmt.money(market.getEarnedTotal()), 8, 70, 0xE8EAF0);

        // Прогноз продажи: сколько зачислим (с учётом налога) или на чём ждём полную пачку.
        ShopService.Preview p = preview != null ? preview : computePreview();
        String line;
        // With no full batch and some stacks waiting, shows the first waiting stack and "+N" for
        // the rest. Otherwise it shows the net value, the tax percent when above zero, and how
        // many are waiting.
        if (p.batches == 0 && !p.waiting.isEmpty()) {
            Map.Entry<String, int[]> first = p.waiting.entrySet().iterator().next();
            line = "\u00A76" + Lang.get("drararia.gui.until_batch") + ": \u00A7f"
                    + GuiUtil.trim(first.getKey(), 80)
                    + " \u00A77" + first.getValue()[0] + "/" + first.getValue()[1]
                    + (p.waiting.size() > 1 ? " \u00A78+" + (p.waiting.size() - 1) : "");
        } else {
            String tax = ClientCache.serverTaxPercent > 0.0
                    ? " \u00A77(-" + Fmt.price(ClientCache.serverTaxPercent) + "%)" : "";
            line = Lang.get("drararia.gui.contents_value") + ": \u00A76~" + Fmt.money(p.net) + tax
                    + (p.waiting.isEmpty() ? ""
                    : " \u00A78(+" + p.waiting.size() + " " + Lang.get("drararia.gui.waiting_short") + ")");
        }
        field_146289_q.func_78276_b(GuiUtil.trim(line, field_146999_f - 16), 8, 82, 0xE8EAF0);

        // Баланс игрока — в шапке.
        String balance = "\u00A77" + Lang.get("drararia.gui.balance") + ": \u00A7a"
                + Fmt.money(ClientCache.balance);
        // Right-aligned: x is panel width minus 8 minus the text width.
        field_146289_q.func_78276_b(balance, field_146999_f - 8 - field_146289_q.func_78256_a(balance),
                6, 0xE8EAF0);
    }
}
