package com.drararia.subworld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Связь с модулем квестов через подставляемый мост. Без моста квесты
 * считаются недоступными.
 */
public final class SubworldQuests {
    private SubworldQuests() {}

    /**
     * Мост, который ставит модуль квестов.
     */
    public interface Bridge {
        /** Главы модуля квестов. */
        List<String[]> chapters();
    }

    @Nullable
    private static Bridge bridge;

    public static void setBridge(@Nullable Bridge b) { bridge = b; }
    public static boolean available()      { return bridge != null; }

    /**
     * Главы из моста; пустой список, если моста нет или он бросил исключение.
     */
    public static List<String[]> chapters() {
        if (bridge == null) return Collections.emptyList();
        // The result is copied so callers get their own list; any Throwable from the bridge is
        // treated the same as no bridge.
        try { return new ArrayList<>(bridge.chapters()); }
        catch (Throwable t) { return Collections.emptyList(); }
    }

    /** Подмир со своими квестами, которому принадлежит глава, или {@code null}. */
    @Nullable
    public static Subworld subworldOfChapter(String chapterId) {
        // The first subworld with ownQuests set that lists the chapter wins; chapters of subworlds
        // without ownQuests are ignored.
        for (Subworld sw : SubworldRegistry.all())
            if (sw.ownQuests && sw.questChapters.contains(chapterId)) return sw;
        return null;
    }
}
