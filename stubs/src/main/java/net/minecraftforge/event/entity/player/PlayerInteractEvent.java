// Stand-in for Forge 1.12.2's PlayerInteractEvent: only what the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraftforge.fml.common.eventhandler.Event;

public class PlayerInteractEvent extends Event {
    public static class EntityInteract extends PlayerInteractEvent {
    }
    public static class EntityInteractSpecific extends PlayerInteractEvent {
    }
    public static class LeftClickBlock extends PlayerInteractEvent {
    }
    public static class RightClickBlock extends PlayerInteractEvent {
    }
    public static class RightClickItem extends PlayerInteractEvent {
    }
}
