/*
 * Handles the shop command. With no arguments it opens the shop screen on the auction tab, and
 * list prints the sender's price list to chat. Reload, price and remove edit price lists, and each
 * of them first passes the admin-or-permission check. Price and remove act on the item in the
 * player's hand and on that player's scope list; each change is saved and then pushed to players
 * of that scope. Reload reloads the global list and the scope lists, then pushes to everyone.
 */
package com.drararia.command;

import com.drararia.shop.ShopEntry;
import com.drararia.shop.ShopList;
import com.drararia.shop.ShopScreen;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.ItemKey;
import com.drararia.util.Perms;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/**
 * Команда магазина и правки прайс-листа с предметом в руке.
 *
 * <ul>
 *   <li>{@code /shop} — открыть магазин (вкладка аукциона)</li>
 *   <li>{@code /shop price <приём> <цена> [категория]} — партия: сколько штук сдаём и сколько платим за саму партию.
 *       {@code /shop price 64 58000} &rarr; 64 шт за 58&nbsp;000; {@code /shop price <цена>} — партия = количество предметов в руке.
 *       Цена — с суффиксом: {@code 58k}, {@code 1.5м}, {@code 500000}</li>
 *   <li>{@code /shop remove} — убрать предмет из прайса</li>
 *   <li>{@code /shop list [фильтр]} — прайс в чат (лист подмира игрока или глобальный)</li>
 *   <li>{@code /shop reload} — перечитать прайс-листы и разослать всем</li>
 * </ul>
 */
public class CommandShop extends CommandBase {

