/*
 * Data record for one loan: its bank, borrower, amount and remaining balance, rate, day counters
 * and repayment state.
 */
package com.drararia.bank;

/**
 * Кредит.
 */
public class Loan {

    public String id = "";
    public String bank = "";
    public String borrower = "";
    public String borrowerName = "";

    public long amount;
    public long remaining;
    public double rate;

    public long created;
    public long dueDay;
    public long lastDay;
    public int missed;

    public boolean defaulted;
    public long paid;
}
