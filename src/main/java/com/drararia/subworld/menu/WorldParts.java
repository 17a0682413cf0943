/*
 * Builds the settings screens of a subworld menu: gameplay extras with persistent potion effects,
 * the fall-below-height abyss with its per-language error window, and a per-world list of mods
 * that can be switched off. Each control writes straight into the settings object it was given and
 * then runs the caller's changed callback, so whatever follows a change is up to that callback.
 * Potion effects are kept as strings of the form "id" or "id:level"; split parses them and
 * setLevel rewrites them. Mod switching keeps no state of its own. It edits the shared ItemRule
 * for the mod key through ItemRules, and disabledIn reads that same rule back to decide what the
 * row shows.
 */
package com.drararia.subworld.menu;

import com.drararia.restrict.ItemRule;
import com.drararia.restrict.ItemRules;
import com.drararia.restrict.RestrictAction;
import com.drararia.restrict.RuleScreen;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldRules;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiUtil;
import com.drararia.world.WorldExtras;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldRulesEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.init.PotionTypes;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.potion.PotionUtils;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;

/**
 * Holds only static helpers, and the private constructor stops instances from being created.
 */
final class WorldParts {
    private WorldParts() {
    }

    /**
     * Выбор гейммода иконками — Select рисует иконки пунктов. Пустое значение
     * = «не менять».
     */
    static void gamemodeSelect(Ui ui, String label, String desc, String value, Ui.Text action) {
        // A null value is passed as "" so that the "no change" option is the one shown as
        // selected.
        ui.select(label, desc, value == null ? "" : value, action)
                .option("", "Не менять", "у каждого свой режим",
                        new ItemStack(Items.field_151148_bJ))
                .option("survival", "Выживание", "",
                        new ItemStack(Items.field_151040_l))
                .option("adventure", "Приключение",
                        "нельзя ломать блоки без нужного инструмента",
                        new ItemStack(Items.field_151021_T))
                .option("creative", "Творческий", "",
                        new ItemStack(Items.field_151156_bN))
                .option("spectator", "Наблюдатель", "летает сквозь блоки",
                        new ItemStack(Items.field_151061_bv));
    }

    /**
     * Delegates to SubworldRules so that the menu and the rules show the same mode title.
     */
    static String gamemodeTitle(String mode) {
        return SubworldRules.gamemodeTitle(mode);
    }

