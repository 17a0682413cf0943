// Stand-in for Minecraft 1.12.2's ActionResult: only what the mod calls.
package net.minecraft.util;

public class ActionResult<T> {
}
