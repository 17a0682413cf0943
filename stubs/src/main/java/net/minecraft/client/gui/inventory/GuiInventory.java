// Stand-in for Minecraft 1.12.2's GuiInventory: only what the mod calls.
package net.minecraft.client.gui.inventory;

public class GuiInventory extends GuiContainer {
}
