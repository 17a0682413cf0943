// Stand-in for Forge 1.12.2's BlockSnapshot: only what the mod calls.
package net.minecraftforge.common.util;

public class BlockSnapshot {
}
