// Stand-in for Forge 1.12.2's DefaultPermissionLevel: only what the mod calls.
package net.minecraftforge.server.permission;

public enum DefaultPermissionLevel {
    /**
     * Forge also has NONE.
     */
    ALL, OP;
}
