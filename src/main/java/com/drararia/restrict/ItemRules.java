package com.drararia.restrict;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.util.ItemKey;
import com.drararia.util.JsonUtil;
import com.drararia.util.Perms;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * Реестр правил запрета и проверки для хуков событий.
 *
 * <p>Правила хранятся в {@code restrictions.json} в папке конфигурации.
 * Ключ правила — разобранный {@code ns:path@meta} (см. {@link ItemKey})
 * или {@code @modid} для правила на целый мод.</p>
 */
public final class ItemRules {

    private static final Type LIST_TYPE = new TypeToken<ArrayList<ItemRule>>() { }.getType();

    private static final List<ItemRule> RULES = new ArrayList<ItemRule>();
    /** Предметные правила по «ns:path» → правила. */
    private static final Map<String, List<ItemRule>> BY_ID = new HashMap<String, List<ItemRule>>();
    /** Правила на целый мод → по modid. */
    private static final Map<String, List<ItemRule>> BY_MOD =
            new HashMap<String, List<ItemRule>>();

    /** Есть ли где-то запрет переноса / крафта — чтобы не сканировать впустую. */
    private static boolean anyCarry;
    private static boolean anyCraft;
    /** Есть ли правила на целый мод с запретом использования — гейт для {@link #deniesBlockUse}. */
    private static boolean anyModUse;

    private ItemRules() { }

    private static File file() { return new File(EcoConfig.getConfigDir(), "restrictions.json"); }

    // ---- жизненный цикл ------------------------------------------------------

    public static void load()
    {
        // A reload discards in-memory edits that were not saved.
        RULES.clear();
        final File file = file();
        // Создаём пустой файл, если его ещё нет.
        if (!file.exists())
        {
            // The empty list is written first, so the file exists for administrators to edit.
            JsonUtil.write(file, new ArrayList<ItemRule>());
        }
        final ArrayList<ItemRule> loaded = JsonUtil.readType(file, LIST_TYPE, new ArrayList<ItemRule>());
        for (int i = 0; i < loaded.size(); i++)
        {
            final ItemRule rule = loaded.get(i);
            // Entries that are null or have a blank item are skipped. They are not written back
            // until the next save.
            if ((rule == null) || (rule.item == null) || rule.item.trim().isEmpty())
            {
                continue;
            }
            // Keys are normalised on load so that exact() comparisons against normalised input
            // succeed.
            rule.item = normalize(rule.item);
            RULES.add(rule);
        }
        reindex();
        if (!RULES.isEmpty())
        {
            DraraRia.LOG.info("Частичные запреты предметов: {} правил", RULES.size());
        }
    }

    public static void save()
    {
        JsonUtil.write(file(), RULES);
    }

    /** Перестраивает все индексы и флаги-гейты. Зовётся после правки. */
    public static void reindex()
    {
        BY_ID.clear();
        BY_MOD.clear();
        anyCarry = false;
        anyCraft = false;
        anyModUse = false;
        // The gate flags are recomputed from scratch, so a removed rule clears them.
        for (int i = 0; i < RULES.size(); i++)
        {
            final ItemRule rule = RULES.get(i);
            rule.compile();
            final Map<String, List<ItemRule>> index = rule.isModRule() ? BY_MOD : BY_ID;
            // Item rules are indexed by the bare "ns:path" id, without meta. Meta is then checked
            // per rule in matches().
            final String indexKey = rule.isModRule() ? rule.modId() : rule.key().id;
            List<ItemRule> list = index.get(indexKey);
            if (list == null)
            {
                list = new ArrayList<ItemRule>();
                index.put(indexKey, list);
            }
            list.add(rule);
            // The flags accumulate with OR: a single rule that denies the action is enough to turn
            // the gate on.
            anyCarry |= rule.denies(RestrictAction.CARRY);
            anyCraft |= rule.denies(RestrictAction.CRAFT);
            anyModUse |= rule.isModRule() && rule.denies(RestrictAction.USE);
        }
    }

    // ---- запросы -------------------------------------------------------------

    public static List<ItemRule> all() { return Collections.unmodifiableList(RULES); }

    /**
     * Нормализованный ключ правила. Предметный — «ns:path@meta» через {@link ItemKey};
     * правило на мод — «@modid» в нижнем регистре.
     */
    public static String normalize(final String key)
    {
        // A null key becomes "", which is then passed to ItemKey.parse.
        final String k = (key == null) ? "" : key.trim();
        if (k.startsWith("@"))
        {
            // Only mod keys are lowercased, with Locale.ROOT, so the result does not depend on the
            // server locale.
            return "@" + k.substring(1).trim().toLowerCase(Locale.ROOT);
        }
        return ItemKey.parse(k).serialize();
    }

    /** Ключ правила на целый мод. */
    public static String modKey(final String modId) { return normalize("@" + modId); }

    /** Правило ровно с таким ключом, или null. */
    @Nullable
    public static ItemRule exact(final String key)
    {
        final String norm = normalize(key);
        for (int i = 0; i < RULES.size(); i++)
        {
            // The comparison is an exact string match, which works only because both sides are
            // normalised.
            if (RULES.get(i).item.equals(norm))
            {
                return RULES.get(i);
            }
        }
        return null;
    }

