package com.drararia.dev;

import java.util.ArrayList;
import java.util.List;

/**
 * DEV-зона: коробка в мире с шагами сценария на вход, выход и пребывание.
 * Двух видов:
 *  - {@code GLOBAL} — срабатывает во всех копиях мира;
 *  - {@code LOCAL} — только в привязанной dim.
 */
public class DevZone {

    public static final String GLOBAL = "global";   // срабатывает в любом мире
    public static final String LOCAL = "local";     // только в своей dim

    public String name = "";
    public String scope = GLOBAL;
    public int dim;
    public int minX, minY, minZ, maxX, maxY, maxZ;  // включительно (block-min/max угла)
    public boolean enabled = true;
    public List<String> onEnter = new ArrayList<>();
    public List<String> onLeave = new ArrayList<>();
    public List<String> onStay = new ArrayList<>();
    public int stayTicks = 20;
    /** Роли, которым ограничена зона (id). */
    public List<String> roles = new ArrayList<>();
    /** Описание зоны. */
    public String description = "";

    /**
     * Any scope other than "local", including an unknown string, counts as global.
     */
    public boolean global() { return !LOCAL.equals(scope); }

    public boolean contains(double x, double y, double z) {
        // Bounds are inclusive block coordinates, so the upper limit is max plus one: a zone with
        // minX 3 and maxX 5 covers x from 3.0 up to but not including 6.0.
        return x >= minX && x < maxX + 1 && y >= minY && y < maxY + 1 && z >= minZ && z < maxZ + 1;
    }

    /**
     * Repairs a zone loaded with missing fields, swaps corners given in either order so min is
     * never above max, and keeps stayTicks at least 5.
     */
    public void normalize() {
        if (onEnter == null) onEnter = new ArrayList<>();
        if (onLeave == null) onLeave = new ArrayList<>();
        if (onStay == null) onStay = new ArrayList<>();
        if (roles == null) roles = new ArrayList<>();
        if (description == null) description = "";
        if (scope == null) scope = GLOBAL;
        int x = Math.min(minX, maxX), y = Math.min(minY, maxY), z = Math.min(minZ, maxZ);
        maxX = Math.max(minX, maxX); maxY = Math.max(minY, maxY); maxZ = Math.max(minZ, maxZ);
        minX = x; minY = y; minZ = z;
        // A stayTicks of 0 or 2 becomes 5, giving a floor on how often stay steps run.
        stayTicks = Math.max(5, stayTicks);
    }
}
