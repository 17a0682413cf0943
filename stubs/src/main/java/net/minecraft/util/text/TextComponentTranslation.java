// Stand-in for Minecraft 1.12.2's TextComponentTranslation: only what the mod calls.
package net.minecraft.util.text;

public class TextComponentTranslation extends TextComponentBase {
}
