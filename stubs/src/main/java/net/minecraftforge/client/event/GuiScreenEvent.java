// Stand-in for Forge 1.12.2's GuiScreenEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class GuiScreenEvent extends Event {
    public static class ActionPerformedEvent extends GuiScreenEvent {
        public static class Pre extends GuiScreenEvent.ActionPerformedEvent {
        }
    }
    public static class DrawScreenEvent extends GuiScreenEvent {
        public static class Post extends GuiScreenEvent.DrawScreenEvent {
        }
    }
    public static class InitGuiEvent extends GuiScreenEvent {
        public static class Post extends GuiScreenEvent.InitGuiEvent {
        }
    }
    public static class MouseInputEvent extends GuiScreenEvent {
        public static class Pre extends GuiScreenEvent.MouseInputEvent {
        }
    }
}
