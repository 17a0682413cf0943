// Stand-in for Minecraft 1.12.2's GuiChest: only what the mod calls.
package net.minecraft.client.gui.inventory;

import net.minecraft.inventory.Container;

public class GuiChest extends GuiContainer {
    public GuiChest(Container container) {
        super(container);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) { }
}
