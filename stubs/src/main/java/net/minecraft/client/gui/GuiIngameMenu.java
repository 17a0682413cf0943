// Stand-in for Minecraft 1.12.2's GuiIngameMenu: only what the mod calls.
package net.minecraft.client.gui;

public class GuiIngameMenu extends GuiScreen {
}
