package com.drararia.util;

import com.drararia.DraraRia;
import com.drararia.role.RoleManager;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.server.permission.DefaultPermissionLevel;
import net.minecraftforge.server.permission.PermissionAPI;

/**
 * Единая точка правил доступа: каждая команда спрашивает Perms.has(player, NODE).
 * Решение принимают роли DraraRia (RoleManager), затем PermissionAPI (Forge).
 *
 * Фолбек: если PermissionAPI недоступна, работаем по уровню оператора.
 * Уровень оператора проверяется всегда.
 */
public final class Perms {

    /** Полный доступ к DraraRia. */
    public static final String ADMIN = "drararia.admin";
    /** Редактирование прайс-листа магазина. */
    public static final String SHOP_EDIT = "drararia.shop.edit";
    /** Доступ к магазину и балансу. */
    public static final String SHOP_USE = "drararia.shop.use";
    /** Торговля между игроками. */
    public static final String TRADE = "drararia.trade";
    /** Установка блока-скупщика. */
    public static final String MARKET_PLACE = "drararia.market.place";
    /** Управление бэкапами. */
    public static final String BACKUP = "drararia.backup";
    /** Телепорт между мирами командой /world. */
    public static final String WORLD = "drararia.world";

    private Perms() {}

    /** Зарегистрировать узлы в Forge с уровнями доступа по умолчанию. */
    public static void register() {
        // Forge's PermissionAPI may be missing at runtime, so any Throwable is caught. One failed
        // node stops the later ones from registering, and has() then falls back to the operator
        // check.
        try {
            PermissionAPI.registerNode(ADMIN, DefaultPermissionLevel.OP,
                    "Полный доступ к DraraRia");
            PermissionAPI.registerNode(SHOP_EDIT, DefaultPermissionLevel.OP,
                    "Редактирование прайс-листа магазина");
            PermissionAPI.registerNode(SHOP_USE, DefaultPermissionLevel.ALL,
                    "Доступ к магазину и балансу");
            PermissionAPI.registerNode(TRADE, DefaultPermissionLevel.ALL,
                    "Торговля между игроками");
            PermissionAPI.registerNode(MARKET_PLACE, DefaultPermissionLevel.ALL,
                    "Установка блока-скупщика");
            PermissionAPI.registerNode(BACKUP, DefaultPermissionLevel.OP,
                    "Управление бэкапами");
            PermissionAPI.registerNode(WORLD, DefaultPermissionLevel.ALL,
                    "Телепорт между мирами командой /world");
        } catch (Throwable t) {
            DraraRia.LOG.warn("PermissionAPI недоступен, используется "
                    + "проверка по уровню оператора: {}", t.toString());
        }
    }

    /**
     * Проверка узла: роли (только на сервере), затем PermissionAPI,
     * при этом уровень оператора учитывается всегда.
     */
    public static boolean has(EntityPlayer player, String node) {
        // A null player is always denied. isAdmin repeats this guard, so callers get false instead
        // of an exception.
        if (player == null) return false;
        // DraraRia roles are only consulted on the logical server, where world.isRemote is false.
        // On the client, the check goes straight to PermissionAPI and the operator level.
        if (!player.field_70170_p.field_72995_K
                && RoleManager.hasPermission(player.func_110124_au(), node)) return true;
        // PermissionAPI only accepts server-side players. Other EntityPlayer types skip it and go
        // to the operator check.
        if (player instanceof EntityPlayerMP) {
            try {
                // A false result here does not deny access. Control falls through to the operator
                // check, so an operator of level 2 passes even for nodes that grant ALL by
                // default.
                if (PermissionAPI.hasPermission((EntityPlayerMP) player, node)) return true;
            } catch (Throwable ignore) {
                // API недоступен — полагаемся на уровень оператора ниже
            }
        }
        // Фолбек по уровню оператора.
        return player.func_70003_b(2, node);
    }

    /** Администратор DraraRia. */
    public static boolean isAdmin(EntityPlayer player) {
        return player != null && has(player, ADMIN);
    }

    /** Админство для отправителя любого типа (игрок / консоль / блок). Для не-игроков
     * проверка сводится к уровню оператора. */
    public static boolean isAdmin(ICommandSender sender) {
        // Players go through the full role and PermissionAPI chain. Other senders such as the
        // console or command blocks reach only the level-2 check against the ADMIN node.
        if (sender instanceof EntityPlayer) return isAdmin((EntityPlayer) sender);
        return sender != null && sender.func_70003_b(2, ADMIN);
    }
}
