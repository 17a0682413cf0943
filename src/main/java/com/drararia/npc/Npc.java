package com.drararia.npc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** NPC: моб с именем, экипировкой, маршрутом и веткой диалога. */
public class Npc {

    /**
     * One reply button in a dialog node; defaults give a plain "goodbye" that closes the screen.
     */
    public static class Option {
        public String label = "Пока!";
        /** id узла ветки; пусто = закрыть экран. */
        public String next = "";
        /** Условие показа варианта; пусто = всегда. */
        public String condition = "";
        /** Шаги DSL, выполняемые при выборе. */
        public List<String> steps = new ArrayList<>();
    }

    public static class Node {
        public String id = "start";
        /** Реплика NPC; \n переводит строку. */
        public String text = "";
        public List<Option> options = new ArrayList<>();
    }

    public String id = "";
    public String name = "&eЖитель";
    public String type = "minecraft:villager";
    /** Профессия для жителей (id из MobTypes.PROFESSIONS). */
    public int profession = 0;
    public int dim;
    public double x, y, z;
    public float yaw;
    public boolean lookAtPlayers = true;
    public boolean nameVisible = true;
    public boolean glowing = false;
    public boolean baby = false;

    /** Экипировка: ключ = слот, значение = предмет. */
    public Map<String, String> equipment = new LinkedHashMap<>();

    /** Что делать при клике: "dialog" — ветка диалога; "steps" — только DSL-шаги;
     *  "both" — шаги, а затем ветка диалога. Шаги (DSL) выполняются через ScriptRunner. */
    public String onClick = "dialog";
    public List<String> clickSteps = new ArrayList<>();

    /** Узлы диалога; первый — стартовый. */
    public List<Node> dialog = new ArrayList<>();

    /** Маршрут NPC; пусто = без маршрута. */
    public String path = "";
    public double speed = 1.5;
    public boolean loop = true;
    /** Анти-спам кликов, секунды. */
    public int cooldown = 1;

    /**
     * Call after loading: replaces nulls left by missing fields, and guarantees at least one node
     * with one closing option, so dialog.get(0) is safe afterwards.
     */
    public void normalize() {
        if (equipment == null) equipment = new LinkedHashMap<>();
        if (clickSteps == null) clickSteps = new ArrayList<>();
        if (dialog == null) dialog = new ArrayList<>();
        if (dialog.isEmpty()) {
            Node n = new Node();
            n.text = "Привет, %player%! Чем могу помочь?";
            Option o = new Option();
            o.label = "Пока!";
            n.options.add(o);
            dialog.add(n);
        }
        for (Node n : dialog) {
            if (n.options == null) n.options = new ArrayList<>();
            for (Option o : n.options) {
                if (o.steps == null) o.steps = new ArrayList<>();
                if (o.next == null) o.next = "";
                if (o.condition == null) o.condition = "";
            }
        }
        if (path == null) path = "";
        if (onClick == null) onClick = "dialog";
    }

    /**
     * An unknown id falls back to the first node; null is returned only when the dialog list is
     * empty.
     */
    public Node node(String nodeId) {
        for (Node n : dialog) if (n.id.equals(nodeId)) return n;
        return dialog.isEmpty() ? null : dialog.get(0);
    }
}
