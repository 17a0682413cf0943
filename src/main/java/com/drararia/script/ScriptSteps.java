/*
 * Keeps a name-keyed table of script steps, each pairing a handler that acts on a player with a
 * validator that only checks argument syntax and a help line. The static block registers the
 * built-in steps, and run and validate look entries up by op name, trimming the arguments and
 * replacing null with an empty string. The if step and other callers use condition, while
 * validateCondition checks the same keywords without evaluating them. The shared number helpers
 * accept a comma as the decimal separator and "~" relative coordinates.
 */
package com.drararia.script;

import com.drararia.bank.BankManager;
import com.drararia.content.Actions;
import com.drararia.dev.DevEvents;
import com.drararia.economy.EconomyManager;
import com.drararia.quest.QuestBook;
import com.drararia.quest.QuestManager;
import com.drararia.role.RoleManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.ItemKey;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Библиотека шагов скрипта: реестр, условия, мир.
 *
 * Шаг - обработчик {@link Step}; рядом регистрируется валидатор {@link Check},
 * который возвращает описание ошибки или null. Валидаторы НЕ исполняют шаг.
 * Новые шаги добавляются через {@link #register}.
 */
public final class ScriptSteps {

    /** Код "шага нет в списке". */
    public static final int UNKNOWN = -100;
    /** Код "стоп". */
    public static final int STOP = -1;

    /** Обработчик: (игрок, аргументы, контекст) -> код итога. */
    public interface Step {
        /**
         * Each handler in this class returns 0, except if, which passes on whatever
         * ScriptRunner.runInline returns for the chosen branch.
         */
        int run(EntityPlayerMP p, String args, @Nullable String context);
    }

    /** Валидатор: аргументы -> описание ошибки, либо null, если шаг понятен. */
    public interface Check {
        /**
         * Only the argument text is checked here, so a step that passes can still do nothing at
         * run time, for example when a currency or quest does not exist.
         */
        @Nullable String validate(String args);
    }

    /**
     * Holds the help line only so that help() can list it; step and check are what run and
     * validate call.
     */
    private static final class Entry {
        final Step step;
        final Check check;
        final String help;
        Entry(Step s, Check c, String h) { step = s; check = c; help = h; }
    }

    /**
     * The insertion order of LinkedHashMap makes allNames and help list steps in registration
     * order, and re-registering a name replaces its entry but keeps its original position.
     */
    private static final Map<String, Entry> STEPS = new LinkedHashMap<>();
    /**
     * Shared by every chance condition.
     */
    private static final Random RANDOM = new Random();

    static {
        // num rounds the amount, so "2.6" gives 3 and "abc" gives 0. Zero does nothing, and a
        // negative amount takes its absolute value.
        register("money", (p, a, d) -> {
            long n = num(a, 0);
            if (n > 0) EconomyManager.give(p.func_110124_au(), n);
            else if (n < 0) EconomyManager.take(p.func_110124_au(), -n);
            return 0;
        }, a -> isNum(a) ? null : "money <сумма>", "money 100 — дать (минус — забрать)");

        register("currency", (p, a, d) -> {
            String[] t = a.split("\\s+");
            // A missing or unparsable amount becomes 0, so the step does nothing.
            long n = t.length > 1 ? num(t[1], 0) : 0;
            if (n > 0) BankManager.give(p.func_110124_au(), t[0], n);
            else if (n < 0) BankManager.take(p.func_110124_au(), t[0], -n);
            return 0;
        }, a -> a.split("\\s+").length >= 2 ? null : "currency <валюта> <сумма>",
                "currency gems 5");

        register("give", (p, a, d) -> {
            String[] t = a.split("\\s+");
            ItemKey k = ItemKey.parse(t[0]);
            int n = t.length > 1 ? (int) num(t[1], 1) : 1;
            // An unknown item is skipped silently; the validator is what reports it.
            if (!k.isValid()) return 0;
            // Hands items out in stacks no larger than the per-stack limit of a one-item stack,
            // e.g. n = 40 with a limit of 16 gives 16, 16 and 8. A count of zero or less gives
            // nothing.
            while (n > 0) {
                ItemStack s = k.toStack(1);
                int by = Math.min(n, s.func_77976_d());
                s.func_190920_e(by);
                PlayerUtil.giveOrDrop(p, s);
                n -= by;
            }
            return 0;
        }, a -> {
            String id = a.split("\\s+")[0];
            return ItemKey.parse(id).isValid() ? null : "нет предмета «" + id + "»";
        }, "give minecraft:diamond 3");

        register("effect", (p, a, d) -> {
            String[] t = a.split("\\s+");
            Potion e = potion(t[0]);
            if (e != null) {
                int sec = t.length > 1 ? (int) num(t[1], 10) : 10;
                int amp = t.length > 2 ? (int) num(t[2], 1) : 1;
                // Seconds become ticks at 20 per second, and the 1-based level becomes the 0-based
                // amplifier. "effect speed 10 2" gives 200 ticks at amplifier 1, and a level of 0
                // or below clamps to 0.
                p.func_70690_d(new PotionEffect(e, sec * 20, Math.max(0, amp - 1)));
            }
            return 0;
        }, a -> potion(a.split("\\s+")[0]) != null ? null
                : "нет эффекта «" + a.split("\\s+")[0] + "»", "effect speed 10 1");

        register("particle", (p, a, d) -> {
            String[] t = a.split("\\s+");
            EnumParticleTypes type = EnumParticleTypes.func_186831_a(t[0]);
            if (type == null) return 0;
            int count = t.length > 1 ? (int) num(t[1], 10) : 10;
            // Explicit coordinates are used only when all three are present (more than four
            // tokens). Otherwise the particles appear at the player, one block above the feet.
            double x = t.length > 4 ? coord(t[2], p.field_70165_t) : p.field_70165_t;
            double y = t.length > 4 ? coord(t[3], p.field_70163_u + 1) : p.field_70163_u + 1;
            double z = t.length > 4 ? coord(t[4], p.field_70161_v) : p.field_70161_v;
            p.func_71121_q().func_175739_a(type, x, y, z, count, 0.5, 0.5, 0.5, 0.02);
            return 0;
        }, a -> EnumParticleTypes.func_186831_a(a.split("\\s+")[0]) != null ? null
                : "нет частиц «" + a.split("\\s+")[0] + "»", "particle flame 20");

        register("setblock", (p, a, d) -> {
            String[] t = a.split("\\s+");
            if (t.length >= 4) {
                IBlockState st = state(t[3]);
                // Coordinates go through coord, so "~ ~-1 ~" targets the block under the player.
                if (st != null) p.func_71121_q().func_175656_a(new BlockPos(
                        coord(t[0], p.field_70165_t), coord(t[1], p.field_70163_u),
                        coord(t[2], p.field_70161_v)), st);
            }
            return 0;
        }, a -> {
            String[] t = a.split("\\s+");
            return (t.length >= 4 && state(t[3]) != null) ? null : "setblock x y z блок";
        }, "setblock ~ ~-1 ~ minecraft:gold_block");

        register("fill", (p, a, d) -> {
            String[] t = a.split("\\s+");
            // Too few tokens or an unknown block ends the step quietly with 0.
            if (t.length < 7) return 0;
            IBlockState st = state(t[6]);
            if (st == null) return 0;
            BlockPos from = new BlockPos(coord(t[0], p.field_70165_t), coord(t[1], p.field_70163_u),
                    coord(t[2], p.field_70161_v));
            BlockPos to = new BlockPos(coord(t[3], p.field_70165_t), coord(t[4], p.field_70163_u),
                    coord(t[5], p.field_70161_v));
            WorldServer w = p.func_71121_q();
            int n = 0;
            for (BlockPos b : BlockPos.func_177980_a(from, to)) {
                // The loop stops after 32768 positions, so a larger box is only partly filled,
                // e.g. 33×33×33 = 35937 leaves the last 3169 positions untouched.
                if (++n > 32768) break; // предохранитель от случайного гигантского fill
                w.func_180501_a(b, st, 2);
            }
            return 0;
        }, a -> {
            String[] t = a.split("\\s+");
            return (t.length >= 7 && state(t[6]) != null) ? null : "fill x1 y1 z1 x2 y2 z2 блок";
        }, "fill ~ ~ ~ ~3 ~ ~3 minecraft:stone");

        register("quest", (p, a, d) -> {
            // Always reports the trimmed name with an amount of 1.
            QuestManager.event(p, "event", a.trim(), 1);
            return 0;
        }, a -> a.trim().isEmpty() ? "quest <имя события>" : null,
                "quest нашёл_ключ");

        register("set", (p, a, d) -> {
            // Splitting into at most two parts keeps spaces inside the value. Placeholders are
            // expanded at run time, and a missing value is stored as an empty string.
            String[] t = a.split("\\s+", 2);
            ScriptVars.set(p.func_110124_au(), t[0],
                    t.length > 1 ? Actions.placeholders(t[1], p, d) : "");
            return 0;
        }, a -> a.trim().isEmpty() ? "set <переменная> <значение>" : null, "set уровень 1");

        register("add", (p, a, d) -> {
            String[] t = a.split("\\s+");
            // The increment defaults to 1 and is rounded by num, so "add points 2.5" adds 3.
            ScriptVars.add(p.func_110124_au(), t[0], t.length > 1 ? num(t[1], 1) : 1);
            return 0;
        }, a -> a.trim().isEmpty() ? "add <переменная> [число]" : null, "add очки 5");

        register("if", (p, a, d) -> {
            // Without " then " the step does nothing. The keywords need a space on both sides, so
            // "then" at the very end is not found.
            int at = a.indexOf(" then ");
            if (at < 0) return 0;
            String cond = a.substring(0, at).trim();
            // 6 is the length of " then ", and the same applies to " else " below.
            String rest = a.substring(at + 6).trim();
            String orElse = null;
            // The first " else " after " then " splits the branches. In "if A then if B then X
            // else Y", the else therefore belongs to the outer if: rest becomes "if B then X" and
            // orElse becomes "Y".
            int el = rest.indexOf(" else ");
            if (el >= 0) {
                orElse = rest.substring(el + 6).trim();
                rest = rest.substring(0, el).trim();
            }
            boolean ok = condition(p, cond, d);
            String step = ok ? rest : orElse;
            // A false condition with no else branch, or an empty branch, returns 0.
            return (step == null || step.isEmpty()) ? 0 : ScriptRunner.runInline(p, step, d);
        }, a -> a.contains(" then ")
                ? validateCondition(a.substring(0, a.indexOf(" then ")).trim())
                : "if <условие> then <шаг> [else <шаг>]",
                "if var очки >= 10 then msg &aМолодец else msg &cЕщё нет");

        register("broadcast", (p, a, d) -> {
            ChatUtil.broadcast(Actions.placeholders(a, p, d));
            return 0;
        }, a -> null, "broadcast &6Текст всем");

        register("heal", (p, a, d) -> {
            p.func_70606_j(p.func_110138_aP());
            return 0;
        }, a -> null, "heal");

        register("feed", (p, a, d) -> {
            p.func_71024_bL().func_75122_a(20, 20f);
            return 0;
        }, a -> null, "feed");

        register("event", (p, a, d) -> {
            DevEvents.fire(a.trim(), p, d);
            return 0;
        }, a -> a.trim().isEmpty() ? "event <имя>" : null,
                "event дверь_открыта — своё событие для привязок");
    }

    private ScriptSteps() {}

    /** Зарегистрировать (или переопределить) шаг по имени. */
    public static void register(String name, Step step, Check check, String help) {
        // Keys are lower-cased with Locale.ROOT so that names match regardless of case or server
        // locale.
        STEPS.put(name.toLowerCase(Locale.ROOT), new Entry(step, check, help));
    }

    public static boolean known(String name) {
        return STEPS.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Полный список шагов для подсказок: встроенные базовые шаги
     * (msg, cmd, pcmd, tp и т.д.) плюс шаги, зарегистрированные здесь.
     */
    public static String allNames() {
        // The hard-coded base names come first, followed by every registered name in registration
        // order.
        List<String> all = new ArrayList<>();
        for (String base : new String[]{"msg", "title", "actionbar", "sound", "wait",
                "cmd", "pcmd", "tp", "tpworld", "activate", "require", "run", "stop"})
            all.add(base);
        all.addAll(STEPS.keySet());
        return String.join(", ", all);
    }

    /** Описания зарегистрированных шагов. */
    public static List<String> help() {
        List<String> out = new ArrayList<>();
        // Only registered steps have help text; the base names in allNames have none here.
        for (Entry e : STEPS.values()) out.add(e.help);
        return out;
    }

    /** Выполнить зарегистрированный шаг; {@link #UNKNOWN}, если такого нет. */
    static int run(String op, String args, EntityPlayerMP p, @Nullable String context) {
        // The lookup does not lower-case op, so callers must pass it already lower-cased to match
        // what register stored.
        Entry e = STEPS.get(op);
        if (e == null) return UNKNOWN;
        return e.step.run(p, args == null ? "" : args.trim(), context);
    }

    @Nullable
    static String validate(String op, String args) {
        Entry e = STEPS.get(op);
        if (e == null) return "неизвестный шаг «" + op + "»";
        // Any exception thrown by a validator becomes a generic "step not understood" message
        // instead of propagating to the caller.
        try {
            return e.check.validate(args == null ? "" : args.trim());
        } catch (Throwable t) {
            return "не понял шаг";
        }
    }

    // --- условия ---------------------------------------------------------------

    /** Вычислить условие: {@code var имя op знач | role id | money op n | currency c op n |
     *  item id [n] | chance n | world id | quest id | level op n | sneaking | not <усл>}. */
    public static boolean condition(EntityPlayerMP p, String cond, @Nullable String context) {
        String c = cond.trim();
        // The "not " prefix is case-sensitive and recursive, so "not not sneaking" is the same as
        // "sneaking". An unknown keyword is false.
        if (c.startsWith("not ")) return !condition(p, c.substring(4), context);
        String[] t = c.split("\\s+");
        switch (t[0].toLowerCase(Locale.ROOT)) {
            case "var":
                if (t.length < 4) return false;
                String have = ScriptVars.get(p.func_110124_au(), t[1]);
                // Unset variables read as "0" from ScriptVars.get. Only the single token t[3] is
                // compared, after placeholder expansion.
                return compare(have, t[2], Actions.placeholders(t[3], p, context));
            case "role":
                return t.length > 1 && RoleManager.has(p, t[1]);
            case "money":
                return t.length > 2 && compare(Long.toString(EconomyManager.get(p.func_110124_au())),
                        t[1], t[2]);
            case "currency":
                return t.length > 3 && compare(Long.toString(
                        BankManager.balance(p.func_110124_au(), t[1])), t[2], t[3]);
            case "item": {
                if (t.length < 2) return false;
                // The required count defaults to 1. The loop adds up the stack sizes of every
                // non-empty matching slot, so items split across several slots still count.
                long need = t.length > 2 ? num(t[2], 1) : 1;
                ItemKey k = ItemKey.parse(t[1]);
                long n = 0;
                for (int i = 0; i < p.field_71071_by.func_70302_i_(); i++) {
                    ItemStack s = p.field_71071_by.func_70301_a(i);
                    if (!s.func_190926_b() && k.matches(s)) n += s.func_190916_E();
                }
                return n >= need;
            }
            case "chance":
                // The argument is a percentage: "chance 25" is true when a draw in [0, 100) is
                // below 25. An unparsable value means 50.
                return t.length > 1 && RANDOM.nextDouble() * 100.0 < num(t[1], 50);
            case "world":
                return t.length > 1 && WorldNames.matches(p.field_71093_bK, t[1]);
            case "quest":
                // An unknown quest id makes the condition false.
                QuestBook.Quest q = t.length > 1 ? QuestManager.quest(t[1]) : null;
                return q != null && QuestManager.isDone(p, q);
            case "level":
                return t.length > 2 && compare(Integer.toString(p.field_71068_ca), t[1], t[2]);
            case "sneaking":
                return p.func_70093_af();
            default:
                return false;
        }
    }

    /** Проверка записи условия без его вычисления. */
    @Nullable
    static String validateCondition(String cond) {
        String c = cond.trim();
        // Only one "not " prefix is removed, so "not not x" fails validation as the unknown
        // condition "not".
        if (c.startsWith("not ")) c = c.substring(4).trim();
        String head = c.split("\\s+")[0].toLowerCase(Locale.ROOT);
        switch (head) {
            case "var":
                // These token minimums are the same ones condition checks before evaluating.
                return c.split("\\s+").length >= 4 ? null
                        : "var <имя> <оп> <значение> (оп: = != > < >= <=)";
            case "role":
            case "world":
            case "quest":
            case "chance":
                return c.split("\\s+").length >= 2 ? null : head + " <значение>";
            case "money":
            case "level":
                return c.split("\\s+").length >= 3 ? null : head + " <оп> <число>";
            case "currency":
                return c.split("\\s+").length >= 4 ? null : "currency <валюта> <оп> <число>";
            case "item":
                return c.split("\\s+").length >= 2 ? null : "item <предмет> [количество]";
            case "sneaking":
                return null;
            default:
                return "неизвестное условие «" + head
                        + "» (var, role, money, currency, item, chance, world, quest, level, sneaking, not …)";
        }
    }

    /** Сравнение: если обе стороны числа - сравниваем числами, иначе как тексты (без учёта регистра). */
    static boolean compare(String a, String op, String b) {
        // Both sides must parse as numbers for a numeric comparison, e.g. "10" > "9,5" is true.
        Double x = dbl(a), y = dbl(b);
        if (x != null && y != null) {
            switch (op) {
                case ">":  return x > y;
                case "<":  return x < y;
                case ">=": return x >= y;
                case "<=": return x <= y;
                case "!=": return !x.equals(y);
                case "==":
                // Any unrecognised op, including "=", means equality.
                default:   return x.equals(y);
            }
        }
        // In text mode every op other than "!=" means case-insensitive equality. So "var rank >
        // gold" is true only when rank equals "gold".
        boolean eq = (a == null ? "" : a).equalsIgnoreCase(b == null ? "" : b);
        return "!=".equals(op) ? !eq : eq;
    }

    @Nullable
    private static Double dbl(String s) {
        // Replacing the comma lets "1,5" parse as 1.5. Null or unparsable input gives null, which
        // callers treat as "not a number".
        try { return s == null ? null : Double.parseDouble(s.trim().replace(',', '.')); }
        catch (NumberFormatException e) { return null; }
    }

    static long num(String s, long def) {
        Double d = dbl(s);
        // Math.round rounds halves upward: "2.5" gives 3 and "-2.5" gives -2.
        return d == null ? def : Math.round(d);
    }

    private static boolean isNum(String s) { return dbl(s) != null; }

    /** Координата с поддержкой относительных {@code ~} и {@code ~-1}. */
    static double coord(String s, double base) {
        // "~" yields base, "~-1" yields base - 1, and an unparsable offset counts as 0.
        if (s.startsWith("~")) {
            Double d = dbl(s.substring(1));
            return base + (d == null ? 0 : d);
        }
        Double d = dbl(s);
        // An unparsable absolute coordinate falls back to the player's own coordinate.
        return d == null ? base : d;
    }

    @Nullable
    static Potion potion(String id) {
        if (id == null || id.isEmpty()) return null;
        // A bare id gets the minecraft namespace, so "speed" is looked up as "minecraft:speed".
        String key = id.indexOf(':') < 0 ? "minecraft:" + id : id;
        return Potion.field_188414_b.func_82594_a(new ResourceLocation(key));
    }

    /** Блок по id с поддержкой {@code :метаданные}. */
    @Nullable
    public static IBlockState state(String id) {
        if (id == null || id.isEmpty()) return null;
        ItemKey k = ItemKey.parse(id);
        Block b = Block.func_149684_b(k.id);
        if (b == null) return null;
        // A negative meta from ItemKey means none was given, so the block's default state is used;
        // otherwise the meta selects the state.
        return k.meta >= 0 ? b.func_176203_a(k.meta) : b.func_176223_P();
    }
}
