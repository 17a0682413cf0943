package com.drararia.region;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.math.BlockPos;

public class Region {
    public String name = "";
    public int dim;
    public int minX, minY, minZ, maxX, maxY, maxZ;

    public String message = "";
    public String title = "";
    public String sound = "";
    public List<String> commands = new ArrayList<>();
    /** Скрипт при срабатывании. Пустой — ничего не делать. */
    public String script = "";
    public boolean activation = true;

    /** {@code spawn} — на спавн {@link #target}; {@code portal} — к порталу {@link #targetPortal};
     * {@code point} — в точку {@link #tx} {@link #ty} {@link #tz}; {@code last} — туда, где игрок был. */
    public String target = "";
    public String targetMode = "spawn";
    public double tx, ty, tz;
    public float tyaw, tpitch;
    /** Имя портала для {@code targetMode = "portal"}; пустое — портал не выбран. */
    public String targetPortal = "";

    public boolean exitSet;
    public double ex, ey, ez;
    public float eyaw, epitch;

    /** {@code enter} — при каждом входе; {@code once} — один раз на игрока; {@code cooldown} —
     * не чаще {@link #cooldownSeconds}. */
    public String mode = "enter";
    public int cooldownSeconds = 30;

    public List<String> roles = new ArrayList<>();
    public String age = "";
    public String denyMessage = "";

    public boolean enabled = true;
    /** {@link #TRIGGER} или {@link #PORTAL}. */
    public String kind = TRIGGER;
    /** Только для порталов: {@link #STYLE_NORMAL}, {@link #STYLE_BLACKHOLE} или {@link #STYLE_MONOLITH}. */
    public String style = STYLE_NORMAL;

    /** Свои настройки эффекта <em>только этого портала</em>, ключ — параметр {@link HoleParams}.
     * Пустая карта и null значат одно и то же. */
    @Nullable
    public Map<String, Double> fx;

    public String creator = "";
    public long created;

    public static final String TRIGGER = "trigger";
    public static final String PORTAL = "portal";

    public static final String STYLE_NORMAL = "normal";
    public static final String STYLE_BLACKHOLE = "blackhole";
    public static final String STYLE_MONOLITH = "monolith";

    /** Приводит значения к допустимым. */
    public void normalize() {
        // Null fields usually come from loaded data; each one gets a usable default so later code
        // can use it without null checks.
        if (commands == null) commands = new ArrayList<>();
        if (roles == null) roles = new ArrayList<>();
        if (message == null) message = "";
        if (title == null) title = "";
        if (sound == null) sound = "";
        if (script == null) script = "";
        if (target == null) target = "";
        if (targetMode == null || targetMode.isEmpty()) targetMode = "spawn";
        if (targetPortal == null) targetPortal = "";
        if (mode == null || mode.isEmpty()) mode = "enter";
        if (age == null) age = "";
        if (denyMessage == null) denyMessage = "";
        // An unknown kind becomes TRIGGER, so a bad value turns off portal behaviour instead of
        // failing.
        if (kind == null || (!kind.equals(PORTAL) && !kind.equals(TRIGGER))) kind = TRIGGER;
        // Неизвестный вид — обычный портал.
        if (style == null || (!STYLE_BLACKHOLE.equals(style) && !STYLE_MONOLITH.equals(style))) {
            style = STYLE_NORMAL;
        }
        // A negative cooldown is clamped to 0.
        cooldownSeconds = Math.max(0, cooldownSeconds);
        // Swaps reversed corners so min is never greater than max on any axis; contains() and the
        // size methods rely on this.
        int x0 = Math.min(minX, maxX), y0 = Math.min(minY, maxY), z0 = Math.min(minZ, maxZ);
        int x1 = Math.max(minX, maxX), y1 = Math.max(minY, maxY), z1 = Math.max(minZ, maxZ);
        minX = x0; minY = y0; minZ = z0; maxX = x1; maxY = y1; maxZ = z1;
    }

    public boolean isPortal() {
        return PORTAL.equals(kind);
    }

    /** Портал-чёрная дыра. */
    public boolean isBlackHole() {
        return isPortal() && STYLE_BLACKHOLE.equals(style);
    }

    /** Портал-монолит. */
    public boolean isMonolith() {
        return isPortal() && STYLE_MONOLITH.equals(style);
    }

    /** Портал с особым видом. */
    public boolean isSpecial() {
        return isBlackHole() || isMonolith();
    }