    /**
     * Правило для отображения/редактирования: точное по приоритетному ключу, иначе
     * первое предметное, совпавшее со стаком. Правила на моды здесь не ищутся.
     */
    @Nullable
    public static ItemRule findFor(final ItemStack stack, final String preferredKey)
    {
        // The preferred key wins even when that rule does not match the stack.
        final ItemRule exact = exact(preferredKey);
        if (exact != null)
        {
            return exact;
        }
        if ((stack == null) || stack.func_190926_b())
        {
            return null;
        }
        for (int i = 0; i < RULES.size(); i++)
        {
            if (!RULES.get(i).isModRule() && RULES.get(i).matches(stack))
            {
                return RULES.get(i);
            }
        }
        return null;
    }

    /** Правило по ключу; создаёт пустое с дефолтами, если нет. */
    public static ItemRule getOrCreate(final String key)
    {
        ItemRule rule = exact(key);
        if (rule == null)
        {
            rule = new ItemRule(normalize(key));
            rule.compile();
            RULES.add(rule);
            // getOrCreate only reindexes. The caller must call changed() to persist the new rule.
            reindex();
        }
        return rule;
    }

    /** Удаляет правило по ключу. true — если что-то удалилось. */
    public static boolean remove(final String key)
    {
        final ItemRule rule = exact(key);
        if (rule == null)
        {
            return false;
        }
        RULES.remove(rule);
        reindex();
        save();
        return true;
    }

    /** Вызывать после любой правки правила: перестроить индексы и сохранить. */
    public static void changed()
    {
        reindex();
        save();
    }

    // ---- гейты для хуков -----------------------------------------------------

    public static boolean hasCarryRules()
    {
        return EcoConfig.restrictionsEnabled && ItemRules.anyCarry;
    }

    public static boolean hasCraftRules()
    {
        return EcoConfig.restrictionsEnabled && ItemRules.anyCraft;
    }

    // ---- проверки ------------------------------------------------------------

    /** Освобождён ли игрок от запретов (творческий режим/админ по конфигу). */
    public static boolean bypass(@Nullable final EntityPlayer player)
    {
        if (player == null)
        {
            return false;
        }
        if (EcoConfig.restrictionsCreativeBypass && player.func_184812_l_())
        {
            return true;
        }
        return EcoConfig.restrictionsAdminsBypass && Perms.isAdmin(player);
    }

    /**
     * Запрещено ли {@code action} для стака {@code stack} в мире {@code dim}.
     * Быстрый выход, когда правил нет вообще.
     */
    public static boolean denies(final int dim, @Nullable final ItemStack stack,
                                 final RestrictAction action)
    {
        if (!EcoConfig.restrictionsEnabled || (stack == null) || stack.func_190926_b())
        {
            return false;
        }
        // Cheap exit when there are no rules at all, before any registry lookup.
        if (BY_ID.isEmpty() && BY_MOD.isEmpty())
        {
            return false;
        }
        // The lookup id is the registry name. Its toString() has the "ns:path" form used as the
        // BY_ID key.
        final ResourceLocation rl = stack.func_77973_b().getRegistryName();
        if (rl == null)
        {
            return false;
        }
        // сперва правила на предмет, затем — на мод.
        return check(BY_ID.get(rl.toString()), dim, stack, action)
                || check(BY_MOD.get(rl.func_110624_b()), dim, stack, action);
    }

    /** Есть ли среди правил {@code bucket} запрет {@code action}, применимый сейчас. */
    private static boolean check(@Nullable final List<ItemRule> bucket, final int dim,
                                 final ItemStack stack, final RestrictAction action)
    {
        if (bucket == null)
        {
            return false;
        }
        for (int i = 0; i < bucket.size(); i++)
        {
            final ItemRule rule = bucket.get(i);
            // matches() is still needed after the bucket lookup, because the bucket ignores meta.
            if (rule.denies(action) && rule.appliesIn(dim) && rule.matches(stack))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Запрещено ли правилами на целый мод использование блока этого мода.
     * Предметные правила здесь не учитываются.
     */
    public static boolean deniesBlockUse(@Nullable final EntityPlayer player,
                                         @Nullable final Block block)
    {
        // The anyModUse gate skips the registry lookup for every block click when no mod rule
        // denies USE.
        if (!EcoConfig.restrictionsEnabled || !ItemRules.anyModUse || (player == null)
                || (block == null) || (player.field_70170_p == null)
                || player.field_70170_p.field_72995_K)
        {
            return false;
        }
        final ResourceLocation rl = block.getRegistryName();
        if (rl == null)
        {
            return false;
        }
        final List<ItemRule> bucket = BY_MOD.get(rl.func_110624_b());
        if (bucket == null)
        {
            return false;
        }
        for (int i = 0; i < bucket.size(); i++)
        {
            if (bucket.get(i).denies(RestrictAction.USE)
                    && bucket.get(i).appliesIn(player.field_71093_bK))
            {
                // Bypass is evaluated only after a deny is found, keeping the permission lookup
                // off the common path.
                return !bypass(player);
            }
        }
        return false;
    }

    /**
     * То же для игрока: только на сервере и с учётом освобождения от запретов.
     * Главная проверка, через которую идут все хуки.
     */
    public static boolean denies(@Nullable final EntityPlayer player,
                                 @Nullable final ItemStack stack, final RestrictAction action)
    {
        if ((player == null) || (player.field_70170_p == null) || player.field_70170_p.field_72995_K)
        {
            return false;
        }
        // The rule check runs before bypass, so admin permission checks happen only for actually
        // denied stacks.
        return denies(player.field_71093_bK, stack, action) && !bypass(player);
    }
}
