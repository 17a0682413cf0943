/*
 * Indexes crafting and furnace recipes once by output key, then works backwards from items toward
 * raw materials. estimate follows each required item down the cheapest recipe or furnace input
 * until it reaches raw resources, and sums raw counts, smelts, crafts and a time in seconds.
 * randomChain computes a memoized crafting depth for every recipe output and picks a random target
 * whose depth fits the difficulty. It then walks back from the target along its deepest ingredient
 * to build counted steps. All of this reads the shared static maps crafting and smelting, which
 * index() builds lazily and reset() clears.
 */
package com.drararia.minigame;

import com.drararia.DraraRia;
import com.drararia.util.ItemCodec;
import com.drararia.util.ItemKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/**
 * Книга рецептов для гонки за предметом: обратный граф по рецептам крафта и печки.
 * Оценивает объём работы для цепочек «сырьё → цель» и подбирает случайные цели
 * с нужной глубиной крафта.
 */
public final class RecipeBook {

    /** Предметы, недоступные для цепочек гонки; цепочки с ними отбрасываются. */
    private static final Set<String> UNREACHABLE = new HashSet<>(Arrays.asList(
            "minecraft:quartz", "minecraft:blaze_rod", "minecraft:nether_wart",
            "minecraft:soul_sand", "minecraft:glowstone_dust", "minecraft:netherrack",
            "minecraft:end_stone", "minecraft:chorus_fruit", "minecraft:chorus_flower",
            "minecraft:shulker_shell", "minecraft:dragon_breath", "minecraft:prismarine_shard",
            "minecraft:prismarine_crystals", "minecraft:ghast_tear", "minecraft:nether_star",
            "minecraft:elytra", "minecraft:totem_of_undying", "minecraft:skull",
            "minecraft:sponge", "minecraft:dragon_egg", "minecraft:barrier",
            "minecraft:command_block", "minecraft:structure_block", "minecraft:spawn_egg",
            "minecraft:bedrock", "minecraft:knowledge_book", "minecraft:written_book",
            "minecraft:filled_map", "minecraft:enchanted_book", "minecraft:potion",
            "minecraft:splash_potion", "minecraft:lingering_potion", "minecraft:tipped_arrow",
            "minecraft:firework_charge", "minecraft:fireworks", "minecraft:banner",
            "minecraft:shield", "minecraft:magma"));

    /** outputKey → список рецептов (ленивая индексация). */
    private static Map<String, List<IRecipe>> crafting;
    /** outputKey → входной ItemStack печки. */
    private static Map<String, ItemStack> smelting;

    private RecipeBook() {}

    /**
     * Key is the registry name plus a metadata suffix: the item's metadata if it has subtypes,
     * otherwise 0, so planks with meta 2 become "minecraft:planks:2" and any damaged tool ends in
     * ":0". An item with no registry name gets "?" as its name part.
     */
    private static String keyOf(ItemStack stack) {
        ResourceLocation loc = stack.func_77973_b().getRegistryName();
        return (loc == null ? "?" : loc.toString()) + ":" + (stack.func_77981_g() ? stack.func_77960_j() : 0);
    }

    /**
     * Registry name without metadata; used for namespace checks, the UNREACHABLE set, bucket
     * detection and the gather-time table.
     */
    private static String idOf(ItemStack stack) {
        ResourceLocation loc = stack.func_77973_b().getRegistryName();
        return loc == null ? "?" : loc.toString();
    }

    /** Однократно строит индекс из реестров рецептов. */
    private static synchronized void index() {
        // A non-null crafting map is the "already built" flag; it is synchronized with reset(), so
        // only one thread builds at a time.
        if (crafting != null) {
            return;
        }
        Map<String, List<IRecipe>> craft = new HashMap<>();
        Map<String, ItemStack> smelt = new HashMap<>();
        try {
            for (IRecipe recipe : ForgeRegistries.RECIPES.getValuesCollection()) {
                ItemStack out = recipe.func_77571_b();
                // A recipe with an empty result or no listed ingredients cannot be expanded, so it
                // never enters the index.
                if (out.func_190926_b() || recipe.func_192400_c().isEmpty()) {
                    continue;
                }
                // Several recipes can produce the same key; all are kept, and bestRecipe chooses
                // among them on each lookup.
                craft.computeIfAbsent(keyOf(out), k -> new ArrayList<>()).add(recipe);
            }
            for (Map.Entry<ItemStack, ItemStack> e : FurnaceRecipes.func_77602_a().func_77599_b().entrySet()) {
                ItemStack input = e.getKey();
                ItemStack output = e.getValue();
                if (input.func_190926_b() || output.func_190926_b()) {
                    continue;
                }
                String key = keyOf(output);
                // Only the first furnace input seen for an output is kept, so the iteration order
                // of the furnace map decides which input wins.
                if (!smelt.containsKey(key)) {
                    ItemStack base = input.func_77946_l();
                    // The wildcard "any" metadata is turned into 0 so that keyOf on this input
                    // matches a concrete item key.
                    if (base.func_77960_j() == 32767) {
                        base.func_77964_b(0);
                    }
                    smelt.put(key, base);
                }
            }
        } catch (Throwable t) {
            // The maps are still published below with whatever was read before the failure, so the
            // index is not retried until reset() is called.
            DraraRia.LOG.warn("Квестовая гонка: не удалось прочитать рецепты: {}", t.toString());
        }
        crafting = craft;
        smelting = smelt;
    }

