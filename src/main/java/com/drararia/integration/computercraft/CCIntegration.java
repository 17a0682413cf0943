/*
 * Exposes the market terminal, vendor storage and vending machine blocks to ComputerCraft
 * computers as a peripheral of type "drararia". A provider registered at init wraps a qualifying
 * tile entity in a BlockPeripheral each time ComputerCraft looks up a block. Each Lua call is
 * moved onto the server thread and dispatched by its index into METHODS. Read methods return
 * 1-based maps that Lua sees as arrays. requestPayment moves money only when the player confirms,
 * through CcRequests. pay needs the computer to have passed CcKeys authorization for that same
 * block first.
 */
package com.drararia.integration.computercraft;

import com.drararia.DraraRia;
import com.drararia.auction.AuctionManager;
import com.drararia.auction.Listing;
import com.drararia.cc.CcKeys;
import com.drararia.cc.CcRequests;
import com.drararia.economy.EconomyManager;
import com.drararia.extra.ExtraConfig;
import com.drararia.minigame.Lobby;
import com.drararia.minigame.RaceManager;
import com.drararia.shop.ShopEntry;
import com.drararia.shop.ShopList;
import com.drararia.tile.TileMarket;
import com.drararia.tile.TileVending;
import com.drararia.tile.TileVendor;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.PlayerUtil;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Периферия ComputerCraft у торгового терминала, склада продавца и торгового автомата.
 *
 *  • чтение — любому компьютеру: баланс игрока, прайс, лоты аукциона, онлайн, лобби мини-игр;
 *  • запрос оплаты игроку рядом с блоком — выполняется, только когда игрок подтвердит в чате
 *    (/ecocc confirm|deny), итог приходит событием {@value #EVENT};
 *  • sendMessage — если сервер разрешил (computercraft.allow_messages);
 *  • pay — действие владельца, только после auth(ключ), заданного через /ecocc key.
 */
public final class CCIntegration {

    /** Событие с итогом запроса: (номер, "done"|"denied"|"failed"|"expired", игрок, ...). */
    public static final String EVENT = "drararia_payment";

    /**
     * ComputerCraft passes the position in this array as the method number, and the switch in
     * call() relies on that order. Reordering or inserting a name means renumbering the cases too.
     */
    private static final String[] METHODS = {"getBalance", "getPrices", "getAuction", "getOnline", "getGames",
            "auth", "requestPayment", "sendMessage", "pay"};

    private CCIntegration() {
    }

    /** Вызывается рефлексией из DraraRia.initComputerCraft, только если ComputerCraft загружен. */
    public static void init() {
        // ComputerCraft calls the provider for each block and side it queries, so the config
        // switch and tile type are checked on every lookup.
        ComputerCraftAPI.registerPeripheralProvider(CCIntegration::peripheral);
        DraraRia.LOG.info("ComputerCraft: периферия у терминала, склада и автомата подключена");
    }

    @Nullable
    private static IPeripheral peripheral(World world, BlockPos pos, EnumFacing side) {
        // The switch is read on every lookup, so turning it off in the config hides the blocks at once.
        if (!ExtraConfig.ccEnabled) return null;
        TileEntity te = world.func_175625_s(pos);
        // A fresh wrapper is made on each lookup and holds only the tile, so nothing carries over
        // from one lookup to the next.
        return te instanceof TileMarket || te instanceof TileVendor || te instanceof TileVending ? new BlockPeripheral(te) : null;
    }

    private static final class BlockPeripheral implements IPeripheral {
        private final TileEntity tile;

        BlockPeripheral(TileEntity tile) {
            this.tile = tile;
        }

        @Override
        public String getType() {
            return "drararia";
        }

        @Override
        public String[] getMethodNames() {
            // A copy is returned so the caller cannot change the shared array that defines method
            // numbers.
            return METHODS.clone();
        }

        @Override
        public Object[] callMethod(IComputerAccess computer, ILuaContext context, int method, Object[] args)
                throws LuaException, InterruptedException {
            // Computers run on their own thread; the economy, chat and players are the server thread's.
            return context.executeMainThreadTask(() -> call(computer, method, args));
        }

        private Object[] call(IComputerAccess computer, int method, Object[] args) throws LuaException {
            // Case n matches METHODS[n]. For example, 6 is requestPayment, whose third argument,
            // the reason, is optional and defaults to an empty string.
            switch (method) {
                case 0: return new Object[]{EconomyManager.get(known(text(args, 0)))};
                case 1: return new Object[]{prices()};
                case 2: return new Object[]{auction()};
                case 3: return new Object[]{players()};
                case 4: return new Object[]{games()};
                // The key comes from this block's dimension and position, so auth on one block
                // gives no access to pay() on another.
                case 5: return new Object[]{CcKeys.auth(key(), computer.getID(), text(args, 0))};
                case 6: return new Object[]{requestPayment(computer, player(text(args, 0)), amount(args, 1),
                        args.length > 2 ? text(args, 2) : "")};
                case 7: return new Object[]{sendMessage(player(text(args, 0)), text(args, 1))};
                case 8: return new Object[]{pay(computer, known(text(args, 0)), amount(args, 1))};
                default: throw new LuaException("Нет такого метода");
            }
        }

        private String key() {
            return CcKeys.blockKey(tile.func_145831_w().field_73011_w.getDimension(), tile.func_174877_v());
        }

        private UUID owner() throws LuaException {
            // The last branch casts to TileVending without a check. peripheral() only wraps the
            // three tile types, so the cast holds.
            UUID owner = tile instanceof TileMarket ? ((TileMarket) tile).getOwner() :
                    tile instanceof TileVendor ? ((TileVendor) tile).getOwner() : ((TileVending) tile).getOwner();
            if (owner == null) throw new LuaException("У блока нет владельца");
            return owner;
        }

        private Map<Integer, Object> prices() {
            Map<Integer, Object> out = new LinkedHashMap<>();
            for (ShopEntry e : ShopList.forDim(tile.func_145831_w().field_73011_w.getDimension()).entries()) {
                // Disabled entries are left out, and a direction the entry doesn't allow reports a
                // price of 0.
                if (!e.enabled) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("item", e.key);
                row.put("name", e.displayName());
                row.put("batch", e.batchSize());
                row.put("sell", e.canSell() ? e.getEffectiveSellPrice() : 0D);
                row.put("buy", e.canBuy() ? e.getEffectiveBuyPrice() : 0D);
                // The keys run 1, 2, 3 in insertion order, which LinkedHashMap keeps, so a Lua
                // script can walk the result with ipairs.
                out.put(out.size() + 1, row);
            }
            return out;
        }

        private Map<Integer, Object> auction() {
            Map<Integer, Object> out = new LinkedHashMap<>();
            for (Listing l : AuctionManager.all()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", l.id);
                row.put("name", l.displayName());
                row.put("count", l.count);
                row.put("price", l.pricePerItem);
                row.put("seller", l.sellerName);
                out.put(out.size() + 1, row);
            }
            return out;
        }

        private Map<Integer, Object> players() {
            Map<Integer, Object> out = new LinkedHashMap<>();
            for (EntityPlayerMP p : PlayerUtil.allOnline()) out.put(out.size() + 1, p.func_70005_c_());
            return out;
        }

        private Map<Integer, Object> games() {
            Map<Integer, Object> out = new LinkedHashMap<>();
            for (Lobby l : RaceManager.lobbies()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", l.id);
                row.put("name", l.name);
                row.put("mode", l.mode.title);
                row.put("state", l.state.name().toLowerCase());
                row.put("players", l.members.size());
                row.put("max", l.maxPlayers);
                row.put("password", l.hasPassword());
                out.put(out.size() + 1, row);
            }
            return out;
        }

        /** Запрос игроку: заплатить владельцу блока после подтверждения. Возвращает номер запроса. */
        private int requestPayment(IComputerAccess computer, EntityPlayerMP player, long amount, String reason)
                throws LuaException {
            UUID owner = owner();
            BlockPos pos = tile.func_174877_v();
            int max = ExtraConfig.ccDistance;
            // The player must be in the block's dimension and within ccDistance. Squared distance
            // is compared with max*max: max 8 allows up to 64, so 8 blocks away passes and 9 does
            // not. The double cast keeps max*max from overflowing int.
            if (player.field_71093_bK != tile.func_145831_w().field_73011_w.getDimension()
                    || player.func_174818_b(pos) > (double) max * max)
                throw new LuaException("Игрок " + player.func_70005_c_() + " дальше " + max + " блоков от блока");
            String ownerName = PlayerUtil.nameOf(owner);
            String text = "Оплатить " + Fmt.money(amount) + " игроку " + ownerName + (reason.isEmpty() ? "" : ": " + reason);
            try {
                // Only an IllegalStateException thrown by create itself becomes a Lua error here.
                // The callback runs later, when the player confirms, outside this try. The request
                // number returned is the one the result event later carries.
                return CcRequests.create(player, EVENT, text, p -> {
                    // The transfer happens only now, on the player's confirmation.
                    if (EconomyManager.transfer(p.func_110124_au(), owner, amount) < 0)
                        throw new IllegalStateException("Не хватает денег: нужно " + Fmt.money(amount));
                    ChatUtil.send(p, "&aОплачено " + Fmt.money(amount) + " игроку " + ownerName);
                    return new Object[]{"done", p.func_70005_c_(), amount};
                }, computer::queueEvent).id;
            } catch (IllegalStateException e) {
                throw new LuaException(e.getMessage());
            }
        }

        private boolean sendMessage(EntityPlayerMP player, String text) throws LuaException {
            // The config flag is read on each call, so a change takes effect without re-attaching
            // the peripheral.
            if (!ExtraConfig.ccAllowMessages)
                throw new LuaException("Сообщения компьютеров игрокам выключены на сервере (allow_messages)");
            ChatUtil.send(player, "&b[Компьютер] &f" + text);
            return true;
        }

        /** Выплата из баланса владельца — только компьютеру, прошедшему auth на этом блоке. */
        private long pay(IComputerAccess computer, UUID target, long amount) throws LuaException {
            // Checks run in order: authorization, then the server switch, then the per-call cap.
            // With ccPayMax 1000, an amount of 1500 is refused and 1000 is allowed.
            if (!CcKeys.authorized(key(), computer.getID()))
                throw new LuaException("Нет доступа: сначала auth(ключ) этого блока");
            if (ExtraConfig.ccPayMax <= 0) throw new LuaException("pay() выключен на сервере");
            if (amount > ExtraConfig.ccPayMax)
                throw new LuaException("Больше " + Fmt.money(ExtraConfig.ccPayMax) + " за один pay() нельзя");
            UUID owner = owner();
            // A negative return means the owner's balance is short. Otherwise the value returned
            // is what the chat message shows and what Lua receives.
            long got = EconomyManager.transfer(owner, target, amount);
            if (got < 0) throw new LuaException("У владельца не хватает денег: нужно " + Fmt.money(amount));
            // If the target is offline, the transfer still stands and only the notice is skipped.
            EntityPlayerMP p = PlayerUtil.online(target);
            if (p != null) ChatUtil.send(p, "&aКомпьютер игрока " + PlayerUtil.nameOf(owner) + " перевёл тебе " + Fmt.money(got));
            return got;
        }
    }

    private static String text(Object[] args, int i) throws LuaException {
        // A missing argument or one of another type fails with its 1-based position, as Lua
        // scripts count.
        if (i >= args.length || !(args[i] instanceof String))
            throw new LuaException("Аргумент " + (i + 1) + ": нужна строка");
        return (String) args[i];
    }

    private static long amount(Object[] args, int i) throws LuaException {
        // Lua numbers arrive as Number, and anything else counts as 0 and is refused. For example,
        // 2.5 fails the floor check, 0 fails v < 1, and 3.0 becomes 3L.
        double v = i < args.length && args[i] instanceof Number ? ((Number) args[i]).doubleValue() : 0;
        if (v < 1 || v != Math.floor(v)) throw new LuaException("Аргумент " + (i + 1) + ": сумма — целое число больше 0");
        return (long) v;
    }

    private static EntityPlayerMP player(String name) throws LuaException {
        // requestPayment and sendMessage use this lookup, so their target must be online at call
        // time.
        EntityPlayerMP p = PlayerUtil.online(name);
        if (p == null) throw new LuaException("Игрок " + name + " не в сети");
        return p;
    }

    private static UUID known(String name) throws LuaException {
        UUID id = PlayerUtil.knownUuid(name);
        // An unresolved name becomes a Lua error rather than a null UUID reaching the economy.
        if (id == null) throw new LuaException("Игрок " + name + " не найден");
        return id;
    }
}
