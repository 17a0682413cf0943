// Stand-in for Minecraft 1.12.2's GuiInventory: only what the mod calls.
package net.minecraft.client.gui.inventory;

import net.minecraft.inventory.Container;

public class GuiInventory extends GuiContainer {
    public GuiInventory(Container container) {
        super(container);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) { }
}
