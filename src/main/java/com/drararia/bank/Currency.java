/*
 * Describes one currency with display fields, usage flags and a rate; normalize() fills defaults
 * and format() renders amounts. The currency with id "money" is the main one.
 */
package com.drararia.bank;

import com.drararia.util.Fmt;

/**
 * Валюта. Основная - {@link #MAIN}.
 */
public class Currency {

    /** Id основной валюты. */
    public static final String MAIN = "money";

    public String id = "";
    public String name = "";
    public String symbol = "";
    public String color = "&b";
    public String icon = "minecraft:diamond";
    public String description = "";

    /** Курс; отрицательный или NaN сбрасывается в 0. */
    public double rate = 0.0;

    public boolean exchangeable = true;
    public boolean transferable = true;
    public boolean bankable = true;

    public boolean enabled = true;

    public boolean main() {
        return MAIN.equals(id);
    }

    public void normalize() {
        if (id == null) id = "";
        if (name == null || name.isEmpty()) name = id;
        if (symbol == null) symbol = "";
        if (color == null || color.isEmpty()) color = "&b";
        if (icon == null || icon.isEmpty()) icon = "minecraft:diamond";
        if (description == null) description = "";
        // The NaN test is needed because NaN < 0 is false, so the range check alone would keep it.
        if (Double.isNaN(rate) || rate < 0) rate = 0;
    }

    /** Сумма в строку с цветом и символом (или названием) валюты. */
    public String format(long amount) {
        // The main currency ignores color and symbol and uses Fmt.money. Any other currency, with
        // an empty symbol and name "Gems", formats 5 as color + Fmt.number(5) + " Gems".
        if (main()) return "&6" + Fmt.money(amount);
        return color + Fmt.number(amount)
                + (symbol.isEmpty() ? " " + name : " " + symbol);
    }
}
