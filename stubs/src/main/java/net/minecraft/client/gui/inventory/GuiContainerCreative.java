// Stand-in for Minecraft 1.12.2's GuiContainerCreative: only what the mod calls.
package net.minecraft.client.gui.inventory;

public class GuiContainerCreative extends GuiContainer {
}
