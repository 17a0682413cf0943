/*
 * Static lookup tables for NPC mob choices: ALL maps an entity registry name to a Russian label
 * and an icon item name, and PROFESSIONS lists villager professions in the same three-column form.
 * title and icon scan ALL linearly for an exact, case-sensitive match on column 0 and fall back to
 * a default when the type is absent.
 */
package com.drararia.npc;

/** Типы мобов для NPC с подписью и иконкой. */
public final class MobTypes {

    /**
     * Private constructor: the class holds only static data and lookups, so it is never
     * instantiated.
     */
    private MobTypes() {}

    /** {0} = registry name, {1} = русская подпись, {2} = иконка. */
    public static final String[][] ALL = {
            {"minecraft:villager", "Житель", "minecraft:emerald"},
            {"minecraft:armor_stand", "Стойка с бронёй", "minecraft:armor_stand"},
            {"minecraft:zombie", "Зомби", "minecraft:rotten_flesh"},
            {"minecraft:husk", "Кадавр", "minecraft:sand"},
            {"minecraft:skeleton", "Скелет", "minecraft:bone"},
            {"minecraft:wither_skeleton", "Скелет-иссушитель", "minecraft:coal"},
            {"minecraft:zombie_pigman", "Зомби-свиночеловек", "minecraft:gold_nugget"},
            {"minecraft:witch", "Ведьма", "minecraft:glass_bottle"},
            {"minecraft:vindication_illager", "Поборник", "minecraft:iron_axe"},
            {"minecraft:evocation_illager", "Заклинатель", "minecraft:totem_of_undying"},
            {"minecraft:iron_golem", "Железный голем", "minecraft:iron_block"},
            {"minecraft:snowman", "Снеговик", "minecraft:pumpkin"},
            {"minecraft:enderman", "Эндермен", "minecraft:ender_pearl"},
            {"minecraft:blaze", "Ифрит", "minecraft:blaze_rod"},
            {"minecraft:creeper", "Крипер", "minecraft:gunpowder"},
            {"minecraft:spider", "Паук", "minecraft:string"},
            {"minecraft:pig", "Свинья", "minecraft:porkchop"},
            {"minecraft:cow", "Корова", "minecraft:leather"},
            {"minecraft:sheep", "Овца", "minecraft:wool"},
            {"minecraft:chicken", "Курица", "minecraft:feather"},
            {"minecraft:wolf", "Волк", "minecraft:bone"},
            {"minecraft:ocelot", "Оцелот", "minecraft:fish"},
            {"minecraft:parrot", "Попугай", "minecraft:wheat_seeds"},
            {"minecraft:polar_bear", "Белый медведь", "minecraft:snowball"},
            {"minecraft:llama", "Лама", "minecraft:hay_block"},
            {"minecraft:horse", "Лошадь", "minecraft:saddle"},
            {"minecraft:rabbit", "Кролик", "minecraft:rabbit_foot"},
            {"minecraft:bat", "Летучая мышь", "minecraft:coal"},
            {"minecraft:slime", "Слизень", "minecraft:slime_ball"},
            {"minecraft:vex", "Вредина", "minecraft:iron_sword"},
    };

    /** Профессии жителей: {0} = id, {1} = подпись, {2} = иконка. */
    public static final String[][] PROFESSIONS = {
            {"0", "Фермер", "minecraft:wheat"},
            {"1", "Библиотекарь", "minecraft:book"},
            {"2", "Священник", "minecraft:ender_eye"},
            {"3", "Кузнец", "minecraft:iron_ingot"},
            {"4", "Мясник", "minecraft:cooked_beef"},
            {"5", "Нитвит (зелёный)", "minecraft:slime_ball"},
    };

    /**
     * Returns the label of the first row whose registry name equals type; an unknown name such as
     * "minecraft:cow2" is returned as is, so it can still be displayed.
     */
    public static String title(String type) {
        for (String[] t : ALL)
            if (t[0].equals(type)) return t[1];
        return type;
    }

    /**
     * Same scan as title but returns column 2; icons may repeat (bone and coal appear twice),
     * which does not matter since lookup goes by column 0.
     */
    public static String icon(String type) {
        for (String[] t : ALL)
            if (t[0].equals(type)) return t[2];
        // Unlisted types, including null, get the generic spawn egg icon.
        return "minecraft:spawn_egg";
    }
}
