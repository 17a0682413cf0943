package com.drararia.world;

import java.util.ArrayList;
import java.util.List;

/**
 * Дополнительные возможности конкретного мира: убрать голод, оставить полёт, отключить урон,
 * защитить спавн, запретить стройку и выброс предметов, держать эффекты.
 */
public class WorldExtras {

    /** Без голода. */
    public boolean noHunger;

    /** Разрешить полёт. */
    public boolean allowFly;

    /** Не получать урон от падения. */
    public boolean noFallDamage;

    /** Не получать вообще никакого урона. */
    public boolean noDamage;

    /**
     * Радиус защиты спавна в блоках.
     * {@code 0} — защита выключена.
     */
    public int protectRadius;

    /** Строить во всём мире могут только админы. */
    public boolean buildLocked;

    /** Нельзя выбрасывать предметы. */
    public boolean noItemDrop;

    /**
     * Эффекты, которые держим у игрока, пока он в мире.
     */
    public List<String> effects = new ArrayList<>();

    public void normalize() {
        if (effects == null) effects = new ArrayList<>();
        // Clamps the radius to 0..10000: -5 becomes 0 and 20000 becomes 10000. A null effects list
        // becomes empty, so other code can iterate it.
        protectRadius = Math.max(0, Math.min(10_000, protectRadius));
    }

    /** Хоть одна опция включена. */
    public boolean any() {
        // effects is null-checked because fields may be loaded before normalize runs.
        return noHunger || allowFly || noFallDamage || noDamage
                || protectRadius > 0 || buildLocked || noItemDrop
                || (effects != null && !effects.isEmpty());
    }

    /** В карточке мира — короткий список включённого через запятую. */
    public String describe() {
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (noHunger) parts.add("без голода");
        if (allowFly) parts.add("полёт");
        // noDamage includes fall damage, so only the stronger of the two is listed.
        if (noDamage) parts.add("без урона");
        else if (noFallDamage) parts.add("без урона от падения");
        // A world-wide build lock already covers spawn, so the spawn radius is listed only when
        // there is no lock.
        if (buildLocked) parts.add("стройка только админам");
        else if (protectRadius > 0) parts.add("защита спавна " + protectRadius);
        if (noItemDrop) parts.add("нельзя выбрасывать");
        if (effects != null && !effects.isEmpty()) parts.add("эффектов: " + effects.size());
        // An empty string is returned when nothing is enabled.
        return String.join(", ", parts);
    }
}
