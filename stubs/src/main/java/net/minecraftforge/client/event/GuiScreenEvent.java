// Stand-in for Forge 1.12.2's GuiScreenEvent: only what the mod calls.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.eventhandler.Event;

public class GuiScreenEvent extends Event {
    private final GuiScreen gui;

    public GuiScreenEvent(GuiScreen gui) { this.gui = gui; }

    public GuiScreen getGui() { return gui; }

    public static class InitGuiEvent extends GuiScreenEvent {
        private final List<GuiButton> buttonList;

        public InitGuiEvent(GuiScreen gui, List<GuiButton> buttonList) {
            super(gui);
            this.buttonList = buttonList;
        }

        public List<GuiButton> getButtonList() { return buttonList; }

        public static class Post extends GuiScreenEvent.InitGuiEvent {
            public Post(GuiScreen gui, List<GuiButton> buttonList) { super(gui, buttonList); }
        }
    }

    public static class DrawScreenEvent extends GuiScreenEvent {
        private final int mouseX;
        private final int mouseY;
        private final float renderPartialTicks;

        public DrawScreenEvent(GuiScreen gui, int mouseX, int mouseY, float renderPartialTicks) {
            super(gui);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.renderPartialTicks = renderPartialTicks;
        }

        public int getMouseX() { return mouseX; }

        public int getMouseY() { return mouseY; }

        public float getRenderPartialTicks() { return renderPartialTicks; }

        public static class Post extends GuiScreenEvent.DrawScreenEvent {
            public Post(GuiScreen gui, int mouseX, int mouseY, float renderPartialTicks) {
                super(gui, mouseX, mouseY, renderPartialTicks);
            }
        }
    }

    public static class ActionPerformedEvent extends GuiScreenEvent {
        private final GuiButton button;
        private final List<GuiButton> buttonList;

        public ActionPerformedEvent(GuiScreen gui, GuiButton button, List<GuiButton> buttonList) {
            super(gui);
            this.button = button;
            this.buttonList = buttonList;
        }

        public GuiButton getButton() { return button; }

        public List<GuiButton> getButtonList() { return buttonList; }

        @Event.Cancelable
        public static class Pre extends GuiScreenEvent.ActionPerformedEvent {
            public Pre(GuiScreen gui, GuiButton button, List<GuiButton> buttonList) { super(gui, button, buttonList); }
        }
    }

    public static class MouseInputEvent extends GuiScreenEvent {
        public MouseInputEvent(GuiScreen gui) { super(gui); }

        @Event.Cancelable
        public static class Pre extends GuiScreenEvent.MouseInputEvent {
            public Pre(GuiScreen gui) { super(gui); }
        }
    }
}
