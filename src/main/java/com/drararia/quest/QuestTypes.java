/*
 * Defines the kinds of quest conditions and rewards, and the logic that checks, charges,
 * describes, draws, grants and validates them. A static block fills two insertion-ordered
 * registries keyed by kind id, and the public lookups read from them. Event-driven conditions are
 * checked by matches against one reported fact. Live conditions are read through liveValue, and
 * take charges the three chargeable kinds. Rewards are paid out by give. validate and describe
 * handle both condition and reward records.
 */
package com.drararia.quest;

import com.drararia.bank.BankManager;
import com.drararia.bank.Currency;
import com.drararia.content.Actions;
import com.drararia.economy.EconomyManager;
import com.drararia.npc.NpcManager;
import com.drararia.region.Region;
import com.drararia.region.RegionManager;
import com.drararia.role.RoleManager;
import com.drararia.script.ScriptManager;
import com.drararia.script.ScriptRunner;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.ui.UiUtil;
import com.drararia.util.Fmt;
import com.drararia.util.ItemKey;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;

/**
 * Виды условий и наград. Условие засчитывается по событию
 * (kill/mine/craft/place/activation/talk/game/event),
 * по «живому» значению состояния игрока (item/money/currency/role/level/advancement/visit/zone)
 * или галочкой игрока (check).
 */
public final class QuestTypes {

    /** Вид условия: id, подпись, подсказка к цели и — «живое» ли. */
    public static final class TaskType {
        public final String id;
        public final String title;
        /** Подсказка, что писать в поле цели. */
        public final String targetHint;
        /** true — условие опрашивается по состоянию игрока, а не по событию. */
        public final boolean live;
        /** true — ресурс условия можно сдать (списать у игрока). */
        public final boolean submit;
        /** id предмета-иконки. */
        public final String icon;

        TaskType(String id, String title, String targetHint, boolean live, boolean submit, String icon) {
            this.id = id;
            this.title = title;
            this.targetHint = targetHint;
            this.live = live;
            this.submit = submit;
            this.icon = icon;
        }
    }

    /** Вид награды: id, подпись, подсказка к полям и иконка. */
    public static final class RewardType {
        public final String id;
        public final String title;
        public final String targetHint;
        public final String icon;

        RewardType(String id, String title, String targetHint, String icon) {
            this.id = id;
            this.title = title;
            this.targetHint = targetHint;
            this.icon = icon;
        }
    }

    /**
     * Keyed by kind id. LinkedHashMap keeps the order of registration, so tasks() and rewards()
     * list kinds in the order of the static block. Registering an id a second time would replace
     * the entry but keep its first position.
     */
    private static final Map<String, TaskType> TASKS = new LinkedHashMap<>();
    private static final Map<String, RewardType> REWARDS = new LinkedHashMap<>();

    static {
        // — условия —
        task("item", "Принести предметы", "предмет (кнопка …)", true, true, "minecraft:chest");
        // Only item, money and currency are registered with submit=true, and these are exactly the
        // three kinds that take can charge. Event kinds like this one pass live=false.
        task("kill", "Убить существ", "minecraft:zombie, player или * — любое", false, false, "minecraft:iron_sword");
        task("mine", "Добыть блоки", "блок (minecraft:stone, * — любой)", false, false, "minecraft:iron_pickaxe");
        task("craft", "Скрафтить", "предмет", false, false, "minecraft:crafting_table");
        task("place", "Поставить блоки", "блок", false, false, "minecraft:grass");
        task("visit", "Прийти в место", "мир (overworld, nether, имя подмира); доп.: «x y z радиус»",
                true, false, "minecraft:compass");
        task("zone", "Войти в зону", "имя зоны-триггера или портала", true, false, "minecraft:map");
        task("activation", "Нажать кнопку", "название кнопки (палка активации)", false, false, "minecraft:stone_button");
        task("money", "Деньги", "— (количество = сумма)", true, true, "minecraft:gold_nugget");
        task("currency", "Валюта", "id валюты (gems…)", true, true, "minecraft:diamond");
        task("role", "Иметь роль", "id роли", true, false, "minecraft:name_tag");
        task("level", "Уровень опыта", "— (количество = уровень)", true, false, "minecraft:experience_bottle");
        task("advancement", "Достижение", "minecraft:story/mine_diamond", true, false, "minecraft:knowledge_book");
        task("talk", "Поговорить с NPC", "id NPC", false, false, "minecraft:emerald");
        task("game", "Победить в мини-игре", "deathrun, pressure, chase… или *", false, false, "minecraft:gold_ingot");
        task("event", "Событие сценария", "имя (шаг сценария «quest event имя»)", false, false, "minecraft:command_block");
        // check is neither live nor event-matched here, so liveValue returns 0 for it.
        task("check", "Отметить галочкой", "— (игрок сам нажимает)", false, false, "minecraft:lever");

        // — награды —
        reward("item", "Предметы", "предмет (кнопка …)", "minecraft:chest");
        // Reward kinds carry no live or submit flags. Whether and how a reward is paid depends
        // only on the switch in give.
        reward("money", "Деньги", "— (количество = сумма)", "minecraft:gold_nugget");
        reward("currency", "Валюта", "id валюты", "minecraft:diamond");
        reward("xp", "Опыт", "— (количество = очки опыта)", "minecraft:experience_bottle");
        // The count is read as days. give turns it into an expiry time, and 0 or less means no
        // expiry.
        reward("role", "Роль", "id роли; количество = дней (0 — навсегда)", "minecraft:name_tag");
        reward("command", "Команда", "без /, %player% — ник", "minecraft:command_block");
        reward("script", "Сценарий", "имя сценария", "minecraft:writable_book");
        reward("title", "Надпись на экране", "заголовок|подзаголовок", "minecraft:paper");
    }

