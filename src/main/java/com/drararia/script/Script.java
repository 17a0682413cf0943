package com.drararia.script;

import java.util.ArrayList;
import java.util.List;

/**
 * Сценарий — линейный список шагов, которые мод проигрывает игроку во
 * времени (wait), показывает (title/actionbar/msg), телепортирует и
 * выполняет команды. Шаг — строка вида:
 *
 *   title &6Заголовок |&7подзаголовок
 *   wait 2s
 *   sound minecraft:entity.player.levelup 1 1
 *   msg &aПривет, %player%!
 *   tpworld skyblue_haven
 *   require role админ
 *   run второй_сценарий
 *   cmd say %player% зашёл
 *   stop
 *
 * Остальные команды — в {@link ScriptSteps} (msg/title/actionbar/sound/
 * wait/cmd/pcmd/tp/tpworld/activate/require/run/stop реализованы в
 * ScriptRunner). Подстановка плейсхолдеров — внутри Actions.
 */
public class Script
{
    public String name = "";
    public String description = "";

    /** Сырые строки шагов (см. формат выше). */
    public List<String> steps = new ArrayList<>();

    /**
     * Допустить несколько одновременных запусков одного и того же
     * сценария у одного игрока (по умолчанию — нет).
     */
    public boolean allowParallel;

    /**
     * Fills in fields that a JSON file may have left null, so later code can iterate steps and
     * print the description without null checks; name is not touched here.
     */
    public void normalize()
    {
        if (steps == null) steps = new ArrayList<>();
        if (description == null) description = "";
    }
}