    /** Сбросить индекс рецептов. */
    public static synchronized void reset() {
        // The next call that needs recipes rebuilds both maps from the registries.
        crafting = null;
        smelting = null;
    }

    /** Выбор самого простого рецепта для вещи: меньше и однороднее ингредиенты, без циклов. */
    @Nullable
    private static IRecipe bestRecipe(ItemStack out, Set<String> stack) {
        index();
        List<IRecipe> recipes = crafting.get(keyOf(out));
        if (recipes == null) {
            return null;
        }
        IRecipe best = null;
        int bestScore = Integer.MAX_VALUE;
        for (IRecipe r : recipes) {
            int score = 0;
            boolean cyclic = false;
            Set<String> uniq = new HashSet<>();
            for (Ingredient ing : r.func_192400_c()) {
                ItemStack pick = pick(ing);
                if (pick.func_190926_b()) {
                    continue;
                }
                // A recipe that needs the item itself, or an item already on the current expansion
                // path, would make expand and depth recurse without end.
                if (stack.contains(keyOf(pick)) || keyOf(pick).equals(keyOf(out))) {
                    cyclic = true;
                    break;
                }
                uniq.add(keyOf(pick));
                score++; // каждый ингредиент утяжеляет
            }
            // An empty uniq means every slot was empty, so nothing could be expanded.
            if (cyclic || uniq.isEmpty()) {
                continue;
            }
            score += uniq.size() * 3; // пестрота утяжеляет
            // предпочитаем ванильные рецепты.
            ResourceLocation rn = r.getRegistryName();
            if (rn == null || !"minecraft".equals(rn.func_110624_b())) {
                score += 2;
            }
            // Strict comparison: on a tie the recipe listed first is kept.
            if (score < bestScore) {
                bestScore = score;
                best = r;
            }
        }
        return best;
    }

    /**
     * Вариант ингредиента для расчёта: ванильный предпочтительнее модового,
     * по одной штуке, с метой 0 вместо «любой».
     */
    private static ItemStack pick(Ingredient ing) {
        ItemStack[] opts = ing.func_193365_a();
        ItemStack best = ItemStack.field_190927_a;
        for (ItemStack o : opts) {
            if (o.func_190926_b()) {
                continue;
            }
            if (best.func_190926_b()) {
                best = o;
                continue;
            }
            // ванильное лучше мод.
            if (idOf(o).startsWith("minecraft:") && !idOf(best).startsWith("minecraft:")) {
                best = o;
            }
        }
        if (best.func_190926_b()) {
            return best;
        }
        best = best.func_77946_l();
        best.func_190920_e(1);
        if (best.func_77960_j() == 32767) {
            best.func_77964_b(0);
        }
        return best;
    }

