// Stand-in for Minecraft 1.12.2's GuiButton: only what the mod calls.
package net.minecraft.client.gui;

public class GuiButton extends Gui {
}
