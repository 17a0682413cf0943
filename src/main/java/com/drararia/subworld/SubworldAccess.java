/*
 * Decides whether a player may enter a subworld and returns a Result holding ok, a colour-coded
 * reason and a buy flag. check applies its gates in a fixed order: admin, owner or member of a
 * player-owned world, the enabled flag, the age filter, a stored unlock, and finally the access
 * mode. buy performs the paid unlock that a buy result offers, and status reduces check to a menu
 * label. The advancement helpers look entries up on the player's server and fall back quietly on
 * any exception.
 */
package com.drararia.subworld;

import com.drararia.dates.AgeFilter;
import com.drararia.dates.DatesManager;
import com.drararia.economy.EconomyManager;
import com.drararia.role.RoleManager;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ResourceLocation;

/** Проверка прав доступа игрока в подмир. Доступны всегда: админ, владелец и участники личного мира. */
public final class SubworldAccess {
    /**
     * canBuy can be true only when a Result comes from buy().
     */
    public static final class Result {
        public final boolean ok;
        /** строка причины с цветовыми кодами */
        @Nullable
        public final String reason;
        /** Подмир можно купить — показать кнопку покупки. */
        public final boolean canBuy;

        private Result(boolean ok, @Nullable String reason, boolean canBuy) {
            this.ok = ok;
            this.reason = reason;
            this.canBuy = canBuy;
        }

        public static Result yes() {
            return new Result(true, null, false);
        }

        public static Result no(String reason) {
            return new Result(false, reason, false);
        }

        public static Result buy(String reason) {
            return new Result(false, reason, true);
        }
    }

    private SubworldAccess() {}

    /** Полная проверка доступа игрока в подмир. */
    public static Result check(EntityPlayerMP player, Subworld sw) {
        // Admins and members of player-owned worlds pass before the enabled and age gates. A
        // disabled world blocks even players who hold an unlock, and the age gate applies to
        // buyers too.
        if (Perms.isAdmin(player)) return Result.yes();
        if (sw.playerOwned() && sw.memberOf(player.func_110124_au())) return Result.yes();
        if (!sw.enabled) {
            return Result.no("&cПодмир «" + sw.name + "&c» закрыт.");
        }
        AgeFilter age = AgeFilter.parse(sw.age);
        if (age != null && !DatesManager.checkAge(player.func_110124_au(), age)) {
            return Result.no("&cПодмир «" + sw.name + "&c» доступен по возрасту: &f" + age.describe()
                    + (DatesManager.hasBirthday(player.func_110124_au()) ? "" : " &7(укажи день рождения: /birthday)"));
        }
        String uuid = player.func_110124_au().toString();
        // A stored unlock passes every mode, including ACCESS_QUEST, which otherwise always
        // refuses.
        if (SubworldRegistry.unlocked(uuid, sw.id)) return Result.yes();
        switch (sw.access) {
            case Subworld.ACCESS_PRICE:
                // Price mode never returns ok here; it offers the purchase instead.
                return Result.buy("&eДоступ в «" + sw.name + "&e» стоит &6" + Fmt.money(sw.price) + "&e.");
            case Subworld.ACCESS_ADVANCEMENT:
                if (hasAdvancement(player, sw.advancement)) return Result.yes();
                return Result.no("&cНужно достижение: &f" + advancementTitle(player, sw.advancement));
            case Subworld.ACCESS_QUEST:
                return Result.no("&cДоступ в «" + sw.name + "&c» открывается наградой в квестах.");
            case Subworld.ACCESS_ROLE:
                // An empty roles list always refuses.
                if (!sw.roles.isEmpty() && RoleManager.hasAny(player, sw.roles)) return Result.yes();
                return Result.no("&cНужна роль: &f" + String.join(", ", sw.roles));
            case Subworld.ACCESS_PRIVATE:
                // Also covers private worlds with an empty owner, where the earlier member check
                // was skipped.
                if (sw.memberOf(player.func_110124_au())) return Result.yes();
                return Result.no("&cЛичный мир игрока &f" + sw.ownerName + "&c — нужно приглашение.");
            // ACCESS_ALWAYS and any unknown mode pass.
            default:
                return Result.yes();
        }
    }

    /** Покупка подмира ценой «price». */
    public static boolean buy(EntityPlayerMP player, Subworld sw) {
        // Refuses when sw is not the current registry entry, the registry failed to load, the mode
        // is not price, or the player already has the unlock.
        if (!SubworldRegistry.isCurrent(sw) || SubworldRegistry.loadFailed()
                || !Subworld.ACCESS_PRICE.equals(sw.access)) return false;
        if (SubworldRegistry.unlocked(player.func_110124_au().toString(), sw.id)) return false;
        // A price of 0 unlocks without charging. Money is taken before the unlock is recorded, and
        // a failed take records nothing.
        if (sw.price > 0 && !EconomyManager.take(player.func_110124_au(), sw.price)) return false;
        SubworldRegistry.unlock(player.func_110124_au().toString(), sw.id);
        return true;
    }

    public static boolean hasAdvancement(EntityPlayerMP player, String id) {
        // A blank id, a missing advancement or any exception during the lookup all count as not
        // done.
        if (id == null || id.trim().isEmpty()) return false;
        try {
            Advancement adv = player.func_71121_q().func_73046_m().func_191949_aK()
                    .func_192778_a(new ResourceLocation(id.trim()));
            if (adv == null) return false;
            AdvancementProgress progress = player.func_192039_O().func_192747_a(adv);
            return progress != null && progress.func_192105_a();
        } catch (Exception e) {
            return false;
        }
    }

    public static String advancementTitle(EntityPlayerMP player, String id) {
        try {
            Advancement adv = player.func_71121_q().func_73046_m().func_191949_aK()
                    .func_192778_a(new ResourceLocation(id.trim()));
            // Falls back to the raw id when the advancement or its display data is missing.
            if (adv == null || adv.func_192068_c() == null) return id;
            return adv.func_192068_c().func_192297_a().func_150260_c();
        } catch (Exception e) {
            return id;
        }
    }

    /** Короткий статус для меню. */
    public static String status(EntityPlayerMP player, Subworld sw) {
        Result r = check(player, sw);
        if (r.ok) return "&aдоступен";
        // Example: price 250 without an unlock gives "&eза &6" followed by Fmt.money(250).
        if (r.canBuy) return "&eза &6" + Fmt.money(sw.price);
        return "&cзакрыт";
    }
}