    /**
     * Грубая оценка сложности таска: сколько добыть сырья / выплавить / скрафтить.
     */
    public static RaceTask.Estimate estimate(List<RaceTask.Step> steps) {
        index();
        RaceTask.Estimate est = new RaceTask.Estimate();
        // Insertion order keeps raw materials in the order they were first met when copied into
        // est.raw.
        Map<String, double[]> raw = new LinkedHashMap<>(); // ключ базы → {кол-во, секунд/шт}
        Map<String, String> names = new HashMap<>(); // ключ → отображаемое имя
        // Arrays serve as mutable accumulators shared by every recursive expand call.
        double[] metric = new double[2]; // [выплавок, крафтов]
        boolean[] partialFlag = new boolean[1];

        for (RaceTask.Step step : steps) {
            for (RaceTask.Need n : step.needs) {
                ItemStack ic = n.icon();
                if (ic.func_190926_b()) {
                    // A need with no icon cannot be expanded, so the estimate is marked as partial
                    // instead of failing.
                    partialFlag[0] = true;
                    continue;
                }
                expand(ic, n.count, new HashSet<>(), 0, raw, names, metric, partialFlag);
            }
        }
        // время на сырьё: количество каждой базы × время добычи одной штуки.
        double rawSeconds = 0.0;
        for (Map.Entry<String, double[]> en : raw.entrySet()) {
            // Totals are rounded up because the accumulated amounts are doubles.
            int total = (int) Math.ceil(en.getValue()[0]);
            // est.raw is keyed by display name, taken from the first stack seen for that key.
            est.raw.put(names.get(en.getKey()), total);
            rawSeconds += total * en.getValue()[1];
        }
        est.smelts = (int) Math.ceil(metric[0]);
        est.crafts = (int) Math.ceil(metric[1]);
        rawSeconds += est.smelts * 5.0 + est.crafts * 1.5;
        est.seconds = (int) Math.ceil(rawSeconds) + 30; // +30 с сверху
        est.partial = partialFlag[0];
        return est;
    }

    /**
     * Разворачивает {@code need} штук {@code item} по рецептам и печке до сырья:
     * сырьё копится в {@code raw}, число выплавок и крафтов — в {@code metric}.
     * Глубина ограничена 10, циклы отсекаются набором {@code seen}.
     */
    private static void expand(ItemStack item, double need, Set<String> seen, int depth,
            Map<String, double[]> raw, Map<String, String> names, double[] metric, boolean[] partialFlag) {
        String key = keyOf(item);
        // Past depth 10, or when the item is already on the path, the item is counted as raw.
        if (depth < 10 && !seen.contains(key)) {
            IRecipe recipe = bestRecipe(item, seen);
            if (recipe != null) {
                ItemStack out0 = recipe.func_77571_b();
                int yield = Math.max(1, out0.func_190916_E());
                double batches = Math.ceil(need / yield);
                metric[1] += batches;
                // seen holds only the current path: it is removed again after the children, so
                // sibling branches may still use the same item.
                seen.add(key);
                for (Ingredient ing : recipe.func_192400_c()) {
                    ItemStack per = pick(ing);
                    if (per.func_190926_b()) {
                        continue;
                    }
                    if (isTool(per)) {
                        continue; // вёдра с жидкостью не разворачиваем и не считаем
                    }
                    expand(per, batches, seen, depth + 1, raw, names, metric, partialFlag);
                }
                seen.remove(key);
                return;
            }
            ItemStack smeltIn = smelting.get(key);
            // The furnace path is skipped if its input is already on the path, which prevents
            // smelt loops.
            if (smeltIn != null && !seen.contains(keyOf(smeltIn))) {
                // One smelt per unit, since each furnace input yields one output here.
                metric[0] += need;
                seen.add(key);
                // плавим: вход даёт выход 1:1 — продолжаем вглубь по входу.
                expand(smeltIn, need, seen, depth + 1, raw, names, metric, partialFlag);
                seen.remove(key);
                return;
            }
        }
        // сырьё: {шт, время-на-штуку} и человеческое имя.
        double[] cur = raw.get(key);
        if (cur == null) {
            // Gather time is looked up once, when a raw key first appears.
            cur = new double[]{0, gatherSeconds(item)};
            raw.put(key, cur);
            names.put(key, item.func_82833_r());
        }
        cur[0] += need;
    }

    /** Вёдра с водой, лавой и молоком: в оценке не разворачиваются и не учитываются. */
    private static boolean isTool(ItemStack s) {
        String id = idOf(s);
        return id.equals("minecraft:water_bucket") || id.equals("minecraft:lava_bucket")
                || id.equals("minecraft:milk_bucket");
    }

