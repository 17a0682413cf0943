// Stand-in for Minecraft 1.12.2's Gui: only what the mod calls.
package net.minecraft.client.gui;

public abstract class Gui {
}
