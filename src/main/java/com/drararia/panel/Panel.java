package com.drararia.panel;

import java.util.ArrayList;
import java.util.List;

/**
 * Позиционная панель с текстом — «экран с инфой» в мире.
 */
public class Panel {

    public static class Element {
        /** "title" | "text" | "button" | "bar" */
        public String kind = "text";
        public String text = "";
        /** Цвет текста RGB. */
        public int color = 0xFFFFFF;
        /** Цвет фона элемента. */
        public int bg = 0x3A6FD8;
        /** Условие показа — элемент виден только если выполнено. */
        public String condition = "";
        /** Только для kind=button: шаги по клику. */
        public List<String> steps = new ArrayList<String>();
        /** Только для kind=bar: переменная прогресса/уровня. */
        public String var = "";
        /** Только для kind=bar: значение var, при котором полоса полная (т.е. max). */
        public double max = 100;
    }

    public String id = "";
    public int dim;
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
    /** Ширина/высота в блоках. */
    public double width = 3.0;
    public double height = 2.0;
    /** Множитель размера текста. */
    public double textScale = 1.0;
    /** Цвет и непрозрачность фона (0xRRGGBB). */
    public int bg = 0x10141C;
    public double bgAlpha = 0.85;
    /** Цвет рамки (0xRRGGBB). */
    public int border = 0x4E8CFF;
    /** true — всегда повёрнута к игроку, false — фиксированная. */
    public boolean billboard = false;
    /** Радиус видимости, блоков. */
    public double viewDistance = 48;
    /** Условие показа панели целиком. */
    public String condition = "";
    /**
     * Order matters: the element index sent to the client and accepted by click is the position in
     * this list.
     */
    public List<Element> elements = new ArrayList<Element>();

    /**
     * Replaces nulls that Gson leaves for fields missing or null in JSON, so send, click and tick
     * can call trim, isEmpty and iterate without null checks. Element text, kind and panel id are
     * not normalized here.
     */
    public void normalize() {
        if (elements == null) elements = new ArrayList<Element>();
        for (Element e : elements) {
            if (e.steps == null) e.steps = new ArrayList<String>();
            if (e.condition == null) e.condition = "";
            if (e.var == null) e.var = "";
        }
        if (condition == null) condition = "";
    }
}