    /**
     * Примерное время добычи одной штуки сырья в секундах.
     */
    static double gatherSeconds(ItemStack stack) {
        String id = idOf(stack);
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        // дерево и камень — секунды.
        if (path.contains("log") || path.equals("wood")) return 3;
        if (path.equals("cobblestone") || path.equals("stone") || path.equals("dirt")
                || path.equals("sand") || path.equals("gravel") || path.equals("snowball")
                || path.equals("clay_ball") || path.equals("clay") || path.equals("ice")) return 1.5;
        // руды и кристаллы.
        if (path.equals("diamond") || path.equals("diamond_ore")) return 45;
        if (path.equals("emerald") || path.equals("emerald_ore")) return 60;
        if (path.equals("coal") || path.equals("coal_ore")) return 5;
        if (path.equals("redstone") || path.equals("dye") || path.contains("lapis")) return 10;
        if (path.endsWith("_ore") || path.equals("obsidian")) return 9;
        if (path.equals("ender_pearl")) return 60;
        // добыча с мобов.
        if (path.equals("string") || path.equals("bone") || path.equals("gunpowder")
                || path.equals("rotten_flesh") || path.equals("spider_eye") || path.equals("leather")
                || path.equals("feather") || path.equals("slime_ball") || path.equals("egg")
                || path.equals("beef") || path.equals("porkchop") || path.equals("chicken")
                || path.equals("mutton") || path.equals("rabbit") || path.equals("rabbit_hide")
                || path.equals("wool") || path.equals("fish") || path.equals("ink_sac")) return 18;
        // растения.
        if (path.equals("wheat") || path.equals("wheat_seeds") || path.equals("reeds")
                || path.equals("apple") || path.equals("carrot") || path.equals("potato")
                || path.equals("pumpkin") || path.equals("melon") || path.equals("cactus")
                || path.equals("vine") || path.equals("sapling") || path.contains("flower")
                || path.contains("mushroom") || path.equals("beetroot") || path.equals("waterlily")) return 8;
        return 6; // прочее сырьё
    }

    // ===== случайная цепочка для заданной сложности =====

    /**
     * Глубина крафта предмета с мемоизацией; {@code unreachable[0]} ставится,
     * если в дереве встретился недоступный предмет.
     */
    private static int depth(ItemStack out, Set<String> stack, Map<String, Integer> memo, boolean[] unreachable) {
        String key = keyOf(out);
        if (UNREACHABLE.contains(idOf(out))) {
            unreachable[0] = true;
            return 0;
        }
        Integer memoized = memo.get(key);
        if (memoized != null) {
            if (memo.containsKey("!" + key)) {
                unreachable[0] = true;
            }
            return memoized;
        }
        // Past 11 levels, or on a cycle, this returns 0 and stores nothing in memo for that call.
        if (stack.size() > 10 || stack.contains(key)) {
            return 0;
        }
        stack.add(key);
        boolean before = unreachable[0];
        unreachable[0] = false;
        int d = 0;
        IRecipe recipe = bestRecipe(out, stack);
        if (recipe != null) {
            for (Ingredient ing : recipe.func_192400_c()) {
                ItemStack pick = pick(ing);
                if (pick.func_190926_b()) {
                    continue;
                }
                d = Math.max(d, 1 + depth(pick, stack, memo, unreachable));
            }
        } else {
            ItemStack smeltIn = smelting.get(key);
            if (smeltIn != null) {
                d = 1 + depth(smeltIn, stack, memo, unreachable);
            }
        }
        stack.remove(key);
        if (unreachable[0]) {
            memo.put("!" + key, 1);
        }
        unreachable[0] |= before;
        memo.put(key, d);
        return d;
    }

    /** Диапазон глубины крафта для сложности 1..5. */
    static int[] depthRange(int diff) {
        // Out-of-range difficulty is clamped: 0 or below acts as 1, and above 5 acts as 5. Bounds
        // are inclusive.
        switch (Math.max(1, Math.min(5, diff))) {
            case 1: return new int[]{1, 2};
            case 2: return new int[]{2, 3};
            case 3: return new int[]{3, 4};
            case 4: return new int[]{4, 5};
            default: return new int[]{5, 12};
        }
    }

