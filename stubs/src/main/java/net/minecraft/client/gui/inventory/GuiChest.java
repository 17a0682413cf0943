// Stand-in for Minecraft 1.12.2's GuiChest: only what the mod calls.
package net.minecraft.client.gui.inventory;

public class GuiChest extends GuiContainer {
}
