package com.drararia.cutscene;

import java.util.ArrayList;
import java.util.List;

/**
 * Катсцена — полёт камеры по точкам.
 *
 * Каждая точка: время перелёта из предыдущей, удержание на месте,
 * реплика игроку и шаги сценария на остановке. В конце — отдельный
 * список шагов.
 */
public class Cutscene {

    public String id = "";
    public String title = "";
    public int dim;

    /** Порядок = маршрут камеры. */
    public List<Point> points = new ArrayList<Point>();

    /** Гладкий маршрут, иначе рывками. */
    public boolean smooth = true;
    /** Разгон/торможение между точками. */
    public boolean ease = true;
    public boolean hideHud = true;
    /** Киношные полосы сверху и снизу. */
    public boolean bars = true;
    /** Персонаж едет по тем же точкам вместо камеры. */
    public boolean movePlayer;
    /** Сцену можно пропустить. */
    public boolean skippable = true;
    /** Шаги сценария по окончании. */
    public List<String> endSteps = new ArrayList<String>();

    public static class Point {
        public double x, y, z;
        public float yaw, pitch;
        /** Тиков перелёта до этой точки из предыдущей. */
        public int ticks = 60;
        /** Тиков стоять у точки перед движением дальше. */
        public int hold;
        /** Реплика игроку на остановке. */
        public String text = "";
        /** Шаги сценария на остановке. */
        public List<String> steps = new ArrayList<String>();
    }

    public void normalize() {
        if (points == null) points = new ArrayList<Point>();
        for (Point p : points) {
            if (p.steps == null) p.steps = new ArrayList<String>();
            if (p.text == null) p.text = "";
            // Flight time is kept at one tick or more, and hold at zero or more, so arrive() never
            // goes backwards.
            if (p.ticks < 1) p.ticks = 1;
            if (p.hold < 0) p.hold = 0;
        }
        if (endSteps == null) endSteps = new ArrayList<String>();
        if (title == null) title = "";
    }

    /** Тик, на который камера прибудет в точку i (от начала). */
    public int arrive(int i) {
        // Tick 0 is arrival at the first point; the first point's own ticks never count, since
        // there is nothing to fly from.
        int t = 0;
        for (int k = 1; k <= i && k < points.size(); k++)
            t += points.get(k - 1).hold + points.get(k).ticks;
        return t;
    }

    /** Полная длина сцены в тиках. */
    public int length() {
        // Arrival at the last point plus its hold. A single point with hold 20 lasts 20 ticks.
        return points.isEmpty() ? 0 : arrive(points.size() - 1)
                + points.get(points.size() - 1).hold;
    }
}
