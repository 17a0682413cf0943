/*
 * Applies price-list edits sent by a client to the ShopList that ShopList.forPlayer picks for the
 * sender. The handler requires admin or the drararia.shop.edit permission, then branches on op.
 * Put parses a JSON ShopEntry and normalizes its fields, remove deletes by key, clear empties the
 * list and sort orders it by name. A successful op ends with shop.save() and
 * PacketHandler.sendShopListToScope(shop). Any branch that returns early skips both, so a rejected
 * edit is neither saved nor broadcast.
 */
package com.drararia.network.packet;

import com.drararia.DraraRia;
import com.drararia.network.NetUtil;
import com.drararia.network.PacketHandler;
import com.drararia.shop.ShopEntry;
import com.drararia.shop.ShopList;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.JsonUtil;
import com.drararia.util.Perms;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Редактирование списка магазина (админ или право drararia.shop.edit).
 * op: 0 = put (json ShopEntry), 1 = remove (key), 2 = clear, 3 = sort.
 */
public class PacketShopEdit implements IMessage {

    public static final byte OP_PUT = 0;
    public static final byte OP_REMOVE = 1;
    public static final byte OP_CLEAR = 2;
    public static final byte OP_SORT = 3;

    public byte op;
    /**
     * Used only by OP_REMOVE, just as json is used only by OP_PUT.
     */
    public String key = "";
    public String json = "";

    public PacketShopEdit() {}

    public PacketShopEdit(byte op, String key, String json) {
        this.op = op;
        this.key = key;
        this.json = json;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Read order mirrors toBytes: byte op, then key and json as NetUtil strings.
        op = buf.readByte();
        key = NetUtil.readString(buf);
        json = NetUtil.readString(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(op);
        NetUtil.writeString(buf, key);
        NetUtil.writeString(buf, json);
    }

    public static class Handler implements IMessageHandler<PacketShopEdit, IMessage> {

        @Override
        public IMessage onMessage(final PacketShopEdit message, final MessageContext ctx) {
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    if (!Perms.isAdmin(player) && !Perms.has(player, "drararia.shop.edit")) {
                        ChatUtil.send(player, "&cНет прав на редактирование магазина.");
                        return;
                    }
                    // The list is chosen from the sender, so the edit and the later broadcast
                    // apply to that list's scope.
                    ShopList shop = ShopList.forPlayer(player);
                    switch (message.op) {
                        case OP_PUT:
                            try {
                                // A blank json string yields null from Gson, which the null check
                                // below rejects; malformed JSON throws and lands in the catch.
                                ShopEntry entry = JsonUtil.GSON.fromJson(message.json, ShopEntry.class);
                                // An entry needs a non-null key and an item key whose isValid()
                                // holds; anything else is rejected before any field is normalized.
                                if (entry == null || entry.key == null || !entry.itemKey().isValid()) {
                                    ChatUtil.send(player, "&cНекорректная позиция.");
                                    return;
                                }
                                // 64 * 18 = 1152, so batch is clamped into 1..1152: 0 becomes 1
                                // and 5000 becomes 1152.
                                int maxBatch = 64 * 18;
                                entry.batch = Math.max(1, Math.min(maxBatch, entry.batch));
                                // NaN, infinite or negative prices are reset to 0 rather than
                                // rejected; the same rule applies to buyPrice below.
                                if (Double.isNaN(entry.sellPrice) || Double.isInfinite(entry.sellPrice) || entry.sellPrice < 0) {
                                    entry.sellPrice = 0;
                                }
                                if (Double.isNaN(entry.buyPrice) || Double.isInfinite(entry.buyPrice) || entry.buyPrice < 0) {
                                    entry.buyPrice = 0;
                                }
                                // Null strings become empty, so the stored entry holds "" instead
                                // of null for category and requiredQuest.
                                if (entry.category == null) {
                                    entry.category = "";
                                }
                                if (entry.requiredQuest == null) {
                                    entry.requiredQuest = "";
                                }
                                shop.addOrReplace(entry);
                                ChatUtil.send(player, "&aСохранено: &f" + entry.displayName()
                                        + (entry.canSell() ? " &7— приём &f" + entry.batchSize() + " шт &7-> &e" + Fmt.money(entry.sellPrice)
                                        : " &7— &cне принимается"));
                            } catch (Exception e) {
                                // Any exception from parsing, validation or addOrReplace is logged
                                // and its toString sent to the player, and the return skips save
                                // and broadcast.
                                DraraRia.LOG.error("Ошибка разбора позиции прайса", e);
                                ChatUtil.send(player, "&cОшибка: " + e);
                                return;
                            }
                            break;
                        case OP_REMOVE:
                            // A false result from remove means the key was absent; that branch
                            // returns and skips saving.
                            if (shop.remove(message.key)) {
                                ChatUtil.send(player, "&aПозиция удалена.");
                            } else {
                                ChatUtil.send(player, "&cПозиция не найдена.");
                                return;
                            }
                            break;
                        case OP_CLEAR:
                            shop.clear();
                            ChatUtil.send(player, "&eПрайс-лист очищен.");
                            break;
                        case OP_SORT:
                            shop.sortByName();
                            ChatUtil.send(player, "&aПрайс-лист отсортирован.");
                            break;
                        default:
                            // Unknown op codes return silently, with nothing saved or sent.
                            return;
                    }
                    // Reached only after a successful op; saving happens before the updated list
                    // is sent to the scope.
                    shop.save();
                    PacketHandler.sendShopListToScope(shop);
                }
            });
            return null;
        }
    }
}