    @Override public String func_71517_b() { return "shop"; }
    @Override public String func_71518_a(ICommandSender sender) {
        return "/shop | /shop price <приём, шт> <цена за приём> [категория] | /shop remove | /shop list [фильтр]";
    }
    @Override public int func_82362_a() { return 0; }
    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return true; }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length == 0) {
            EntityPlayerMP player = func_71521_c(sender);
            ShopScreen.open(player, ShopScreen.Tab.AUCTION);
            return;
        }

        // The subcommand is matched case-insensitively, so PRICE and price are the same; later
        // arguments keep their case, except the list filter, which is lowercased separately.
        String sub = args[0].toLowerCase();

        if ("list".equals(sub)) {
            String filter = args.length > 1 ? args[1].toLowerCase() : "";
            // A player sees the list of his own scope; a console or other non-player sender gets
            // the global list.
            ShopList scoped = sender instanceof EntityPlayerMP
                    ? ShopList.forPlayer((EntityPlayerMP) sender) : ShopList.get();
            java.util.List<ShopEntry> entries = scoped.entries();
            int shown = 0;
            // The header count is the total size of the list, not the number of matches printed
            // below it.
            ChatUtil.send(sender, "&6=== Прайс-лист"
                    + (scoped.isGlobal() ? "" : " подмира " + scoped.scopeName())
                    + " (" + entries.size() + ") ===");
            // Printing stops after 20 matching lines even if more entries match, with no note that
            // the output was cut. The filter is a case-insensitive substring test on the display
            // name or the key.
            for (int i = 0; i < entries.size() && shown < 20; i++) {
                ShopEntry e = entries.get(i);
                if (!filter.isEmpty()
                        && !e.displayName().toLowerCase().contains(filter)
                        && !e.key.toLowerCase().contains(filter)) continue;
                shown++;
                // Entries that are disabled or cannot be sold are still printed, marked as not
                // accepted.
                ChatUtil.sendRaw(sender, " &f" + e.displayName() + " &7| приём &f" + e.batchSize()
                        + " шт &7-> &e" + Fmt.money(e.getEffectiveSellPrice())
                        + (e.enabled && e.canSell() ? "" : " &8(не принимается)"));
            }
            // This one message covers both an empty list and a filter that matches nothing.
            if (shown == 0) ChatUtil.sendRaw(sender, " &7ничего не найдено");
            return;
        }

        // Редактировать прайс может админ или игрок с правом drararia.shop.edit.
        if (!Perms.isAdmin(sender)
                && !Perms.has(sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null, "drararia.shop.edit")) {
            ChatUtil.send(sender, "&cНужны права администратора.");
            return;
        }

        if ("reload".equals(sub)) {
            // Перечитываем глобальный лист и листы подмиров. Игрок не нужен: перезагрузить
            // может и консоль.
            ShopList.get().load();
            ShopList.reloadScopes();
            com.drararia.network.PacketHandler.sendShopListToAll();
            ChatUtil.send(sender, "&aПрайс-лист перезагружен: &f" + ShopList.get().size() + " позиций");
            return;
        }

        // Only price and remove remain, and both need a player holding an item. The sender is
        // therefore resolved to a player here rather than earlier, so reload still works from the
        // console.
        EntityPlayerMP player = func_71521_c(sender);
        ItemStack held = player.func_184614_ca();
        // Прайс-операции пишут в лист подмира игрока.
        ShopList shop = ShopList.forPlayer(player);

        if ("price".equals(sub)) {
            if (held.func_190926_b()) {
                ChatUtil.send(sender, "&cВозьми предмет в руку.");
                return;
            }
            if (args.length < 2) {
                ChatUtil.send(sender, "&cИспользование: &f/shop price <приём, шт> <цена за приём> [категория]");
                ChatUtil.send(sender, "&7Пример: держишь висмут, &f/shop price 64 58000 &7— за 64 шт платим 58 000.");
                return;
            }
            int batch;
            double price;
            try {
                if (args.length == 2) {
                    // Краткий вариант: /shop price <цена> — партия = вся пачка в руке.
                    batch = held.func_190916_E();
                    price = parseMoney(args[1]);
                } else {
                    // Integer.parseInt rejects fractions and suffixes such as 64k. The
                    // NumberFormatException it throws is caught below, as is one thrown from
                    // parseMoney.
                    batch = Integer.parseInt(args[1].trim());
                    price = parseMoney(args[2]);
                }
            } catch (NumberFormatException e) {
                ChatUtil.send(sender, "&cНекорректные числа. Пример: &f/shop price 64 58000");
                return;
            }

            // The batch limit is 18 times the value from the held stack, with that value floored
            // at 1. A value of 64 allows up to 1152, and a value of 0 or 1 allows 18.
            int maxBatch = 18 * Math.max(1, held.func_77976_d());
            if (batch < 1 || batch > maxBatch) {
                ChatUtil.send(sender, "&cПриём должен быть от 1 до " + maxBatch
                        + " шт (столько влезает в терминал).");
                return;
            }
            // Double.parseDouble accepts NaN and Infinity, and an input such as 1e308m overflows
            // to infinity, so these are rejected along with negatives. A price of zero passes.
            if (price < 0 || Double.isNaN(price) || Double.isInfinite(price)) {
                ChatUtil.send(sender, "&cЦена не может быть отрицательной.");
                return;
            }

            ShopEntry entry = shop.putBatch(held, batch, price);
            // The category is set before save so it is written with the entry, and it keeps the
            // case it was typed in.
            if (args.length > 3) entry.category = args[3];
            shop.save();
            // The list is saved first, then only players of this scope are sent the updated list.
            com.drararia.network.PacketHandler.sendShopListToScope(shop);
            ChatUtil.send(sender, "&aПрайс обновлён"
                    + (shop.isGlobal() ? "" : " (подмир " + shop.scopeName() + ")")
                    + ": &f" + held.func_82833_r() + " &7(" + entry.key + ") &a— приём &f" + batch
                    + " шт &a-> &e" + Fmt.money(price));
            return;
        }

        if ("remove".equals(sub)) {
            if (held.func_190926_b()) {
                ChatUtil.send(sender, "&cВозьми предмет в руку.");
                return;
            }
            // The key is built from the held stack. When removal finds nothing, the key is echoed
            // so it can be compared with the keys printed by list.
            String key = ItemKey.of(held, false, true).serialize();
            if (shop.remove(key)) {
                shop.save();
                com.drararia.network.PacketHandler.sendShopListToScope(shop);
                ChatUtil.send(sender, "&aУдалено из прайса: &f" + held.func_82833_r());
            } else {
                ChatUtil.send(sender, "&cЭтого предмета нет в прайсе (" + key + ").");
            }
            return;
        }

        // Any other subcommand ends here with the usage text.
        ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
    }

    /**
     * Разбирает сумму с суффиксом: число с {@code k}/{@code к} (x1000), {@code m}/{@code м}
     * (x1 000 000). Примеры: {@code 58k} = 58 000, {@code 1.5м} = 1 500 000, {@code 500000}.
     */
    private static double parseMoney(String text) {
        // Only plain spaces are removed, and a comma counts as the decimal point, so 1,5m gives
        // 1.5 × 1 000 000 = 1 500 000. Only one trailing suffix is stripped. An empty string or a
        // bare k leaves nothing to parse and throws NumberFormatException, which the caller
        // reports.
        String s = text.trim().toLowerCase(java.util.Locale.ROOT).replace(" ", "");
        double multiplier = 1;
        if (s.endsWith("k") || s.endsWith("к")) multiplier = 1_000;
        else if (s.endsWith("m") || s.endsWith("м")) multiplier = 1_000_000;
        if (multiplier > 1) s = s.substring(0, s.length() - 1);
        return Double.parseDouble(s.replace(',', '.')) * multiplier;
    }

    @Override
    public java.util.List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
                                                @Nullable BlockPos targetPos) {
        // Only the first argument is completed. Reload and the other edit subcommands are offered
        // even to senders who lack the edit permission.
        if (args.length == 1) return func_71530_a(args, new String[]{"price", "remove", "list", "reload"});
        return new java.util.ArrayList<>();
    }
}