    private QuestTypes() {
    }

    /**
     * This private registration overload takes six arguments. The public task(String) below, with
     * one argument, is the lookup.
     */
    private static void task(String id, String title, String hint, boolean live, boolean submit, String icon) {
        TASKS.put(id, new TaskType(id, title, hint, live, submit, icon));
    }

    private static void reward(String id, String title, String hint, String icon) {
        REWARDS.put(id, new RewardType(id, title, hint, icon));
    }

    /**
     * Returns a fresh list, so callers can sort or trim it without touching the registry. The
     * order is the order of registration.
     */
    public static List<TaskType> tasks() {
        return new ArrayList<>(TASKS.values());
    }

    public static List<RewardType> rewards() {
        return new ArrayList<>(REWARDS.values());
    }

    /**
     * Returns null for an unknown id. validate checks the same map with containsKey instead.
     */
    public static @Nullable TaskType task(String id) {
        return TASKS.get(id);
    }

    public static @Nullable RewardType reward(String id) {
        return REWARDS.get(id);
    }

    // ================= проверка условий =================

    /** Совпадает ли факт события с целью условия. */
    static boolean matches(QuestBook.Task t, String target) {
        // An empty or "*" target accepts any fact, even a null one, before any comparison is made.
        if (t.target.isEmpty() || "*".equals(t.target)) {
            return true;
        }
        // Both sides are lowercased with Locale.ROOT, so the result does not depend on the
        // server's default locale. A null fact becomes "", which can only match an empty target,
        // and that case already returned above.
        String want = t.target.toLowerCase(Locale.ROOT);
        String got = target == null ? "" : target.toLowerCase(Locale.ROOT);
        if (want.equals(got)) {
            return true;
        }
        // без пространства имён: "zombie" == "minecraft:zombie"
        if (want.indexOf(':') < 0 && got.endsWith(":" + want)) {
            return true;
        }
        // условия mine/craft/place сравниваются ещё и по id формата id@meta
        if (("mine".equals(t.type) || "craft".equals(t.type) || "place".equals(t.type))
                && got.contains("@")) {
            // This branch is reached only after the exact and namespace checks failed, and it
            // returns its verdict directly. Example: the fact "minecraft:wool@14" splits into the
            // id "minecraft:wool" and meta 14. It matches when the parsed target has the same id
            // and its meta is -1 or 14.
            ItemKey key = ItemKey.parse(t.target);
            String gotId = got.substring(0, got.indexOf('@'));
            int gotMeta;
            try {
                // A meta after '@' that is not a number counts as 0, so it still matches a target
                // with meta -1 or 0.
                gotMeta = Integer.parseInt(got.substring(got.indexOf('@') + 1));
            } catch (NumberFormatException e) {
                gotMeta = 0;
            }
            // meta -1 — любая
            return key.id.equals(gotId) && (key.meta == -1 || key.meta == gotMeta);
        }
        return false;
    }

    /** Живое значение условия у игрока прямо сейчас (или 0 для не-живых видов). */
    static long liveValue(EntityPlayerMP p, QuestBook.Task t) {
        // Kinds that test a yes/no state report t.count when it holds and 0 when it does not, so
        // progress jumps straight to complete. item, money, currency and level report the raw
        // amount. Event kinds and check fall to 0.
        switch (t.type) {
            case "item":
                return QuestManager.countItems(p, t.target);
            case "money":
                return EconomyManager.get(p.func_110124_au());
            case "currency":
                return BankManager.balance(p.func_110124_au(), t.target);
            case "role":
                return RoleManager.has(p, t.target) ? t.count : 0L;
            case "level":
                return p.field_71068_ca;
            case "advancement":
                return hasAdvancement(p, t.target) ? t.count : 0L;
            case "visit":
                return atPlace(p, t) ? t.count : 0L;
            case "zone":
                return inZone(p, t.target) ? t.count : 0L;
            default:
                return 0L;
        }
    }

