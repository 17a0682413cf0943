// Stand-in for Forge 1.12.2's RenderGameOverlayEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderGameOverlayEvent extends Event {
    public enum ElementType {
        /**
         * Only three element types exist in this stub; Forge's enum also has others, such as
         * HELMET, CROSSHAIRS and HOTBAR.
         */
        ALL, TEXT, CHAT;
    }

    private final float partialTicks;
    private final ScaledResolution resolution;
    private final ElementType type;

    public RenderGameOverlayEvent(float partialTicks, ScaledResolution resolution, ElementType type) {
        this.partialTicks = partialTicks;
        this.resolution = resolution;
        this.type = type;
    }

    public float getPartialTicks() { return partialTicks; }

    public ScaledResolution getResolution() { return resolution; }

    public ElementType getType() { return type; }

    @Event.Cancelable
    public static class Pre extends RenderGameOverlayEvent {
        public Pre(float partialTicks, ScaledResolution resolution, ElementType type) {
            super(partialTicks, resolution, type);
        }
    }

    public static class Post extends RenderGameOverlayEvent {
        public Post(float partialTicks, ScaledResolution resolution, ElementType type) {
            super(partialTicks, resolution, type);
        }
    }
}
