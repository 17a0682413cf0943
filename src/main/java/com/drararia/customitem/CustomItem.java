package com.drararia.customitem;

import java.util.ArrayList;
import java.util.List;

/** Свой предмет: обычный предмет Minecraft со своим именем, описанием, свечением, уроном, характеристиками и
 *  действием по ПКМ (шаги сценария). Поля публичные, редактируются в CustomItemScreen. Имена/описание
 *  хранятся с {@code '&'}-цветами. */
public class CustomItem {
    /**
     * Key used by CustomItems.get and in the citem step; an empty id matches no step argument.
     */
    public String id = "";
    /** на что похож: ключ предмета Minecraft, напр. {@code minecraft:stick}. */
    public String base = "minecraft:stick";

    /** отображаемое название, с '&'-цветами. */
    public String name = "&bСвой предмет";
    /** строки описания, с '&'-цветами. */
    public List<String> lore = new ArrayList<>();
    public boolean glow = true;
    public boolean unbreakable;

    // -- характеристики в руке ----------
    /** урон "сердечки ×2". */
    public double damage;
    /** скорость атаки (4 = как у руки, 1.6 = как у меча). */
    public double attackSpeed;
    /** скорость бега, в процентах. */
    public double moveSpeed;
    /** дополнительное здоровье в единицах (2 = одно сердце). */
    public double health;

    /** действие по ПКМ с этим предметом в руке: шаги сценария. */
    public List<String> steps = new ArrayList<>();
    /** тратить один предмет за использование. */
    public boolean consume;
    /** пауза (секунды) между использованиями. */
    public int cooldown;
    /** условие использования. Пусто = без условия. */
    public String condition = "";

    /**
     * Default stack size for this item.
     */
    public int maxStack = 64;

    /**
     * Fills lists and the condition that a loaded record may leave null, so callers can call
     * isEmpty() and clear() without null checks; fields that are already set are left as they are.
     */
    public void normalize() {
        if (lore == null) lore = new ArrayList<>();
        if (steps == null) steps = new ArrayList<>();
        if (condition == null) condition = "";
    }
}
