// Stand-in for Minecraft 1.12.2's BlockDoor: only what the mod calls.
package net.minecraft.block;

public class BlockDoor extends Block {
    public enum EnumDoorHalf {
        LOWER;
    }
}
