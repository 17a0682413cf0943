package com.drararia.custommenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Кастомное серверное меню.
 */
public class CustomMenu {

    /** Элемент меню. */
    public static class Element {
        /** Тип элемента. */
        public String kind = "row";
        public String text = "";
        /** Описание элемента. */
        public String desc = "";
        /** ID предмета-иконки. */
        public String icon = "minecraft:paper";
        /** Цвет элемента. */
        public String color = "blue";
        /** Условие элемента. */
        public String condition = "";
        /** Шаги при клике. */
        public List<String> steps = new ArrayList<String>();
        /** Куда перейти после шагов. */
        public String then = "";
        /** Текст подтверждения. */
        public String confirm = "";
    }

    /**
     * Key used to look up and open the menu, for example from /menu, the step "menu <id>" and the
     * stack tag drararia_menu.
     */
    public String id = "";
    public String title = "Меню";
    public String subtitle = "";
    /** Иконка шапки (ID предмета). */
    public String icon = "minecraft:book";
    /** Условие открытия меню целиком. */
    public String condition = "";
    public List<Element> elements = new ArrayList<Element>();

    /** Кнопка этого меню в меню ESC. */
    public boolean escButton;
    /** Надпись на кнопке в ESC. */
    public String escLabel = "";
    /** Период обновления открытого меню. */
    public int refresh;

    /**
     * Replaces nulls that come from JSON with empty values, so callers can use lists and strings
     * without null checks. Element fields other than these, and title and icon, are not touched
     * here.
     */
    public void normalize() {
        if (elements == null) elements = new ArrayList<Element>();
        // Assumes the elements list holds no null entries; a null element would throw here.
        for (Element e : elements) {
            if (e.steps == null) e.steps = new ArrayList<String>();
            if (e.then == null) e.then = "";
            if (e.condition == null) e.condition = "";
            if (e.confirm == null) e.confirm = "";
        }
        if (escLabel == null) escLabel = "";
        if (condition == null) condition = "";
    }
}