    /**
     * Случайная гоночная цепочка для сложности {@code diff} (1..5): случайная цель с
     * нужной глубиной крафта и шаги от сырья к ней (с количеством).
     * {@code null}, если подходящих целей нет.
     *
     * @param vanillaOnly true — только цели из пространства имён minecraft.
     */
    @Nullable
    public static RaceTask randomChain(int diff, Random rnd, boolean vanillaOnly) {
        index();
        int[] range = depthRange(diff);
        // One memo is shared by all candidates, so each item's depth is computed once per call.
        Map<String, Integer> memo = new HashMap<>();
        // кандидаты: уникальные выходы рецептов с подходящей глубиной крафта.
        List<ItemStack> candidates = new ArrayList<>();
        Set<String> seenTarget = new HashSet<>();
        for (List<IRecipe> recs : crafting.values()) {
            // The first recipe of each list stands for its output; seenTarget then drops keys
            // already taken.
            ItemStack out = recs.get(0).func_77571_b();
            String id = idOf(out);
            if (vanillaOnly && !id.startsWith("minecraft:")) {
                continue;
            }
            if (!seenTarget.add(keyOf(out))) {
                continue;
            }
            if (UNREACHABLE.contains(id)) {
                continue;
            }
            boolean[] unreachable = new boolean[1];
            int d = depth(out, new HashSet<>(), memo, unreachable);
            if (unreachable[0] || d < range[0] || d > range[1]) {
                continue;
            }
            ItemStack c = out.func_77946_l();
            c.func_190920_e(1);
            candidates.add(c);
        }
        if (candidates.isEmpty()) {
            return null;
        }
        ItemStack target = candidates.get(rnd.nextInt(candidates.size()));
        // раскручиваем цепочку от цели к базе, считая штуки каждого шага.
        List<ItemStack> stepsItems = new ArrayList<>();
        List<Integer> stepsCount = new ArrayList<>();
        ItemStack cursor = target;
        int need = 1;
        Set<String> stack = new HashSet<>();
        // At most 8 steps. Inserting at index 0 orders the list base first and target last.
        while (cursor != null && stepsItems.size() < 8) {
            stepsItems.add(0, cursor);
            stepsCount.add(0, need);
            // The path set only grows during the walk, so neither the recipe choice nor the
            // ingredient choice can return to an item already in the chain.
            stack.add(keyOf(cursor));
            IRecipe recipe = bestRecipe(cursor, stack);
            ItemStack next = null;
            int nextCount = 0;
            if (recipe != null) {
                int bestD = 0;
                Map<String, Integer> uniq = new HashMap<>();
                for (Ingredient ing : recipe.func_192400_c()) {
                    ItemStack pick = pick(ing);
                    if (pick.func_190926_b()) {
                        continue;
                    }
                    uniq.put(keyOf(pick), uniq.containsKey(keyOf(pick)) ? uniq.get(keyOf(pick)) + 1 : 1);
                }
                for (Ingredient ing : recipe.func_192400_c()) {
                    ItemStack pick = pick(ing);
                    if (pick.func_190926_b()) {
                        continue;
                    }
                    // Items that depth never reached have no memo entry and are not chosen, which
                    // ends the chain there.
                    Integer d = memo.get(keyOf(pick));
                    if (d != null && d > 0 && d >= bestD && !stack.contains(keyOf(pick))) {
                        bestD = d;
                        next = pick;
                        int yield = Math.max(1, recipe.func_77571_b().func_190916_E());
                        nextCount = (int) Math.ceil((double) need / yield) * uniq.get(keyOf(pick));
                    }
                }
            } else {
                ItemStack smeltIn = smelting.get(keyOf(cursor));
                if (smeltIn != null) {
                    Integer d = memo.get(keyOf(smeltIn));
                    // As with crafting, a furnace input of depth 0 ends the chain instead of
                    // becoming a step.
                    if (d != null && d > 0) {
                        next = smeltIn;
                        nextCount = need;
                    }
                }
            }
            cursor = next;
            // Every step asks for at least one item.
            need = Math.max(1, nextCount);
        }
        RaceTask task = new RaceTask();
        task.source = "recipe";
        task.difficulty = diff;
        task.title = target.func_82833_r();
        for (int i = 0; i < stepsItems.size(); i++) {
            ItemStack it = stepsItems.get(i);
            RaceTask.Step s = new RaceTask.Step();
            // Because the list runs base first, only the last entry is labelled as the goal.
            s.title = (i == stepsItems.size() - 1 ? "Цель: " : "") + it.func_82833_r();
            RaceTask.Need n = new RaceTask.Need();
            ItemKey nk = ItemKey.of(it, false, it.func_77981_g());
            n.key = nk.serialize();
            n.sample = ItemCodec.encode(it);
            n.name = it.func_82833_r();
            // Step counts are capped at 64.
            n.count = Math.min(64, stepsCount.get(i));
            s.needs.add(n);
            task.steps.add(s);
        }
        task.estimate = estimate(task.steps);
        return task;
    }

    /**
     * Rebuilds a one-item stack from a serialized ItemKey; negative metadata becomes 0, and an id
     * that resolves to no item gives an empty stack.
     */
    static ItemStack stackOf(String key) {
        ItemKey it = ItemKey.parse(key);
        Item item = Item.func_111206_d(it.id);
        return item == null ? ItemStack.field_190927_a : new ItemStack(item, 1, Math.max(0, it.meta));
    }

    /**
     * Returns a new empty list.
     */
    static NonNullList<ItemStack> none() {
        return NonNullList.func_191196_a();
    }
}
