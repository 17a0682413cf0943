/*
 * Scans the classes of active mods whose id hints at an economy, looking for public methods that
 * read and change a player's balance, and turns the first usable candidate into a
 * ReflectiveEconomy bridge. targetMods picks the mods, classNames lists their top-level class
 * names, load loads each class without initialising it, and each class is tried by inspectStatic
 * and, only if that finds nothing, by inspectChained. A Found record carries only names, so build
 * reloads the class and resolves the methods again from those names. Nothing is cached: every call
 * to autoBridge or report repeats the full scan.
 */
package com.drararia.integration;

import com.drararia.DraraRia;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;

/**
 * «Сканер»: перебирает классы модов, у которых в id есть признаки экономики
 * (ftbmoney идёт первым), и ищет в них методы баланса — либо прямые статики
 * (игрок) -> число плюс операции прибавления/установки, либо цепочку
 * статик(игрок) -> объект-аккаунт -> геттер/операции. В конфиг ничего не пишет.
 */
public final class ApiScanner {

    /**
     * Matched as case-insensitive substrings of method names, so "getBalance", "addMoney" and
     * "coinsOf" all pass.
     */
    private static final String[] MONEY_WORDS = {"money", "balance", "cash", "coin", "funds"};
    /**
     * Matched as substrings of the lowercased mod id; "econom" covers both "economy" and
     * "economics".
     */
    private static final String[] MOD_HINTS = {"money", "econom", "cash", "coin", "bank", "shop"};

    private ApiScanner() {}

    /* ===== запись кандидата ===== */

    public static class Found {
        /**
         * An empty string means "absent"; describe and build test the name fields with isEmpty
         * rather than against null.
         */
        public String className = "";
        public String accessor = "";   // для цепочки: статик, возвращающий аккаунт игрока
        public String getter = "";
        public String adder = "";      // пусто если отсутствует
        public String setter = "";     // пусто если отсутствует
        public String argType = "";    // тип аккаунта/игрока
        public boolean chained;        // true: цепочка через объект-аккаунт, иначе прямые статики
        /**
         * For a chained candidate this gives e.g. "a.Bank#account(UUID) -> .getBalance() /
         * .setBalance(long)". For a direct one it gives "a.Bank#getMoney(EntityPlayer) /
         * addMoney(EntityPlayer, long)". "long" is printed whatever the real numeric parameter
         * type is.
         */
        public String describe() {
            if (chained) {
                return className + "#" + accessor + "(" + argType + ") -> ." + getter + "()"
                        + (adder.isEmpty() ? "" : " / ." + adder + "(long)")
                        + (setter.isEmpty() ? "" : " / ." + setter + "(long)");
            }
            return className + "#" + getter + "(" + argType + ")"
                    + (adder.isEmpty() ? "" : " / " + adder + "(" + argType + ", long)")
                    + (setter.isEmpty() ? "" : " / " + setter + "(" + argType + ", long)");
        }
    }

    /**
     * Авто-подхват: сканирует моды и возвращает первый мост, который удалось
     * собрать из найденных кандидатов. Если ничего не нашлось — {@code null}.
     */
    @Nullable
    public static ReflectiveEconomy autoBridge() {
        // Candidates come in scan order, so classes of ftbmoney are tried first; a candidate whose
        // build returns null is skipped and the next one is tried.
        for (Found f : scan(6)) {
            ReflectiveEconomy bridge = build(f);
            if (bridge != null) {
                DraraRia.LOG.info("Экономический мост найден сканером: {}", f.describe());
                return bridge;
            }
        }
        return null;
    }

    /** Строки отчёта: найденные моды экономики, кандидаты и подсказка для конфига. */
    public static List<String> report() {
        List<String> out = new ArrayList<>();
        // The list is only used here to print mod ids and versions; scan below calls targetMods
        // again on its own.
        List<ModContainer> mods = targetMods();
        if (mods.isEmpty()) {
            out.add("§cМоды экономики не найдены (искал ftbmoney и всё, где в id есть money/econom/cash).");
            return out;
        }
        out.add("§6=== Поиск API экономики ===");
        for (int i = 0; i < mods.size(); i++) {
            ModContainer m = mods.get(i);
            out.add("§7Мод: §f" + m.getModId() + " §8(" + m.getVersion() + ")");
        }
        List<Found> found = scan(20);
        if (found.isEmpty()) {
            out.add("§cПодходящих методов не нашлось.");
            out.add("§7Скинь этот вывод разработчику мода вместе со списком модов.");
            return out;
        }
        for (int i = 0; i < found.size(); i++) {
            // The candidate marked with "> " is the first one scan returns, which is also the
            // first one autoBridge tries.
            out.add((i == 0 ? "§a> " : "§f  ") + found.get(i).describe());
        }
        out.add("§7Чтобы закрепить вариант вручную: config/drararia/drararia.cfg -> integration:");
        // The config hint uses only className, getter, adder and setter of the first candidate;
        // the add line is always written, even when empty, while the set line appears only if a
        // setter was found.
        Found best = found.get(0);
        out.add("§f  economy_provider=custom");
        out.add("§f  custom_class=" + best.className);
        out.add("§f  custom_get_method=" + best.getter);
        out.add("§f  custom_add_method=" + best.adder
                + (best.adder.isEmpty() ? "   (пусто: прибавление пойдёт через set(get + сумма))" : ""));
        if (!best.setter.isEmpty()) {
            out.add("§f  custom_set_method=" + best.setter);
        }
        return out;
    }

