package com.drararia.restrict;

import com.drararia.DraraRia;
import com.drararia.util.ItemKey;
import com.drararia.world.WorldNames;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;

/**
 * Правило запрета: предмет (или целый мод), набор запрещённых действий и
 * списки миров, где правило работает или не работает.
 *
 * <p>Поля {@code item}/{@code deny}/{@code worlds}/{@code except}/{@code note}
 * сериализуются в restrictions.json. Производные поля ({@code key},
 * {@code denied}, {@code worldDims}, {@code exceptDims}) считаются {@link #compile()}.</p>
 *
 * <p>Списки миров могут содержать как сами миры, так и группы (см. {@link WorldNames}).
 * Мир подходит, если выбран напрямую или входит в одну из выбранных групп.</p>
 */
public class ItemRule {

    /** Предмет: ключ «ns:path@meta» или «@modid» (правило на целый мод). */
    public String item = "minecraft:air@-1";
    /** Запрещённые действия по id ({@link RestrictAction#id}). Пусто = ничего. */
    public List<String> deny = new ArrayList<String>();
    /** Миры и группы, где правило работает. Пусто = везде (кроме исключений). */
    public List<String> worlds = new ArrayList<String>();
    /** Миры и группы, где правило не работает. */
    public List<String> except = new ArrayList<String>();
    /** Комментарий администратора. */
    public String note = "";

    private transient ItemKey key;
    private transient EnumSet<RestrictAction> denied;
    /** worlds/except, разобранные в числовые dim-id. */
    private transient Set<Integer> worldDims;
    private transient Set<Integer> exceptDims;

    /** Конструктор для Gson. */
    public ItemRule() { }

    public ItemRule(final String item) { this.item = item; }

    /** Готовит правило к проверкам. Зовётся при загрузке и после каждой правки. */
    public void compile()
    {
        // Gson leaves a field null when its key is missing from the JSON. Normalising here lets
        // the rest of the class assume non-null lists and note.
        if (this.deny == null)
        {
            this.deny = new ArrayList<String>();
        }
        if (this.worlds == null)
        {
            this.worlds = new ArrayList<String>();
        }
        if (this.except == null)
        {
            this.except = new ArrayList<String>();
        }
        if (this.note == null)
        {
            this.note = "";
        }
        // Предметное правило разбирается в ключ сразу; для «@modid» холостой ключ.
        this.key = this.isModRule() ? ItemKey.parse("minecraft:book@0")
                                    : ItemKey.parse(this.item);

        // Unknown action ids are logged and dropped. They stay in deny, so saving writes them back
        // unchanged.
        this.denied = EnumSet.noneOf(RestrictAction.class);
        for (int i = 0; i < this.deny.size(); i++)
        {
            final RestrictAction action = RestrictAction.byId(this.deny.get(i));
            if (action == null)
            {
                DraraRia.LOG.warn("restrictions.json: неизвестное действие '{}' у {}",
                        this.deny.get(i), this.item);
            }
            else
            {
                this.denied.add(action);
            }
        }
        // Names that neither resolve nor are groups are dropped from the sets. An unresolved name
        // in worlds still keeps the list non-empty, so it restricts the rule.
        this.worldDims = this.resolve(this.worlds);
        this.exceptDims = this.resolve(this.except);
    }

    /**
     * Разбирает список миров в числовые dim-id. Группы в миры не разворачиваются —
     * они проверяются в {@link #appliesIn}. О ненайденном мире, который не является
     * группой, пишется предупреждение.
     */
    private Set<Integer> resolve(final List<String> names)
    {
        final Set<Integer> dims = new HashSet<Integer>();
        for (int i = 0; i < names.size(); i++)
        {
            final Integer dim = WorldNames.resolve(names.get(i));
            if (dim != null)
            {
                dims.add(dim);
            }
            else if (!WorldNames.isGroup(names.get(i)))
            {
                DraraRia.LOG.warn("restrictions.json: мир '{}' у {} не найден",
                        names.get(i), this.item);
            }
        }
        return dims;
    }

    public boolean isModRule() { return this.item != null && this.item.startsWith("@"); }

    public String modId() { return this.isModRule() ? this.item.substring(1) : ""; }

