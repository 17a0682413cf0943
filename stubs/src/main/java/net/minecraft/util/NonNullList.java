// Stand-in for Minecraft 1.12.2's NonNullList: only what the mod calls.
package net.minecraft.util;

public class NonNullList<E> extends java.util.AbstractList<E> {
}
