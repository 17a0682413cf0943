package com.drararia.subworld;

import com.drararia.network.PacketHandler;
import com.drararia.shop.ShopList;
import com.drararia.world.WorldAccess;
import com.drararia.world.WorldSettings;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Магазины в локальных мирах — отдельный список для мира со своими квестами.
 *
 * <p>Выбор списка — {@link ShopList#forPlayer}: если игрок стоит в мире со своими квестами,
 * он видит магазины этого мира. Глобальный — где ключ = null.
 */
public final class SubworldShops {

    private SubworldShops() {}

    /** Подключает выбор списка магазинов по измерению. */
    public static void install() {
        // The resolver maps a dimension to a shop list key; null selects the global list.
        ShopList.setScopeResolver(dim -> {
            Subworld sw = SubworldRegistry.subworldOf(dim);
            if (sw != null) {
                // A subworld without its own quests falls back to the global list even though it
                // has an id.
                return sw.ownQuests ? sw.id : null;
            }
            // Глобальный мир — но со своим каталогом квестов.
            WorldSettings.Settings ws = WorldSettings.peek(dim);
            // A dimension with its own settings and ownQuests gets a list keyed by its world key.
            return (ws != null && ws.ownQuests) ? WorldAccess.key(dim) : null;
        });
    }

    /** Ключ списка, который последним ушёл игроку. */
    private static final Map<UUID, String> SENT = new ConcurrentHashMap<>();

    /** Межмировой переход: ключ мира мог смениться — прислать другой список. */
    public static void onTransfer(EntityPlayerMP player, int from, int to) {
        sync(player);
    }

    /** Шлём только если ключ списка сменился; иначе список уже у клиента. */
    public static void sync(EntityPlayerMP player) {
        // Comparing against the last key sent means repeated calls within one world do nothing.
        String scope = ShopList.forPlayer(player).scopeName();
        String sent  = SENT.get(player.func_110124_au());

        // When nothing has been sent yet, sent is null and equals returns false, so the first call
        // always sends.
        if (!scope.equals(sent)) {
            PacketHandler.sendShopList(player);
        }
    }

    /** Пакет списка только что ушёл — запоминаем его ключ. */
    public static void markSent(EntityPlayerMP p, ShopList list) {
        // Must be called after every list packet, otherwise sync keeps resending or skips a needed
        // change.
        SENT.put(p.func_110124_au(), list.scopeName());
    }

    /**
     * Drop the entry when a player leaves so their next sync sends the list again.
     */
    public static void forget(UUID player) { SENT.remove(player); }

    /** Разослать список заново всем, кто сейчас в этом мире. */
    public static void resync(Subworld sw) {
        for (SubworldDim d : SubworldRegistry.dimsOf(sw.id)) {
            WorldServer w = DimensionManager.getWorld(d.dim);
            // Dimensions that are not loaded have no players to notify.
            if (w == null) continue;

            for (EntityPlayer p : w.field_73010_i) {
                if (p instanceof EntityPlayerMP) {
                    // Sends unconditionally, bypassing the key check in sync, because the list
                    // contents changed under the same key.
                    PacketHandler.sendShopList((EntityPlayerMP) p);
                }
            }
        }
    }

    /**
     * Скопировать глобальные позиции в каталог мира и сохранить его.
     *
     * Возвращает число позиций в каталоге мира после копирования.
     */
    public static int copyGlobal(Subworld sw) {
        ShopList own = ShopList.scope(sw.id);

        // The world list is saved before it is resent, so players receive what is stored.
        own.copyFrom(ShopList.get());
        own.save();

        resync(sw);
        return own.size();
    }
}
