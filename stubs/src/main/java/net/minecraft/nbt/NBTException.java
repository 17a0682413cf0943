// Stand-in for Minecraft 1.12.2's NBTException: a parse error of JsonToNBT.
package net.minecraft.nbt;

public class NBTException extends Exception {
    public NBTException(String message, String text, int pos) {
        // Keeps all text before pos, unlike Minecraft, which shows only the last 35 characters.
        super(message + " at: " + text.substring(0, Math.min(pos, text.length())) + "<--[HERE]");
    }
}