    /** Ось, по которой зона толщиной в один блок: 0/1/2, -1 — если такой нет. */
    public int planeAxis() {
        return planeAxis(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
    }

    /** То же по заданным размерам. */
    public static int planeAxis(int sx, int sy, int sz) {
        // Axis order matters. A 1×1×N column counts as axis 1 only when Y is also 1. For example,
        // sizes (1,3,1) fall through to the last check and return 0, while (1,1,1) returns 1.
        if (sx == 1 && sz != 1) return 0;
        if (sz == 1 && sx != 1) return 2;
        if (sy == 1) return 1;
        if (sx == 1) return 0;
        return -1;
    }

    /** Полуразмеры зоны в её плоскости. */
    public double[] planeHalf() {
        int axis = planeAxis();
        double sx = (maxX - minX + 1) / 2.0, sy = (maxY - minY + 1) / 2.0, sz = (maxZ - minZ + 1) / 2.0;
        if (axis == 0) return new double[]{sz, sy};
        if (axis == 1) return new double[]{sx, sz};
        // With no flat axis (-1), the X/Y halves are returned, the same as for axis 2.
        return new double[]{sx, sy};
    }

    /** Центр куба зоны. */
    public double centerX() {
        // The +1 counts the max block as included; for example, minX=0 and maxX=3 give a centre of
        // 2.0.
        return (minX + maxX + 1) / 2.0;
    }

    public double centerY() {
        return (minY + maxY + 1) / 2.0;
    }

    public double centerZ() {
        return (minZ + maxZ + 1) / 2.0;
    }

    /** Половина большей стороны зоны, не меньше 1. */
    public double holeRadius() {
        int s = Math.max(maxX - minX + 1, Math.max(maxY - minY + 1, maxZ - minZ + 1));
        // A single block (s=1) would give 0.5, so the result is raised to 1.
        return Math.max(1, s / 2.0);
    }

    public void setArea(int dim, BlockPos a, BlockPos b) {
        this.dim = dim;
        minX = Math.min(a.func_177958_n(), b.func_177958_n());
        minY = Math.min(a.func_177956_o(), b.func_177956_o());
        minZ = Math.min(a.func_177952_p(), b.func_177952_p());
        maxX = Math.max(a.func_177958_n(), b.func_177958_n());
        maxY = Math.max(a.func_177956_o(), b.func_177956_o());
        maxZ = Math.max(a.func_177952_p(), b.func_177952_p());
    }

    /** Блоки от min до max включительно. */
    public boolean contains(double x, double y, double z) {
        // The upper bound is exclusive at max+1, so any position inside the last block still
        // counts.
        return x >= minX && x < maxX + 1
                && y >= minY && y < maxY + 1
                && z >= minZ && z < maxZ + 1;
    }

    /** В зоне ноги или голова игрока. */
    public boolean containsPlayer(double x, double y, double z) {
        // The head is checked one block above the feet, so a zone one block tall at head height
        // still catches the player.
        return contains(x, y, z) || contains(x, y + 1, z);
    }

    public BlockPos min() {
        return new BlockPos(minX, minY, minZ);
    }

    public BlockPos max() {
        return new BlockPos(maxX, maxY, maxZ);
    }

    /** Середина зоны по X и Z на нижнем уровне. */
    public BlockPos center() {
        // Integer division truncates toward zero, so for negative coordinates this can be half a
        // block off from centerX().
        return new BlockPos((minX + maxX) / 2, minY, (minZ + maxZ) / 2);
    }

    public String describeArea() {
        return minX + " " + minY + " " + minZ + " → " + maxX + " " + maxY + " " + maxZ
                + " (" + (maxX - minX + 1) + "×" + (maxY - minY + 1) + "×" + (maxZ - minZ + 1) + ")";
    }

    /** Куда ведёт зона. */
    public String targetTitle() {
        // Portal mode is checked before the empty target check, because it uses targetPortal
        // instead of target.
        if ("portal".equals(targetMode)) {
            return targetPortal.isEmpty()
                    ? "к порталу (не выбран)"
                    : "к порталу «" + targetPortal + "»";
        }
        if (target.isEmpty()) return "не настроен";
        String where;
        if ("point".equals(targetMode)) {
            where = " в точку " + (int) tx + " " + (int) ty + " " + (int) tz;
        } else if ("last".equals(targetMode)) {
            where = ", где игрок был";
        } else {
            where = ", на спавн";
        }
        return target + where;
    }

    /** Когда срабатывает зона. */
    public String modeTitle() {
        if ("once".equals(mode)) return "один раз на игрока";
        if ("cooldown".equals(mode)) return "не чаще раза в " + cooldownSeconds + " с";
        return "при каждом входе";
    }
}
