// Stand-in for Minecraft 1.12.2's ITextComponent: only what the mod calls.
package net.minecraft.util.text;

public interface ITextComponent {
}