    /** Моды, где имеет смысл искать money-сигнатуру (по id); ftbmoney — первым. */
    private static List<ModContainer> targetMods() {
        // ftbmoney is inserted at index 0 and the other matches keep loader order. A mod whose id
        // holds several hints is added once because of the break. A null id becomes "", which
        // matches no hint.
        List<ModContainer> result = new ArrayList<>();
        List<ModContainer> all = Loader.instance().getActiveModList();
        for (int i = 0; i < all.size(); i++) {
            ModContainer m = all.get(i);
            String id = m.getModId() == null ? "" : m.getModId().toLowerCase(Locale.ROOT);
            if (id.equals("ftbmoney")) {
                result.add(0, m);
                continue;
            }
            for (int h = 0; h < MOD_HINTS.length; h++) {
                if (id.contains(MOD_HINTS[h])) {
                    result.add(m);
                    break;
                }
            }
        }
        return result;
    }

    /** Сканирует все классы «подозрительных» модов и собирает кандидатов. */
    private static List<Found> scan(int limit) {
        List<Found> result = new ArrayList<>();
        List<ModContainer> mods = targetMods();
        // Keeps a class name that appears in more than one mod source from being inspected twice.
        // Because limit is checked in both loops, the result never holds more than limit entries.
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < mods.size() && result.size() < limit; i++) {
            List<String> classes = classNames(mods.get(i));
            for (int c = 0; c < classes.size() && result.size() < limit; c++) {
                String name = classes.get(c);
                if (!seen.add(name)) {
                    continue;
                }
                Class<?> cls = load(name);
                if (cls == null) {
                    continue;
                }
                // Each class yields at most one candidate, and a direct match takes priority over
                // a chained one.
                Found direct = inspectStatic(cls);        // прямые статические методы
                if (direct != null) {
                    result.add(direct);
                } else {
                    Found chained = inspectChained(cls);  // цепочка: статик(игрок) -> аккаунт -> методы
                    if (chained != null) {
                        result.add(chained);
                    }
                }
            }
        }
        return result;
    }

    /** Имена классов из jar/папки мод-контейнера (внутренние через $ пропускаем). */
    private static List<String> classNames(ModContainer mod) {
        List<String> names = new ArrayList<>();
        File source;
        try {
            // getSource is wrapped because any failure here should just leave this mod with no
            // classes.
            source = mod.getSource();
        } catch (Throwable t) {
            return names;
        }
        if (source == null || !source.exists()) {
            return names;
        }
        if (source.isDirectory()) {
            // An exploded mod directory is walked recursively, starting with an empty package
            // prefix.
            collect(source, "", names);
            return names;
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(source);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String e = entries.nextElement().getName();
                // Names containing '$' (nested and anonymous classes) are skipped. An entry
                // "com/x/Bank.class" becomes "com.x.Bank" by cutting the six characters of
                // ".class" and turning '/' into '.'.
                if (e.endsWith(".class") && !e.contains("$")) {
                    names.add(e.substring(0, e.length() - 6).replace('/', '.'));
                }
            }
        } catch (Throwable t) {
            // Names gathered before a read error are still returned, so a damaged jar can yield a
            // partial list.
            DraraRia.LOG.debug("Не удалось прочитать {}: {}", source, t.toString());
        } finally {
            // Closed in finally so the jar handle is released on both success and failure.
            if (zip != null) {
                try {
                    zip.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return names;
    }

    /**
     * Each directory level adds its name and a dot to the prefix. For example,
     * root/com/x/Bank.class yields "com.x.Bank". listFiles returns null when the directory cannot
     * be read, and that branch is then dropped.
     */
    private static void collect(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + ".", names);
            } else if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
                names.add(prefix + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }

    @Nullable
    private static Class<?> load(String name) {
        try {
            // Passing false loads the class without running its static initialisers, so inspecting
            // it has no side effects in the target mod. Throwable also catches linkage errors from
            // classes that reference missing dependencies.
            return Class.forName(name, false, ApiScanner.class.getClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean isMoneyName(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        for (int i = 0; i < MONEY_WORDS.length; i++) {
            if (n.contains(MONEY_WORDS[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Проверяет один класс: если в нём есть статический метод (игрок) -> число
     * и хотя бы одна операция (игрок, число) прибавления или установки для того же
     * типа аргумента — возвращает кандидата. Иначе {@code null}.
     */
    @Nullable
    private static Found inspectStatic(Class<?> cls) {
        // getMethods returns only public methods, including inherited ones. A getter that was
        // found first is replaced by any later match whose name starts with "get", so "getMoney"
        // beats "money". Among several adders or setters the last one seen wins, and getMethods
        // has no fixed order.
        Method getter = null;
        Method adder = null;
        Method setter = null;
        Method[] methods;
        try {
            // Resolving method signatures can throw when a parameter or return type cannot be
            // loaded, which skips the class.
            methods = cls.getMethods();
        } catch (Throwable t) {
            return null;
        }
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!Modifier.isStatic(m.getModifiers()) || !isMoneyName(m.getName())) {
                continue;
            }
            Class<?>[] params = m.getParameterTypes();
            if (params.length == 1 && ReflectiveEconomy.isPlayerArg(params[0])
                    && ReflectiveEconomy.isNumeric(m.getReturnType())) {
                if (getter == null || m.getName().toLowerCase(Locale.ROOT).startsWith("get")) {
                    getter = m;
                }
            } else if (params.length == 2 && ReflectiveEconomy.isPlayerArg(params[0]) && ReflectiveEconomy.isNumeric(params[1])) {
                String lower = m.getName().toLowerCase(Locale.ROOT);
                // Here "increase" counts as an add prefix as well; the chained search accepts only
                // "add" and "give".
                if (lower.startsWith("add") || lower.startsWith("give") || lower.startsWith("increase")) {
                    adder = m;
                } else if (lower.startsWith("set")) {
                    setter = m;
                }
            }
        }
        if (getter == null || (adder == null && setter == null)) {
            return null;
        }
        // Operations whose player argument is unrelated to the getter's are dropped. For example,
        // with getMoney(UUID) and setMoney(EntityPlayer, long), the setter is dropped and, if no
        // adder remains, the class is rejected.
        Class<?> argType = getter.getParameterTypes()[0];
        if (adder != null && !sameFamily(argType, adder.getParameterTypes()[0])) {
            adder = null;
        }
        if (setter != null && !sameFamily(argType, setter.getParameterTypes()[0])) {
            setter = null;
        }
        if (adder == null && setter == null) {
            return null;
        }
        Found found = new Found();
        found.className = cls.getName();
        found.getter = getter.getName();
        found.adder = adder == null ? "" : adder.getName();
        found.setter = setter == null ? "" : setter.getName();
        // argType is only the simple name, used for display by describe.
        found.argType = getter.getParameterTypes()[0].getSimpleName();
        return found;
    }

    /**
     * Related in either direction counts, so EntityPlayer and EntityPlayerMP are treated as one
     * family.
     */
    private static boolean sameFamily(Class<?> a, Class<?> b) {
        return a.equals(b) || a.isAssignableFrom(b) || b.isAssignableFrom(a);
    }

    /*
     * ===== цепочка: money у мода лежит в объекте-аккаунте,
     * который возвращает статик: статик(игрок) -> аккаунт -> геттер/операции =====
     */

    /** Ищет статик(игрок) -> объект, у которого есть геттер баланса и операция прибавления или установки. */
    @Nullable
    private static Found inspectChained(Class<?> cls) {
        // The accessor needs no money-like name. The first public static method that takes a
        // player and returns an object with a balance getter plus an add or set operation wins,
        // and the search returns at once.
        Method[] methods;
        try {
            methods = cls.getMethods();
        } catch (Throwable t) {
            return null;
        }
        for (int i = 0; i < methods.length; i++) {
            Method accessor = methods[i];
            if (!Modifier.isStatic(accessor.getModifiers())) {
                continue;
            }
            Class<?>[] params = accessor.getParameterTypes();
            if (params.length != 1 || !ReflectiveEconomy.isPlayerArg(params[0])) {
                continue;
            }
            Class<?> holder = accessor.getReturnType();
            // Primitive and void results have no methods to search for a balance.
            if (holder == null || holder.isPrimitive() || holder == void.class) {
                continue;
            }
            Method getter = null;
            Method adder = null;
            Method setter = null;
            Method[] holderMethods;
            try {
                holderMethods = holder.getMethods();
            } catch (Throwable t) {
                continue;
            }
            for (int h = 0; h < holderMethods.length; h++) {
                Method m = holderMethods[h];
                // Only instance methods of the returned type count, since they will be called on
                // the object the accessor returns.
                if (Modifier.isStatic(m.getModifiers()) || !isMoneyName(m.getName())) {
                    continue;
                }
                Class<?>[] mp = m.getParameterTypes();
                // Unlike inspectStatic, there is no preference for "get" names here: the last
                // zero-argument numeric money method seen wins.
                if (mp.length == 0 && ReflectiveEconomy.isNumeric(m.getReturnType())) {
                    getter = m;
                } else if (mp.length == 1 && ReflectiveEconomy.isNumeric(mp[0])) {
                    String lower = m.getName().toLowerCase(Locale.ROOT);
                    if (lower.startsWith("add") || lower.startsWith("give")) {
                        adder = m;
                    } else if (lower.startsWith("set")) {
                        setter = m;
                    }
                }
            }
            if (getter == null || (adder == null && setter == null)) {
                continue;
            }
            Found found = new Found();
            found.chained = true;
            found.className = cls.getName();
            found.accessor = accessor.getName();
            found.getter = getter.getName();
            found.adder = adder == null ? "" : adder.getName();
            found.setter = setter == null ? "" : setter.getName();
            // The display type comes from the accessor's parameter, because the holder's methods
            // take no player argument.
            found.argType = params[0].getSimpleName();
            return found;
        }
        return null;
    }

    /** Строит живой бридж по кандидату (прямые статики или цепочка через аккаунт). */
    @Nullable
    private static ReflectiveEconomy build(Found f) {
        try {
            // The class is loaded again because Found keeps only names; a class that has become
            // unloadable yields null.
            Class<?> cls = load(f.className);
            if (cls == null) {
                return null;
            }
            if (!f.chained) {
                // Direct candidates are resolved entirely by ReflectiveEconomy.tryCreate from the
                // four names.
                return ReflectiveEconomy.tryCreate(f.className, f.getter, f.adder, f.setter);
            }
            Method accessor = null;
            Method[] cmethods = cls.getMethods();
            for (int i = 0; i < cmethods.length; i++) {
                // Only name, arity and static are checked, so with overloads such as account(UUID)
                // and account(EntityPlayer) whichever getMethods lists first is used.
                if (cmethods[i].getName().equals(f.accessor) && cmethods[i].getParameterTypes().length == 1
                        && Modifier.isStatic(cmethods[i].getModifiers())) {
                    accessor = cmethods[i];
                    break;
                }
            }
            if (accessor == null) {
                return null;
            }
            Class<?> holder = accessor.getReturnType();
            Method getter = null;
            Method adder = null;
            Method setter = null;
            Method[] holderMethods = holder.getMethods();
            for (int i = 0; i < holderMethods.length; i++) {
                Method m = holderMethods[i];
                // Methods are matched by name and parameter count alone; the numeric-type checks
                // from inspectChained are not repeated here.
                if (m.getName().equals(f.getter) && m.getParameterTypes().length == 0) {
                    getter = m;
                } else if (!f.adder.isEmpty() && m.getName().equals(f.adder) && m.getParameterTypes().length == 1) {
                    adder = m;
                } else if (!f.setter.isEmpty() && m.getName().equals(f.setter) && m.getParameterTypes().length == 1) {
                    setter = m;
                }
            }
            if (getter == null || (adder == null && setter == null)) {
                return null;
            }
            // A public method declared in a non-public class still throws IllegalAccessException
            // when invoked reflectively from outside, and setAccessible avoids that.
            accessor.setAccessible(true);
            getter.setAccessible(true);
            if (adder != null) {
                adder.setAccessible(true);
            }
            if (setter != null) {
                setter.setAccessible(true);
            }
            return new ReflectiveEconomy(f.className,
                    ReflectiveEconomy.argTypeOf(accessor.getParameterTypes()[0]), accessor, getter, adder, setter);
        } catch (Throwable t) {
            // Any failure during resolution, including security or linkage errors, is logged at
            // debug level and turns into null, so autoBridge moves on to the next candidate.
            DraraRia.LOG.debug("Не удалось собрать мост {}: {}", f.className, t.toString());
            return null;
        }
    }
}
