package com.drararia.world;

/**
 * Обработчик событий мира, который {@code DraraRia.init} ставит на шину.
 *
 * <p>Сейчас пустой: загрузку миров и границы ведёт {@code SubworldEvents}, правила миров —
 * {@link WorldRulesEvents}, сохранение — {@code ExtraEvents} и {@code RestrictionEvents}.
 */
public class WorldEvents {
}