    static void extras(Ui ui, WorldExtras x, Runnable changed) {
        ui.toggle("Без голода", "Сытость не убывает", x.noHunger, on -> {
            x.noHunger = on;
            changed.run();
        });

        ui.toggle("Полёт для всех",
                "Можно летать, как в творческом. При выходе из мира полёт пропадает",
                x.allowFly, on -> {
                    x.allowFly = on;
                    changed.run();
                });

        ui.toggle("Без урона от падения", "", x.noFallDamage, on -> {
            x.noFallDamage = on;
            changed.run();
        });

        ui.toggle("Без урона вообще", "Мобы, огонь, падение, утопление… Бездна и /kill работают",
                x.noDamage, on -> {
                    x.noDamage = on;
                    changed.run();
                });

        ui.toggle("Строят только админы", "Игроки не могут ломать и ставить блоки во всём мире",
                x.buildLocked, on -> {
                    x.buildLocked = on;
                    changed.run();
                });

        // The UI bounds the value to 0..10000 as a long, so the int cast in the callback cannot
        // overflow.
        ui.number("Защита спавна", "Радиус вокруг точки появления, где строят только админы (0 — нет)",
                x.protectRadius, 0, 10000L, v -> {
                    x.protectRadius = (int) v;
                    changed.run();
                });

        ui.toggle("Нельзя выбрасывать предметы", "Клавиша Q не работает (админам можно)",
                x.noItemDrop, on -> {
                    x.noItemDrop = on;
                    changed.run();
                });

        // The header shows the effect count, or a grey "none" marker when the list is empty.
        ui.header("Постоянные эффекты", x.effects.isEmpty() ? "&8нет" : Integer.toString(x.effects.size()));
        for (int i = 0; i < x.effects.size(); i++) {
            // The index and level are copied into locals so that each row's button lambdas keep
            // the values from when the row was drawn.
            int index = i;
            String e = x.effects.get(i);
            PotionEffect effect = WorldRulesEvents.effect(e);
            String[] parts = split(e);
            // The stored level is an amplifier starting at 0, and the display adds one. For
            // example, "minecraft:speed:1" gives level 1 and is shown as II, while a bare
            // "minecraft:speed" gives 0 and is shown as I.
            int level = parts[1].isEmpty() ? 0 : parse(parts[1]);
            // An id that WorldRulesEvents.effect cannot resolve gives a null effect. The row then
            // shows the raw string in red and potionIcon draws a bottle with no custom effect.
            Ui.Row row = ui.row(potionIcon(effect),
                            effect == null
                                    ? "&c" + e + " &7(нет такого эффекта)"
                                    : "{t:" + effect.func_76453_d() + "} &7" + roman(level + 1))
                    .line("&8" + parts[0]);
            // Lowering stops at 0 and raising stops at 9, and the matching button is disabled at
            // each end. This keeps roman's input within 1..10.
            row.button("−", 0, () -> {
                setLevel(x, index, Math.max(0, level - 1));
                changed.run();
            }).disabled(level <= 0).tip("Уровень ниже");
            row.button("+", 0, () -> {
                setLevel(x, index, Math.min(9, level + 1));
                changed.run();
            }).disabled(level >= 9).tip("Уровень выше");
            row.button("✕", 3, () -> {
                // The list may have shrunk since this row was drawn, so the remove is skipped when
                // the captured index is now past the end.
                if (index < x.effects.size()) {
                    x.effects.remove(index);
                    changed.run();
                }
            }).tip("Убрать эффект");
        }

        Ui.Select add = ui.select("Добавить эффект",
                "Действует на всех игроков в мире, пока они там", "", v -> {
                    // An empty value means the "choose" placeholder was picked, which adds
                    // nothing.
                    if (v.isEmpty()) return;
                    // Duplicates are found by the id part alone. Adding "minecraft:speed" while
                    // "minecraft:speed:2" exists is refused, and the user is told to change the
                    // level instead.
                    for (String e1 : x.effects) {
                        if (split(e1)[0].equals(v))
                            throw new UiError("Этот эффект уже есть — поменяй ему уровень кнопками + и −.");
                    }
                    x.effects.add(v);
                    changed.run();
                });
        add.option("", "— выбрать —");
        // The registry keys are copied and sorted by their string form, so the options appear in a
        // fixed alphabetical order.
        List<ResourceLocation> keys = new ArrayList<>(Potion.field_188414_b.func_148742_b());
        keys.sort((first, second) -> first.toString().compareTo(second.toString()));
        for (ResourceLocation rl : keys) {
            Potion p = Potion.field_188414_b.func_82594_a(rl);
            // Null entries and potions for which func_76403_b returns true are left out of the add
            // list.
            if (p == null || p.func_76403_b()) continue;
            // The 20-tick effect is built only to colour the option icon and is never stored.
            add.option(rl.toString(), "{t:" + p.func_76393_a() + "}", rl.toString(),
                    potionIcon(new PotionEffect(p, 20)));
        }
    }

    /**
     * Trims and lowercases the entry, then splits it at the last colon only when the text after
     * that colon is all digits. For example, "Minecraft:Speed:3" becomes ["minecraft:speed", "3"],
     * while "minecraft:speed" becomes ["minecraft:speed", ""]. A colon at position 0 never splits,
     * and null is treated as "".
     */
    private static String[] split(String e) {
        String t = e == null ? "" : e.trim().toLowerCase(Locale.ROOT);
        int last = t.lastIndexOf(':');

        if (last > 0) {
            String tail = t.substring(last + 1);
            if (tail.matches("\\d+")) return new String[]{t.substring(0, last), tail};
        }
        return new String[]{t, ""};
    }

    /**
     * split only hands over digit strings, so this catches just values too large for an int and
     * turns them into 0.
     */
    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void setLevel(WorldExtras x, int index, int level) {
        // An out-of-range index is ignored, because the list may have changed since the button was
        // drawn.
        if (index < 0 || index >= x.effects.size()) return;

        String id = split(x.effects.get(index))[0];
        // Level 0 is stored as the bare id, without a ":0" suffix.
        x.effects.set(index, level <= 0 ? id : id + ":" + level);
    }

