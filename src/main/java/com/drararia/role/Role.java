package com.drararia.role;

import java.util.ArrayList;
import java.util.List;

/** Роль: набор команд и прав игрока. */
public class Role {

    /** Внутренний id. */
    public String id = "";
    /** Название, видное в интерфейсе и чате. */
    public String name = "";
    /**
     * Colour code placed before the name in title().
     */
    public String color = "&f";
    /** Префикс перед ником. */
    public String prefix = "";
    /**
     * priority and worlds are not read in this class.
     */
    public int priority;

    /** Команды, доступные этой роли (после normalize — без слеша, в нижнем регистре). */
    public List<String> commands = new ArrayList<String>();

    /** Права строкой. */
    public List<String> permissions = new ArrayList<String>();

    /** Разрешает телепорт по точкам Xaero's Minimap. */
    public boolean xaeroTp;

    public List<String> worlds = new ArrayList<String>();

    /** Множитель наград. 1 — без изменений. */
    public double rewardMultiplier = 1.0D;

    /** Короткое пояснение, видное в интерфейсе. */
    public String description = "";

    public Role() {
    }

    public Role(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String title() {
        // An empty or null name falls back to id, always behind the colour code.
        return color + (name == null || name.isEmpty() ? id : name);
    }

    /** Приводим поля в порядок: заполняем пустые, у команд убираем дубли и слеши в начале. */
    public void normalize() {
        if (commands == null) commands = new ArrayList<String>();
        if (permissions == null) permissions = new ArrayList<String>();
        if (worlds == null) worlds = new ArrayList<String>();
        if (name == null) name = id;
        if (color == null) color = "&f";
        if (prefix == null) prefix = "";
        if (description == null) description = "";
        // NaN and negative multipliers reset to 1; zero is kept and passes as valid.
        if (Double.isNaN(rewardMultiplier) || rewardMultiplier < 0D) rewardMultiplier = 1.0D;

        List<String> clean = new ArrayList<String>();
        for (String c : commands) {
            // Example: " //Home " becomes "home"; null or blank entries are dropped, and
            // duplicates are compared after this cleanup.
            String v = c == null ? "" : c.trim().toLowerCase();
            while (v.startsWith("/")) v = v.substring(1);
            if (!v.isEmpty() && !clean.contains(v)) clean.add(v);
        }
        commands = clean;
    }
}
