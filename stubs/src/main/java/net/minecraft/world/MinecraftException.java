// Stand-in for Minecraft 1.12.2's MinecraftException: only what the mod calls.
package net.minecraft.world;

public class MinecraftException extends Exception {
    public MinecraftException(String message) {
        super(message);
    }
}
