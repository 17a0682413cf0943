package com.drararia.warp;

/** Варп: публичный от сервера или частный от игрока (для круга — автоматически всем кругу). */
public class Warp {
    public String name = "";
    public String title = "";
    public String description = "";
    /** Предмет для значка в меню — "мод:предмет". */
    public String icon = "minecraft:ender_pearl";
    public int dim;
    public double x, y, z;
    public float yaw, pitch;
    /** UUID владельца ("" — серверный варп). */
    public String owner = "";
    public String ownerName = "";
    /** Открытый — виден всем (серверный всегда такой). */
    public boolean open = true;
    /** Цена перехода (0 — даром). */
    public long price;
    /** Нужная игроку роль (пусто — любая). */
    public String role = "";
    public long created;
    public int visits;

    /**
     * A null or empty owner means a server warp.
     */
    public boolean server() {
        return owner == null || owner.isEmpty();
    }

    /**
     * Repairs fields left null or empty after JSON loading. The title falls back to the name, and
     * a negative price is clamped to 0.
     */
    public void normalize() {
        if (name == null) name = "";
        if (title == null || title.isEmpty()) title = name;
        if (description == null) description = "";
        if (icon == null || icon.isEmpty()) icon = "minecraft:ender_pearl";
        if (owner == null) owner = "";
        if (ownerName == null) ownerName = "";
        if (role == null) role = "";
        price = Math.max(0, price);
    }
}
