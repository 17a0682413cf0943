package com.drararia.minigame;

import com.drararia.extra.ExtraConfig;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Поиск/создание/сброс арены мини-игры на базе сабмира. */
public final class RaceArena {

    /** Префикс владельца инстанса гонки в реестре сабмиров. */
    public static final String OWNER_PREFIX = "race:";

    private RaceArena() {}

    public static boolean isArena(int dim) {
        SubworldDim d = SubworldRegistry.dim(dim);
        // Only instance dims whose owner starts with "race:" count as arenas, so a template world
        // marked minigame is never caught.
        return d != null && d.isInstance() && d.owner != null && d.owner.startsWith(OWNER_PREFIX);
    }

    /** Все включённые арены мини-игры в реестре. */
    public static List<Subworld> arenas() {
        List<Subworld> out = new ArrayList<>();
        for (Subworld sw : SubworldRegistry.all())
            if (sw.minigame && sw.enabled
                    && (ExtraConfig.minigameArena.isEmpty()
                    || ExtraConfig.minigameArena.equalsIgnoreCase(sw.id)))
                out.add(sw);
        return out;
    }

    /** Первая свободная арена под новое лобби. */
    @Nullable
    public static Subworld pick() {
        // Returns null when every arena is busy, so callers must handle having no arena.
        for (Subworld sw : arenas()) if (!SubworldManager.isBusy(sw.id)) return sw;
        return null;
    }

    /** Создаёт инстанс арены под лобби; может вернуть null. */
    @Nullable
    public static SubworldDim create(Lobby lobby, Subworld sw) {
        String owner = OWNER_PREFIX + lobby.id;
        // на всякий случай чистим следы прошлого лобби с тем же id
        for (SubworldDim d : SubworldRegistry.instances(sw.id, owner))
            SubworldManager.deleteDim(d, "");
        return SubworldManager.createInstance(sw, owner, "Гонка #" + lobby.id,
                "Гонка #" + lobby.id, null);
    }

    /** Удаление арены забега. */
    public static void delete(int dim, String message) {
        SubworldDim d = SubworldRegistry.dim(dim);
        if (d != null && isArena(dim)) SubworldManager.deleteDim(d, message);
    }

    /** Удаляет все оставшиеся инстансы гонок. */
    public static int cleanupStale() {
        int n = 0;
        // Iterates a copy because deleteDim removes entries from the registry while this loop
        // runs.
        for (SubworldDim d : new ArrayList<>(SubworldRegistry.dims())) {
            if (d.isInstance() && d.owner != null && d.owner.startsWith(OWNER_PREFIX)) {
                SubworldManager.deleteDim(d, "&eИгра прервана перезапуском сервера.");
                n++;
            }
        }
        return n;
    }
}
