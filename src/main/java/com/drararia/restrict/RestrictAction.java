package com.drararia.restrict;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Действие, которое может быть запрещено правилом. Хуки Forge проверяют
 * правила именно по этому перечислению.
 */
public enum RestrictAction
{
    /** Взять результат крафта (верстак / инвентарь). */
    CRAFT("craft", "Крафт"),
    /** Использовать предмет в руке. */
    USE("use", "Использование"),
    /** Поставить предмет-блок в мир. */
    PLACE("place", "Установка блоком"),
    /** Носить предмет с собой (в любом слоте инвентаря). */
    CARRY("carry", "Перенос (носить с собой)");

    /** Строковый id для JSON. */
    public final String id;
    /** Подпись для UI. */
    public final String title;

    /**
     * id must stay lowercase, because byId lowercases its input before comparing.
     */
    RestrictAction(final String id, final String title)
    {
        this.id = id;
        this.title = title;
    }

    /** Находит действие по id; null — если id неизвестен. */
    @Nullable
    public static RestrictAction byId(@Nullable final String id)
    {
        if (id == null)
        {
            return null;
        }
        // Matching ignores surrounding spaces and case, so " Craft " also yields CRAFT.
        final String s = id.trim().toLowerCase(Locale.ROOT);
        for (final RestrictAction action : values())
        {
            if (action.id.equals(s))
            {
                return action;
            }
        }
        return null;
    }
}
