package com.drararia.npc;

import java.util.ArrayList;
import java.util.List;

/** Голограмма: многострочная надпись в мире. */
public class Hologram {

    public String id = "";
    public int dim;
    public double x, y, z;

    /** Строки голограммы. */
    public List<String> lines = new ArrayList<>();
    /** Расстояние между строками, блоков. */
    public double spacing = 0.27;

    /**
     * Call after loading: null lines become an empty list, and an empty list gets one placeholder
     * line so the hologram is never blank.
     */
    public void normalize() {
        if (lines == null) lines = new ArrayList<>();
        if (lines.isEmpty()) lines.add("&6Голограмма");
    }
}
