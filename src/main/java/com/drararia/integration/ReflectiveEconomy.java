package com.drararia.integration;

import com.drararia.DraraRia;
import com.drararia.economy.IEconomy;
import com.drararia.util.PlayerUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Универсальный мост к сторонней экономике через рефлексию.
 *
 * Не зависит от экономики на этапе компиляции: ищет статические методы get/add/set по именам,
 * заданным в конфиге. Любое изменение баланса проверяется повторным чтением. Если add на самом
 * деле перезаписывает баланс, мост переключается на абсолютную запись set(get + сумма).
 */
public class ReflectiveEconomy implements IEconomy {

    /** Тип аргумента, которым методы API принимают игрока. */
    public enum ArgType { UUID_ARG, PLAYER, GAME_PROFILE, FORGE_PLAYER }

    private final String label;
    private final ArgType argType;
    @Nullable private final Method accessor;     // получает объект данных игрока по аргументу
    private final Method getMethod;              // чтение баланса
    @Nullable private final Method addMethod;    // прибавление суммы
    @Nullable private final Method setMethod;    // установка баланса

    /**
     * volatile so that a switch to absolute writes made in one thread is visible to the others.
     */
    private volatile boolean addActsAsSet;       // обнаружен add, перезаписывающий баланс вместо +дельты
    private volatile boolean warnedMismatch;

    public ReflectiveEconomy(String label, ArgType argType, @Nullable Method accessor,
                             Method getMethod, @Nullable Method addMethod, @Nullable Method setMethod) {
        this.label = label;
        this.argType = argType;
        this.accessor = accessor;
        this.getMethod = getMethod;
        this.addMethod = addMethod;
        this.setMethod = setMethod;
        DraraRia.LOG.info("Мост экономики {}: get={}, add={}, set={}", label,
                getMethod.getName(),
                addMethod == null ? "нет" : addMethod.getName(),
                setMethod == null ? "нет" : setMethod.getName());
    }

    // -------------------------------------------------------------------- discovery

    /** Возвращает настроенный мост или null, если API не найден. */
    @Nullable
    public static ReflectiveEconomy tryCreate(String className, String getName,
                                              String addName, String setName) {
        if (className == null || className.isEmpty()) return null;

        Class<?> cls;
        try {
            // Loaded without initialization (false), so merely checking whether the economy exists
            // runs none of its static code.
            cls = Class.forName(className, false, ReflectiveEconomy.class.getClassLoader());
        } catch (Throwable t) {
            return null;   // класс не найден - целевая экономика не установлена
        }

        // Порядок определяет приоритет, если подходят несколько типов аргумента.
        ArgType[] order = {ArgType.UUID_ARG, ArgType.PLAYER, ArgType.GAME_PROFILE, ArgType.FORGE_PLAYER};
        // For each argument type all three methods are looked up together. They therefore share
        // one argument type, and the first type in the order that gives get plus some write path
        // wins.
        for (ArgType at : order) {
            Class<?> argCls = argClass(at);
            // Skips types whose classes are missing from the classpath, for example when the
            // library isn't installed.
            if (argCls == null) continue;
            Method get = findStatic(cls, getName, argCls, 1);
            Method add = findStatic(cls, addName, argCls, 2);
            Method set = findStatic(cls, setName, argCls, 2);
            // Нужно чтение плюс хотя бы один путь записи.
            if (get != null && (add != null || set != null)) {
                return new ReflectiveEconomy(className, at, null, get, add, set);
            }
        }
        return null;
    }

