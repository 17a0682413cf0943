package com.drararia.games;

import com.drararia.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Вид игры — фабрика матчей + параметры по умолчанию.
 * Пресет — сохранённая комбинация параметров вида.
 */
public abstract class GameKind {

    public final String id;
    public final String title;
    public final String description;
    public final String icon;
    /** true — игра идёт на арене. */
    public final boolean arena;

    /** Параметр пресета: целое число с границами или флаг. */
    public static final class Param {
        public final String key;
        public final String title;
        public final String desc;
        public final int def;
        public final int min;
        public final int max;
        /**
         * Flags are stored as integers 0 or 1 with min 0 and max 1, so presets keep one map of
         * ints for both kinds.
         */
        public final boolean bool;

        public Param(String key, String title, String desc, int def, int min, int max, boolean bool) {
            this.key = key;
            this.title = title;
            this.desc = desc;
            this.def = def;
            this.min = min;
            this.max = max;
            this.bool = bool;
        }
    }

    public final List<Param> params = new ArrayList<>();

    protected GameKind(String id, String title, String description, String icon, boolean arena) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.arena = arena;
    }

    /**
     * Returns this so a subclass can chain param and flag calls when declaring its parameters.
     */
    protected final GameKind param(String key, String title, String desc, int def, int min, int max) {
        params.add(new Param(key, title, desc, def, min, max, false));
        return this;
    }

    protected final GameKind flag(String key, String title, String desc, boolean def) {
        params.add(new Param(key, title, desc, def ? 1 : 0, 0, 1, true));
        return this;
    }

    /** Встроенный пресет с параметрами по умолчанию. */
    public GamePreset defaults() {
        GamePreset p = new GamePreset();
        p.id = id;
        p.kind = id;
        p.title = title;
        p.description = description;
        p.icon = icon;
        p.builtin = true;
        for (Param prm : params) {
            p.params.put(prm.key, prm.def);
        }
        return p;
    }

    /** Создать матч для сессии. */
    public abstract Game create(GameManager.Session session);

    /**
     * Расширенный редактор пресета.
     * По умолчанию пусто — у многих видов достаточно общих числовых параметров.
     */
    public void editor(Ui ui, GamePreset p, EntityPlayerMP viewer) {
    }
}
