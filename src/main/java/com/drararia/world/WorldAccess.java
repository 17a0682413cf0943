package com.drararia.world;

import com.drararia.economy.EconomyManager;
import com.drararia.subworld.SubworldAccess;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.util.Perms;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Доступ игрока в мир — общее правило по настройкам мира.
 *
 * <p>Ключ покупки — {@code world_<dim>} (минус — через {@code m}, например {@code world_m25}).
 */
public final class WorldAccess {

    private WorldAccess() {}

    /**
     * Negative ids get "m" instead of "-": -25 gives world_m25, 3 gives world_3. Integer.MIN_VALUE
     * would stay negative after negation and give "m-2147483648".
     */
    public static String key(int dim) {
        return "world_" + (dim < 0 ? "m" + -dim : Integer.toString(dim));
    }

    /**
     * Разрешён ли проход. Админа не блокируем никогда.
     */
    public static SubworldAccess.Result check(EntityPlayerMP player, int dim) {
        WorldSettings.Settings s = WorldSettings.peek(dim);
        // No settings for the world means no rule applies, so passage is allowed. Admins skip the
        // settings check entirely.
        if (s == null || Perms.isAdmin(player)) return SubworldAccess.Result.yes();
        return SubworldAccess.check(player, s.accessView());
    }

    /** Покупка доступа в платный мир: true = куплено. */
    public static boolean buy(EntityPlayerMP player, int dim) {
        WorldSettings.Settings s = WorldSettings.peek(dim);
        // Only worlds whose access mode is "price" can be bought. Any other mode, or no settings,
        // returns false without touching the balance.
        if (s == null || !"price".equals(s.access)) return false;
        // If the registry failed to load, an unlock could not be trusted to persist, so no money
        // is taken.
        if (SubworldRegistry.loadFailed()) return false;
        String owner = player.func_110124_au().toString();
        String key = key(dim);
        // Already unlocked: returns false before charging, so a second call never takes money
        // twice.
        if (SubworldRegistry.unlocked(owner, key)) return false;
        // A price of zero or less unlocks for free. Otherwise the unlock happens only after the
        // economy confirms the charge.
        if (s.price > 0 && !EconomyManager.take(player.func_110124_au(), s.price)) return false;
        SubworldRegistry.unlock(owner, key);
        return true;
    }
}