    /** Реальный тип аргумента для ArgType либо null при недоступности класса во время выполнения. */
    @Nullable
    public static Class<?> argClass(ArgType at) {
        try {
            switch (at) {
                case UUID_ARG:      return java.util.UUID.class;
                case PLAYER:        return EntityPlayer.class;
                case GAME_PROFILE:  return Class.forName("com.mojang.authlib.GameProfile");
                case FORGE_PLAYER:  return Class.forName("com.feed_the_beast.ftblib.lib.data.ForgePlayer");
                default:            return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /** true, если тип arg в сигнатуре метода означает игрока, а не валюту. */
    public static boolean isPlayerArg(Class<?> type) {
        if (type == null) return false;
        String n = type.getName();
        return type == java.util.UUID.class
                || n.endsWith("EntityPlayer")
                || n.endsWith("EntityPlayerMP")
                || n.endsWith("GameProfile")
                || n.endsWith("ForgePlayer");
    }

    public static ArgType argTypeOf(Class<?> type) {
        String n = type.getName();
        // UUID is checked first. Anything unrecognised is treated as a player entity, so call this
        // only after isPlayerArg returns true.
        if (type == java.util.UUID.class) return ArgType.UUID_ARG;
        if (n.endsWith("GameProfile")) return ArgType.GAME_PROFILE;
        if (n.endsWith("ForgePlayer")) return ArgType.FORGE_PLAYER;
        return ArgType.PLAYER;
    }

    /** Числовой тип баланса: long, int, double, float, Long, Integer или Double. */
    public static boolean isNumeric(Class<?> type) {
        return type == long.class || type == int.class || type == double.class || type == float.class
                || type == Long.class || type == Integer.class || type == Double.class;
    }

    @Nullable
    private static Method findStatic(Class<?> cls, String name, Class<?> firstArg, int arity) {
        if (name == null || name.isEmpty()) return null;
        // getMethods sees only public methods, including inherited ones. The first match by name
        // and signature wins.
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p.length != arity) continue;
            if (!argCompatible(p[0], firstArg)) continue;
            // Число должно стоять во второй позиции add/set и возвращаться read-методом.
            if (arity == 2 && !isNumeric(p[1])) continue;
            if (arity == 1 && !isNumeric(m.getReturnType())) continue;
            // Lets the method be invoked even when its class is not public.
            m.setAccessible(true);
            return m;
        }
        return null;
    }

    /** Совместимость параметра API с реальной доступной сущностью. */
    private static boolean argCompatible(Class<?> param, Class<?> arg) {
        // An exact type or a supertype of the available entity matches directly. A narrower
        // EntityPlayer parameter matches only if EntityPlayerMP fits it, because arg() always
        // passes an online EntityPlayerMP.
        if (param.isAssignableFrom(arg)) return true;
        // Параметр-подкласс EntityPlayer тоже подходит, если он принимает EntityPlayerMP:
        // передаётся именно онлайн-игрок.
        return arg == EntityPlayer.class && EntityPlayer.class.isAssignableFrom(param)
                && param.isAssignableFrom(EntityPlayerMP.class);
    }

    // -------------------------------------------------------------------- runtime

    @Nullable
    private Object arg(UUID player) {
        switch (argType) {
            case UUID_ARG:     return player;
            // PLAYER and GAME_PROFILE give null for an offline player. The operation then fails
            // instead of writing to nobody.
            case PLAYER:       return PlayerUtil.online(player);
            case GAME_PROFILE: {
                EntityPlayerMP p = PlayerUtil.online(player);
                return p == null ? null : p.func_146103_bH();
            }
            case FORGE_PLAYER: return FTBPlayers.get(player);
            default:           return null;
        }
    }

    /** То, что передается методам get/add/set: аргумент игрока или, при наличии accessor, его объект данных. */
    @Nullable
    private Object target(UUID player) {
        Object a = arg(player);
        // Without accessor the player argument itself is the call target.
        if (a == null || accessor == null) return a;
        try {
            return accessor.invoke(null, a);
        } catch (Throwable t) {
            DraraRia.LOG.error("Мост экономики: не удалось получить объект данных", t);
            return null;
        }
    }

    @Override
    public String getName() {
        // The name shows when the bridge has switched to absolute writes.
        return label + (addActsAsSet ? " (безопасный режим)" : "");
    }

    /** Короткое описание пути записи. */
    public String describeMode() {
        if (addMethod != null && !addActsAsSet) {
            return addMethod.getName() + "(+сумма), результат проверяется";
        }
        Method w = setMethod != null ? setMethod : addMethod;
        return (w == null ? "?" : w.getName()) + "(баланс + сумма), результат проверяется";
    }

    @Override
    public boolean supportsOffline() {
        // Только аргументы UUID и ForgePlayer не требуют онлайн-игрока.
        return argType == ArgType.UUID_ARG || argType == ArgType.FORGE_PLAYER;
    }

    @Override
    public long get(UUID player) {
        // An unavailable player reads as zero and no exception is logged.
        if (target(player) == null) return 0L;
        try {
            return read(player);
        } catch (Throwable t) {
            DraraRia.LOG.error("Мост экономики: ошибка чтения баланса", t);
            return 0L;
        }
    }

    private long read(UUID player) throws Exception {
        Object t = target(player);
        if (t == null) throw new IllegalStateException("игрок недоступен для " + label);
        // Without accessor the static method receives the player argument. With accessor the
        // method is called on the data object itself, with no arguments.
        Object r = accessor == null ? getMethod.invoke(null, t) : getMethod.invoke(t);
        if (!(r instanceof Number)) {
            throw new IllegalStateException(getMethod.getName() + " вернул " + r);
        }
        return ((Number) r).longValue();
    }

    private void invoke(Method method, UUID player, long value) throws Exception {
        Object t = target(player);
        if (t == null) throw new IllegalStateException("игрок недоступен для чужого API");
        if (accessor == null) {
            // Статический метод: первым аргументом идёт игрок.
            method.invoke(null, t, cast(method, 1, value));
        } else {
            // Метод объекта данных, полученного через accessor: аргумента игрока нет.
            method.invoke(t, cast(method, 0, value));
        }
    }

    /** Записывает абсолютный баланс (не меньше нуля) через set, add-как-set или add разницы. */
    private void writeAbsolute(UUID player, long value) throws Exception {
        // Negative targets are clamped to zero. The checks in applyDelta compare against max(0,
        // expected) for the same reason.
        long safe = Math.max(0L, value);
        if (setMethod != null) invoke(setMethod, player, safe);
        else if (addMethod != null && addActsAsSet) invoke(addMethod, player, safe);
        else if (addMethod != null) invoke(addMethod, player, safe - read(player));
    }

    /**
     * Применяет дельту и проверяет результат повторным чтением.
     *
     * Если после add баланс равен самой дельте, а не before + delta, метод add считается
     * перезаписывающим: мост переключается на абсолютную запись и исправляет баланс.
     * Если баланс не удалось прочитать до операции, бросается IllegalStateException.
     */
    private boolean applyDelta(UUID player, long delta) {
        if (delta == 0L) return true;
        long before, expected;
        try {
            // If the balance can't be read first, the operation is cancelled by an exception
            // rather than a false return. take turns that exception into false, while give lets it
            // escape.
            before = read(player);
            expected = before + delta;
        } catch (Throwable t) {
            throw new IllegalStateException("Мост экономики " + label
                    + ": баланс не прочитан, операция отменена", t);
        }
        try {
            // add используется для положительной дельты или когда set нет;
            // иначе баланс записывается абсолютно.
            if (addMethod != null && !addActsAsSet && (delta > 0L || setMethod == null)) {
                invoke(addMethod, player, delta);
                long after = get(player);
                if (after == expected) return true;
                // Only an add that leaves exactly max(0, delta) counts as an overwrite. With
                // before = 0 an overwrite and a real addition give the same value, so that case
                // can't reveal anything. Example: before 100, delta 30, after 30 instead of 130.
                if (before != 0L && after == Math.max(0L, delta)) {
                    addActsAsSet = true;
                    DraraRia.LOG.error("Мост экономики {}: метод {} ПЕРЕЗАПИСЫВАЕТ баланс вместо"
                            + " прибавления. Баланс исправлен ({} -> {}), дальше используется"
                            + " set(get + сумма).", label, addMethod.getName(), after, expected);
                    // The balance was just overwritten with the delta, so the expected value is
                    // written back in absolute terms. From here on every later delta also goes
                    // through writeAbsolute.
                    writeAbsolute(player, expected);
                    return get(player) == expected;
                }
                // Any other mismatch is only logged, once per bridge, and the operation counts as
                // done. Returning false here could make the caller retry and apply the change
                // twice.
                warnMismatch(before, delta, after);
                return true;
            }
            writeAbsolute(player, expected);
            // Сверяем фактический баланс с ожидаемым.
            long after = get(player);
            if (after != Math.max(0L, expected)) warnMismatch(before, delta, after);
            return true;
        } catch (Throwable t) {
            DraraRia.LOG.error("Мост экономики: ошибка изменения баланса", t);
            return false;
        }
    }

    private void warnMismatch(long before, long delta, long after) {
        // Warns once for the bridge's whole lifetime so the log isn't flooded on every operation.
        if (warnedMismatch) return;
        warnedMismatch = true;
        DraraRia.LOG.warn("Мост экономики {}: было {}, изменение {}, ожидали {}, стало {}. Проверь"
                + " integration.custom_* в конфиге или поставь economy_provider=internal.",
                label, before, delta, before + delta, after);
    }

    private static Object cast(Method m, int paramIndex, long value) {
        Class<?> p = m.getParameterTypes()[paramIndex];
        // Before narrowing to int the value is clamped to the int range, so a large long saturates
        // instead of wrapping the sign. Example: 3_000_000_000 becomes 2147483647.
        if (p == int.class || p == Integer.class) return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
        if (p == double.class || p == Double.class) return (double) value;
        if (p == float.class) return (float) value;
        return value;
    }

    @Override
    public void set(UUID player, long amount) {
        try {
            writeAbsolute(player, amount);
        } catch (Throwable t) {
            DraraRia.LOG.error("Мост экономики: ошибка установки баланса", t);
        }
    }

    @Override
    public boolean take(UUID player, long amount) {
        // A zero or negative amount is treated as a successful no-op. It never turns into a
        // top-up.
        if (amount <= 0) return true;
        // The balance is checked in advance so that a shortfall returns false without any attempt
        // to write.
        if (get(player) < amount) return false;
        try {
            return applyDelta(player, -amount);
        } catch (IllegalStateException e) {
            DraraRia.LOG.error(e.getMessage(), e.getCause());
            return false;
        }
    }

    @Override
    public void give(UUID player, long amount) {
        // Zero and negative amounts are ignored, so give never takes money away.
        if (amount <= 0) return;
        // Без доступного игрока запись нельзя проверить - отказываем сразу.
        if (target(player) == null) throw new IllegalStateException("игрок недоступен для " + label);
        if (!applyDelta(player, amount)) throw new IllegalStateException("баланс не изменён для " + label);
    }

    @Override
    public List<Map.Entry<UUID, Long>> top(int count) {
        // The external API exposes no list of balances, so the top is always empty.
        return Collections.emptyList();
    }

    @Override
    public void load() { }

    @Override
    public void save() { }
}