    private static String roman(int n) {
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Numbers from 0 to 10 map to numerals (0 gives an empty string). Anything outside that
        // range falls back to plain digits.
        return n >= 0 && n < r.length ? r[n] : Integer.toString(n);
    }

    private static ItemStack potionIcon(PotionEffect effect) {
        // The stack gets a base potion type first, and then the single effect as a custom effect,
        // so its colour follows that effect.
        ItemStack stack = new ItemStack(Items.field_151068_bn);
        PotionUtils.func_185188_a(stack, PotionTypes.field_185230_b);
        if (effect != null) {
            List<PotionEffect> list = new ArrayList<>();
            list.add(effect);
            PotionUtils.func_185184_a(stack, list);
        }
        return stack;
    }

    /**
     * «Бездна» — падение ниже заданной высоты. Тексты окна — на языке игрока.
     * Эффекты видят игроки рядом; упавший — ещё глитч на экране и окно.
     */
    static void abyss(Ui ui, Subworld.Abyss abyss, Runnable changed, Runnable test) {
        ui.note(5, "Игрок, упавший ниже заданной высоты, возвращается на точку появления мира. "
                + "У него — глитч на экране и окно ENGINE ERROR, а у всех рядом — воронка из частиц, "
                + "«битые» пиксели и искажение пространства, как у чёрной дыры.");
        ui.toggle("ГЛИТЧ-бездна включена", "", abyss.enabled, on -> {
            abyss.enabled = on;
            changed.run();
        });
        // The callback casts the long to int, which is safe because the UI limits the value to
        // -512..255.
        ui.number("Высота срабатывания", "Ниже этой Y — сработает (например -16 или 0)",
                abyss.y, -512, 255L, v -> {
                    abyss.y = (int) v;
                    changed.run();
                });

        ui.header("Что видят другие");
        ui.toggle("Частицы и «битые» пиксели", "Воронка там, где игрок упал, и вспышка там, где появился",
                abyss.particles, on -> {
                    abyss.particles = on;
                    changed.run();
                });
        ui.toggle("Искажение пространства", "Линза «чёрной дыры» вокруг точки падения (нужны шейдеры OpenGL; "
                        + "если видеокарта не умеет — останутся частицы)",
                abyss.distort, on -> {
                    abyss.distort = on;
                    changed.run();
                });

        ui.header("Что видит упавший");
        ui.toggle("Глитч на весь экран", "Срывы строк, сдвиг цветов, «битые» блоки (вместо старого фильтра эндермена)",
                abyss.shader, on -> {
                    abyss.shader = on;
                    changed.run();
                });
        ui.toggle("Глитч-текстуры по краям экрана", "Картинку можно заменить ресурспаком: "
                        + "assets/drararia/textures/gui/glitch_overlay.png", abyss.overlay,
                on -> {
                    abyss.overlay = on;
                    changed.run();
                });
        ui.toggle("Исчезновение после галочки", "Да — эффекты держатся, пока игрок не нажмёт ОК, и гаснут через N секунд после этого. Нет — гаснут сами",
                abyss.waitForOk, on -> {
                    abyss.waitForOk = on;
                    changed.run();
                });
        // Only the duration that matches the current mode is editable. The other field keeps its
        // stored value and comes back when the toggle flips. The fade time may be 0, while the
        // self-expiring duration must be at least 1 second.
        if (abyss.waitForOk) {
            ui.number("Гаснут через (сек) после ОК", "0–600", abyss.fadeSeconds, 0, 600L, v -> {
                abyss.fadeSeconds = (int) v;
                changed.run();
            });
        } else {
            ui.number("Длятся (сек)", "1–600", abyss.effectSeconds, 1, 600L, v -> {
                abyss.effectSeconds = (int) v;
                changed.run();
            });
        }
        // The test callback is supplied by the caller, so this class only wires it to the button.
        ui.buttons().add("Проверить на себе", 5, test::run);

        ui.header("Окно ENGINE ERROR", "&8на языке игрока");
        for (int i = 0; i < abyss.texts.size(); i++) {
            int index = i;
            // The row, the delete button and the three fields all share this LangText object, so
            // edits change the list entry in place.
            Subworld.LangText t = abyss.texts.get(i);

            ui.row(new ItemStack(Items.field_151121_aF), "&e" + t.lang)
                    .line("&7" + t.title).line("&8кнопка: " + t.button)
                    .button("Удалить", 3, () -> {
                        // At least one language entry must remain, because new languages are
                        // copied from the first entry.
                        if (abyss.texts.size() <= 1)
                            throw new UiError("Должен остаться хотя бы один язык.");
                        abyss.texts.remove(index);
                        changed.run();
                    }).confirm("Удалить тексты для языка " + t.lang + "?");

            ui.field(t.lang + ": заголовок", "", t.title,
                            v -> {
                                t.title = v.trim();
                                changed.run();
                            })
                    .max(64);
            // The text is stored with real newlines but edited on one line with literal "\n". For
            // example, "A\nB" appears in the field as A\nB and is turned back into two lines on
            // save.
            ui.field(t.lang + ": текст", "\\n — новая строка", t.text.replace("\n", "\\n"),
                            v -> {
                                t.text = v.trim().replace("\\n", "\n");
                                changed.run();
                            })
                    .max(1000);
            ui.field(t.lang + ": кнопка", "", t.button,
                            v -> {
                                // A blank button label falls back to "OK", so the window always
                                // has a label to show.
                                t.button = v.trim().isEmpty() ? "OK" : v.trim();
                                changed.run();
                            })
                    .max(32);
        }

        ui.field("Добавить язык", "Код языка: ru_ru, en_us, uk_ua, de_de…", "",
                        v -> {
                            String lang = v.trim().toLowerCase(Locale.ROOT);
                            if (lang.isEmpty()) return;
                            // The code must be two or three letters, an underscore, then two or
                            // three letters, as in "en_us" or "uk_ua". The longest form, seven
                            // characters, fits the field limit of 8.
                            if (!lang.matches("[a-z]{2,3}_[a-z]{2,3}"))
                                throw new UiError("Код языка вида ru_ru.");
                            for (Subworld.LangText x : abyss.texts) if (x.lang.equals(lang))
                                throw new UiError("Этот язык уже есть.");
                            // The new language starts as a copy of the first entry's title, text
                            // and button. A default LangText is used only when the list is empty.
                            Subworld.LangText base = abyss.texts.isEmpty() ? new Subworld.LangText()
                                    : abyss.texts.get(0);
                            abyss.texts.add(new Subworld.LangText(lang, base.title, base.text, base.button));
                            changed.run();
                        })
                .placeholder("en_us").max(8);
    }