    /** Относится ли правило к этому стаку. Для «@modid» — принадлежит ли предмет моду. */
    public boolean matches(final ItemStack stack)
    {
        // Null and empty stacks never match, so an empty hand is never denied.
        if ((stack == null) || stack.func_190926_b())
        {
            return false;
        }
        if (this.isModRule())
        {
            final ResourceLocation rl = stack.func_77973_b().getRegistryName();
            // A mod rule matches by namespace only, for example "@foo" matches every item
            // registered as "foo:*".
            return (rl != null) && rl.func_110624_b().equals(this.modId());
        }
        return this.key().matches(stack);
    }

    /** Заголовок для UI. */
    public String title()
    {
        if (this.isModRule())
        {
            return "Мод " + modName(this.modId());
        }
        final ItemStack sample = this.key().toStack(1);
        // If the key yields no real item, such as an unknown id, the raw key string is shown
        // instead.
        return sample.func_190926_b() ? this.item : sample.func_82833_r();
    }

    /** Читаемое имя мода по id из списка модов Forge; если мода нет — просто id. */
    public static String modName(final String modId)
    {
        final ModContainer mc = Loader.instance().getIndexedModList().get(modId);
        return (mc == null) ? modId : mc.getName() + " (" + modId + ")";
    }

    public ItemKey key()
    {
        if (this.key == null)
        {
            // Accessors compile lazily, so a rule built by Gson works even before compile() has
            // been called.
            this.compile();
        }
        return this.key;
    }

    public boolean denies(final RestrictAction action)
    {
        if (this.denied == null)
        {
            this.compile();
        }
        return this.denied.contains(action);
    }

    public boolean hasAnyDeny()
    {
        if (this.denied == null)
        {
            this.compile();
        }
        return !this.denied.isEmpty();
    }

    /**
     * Применимо ли правило к миру с этим id: мир выбран напрямую либо входит в
     * одну из выбранных групп. {@link #except} сильнее {@link #worlds}.
     */
    public boolean appliesIn(final int dim)
    {
        if (this.worldDims == null)
        {
            this.compile();
        }
        // With a non-empty worlds list, the dimension must be either listed directly or inside a
        // listed group. Failing both, the rule does not apply.
        if (!this.worlds.isEmpty()
                && !this.worldDims.contains(dim)
                && !WorldNames.inGroups(dim, this.worlds))
        {
            return false;
        }
        // except is checked after worlds and wins. A dimension in both lists is excluded.
        return !this.exceptDims.contains(dim) && !WorldNames.inGroups(dim, this.except);
    }

    public void setDenied(final RestrictAction action, final boolean value)
    {
        // Removing first keeps at most one copy of the id, even when value is true and the id was
        // already present.
        this.deny.remove(action.id);
        if (value)
        {
            this.deny.add(action.id);
        }
        this.compile();
    }

    /** Режим списка миров: 0 — везде, 1 — только в перечисленных, 2 — везде кроме. */
    public int worldMode()
    {
        // worlds takes precedence. If both lists are filled, the mode is 1 and except is not shown
        // here, although appliesIn still honours it.
        if (!this.worlds.isEmpty())
        {
            return 1;
        }
        return this.except.isEmpty() ? 0 : 2;
    }

    /** Список, соответствующий {@link #worldMode}: except для режима 2, иначе worlds. */
    public List<String> selectedWorlds()
    {
        return this.worldMode() == 2 ? this.except : this.worlds;
    }

    /** Человекочитаемое описание области действия — для списка в UI. */
    public String describeWorlds()
    {
        switch (this.worldMode())
        {
            case 1:
                return "только в: " + String.join(", ", this.worlds);
            case 2:
                return "везде, кроме: " + String.join(", ", this.except);
            default:
                return "во всех мирах";
        }
    }

    /** Краткий перечень запретов: «крафт, перенос». */
    public String describeDeny()
    {
        if (!this.hasAnyDeny())
        {
            return "ничего не запрещено";
        }
        final StringBuilder sb = new StringBuilder();
        for (final RestrictAction action : RestrictAction.values())
        {
            if (this.denies(action))
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(action.title.toLowerCase());
            }
        }
        return sb.toString();
    }
}
