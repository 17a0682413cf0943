// Stand-in for Minecraft 1.12.2's GuiContainer: only what the mod calls.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;

public class GuiContainer extends GuiScreen {
}
