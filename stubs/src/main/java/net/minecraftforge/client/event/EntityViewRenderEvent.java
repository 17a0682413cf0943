// Stand-in for Forge 1.12.2's EntityViewRenderEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class EntityViewRenderEvent extends Event {
    public static class CameraSetup extends EntityViewRenderEvent {
    }
    public static class FOVModifier extends EntityViewRenderEvent {
    }
    public static class FogColors extends EntityViewRenderEvent {
    }
    public static class RenderFogEvent extends EntityViewRenderEvent {
    }
}
