/*
 * Admin-set rules for banks: global switches, the costs and caps for player-run banks, ATM rules,
 * and optional per-bank overrides.
 */
package com.drararia.bank;

/**
 * Правила банков, которые задаёт админ.
 */
public class BankSettings {

    public boolean enabled = true;

    public double exchangeFee = 2.0;

    // ---- личные банки ----

    public boolean playerBanks = true;
    public long bankLicense = 50_000;
    public int maxBanksPerPlayer = 1;
    public boolean needApproval = false;

    public long minReserve = 10_000;
    public double maxPlayerInterest = 3.0;
    public double maxPlayerLoanRate = 5.0;

    // ---- банкоматы ----

    public boolean needAtm = false;
    /** false - банкоматы ставят только админы. */
    public boolean playerAtms = true;
    public boolean blockDebtors = true;

    // ---- переопределения по банку ----

    public Double interestPercent;
    public Long interestCap;
    public Boolean interestOnlyOnline;
    public Double transferFee;
    public Integer maxAccounts;
    public Long accountPrice;
    public Integer maxMembers;
}
