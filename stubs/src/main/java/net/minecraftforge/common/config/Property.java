// Stand-in for Forge 1.12.2's Property: only what the mod calls.
package net.minecraftforge.common.config;

public class Property {
    public enum Type {
        BOOLEAN, DOUBLE, INTEGER, STRING;
    }
}
