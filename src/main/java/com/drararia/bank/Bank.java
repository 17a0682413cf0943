/*
 * Plain data holder for one bank: identity, interest, fees, limits, loan terms and running totals,
 * with normalize() repairing the fields. An empty or null owner makes it a server bank.
 */
package com.drararia.bank;

/**
 * Банк. {@code owner} пустой - банк сервера.
 */
public class Bank {

    public String id = "";
    public String name = "";
    public String description = "";
    public String icon = "minecraft:gold_block";
    public String owner = "";
    public String ownerName = "";

    // ---- проценты ----
    public double interestPercent = 0.5;
    public long interestCap = 100000L;
    public boolean interestOnlyOnline = true;

    // ---- комиссии ----
    public double transferFee;
    public double withdrawFee;
    public long accountPrice;

    // ---- лимиты банка ----
    public int maxAccounts = 3;
    public int maxMembers = 10;

    public boolean open = true;

    // ---- кредиты и резервы ----
    public boolean loans;
    public double loanRate = 1.0;
    public long loanMax = 10000L;
    public int loanDays = 7;

    public long reserve;
    public long earned;
    public long paidInterest;

    public boolean approved = true;
    public boolean frozen;

    public long created;

    /**
     * normalize() turns a null owner into "", and both cases count as a server bank.
     */
    public boolean server() {
        return owner == null || owner.isEmpty();
    }

    /**
     * Replaces null text with defaults and clamps counts. For example, maxAccounts 0 or -2 becomes
     * 1, and loanDays 0 becomes 1. An empty name falls back to the id.
     */
    public void normalize() {
        if (id == null) id = "";
        if (name == null || name.isEmpty()) name = id;
        if (description == null) description = "";
        if (icon == null || icon.isEmpty()) icon = "minecraft:gold_block";
        if (owner == null) owner = "";
        if (ownerName == null) ownerName = "";
        maxAccounts = Math.max(1, maxAccounts);
        loanDays = Math.max(1, loanDays);
    }
}
