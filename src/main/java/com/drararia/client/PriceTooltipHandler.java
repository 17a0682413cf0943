/*
 * Adds the buyer's price for an item to its tooltip while EcoConfig.priceTooltip is on, finding
 * the stack in the client shop list and formatting batch size, effective sell price and, for
 * batches above one, an approximate per-piece price. The § prefixes are formatting colour codes.
 */
package com.drararia.client;

import com.drararia.config.EcoConfig;
import com.drararia.shop.ShopEntry;
import com.drararia.util.Fmt;

import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Клиент показывает цену скупщика прямо в тултипе предмета,
 * если в конфиге включён priceTooltip.
 */
@SideOnly(Side.CLIENT)
public class PriceTooltipHandler {

    @SubscribeEvent
    public void onTooltip(ItemTooltipEvent event) {
        if (!EcoConfig.priceTooltip) return;
        ItemStack stack = event.getItemStack();
        if (stack == null || stack.func_190926_b()) return;
        ShopEntry entry;
        try {
            // сбой при сверке стэка не должен ронять тултип
            entry = ClientShop.list().find(stack);
        } catch (RuntimeException ex) {
            return;
        }
        // Items with no entry, or whose entry cannot be sold, get no extra line.
        if (entry == null || !entry.canSell()) return;

        int batch = entry.batchSize();
        String line = "\u00a76" + Lang.get("drararia.tooltip.buyer") + ": "
                + "\u00a7f" + batch + " " + Lang.get("drararia.unit.pcs")
                + " \u00a77\u2192 \u00a7e" + Fmt.money(entry.getEffectiveSellPrice());
        // The per-piece hint is only worth showing when a batch holds more than one item.
        if (batch > 1) {
            line += " \u00a78(\u2248" + Fmt.price(round2(entry.getUnitPrice())) + "/"
                    + Lang.get("drararia.unit.pcs") + ")";
        }
        event.getToolTip().add(line);
    }

    /**
     * Rounds to two decimals: 1.2345 becomes 123.45 after scaling, rounds to 123 and comes back as
     * 1.23.
     */
    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }
}
