// Stand-in for Minecraft 1.12.2's TextComponentBase: only what the mod calls.
package net.minecraft.util.text;

public class TextComponentBase implements ITextComponent {
}
