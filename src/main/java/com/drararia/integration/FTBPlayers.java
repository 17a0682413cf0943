package com.drararia.integration;

import com.drararia.DraraRia;
import com.drararia.util.PlayerUtil;

import java.lang.reflect.Method;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Поддержка FTBLib: выдаёт ForgePlayer по UUID игрока
 * через {@code com.feed_the_beast.ftblib.lib.data.Universe}.
 *
 * Работает рефлексией, чтобы не нести жёсткую зависимость от FTBLib: если
 * FTBLib отсутствует, {@link #get(UUID)} просто возвращает {@code null}.
 */
public final class FTBPlayers {

    private static boolean checked;
    private static Object universe;
    private static Method getPlayerByUuid;
    private static Method getPlayerByPlayer;

    private FTBPlayers() {}

    private static void init() {
        // The lookup runs only once, even if it failed: after a failure FTBLib is not looked for
        // again until reset() is called.
        if (checked) {
            return;
        }
        // The flag is set before the attempt, so an exception does not cause a retry on every
        // get().
        checked = true;
        try {
            Class<?> universeClass = Class.forName("com.feed_the_beast.ftblib.lib.data.Universe");
            Method get = universeClass.getMethod("get");
            // A static get() with no arguments; if it returns null, the feature counts as
            // unavailable.
            universe = get.invoke(null);
            Method[] methods = universeClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                if (!m.getName().equals("getPlayer") || m.getParameterTypes().length != 1) {
                    continue;
                }
                Class<?> param = m.getParameterTypes()[0];
                if (param == UUID.class) {
                    getPlayerByUuid = m;
                } else if (param.getName().endsWith("EntityPlayer") || param.getName().endsWith("EntityPlayerMP") || param == Object.class) {
                    getPlayerByPlayer = m;
                }
            }
        } catch (Throwable t) {
            DraraRia.LOG.debug("FTBLib Universe недоступен: {}", t.toString());
        }
    }

    /** Сбрасывает кэш рефлексии. */
    public static void reset() {
        checked = false;
        universe = null;
        getPlayerByUuid = null;
        getPlayerByPlayer = null;
    }

    /**
     * Возвращает {@code ForgePlayer} для UUID или {@code null}, если FTBLib
     * недоступен или игрок не найден. Пробует {@code getPlayer(UUID)}, затем
     * {@code getPlayer(EntityPlayer)} для игрока онлайн.
     */
    @Nullable
    public static Object get(UUID uuid) {
        init();
        if (universe == null || uuid == null) {
            return null;
        }
        try {
            if (getPlayerByUuid != null) {
                // An offline player is first looked up by UUID; the online entity is used only if
                // the lookup by UUID failed or did not exist.
                Object result = getPlayerByUuid.invoke(universe, uuid);
                if (result != null) {
                    return result;
                }
            }
            if (getPlayerByPlayer != null) {
                EntityPlayerMP player = PlayerUtil.online(uuid);
                if (player == null) {
                    // The fallback needs an online player; offline players get null.
                    return null;
                }
                return getPlayerByPlayer.invoke(universe, player);
            }
            return null;
        } catch (Throwable t) {
            DraraRia.LOG.debug("Не удалось получить ForgePlayer: {}", t.toString());
            return null;
        }
    }

    /** Доступна ли поддержка FTBLib в текущей сборке. */
    public static boolean isAvailable() {
        init();
        return universe != null;
    }
}
