// Stand-in for Forge 1.12.2's RenderGameOverlayEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderGameOverlayEvent extends Event {
    public enum ElementType {
        ALL;
    }
    public static class Post extends RenderGameOverlayEvent {
    }
    public static class Pre extends RenderGameOverlayEvent {
    }
}
