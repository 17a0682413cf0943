/*
 * Mutable state of one minigame room: host-chosen settings, the member list with each member's
 * votes, stake and race progress, and the data of the current run. Only the id is fixed; callers
 * change the public fields directly. The helper methods derive values from the members, such as
 * the difficulty and time limit a race uses. lastActivity is refreshed by touch().
 */
package com.drararia.minigame;

import com.drararia.extra.ExtraConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/** Состояние лобби. */
public class Lobby {

    public final int id;

    public enum Mode {
        NORMAL("Обычный"),
        TIMED("На время");
        public final String title;
        Mode(String title) { this.title = title; }
    }

    public enum State { WAITING, RUNNING, FINISHED }

    /** Участник лобби. */
    public static class Member {
        public UUID id;
        public String name = "";
        public boolean ready;
        public long stake;
        /**
         * Defaults to 3, the middle of the 1..5 range that effectiveDifficulty clamps to.
         */
        public int diffVote = 3;
        /**
         * 0 means no vote; effectiveMinutes counts such members as the auto value.
         */
        public int timeVote;
        /** Сколько ушло на ставку. */
        public long paid;

        // ── Прогресс в гонке ──
        public int step;
        public long lastStepAt;
        /**
         * A value above zero marks the member as finished; see finished().
         */
        public long finishedAt;
        public boolean gaveUp;
        /** Место в итоге, 0 — ещё не финишировал. */
        public int place;
        public long won;

        public boolean finished() { return finishedAt > 0; }
    }

    // ── Настройки комнаты ──
    public String name = "";
    public UUID host;
    public String password = "";
    public Mode mode = Mode.NORMAL;
    /** true — минуты выбирают игроки голосованием. */
    public boolean timeVote;
    /** 0 — сложность по голосам, иначе фиксирована хостом. */
    public int difficulty;
    public boolean useQuests = true;
    public long minStake = ExtraConfig.stakeMin;
    public long maxStake = ExtraConfig.stakeMax;
    /**
     * Never above 10, even if the config allows more players.
     */
    public int maxPlayers = Math.min(10, ExtraConfig.minigameMaxPlayers);

    // ── Состав и состояние ──
    public final List<Member> members = new ArrayList<>();
    public State state = State.WAITING;
    public long created = System.currentTimeMillis();
    public long lastActivity = created;

    // ── Данные забега ──
    @Nullable
    public RaceTask task;
    public int taskDifficulty;
    public long startAt;
    public long endAt;
    /** Лимит времени, мин (0 — без лимита). */
    public int minutes;
    public int arenaDim;
    public String arenaSubworld = "";
    /** Банк. */
    public long pot;
    public long finishedAt;
    /** Когда инстанс забега удалить. */
    public long cleanupAt;

    public Lobby(int id) { this.id = id; }

    /**
     * A null or empty password means the room is open.
     */
    public boolean hasPassword() { return password != null && !password.isEmpty(); }

    @Nullable
    public Member member(UUID id) {
        // Linear search by UUID; every member must have a non-null id.
        for (Member m : members) if (m.id.equals(id)) return m;
        return null;
    }

    public boolean isHost(UUID id) { return host != null && host.equals(id); }

    /**
     * Uses >=, so lowering maxPlayers below the current count still reports full.
     */
    public boolean full() { return members.size() >= maxPlayers; }

    public boolean allReady() {
        // The host never has to be ready, so a room with only the host, or with no members, counts
        // as all ready.
        for (Member m : members)
            if (!isHost(m.id) && !m.ready) return false;
        return true;
    }

    /** Сложность забега: фикс хоста либо среднее голосов. */
    public int effectiveDifficulty() {
        // A host-fixed value is clamped to 1..5; with no members and no fixed value the result is
        // 3.
        if (difficulty > 0 || members.isEmpty())
            return Math.max(1, Math.min(5, difficulty > 0 ? difficulty : 3));
        double sum = 0;
        for (Member m : members) sum += m.diffVote;
        // The mean is rounded to the nearest integer. Votes 2, 3, 5 give 3.33 and then 3; votes 4,
        // 5 give 4.5 and round to 5.
        return (int) Math.max(1, Math.min(5, Math.round(sum / members.size())));
    }

    /** Минуты для «на время»: медиана голосов либо авто. */
    public int effectiveMinutes(int autoMinutes) {
        // Only TIMED rooms get a limit; 0 elsewhere means no limit.
        if (mode != Mode.TIMED) return 0;
        if (!timeVote || members.isEmpty()) return autoMinutes;
        List<Integer> votes = new ArrayList<>();
        for (Member m : members)
            votes.add(m.timeVote > 0 ? m.timeVote : autoMinutes);
        Collections.sort(votes);
        // For an even count this takes the upper median. Votes 10, 20, 30, 40 pick index 2, which
        // is 30.
        return votes.get(votes.size() / 2);
    }

    /** Сбрасывает готовность всех, кроме хоста. */
    public void unready() {
        // The host keeps its ready flag, which allReady ignores anyway.
        for (Member m : members) if (!isHost(m.id)) m.ready = false;
    }

    /** Подогнать уже внесённые ставки под новые лимиты. */
    public void clampStakes() {
        // With limits 100..500, a stake of 50 becomes 100 and a stake of 900 becomes 500.
        for (Member m : members)
            m.stake = Math.max(minStake, Math.min(maxStake, m.stake));
    }

    public void touch() { lastActivity = System.currentTimeMillis(); }
}
