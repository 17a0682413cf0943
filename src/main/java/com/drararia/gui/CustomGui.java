package com.drararia.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Данные окна: размеры, оформление и элементы.
 * normalize() заменяет null пустыми значениями и ограничивает размеры.
 */
public class CustomGui {

    /** Элемент холста. Координаты и размеры — пиксели окна. */
    public static class El {
        public String kind = "text";
        public int x, y, w = 60, h = 14;

        /** Надпись. */
        public String text = "";
        /** Цвет текста/кнопки 0xRRGGBB. */
        public int color = 0xFFFFFF;
        /** Фон (0xRRGGBB), прозрачность — bgAlpha. */
        public int bg = 0x2F5BB0;
        /**
         * Opacity from 0 to 1, clamped in normalize().
         */
        public double bgAlpha = 1;
        /** Цвет рамки, -1 — без рамки. */
        public int border = -1;
        /** Выравнивание текста. */
        public int align = 0;
        public double scale = 1;
        public boolean shadow = true;
        /** Скруглённые углы. */
        public boolean round = true;

        /** Предмет: id предмета. */
        public String item = "minecraft:diamond@0";
        /** Картинка: путь к файлу. */
        public String image = "";

        /** Переменная для значения элемента. */
        public String var = "";
        /** Максимум для полосы. */
        public double max = 100;
        /** Всплывающая подсказка. */
        public String tooltip = "";

        /** Условие показа. Пусто — показывать всегда. */
        public String condition = "";
        /** Действия кнопки. */
        public List<String> steps = new ArrayList<>();
        public String then = "";

        /**
         * -1 is the default before any other value is set.
         */
        public int index = -1;

        public double value;

        /** Заменить null пустыми значениями и ограничить размеры. */
        public void normalize() {
            if (text == null) text = "";
            if (steps == null) steps = new ArrayList<>();
            if (then == null) then = "";
            if (condition == null) condition = "";
            if (tooltip == null) tooltip = "";
            if (var == null) var = "";
            if (image == null) image = "";
            // An empty or null item falls back to the same default as a new element, so an item
            // element always has something to show.
            if (item == null || item.isEmpty()) item = "minecraft:diamond@0";
            // Element size is kept between 1 and 1000 pixels, so zero or negative sizes from
            // loaded data cannot reach drawing.
            w = Math.max(1, Math.min(1000, w));
            h = Math.max(1, Math.min(1000, h));
            // Text scale is held between 0.5 and 4 times.
            scale = Math.max(0.5, Math.min(4, scale));
            bgAlpha = Math.max(0, Math.min(1, bgAlpha));
        }
    }

    public String id = "";
    /** Заголовок окна. */
    public String title = "";
    public int width = 220, height = 140;
    public int bg = 0x171920;
    public double bgAlpha = 0.95;
    public int border = 0x4E8CFF;
    /** Затемнить мир за окном. */
    public boolean dim = true;
    /** Кнопка × в углу. */
    public boolean closeButton = true;
    public String condition = "";
    /** Перерисовывать раз в N тиков (0 — не перерисовывать). */
    public int refresh = 0;
    public List<El> elements = new ArrayList<>();

    public void normalize() {
        if (title == null) title = "";
        if (condition == null) condition = "";
        if (elements == null) elements = new ArrayList<>();
        // Elements are normalized along with the window, so one call to normalize() on the window
        // covers the whole tree.
        for (El e : elements) e.normalize();
        // The window is at least 40×30 so the title and close button still fit; both sides are
        // capped at 1000.
        width = Math.max(40, Math.min(1000, width));
        height = Math.max(30, Math.min(1000, height));
        bgAlpha = Math.max(0, Math.min(1, bgAlpha));
        // Refresh is limited to 0 to 600 ticks; 0 keeps its meaning of "never redraw".
        refresh = Math.max(0, Math.min(600, refresh));
    }
}