    /**
     * Mod ids in this list are compared in lowercase and never appear on the Mods tab.
     */
    private static final List<String> SKIP_MODS = Arrays.asList(
            "minecraft", "mcp", "fml", "forge", "drararia", "forgelin");

    /**
     * Мод отключён в мире, если у правила есть хоть один запрет и мир под него
     * попадает: пустой {@code worlds} — везде, кроме {@code except}; иначе
     * только в мирах из {@code worlds}.
     */
    static boolean disabledIn(ItemRule rule, String subworld) {
        // A rule that denies no action disables nothing, whatever worlds it names.
        if (rule == null || !rule.hasAnyDeny()) return false;
        // For example, with worlds empty and except ["lobby"], the mod is off in "arena" but on in
        // "lobby". With worlds ["arena"], it is off only in "arena".
        if (rule.worlds.isEmpty()) return !containsName(rule.except, subworld);
        return containsName(rule.worlds, subworld);
    }

    private static boolean containsName(List<String> names, String name) {
        for (String n : names) {
            // Both sides go through WorldNames.normalize, so names that normalize to the same
            // string count as one world.
            if (WorldNames.normalize(n).equals(WorldNames.normalize(name))) return true;
        }
        return false;
    }

    private static void removeName(List<String> names, String name) {
        // Removes every entry that normalizes to the same name, not just the first one.
        names.removeIf(n -> WorldNames.normalize(n).equals(WorldNames.normalize(name)));
    }

