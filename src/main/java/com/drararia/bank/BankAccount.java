/*
 * Holds one account's state: balances per currency, members with their rights, and an operation
 * log kept newest first and trimmed to 60 entries. level() maps the owner or a member's right
 * string to a number from 0 to 4 through levelOf(), so callers compare rights numerically. add()
 * and log() are package-private and do no checks of their own.
 */
package com.drararia.bank;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Счёт в банке. Балансы хранятся по валютам.
 */
public class BankAccount {

    /** Уровни доступа по возрастанию. Владелец всегда сверху. */
    public static final String VIEW = "view";
    public static final String DEPOSIT = "deposit";
    public static final String WITHDRAW = "withdraw";
    public static final String MANAGE = "manage";

    /** Запись в журнале операций. */
    public static final class Op {
        public long time;
        public String who = "";
        public String kind = "";
        public String currency = Currency.MAIN;
        public long amount;
        public String note = "";
    }

    public String code = "";

    /**
     * Defaults to "server", which normalize() also restores when this is null or empty.
     */
    public String bank = "server";
    /** Имя счёта. Пустое заменяется кодом. */
    public String name = "";
    public String owner = "";
    public String ownerName = "";
    public boolean shared;

    /** UUID участника → уровень (VIEW/DEPOSIT/WITHDRAW/MANAGE). */
    public Map<String, String> members = new LinkedHashMap<>();
    /** UUID → имя участника. */
    public Map<String, String> memberNames = new LinkedHashMap<>();

    /** id валюты → сумма. */
    public Map<String, Long> balances = new LinkedHashMap<>();
    public List<Op> history = new ArrayList<>();

    public long created;
    public long interestDay;
    public long interestTotal;
    public boolean frozen;

    /**
     * Replaces null fields so later code needs no null checks. An empty name takes the account
     * code, and an empty bank becomes "server".
     */
    public void normalize() {
        if (code == null) code = "";
        if (bank == null || bank.isEmpty()) bank = "server";
        if (name == null || name.isEmpty()) name = code;
        if (owner == null) owner = "";
        if (ownerName == null) ownerName = "";
        if (members == null) members = new LinkedHashMap<>();
        if (memberNames == null) memberNames = new LinkedHashMap<>();
        if (balances == null) balances = new LinkedHashMap<>();
        if (history == null) history = new ArrayList<>();
    }

    public long balance(String currency) {
        // A missing key means zero, which matches add() removing any currency that reaches zero.
        Long v = balances.get(currency);
        return v == null ? 0L : v;
    }

    /** Без проверок на остаток. Нулевой баланс удаляется из карты. */
    void add(String currency, long delta) {
        // Neither sign nor overflow is checked; a delta of -50 on a balance of 30 stores -20.
        long now = balance(currency) + delta;
        if (now == 0L) balances.remove(currency);
        else balances.put(currency, now);
    }

    // ---- доступ ----

    /** Уровень доступа игрока к счёту. Выше - больше прав. */
    public int level(String uuid) {
        // A null uuid has no access. The owner gets 4, the same as MANAGE, so numeric comparisons
        // treat the owner like a manager.
        if (uuid == null) return 0;
        if (uuid.equals(owner)) return 4;
        String r = members.get(uuid);
        return levelOf(r);
    }

    public static int levelOf(String right) {
        // Unknown or null rights map to 0, the same as no access.
        if (right == null) return 0;
        switch (right) {
            case MANAGE: return 4;
            case WITHDRAW: return 3;
            case DEPOSIT: return 2;
            case VIEW: return 1;
            default: return 0;
        }
    }

    public static String rightTitle(String right) {
        // A null right is switched as "", because a switch on a null String throws
        // NullPointerException.
        switch (right == null ? "" : right) {
            case MANAGE: return "управляет";
            case WITHDRAW: return "снимает и кладёт";
            case DEPOSIT: return "только кладёт";
            case VIEW: return "только смотрит";
            default: return "нет доступа";
        }
    }

    // ---- журнал ----

    void log(String who, String kind, String currency, long amount, String note) {
        Op op = new Op();
        op.time = System.currentTimeMillis();
        op.who = who == null ? "" : who;
        op.kind = kind;
        op.currency = currency;
        op.amount = amount;
        op.note = note == null ? "" : note;

        // Inserting at index 0 keeps the newest entry first, so trimming from the end drops the
        // oldest entries.
        history.add(0, op);
        // Храним только последние 60 записей.
        while (history.size() > 60) history.remove(history.size() - 1);
    }
}