    /**
     * An unknown advancement (a == null) or any exception, such as a malformed id that
     * ResourceLocation rejects, yields false instead of failing the quest check.
     */
    private static boolean hasAdvancement(EntityPlayerMP p, String id) {
        try {
            Advancement a =
                    p.func_184102_h().func_191949_aK().func_192778_a(new ResourceLocation(id));
            return a != null && p.func_192039_O().func_192747_a(a).func_192105_a();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean atPlace(EntityPlayerMP p, QuestBook.Task t) {
        // An empty target skips the world check, so only the coordinates in extra, if any, decide
        // the result.
        if (!t.target.isEmpty()) {
            // When the target is not a known world name, it is tried as a subworld. The subworld
            // must be registered and the player's dimension must match that name.
            Integer dim = WorldNames.resolve(t.target);
            if (dim == null) {
                // не обычный мир — возможно, цель это имя подмира
                Subworld sw = SubworldRegistry.get(t.target);
                if (sw == null || !WorldNames.matches(p.field_71093_bK, t.target)) {
                    return false;
                }
            } else if (dim != p.field_71093_bK) {
                return false;
            }
        }
        // extra is split on whitespace. For example, "100 64 -20 8" means centre (100,64,-20) with
        // radius 8. With exactly three numbers the radius is 5. With fewer than three tokens no
        // position is checked.
        String[] xyz = t.extra.trim().isEmpty() ? new String[0] : t.extra.trim().split("\\s+");
        if (xyz.length >= 3) {
            try {
                double x = Double.parseDouble(xyz[0]);
                double y = Double.parseDouble(xyz[1]);
                double z = Double.parseDouble(xyz[2]);
                double r = xyz.length > 3 ? Double.parseDouble(xyz[3]) : 5;
                // The distance value is compared with r*r. With r=5, a result of 36 fails and a
                // result of 25 passes.
                return p.func_70092_e(x, y, z) <= r * r;
            } catch (NumberFormatException e) {
                // Any token that is not a number makes the condition false. Parts of extra are
                // never dropped or given defaults.
                return false;
            }
        }
        // без координат — просто находится в этом мире / подмире (проверено фильтром выше)
        return true;
    }

    private static boolean inZone(EntityPlayerMP p, String name) {
        // Regions are looked up in the region dimension mapped from the player's dimension. Any
        // region at the player's block whose name matches, ignoring case, counts.
        int rd = RegionManager.regionDim(p.field_71093_bK);
        for (Region r : RegionManager.at(rd, new BlockPos(p))) {
            if (r.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Списать у игрока ресурс для живого условия (item/money/currency) и вернуть,
     * сколько списано.
     */
    static long take(EntityPlayerMP p, QuestBook.Task t, long need) {
        // Charges at most need and returns what was actually charged, which may be less than need.
        // Kinds not listed charge nothing and return 0.
        switch (t.type) {
            case "item": {
                ItemKey key = ItemKey.parse(t.target);
                long got = 0;
                // Walks the slots in index order and stops as soon as got reaches need. Later
                // matching slots are left untouched.
                for (int i = 0; i < p.field_71071_by.func_70302_i_() && got < need; i++) {
                    ItemStack stack = p.field_71071_by.func_70301_a(i);
                    if (!stack.func_190926_b() && key.matches(stack)) {
                        // Example: need=20 with matching stacks of 16 and 10. The first stack
                        // gives all 16, and the second gives min(10, 4)=4, leaving 6 in that slot.
                        int n = (int) Math.min(stack.func_190916_E(), need - got);
                        stack.func_190918_g(n);
                        got += n;
                    }
                }
                p.field_71069_bz.func_75142_b();
                return got;
            }
            case "money": {
                long have = EconomyManager.get(p.func_110124_au());
                // Takes min(balance, need), so a partial payment is possible: a balance of 30 with
                // need 50 charges 30. If nothing is available, or EconomyManager.take returns
                // false, it reports 0.
                long take = Math.min(have, need);
                return take > 0 && EconomyManager.take(p.func_110124_au(), take) ? take : 0;
            }
            case "currency": {
                long have = BankManager.balance(p.func_110124_au(), t.target);
                long take = Math.min(have, need);
                return take > 0 && BankManager.take(p.func_110124_au(), t.target, take) ? take : 0;
            }
            default:
                return 0; // остальные условия не списываются
        }
    }

    // ================= описание =================

    /** Человеческое описание условия. */
    public static String describe(QuestBook.Task t) {
        // Non-empty author text always replaces the generated wording.
        if (!t.text.isEmpty()) {
            return t.text;
        }
        switch (t.type) {
            case "item":
                // consume chooses between wording for handing items over and wording for just
                // having them. The same choice is made for money and currency below.
                return (t.consume ? "Сдать " : "Иметь ") + t.count + " × " + itemName(t.target);
            case "kill":
                return "Убить " + ("*".equals(t.target) || t.target.isEmpty() ? "кого угодно" : t.target) + " × " + t.count;
            case "mine":
                return "Добыть " + itemName(t.target) + " × " + t.count;
            case "craft":
                return "Скрафтить " + itemName(t.target) + " × " + t.count;
            case "place":
                return "Поставить " + itemName(t.target) + " × " + t.count;
            case "visit":
                // With an empty target, only the raw extra text is shown after the prefix.
                return "Прийти: " + (t.target.isEmpty() ? "" : t.target + " ") + t.extra;
            case "zone":
                return "Войти в зону «" + t.target + "»";
            case "activation":
                return "Нажать «" + t.target + "» × " + t.count;
            case "money":
                return (t.consume ? "Заплатить " : "Накопить ") + Fmt.money(t.count);
            case "currency":
                // If the currency id is not registered, the text falls back to the raw count and
                // id and does not fail.
                Currency c = BankManager.currency(t.target);
                return (t.consume ? "Заплатить " : "Накопить ")
                        + (c == null ? t.count + " " + t.target : UiUtil.plain(c.format(t.count)));
            case "role":
                return "Получить роль " + t.target;
            case "level":
                return "Достичь " + t.count + " уровня";
            case "advancement":
                return "Достижение " + t.target;
            case "talk":
                return "Поговорить с " + NpcManager.titleOf(t.target);
            case "game":
                return "Победить в мини-игре " + ("*".equals(t.target) || t.target.isEmpty() ? "" : t.target) + " × " + t.count;
            case "event":
                return "Событие «" + t.target + "»";
            case "check":
                return "Отметить";
            default:
                return t.type + " " + t.target;
        }
    }

    /** Человеческое описание награды. */
    public static String describe(QuestBook.Reward r) {
        if (!r.text.isEmpty()) {
            return r.text;
        }
        switch (r.type) {
            case "item":
                return r.count + " × " + itemName(r.target);
            case "money":
                return Fmt.money(r.count);
            case "currency":
                Currency c = BankManager.currency(r.target);
                return c == null ? r.count + " " + r.target : UiUtil.plain(c.format(r.count));
            case "xp":
                return r.count + " опыта";
            case "role":
                // A count of 0 or less adds no duration, which matches the permanent role that
                // give grants in that case.
                return "Роль " + r.target + (r.count > 0 ? " на " + r.count + " дн." : "");
            case "command":
                return "Команда";
            case "script":
                return "Сценарий «" + r.target + "»";
            case "title":
                return "Надпись";
            default:
                return r.type;
        }
    }

    /**
     * null, empty or "*" is shown as "anything". An invalid key or an empty stack shows the spec
     * as written. Otherwise the stack's display name is used.
     */
    static String itemName(String spec) {
        if (spec == null || spec.isEmpty() || "*".equals(spec)) {
            return "что угодно";
        }
        ItemKey key = ItemKey.parse(spec);
        ItemStack stack = key.isValid() ? key.toStack(1) : ItemStack.field_190927_a;
        return stack.func_190926_b() ? spec : stack.func_82833_r();
    }

    /** Иконка условия для экрана. */
    public static ItemStack icon(QuestBook.Task t) {
        // For item-based kinds with a concrete target, the target item itself is the icon. All
        // other cases use the registered icon, or paper for an unknown kind.
        if (("item".equals(t.type) || "mine".equals(t.type) || "craft".equals(t.type) || "place"
                .equals(t.type)) && !t.target.isEmpty() && !"*".equals(t.target)) {
            ItemKey key = ItemKey.parse(t.target);
            if (key.isValid()) {
                return key.toStack(1);
            }
        }
        TaskType type = TASKS.get(t.type);
        return UiUtil.icon(type == null ? "minecraft:paper" : type.icon);
    }

    /** Иконка награды для экрана. */
    public static ItemStack icon(QuestBook.Reward r) {
        if ("item".equals(r.type) && !r.target.isEmpty()) {
            ItemKey key = ItemKey.parse(r.target);
            if (key.isValid()) {
                // The stack size shown is clamped to 1..64. A count of 0 shows 1, and a count of
                // 200 shows 64.
                return key.toStack((int) Math.max(1, Math.min(64, r.count)));
            }
        }
        if ("currency".equals(r.type)) {
            Currency c = BankManager.currency(r.target);
            if (c != null) {
                return UiUtil.icon(c.icon);
            }
        }
        RewardType type = REWARDS.get(r.type);
        return UiUtil.icon(type == null ? "minecraft:paper" : type.icon);
    }

    /** Выдать игроку одну награду. */
    static void give(EntityPlayerMP p, QuestBook.Reward r, QuestBook.Quest q) {
        switch (r.type) {
            case "item": {
                ItemKey key = ItemKey.parse(r.target);
                // Splits the count into stacks of the item's maximum size. Example: 100 of an item
                // that stacks to 64 gives stacks of 64 and 36. An invalid key or a count of 0 or
                // less gives nothing.
                for (long left = r.count; left > 0 && key.isValid(); ) {
                    ItemStack stack = key.toStack(1);
                    int take = (int) Math.min(left, stack.func_77976_d());
                    stack.func_190920_e(take);
                    PlayerUtil.giveOrDrop(p, stack);
                    left -= take;
                }
                break;
            }
            case "money":
                EconomyManager.give(p.func_110124_au(), r.count);
                break;
            case "currency":
                BankManager.give(p.func_110124_au(), r.target, r.count);
                break;
            case "xp":
                // Larger longs are clamped to Integer.MAX_VALUE before the cast, so a huge count
                // cannot wrap into a negative grant.
                p.func_71023_q((int) Math.min(Integer.MAX_VALUE, r.count));
                break;
            case "role": {
                // Days are turned into an absolute millisecond time. Example: a count of 3 gives
                // now + 3 × 86,400,000 = now + 259,200,000. A count of 0 or less passes 0.
                long until = r.count > 0 ? System.currentTimeMillis() + r.count * 86_400_000L : 0;
                RoleManager.give(p.func_110124_au(), r.target, until, "квест " + q.id);
                break;
            }
            case "command":
                Actions.serverCommand(r.target, p, q.id);
                break;
            case "script":
                ScriptRunner.start(p, r.target, q.id);
                break;
            case "title":
                Actions.title(p, r.target, q.id, 5, 50, 10);
                break;
            default:
                break;
        }
    }

    /** Ошибка в условии (неизвестный вид или ссылка на несуществующий объект) или null. */
    @Nullable
    static String validate(QuestBook.Task t) {
        // Checks run in order, and only the first error found is returned. Only item and craft
        // targets are checked against the item registry, and "*" is exempt.
        if (!TASKS.containsKey(t.type)) {
            return "неизвестное условие «" + t.type + "»";
        }
        if (("item".equals(t.type) || "craft".equals(t.type)) && !"*".equals(t.target)
                && !ItemKey.parse(t.target).isValid()) {
            return "нет предмета «" + t.target + "»";
        }
        if ("currency".equals(t.type) && BankManager.currency(t.target) == null) {
            return "нет валюты «" + t.target + "»";
        }
        if ("role".equals(t.type) && RoleManager.get(t.target) == null) {
            return "нет роли «" + t.target + "»";
        }
        if ("zone".equals(t.type) && RegionManager.get(t.target) == null) {
            return "нет зоны «" + t.target + "»";
        }
        if ("talk".equals(t.type) && NpcManager.get(t.target) == null) {
            return "нет NPC «" + t.target + "»";
        }
        return null;
    }

    /**
     * Unlike conditions, an item reward has no "*" exemption. Only item, currency, role and script
     * rewards are checked for their target. money, xp, command and title pass once the kind is
     * known.
     */
    @Nullable
    static String validate(QuestBook.Reward r) {
        if (!REWARDS.containsKey(r.type)) {
            return "неизвестная награда «" + r.type + "»";
        }
        if ("item".equals(r.type) && !ItemKey.parse(r.target).isValid()) {
            return "нет предмета «" + r.target + "»";
        }
        if ("currency".equals(r.type) && BankManager.currency(r.target) == null) {
            return "нет валюты «" + r.target + "»";
        }
        if ("role".equals(r.type) && RoleManager.get(r.target) == null) {
            return "нет роли «" + r.target + "»";
        }
        if ("script".equals(r.type) && ScriptManager.get(r.target) == null) {
            return "нет сценария «" + r.target + "»";
        }
        return null;
    }
}