    /**
     * Вкладка «Моды» отдельного мира: отключить целый мод именно здесь.
     * Под капотом — обычное правило для мода; «Тонко» открывает его настройку.
     */
    static void mods(Ui ui, EntityPlayerMP player, String world, String title) {
        ui.note(1, "Отключённый мод: его предметы не переносятся в " + title + " (ждут в буфере /stash), "
                + "не ставятся и не крафтятся здесь. «Тонко» — какие именно действия запретить.");
        ui.search("поиск мода");
        List<ModContainer> mods = new ArrayList<>();
        // Only active mods are listed, minus SKIP_MODS, sorted by display name without regard to
        // case.
        for (ModContainer mod : Loader.instance().getActiveModList()) {
            if (!SKIP_MODS.contains(mod.getModId().toLowerCase(Locale.ROOT))) mods.add(mod);
        }
        mods.sort((first, second) -> first.getName().compareToIgnoreCase(second.getName()));
        for (ModContainer mod : mods) {
            String key = ItemRules.modKey(mod.getModId());
            ItemRule rule = ItemRules.exact(key);
            // The on/off state is worked out again for each row from the current rule, so
            // redrawing after toggleMod shows the new state.
            boolean off = disabledIn(rule, world);
            Ui.Row row = ui.row(
                            off ? new ItemStack(Blocks.field_180401_cv) : new ItemStack(Items.field_151122_aG),
                            (off ? "&c" : "&f") + mod.getName())
                    .line("&8" + mod.getModId()
                            + (rule != null ? " · правило: " + UiUtil.plain(rule.describeWorlds()) : ""))
                    .chip(off ? "отключён" : "работает", off ? 3 : 2);
            row.button(off ? "Включить" : "Отключить", off ? 2 : 3, () -> toggleMod(world, key));
            row.button("Тонко", 0, () -> {
                // When no rule exists yet, create makes one limited to this world with every
                // action denied before the rule screen opens. This means opening "Fine" on a
                // working mod switches it off here.
                if (ItemRules.exact(key) == null) create(world, key);
                new RuleScreen(player, key, ItemStack.field_190927_a).open();
            }).tip("Настроить правило мода: действия и миры");
        }
    }

    /**
     * Flips the mod for this world by editing the rule in the smallest way. If the rule is global
     * and the mod is off, the world is added to except. If the rule lists worlds, the world is
     * removed, and the rule is deleted once the list is empty. If there is no rule, one is
     * created. Otherwise the world is taken out of except or added to worlds.
     */
    private static void toggleMod(String world, String key) {
        ItemRule rule = ItemRules.exact(key);
        if (disabledIn(rule, world)) {
            // A global rule stays in force for other worlds. Only this world is exempted.
            if (rule.worlds.isEmpty()) rule.except.add(world);
            else {
                removeName(rule.worlds, world);
                if (rule.worlds.isEmpty()) {
                    // ItemRules.remove is the last step here and returns early, so the changed
                    // call below is not reached.
                    ItemRules.remove(key);
                    return;
                }
            }
        } else if (rule == null) {
            // create makes its own ItemRules.changed call, so this branch returns at once.
            create(world, key);
            return;
        } else if (rule.worlds.isEmpty()) {
            // If the rule already denies something, removing the world from except is enough to
            // switch the mod off here.
            removeName(rule.except, world);
            // A rule can exist with no denied action and then disables nothing, so turning the mod
            // off here limits the rule to this world and denies every action.
            if (!rule.hasAnyDeny()) {
                rule.worlds.add(world);
                allDenied(rule);
            }
        } else {
            rule.worlds.add(world);
            // A world-limited rule with no denied action would still leave the mod working, so
            // every action is denied.
            if (!rule.hasAnyDeny()) allDenied(rule);
        }
        ItemRules.changed();
    }

    /**
     * Overwrites any existing worlds list with just this world and denies all actions. It also
     * sets a note naming the world and marks the rules as changed.
     */
    private static ItemRule create(String world, String key) {
        ItemRule rule = ItemRules.getOrCreate(key);
        allDenied(rule);
        rule.worlds.clear();
        rule.worlds.add(world);
        rule.note = "отключён в мире " + world;
        ItemRules.changed();
        return rule;
    }

    private static void allDenied(ItemRule rule) {
        // Every RestrictAction value is denied, so actions added to the enum later are covered as
        // well.
        for (RestrictAction action : RestrictAction.values()) rule.setDenied(action, true);
    }
}
