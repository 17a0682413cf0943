// Stand-in for Forge 1.12.2's RegistryEvent: only what the mod calls.
package net.minecraftforge.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class RegistryEvent extends Event {
    public static class Register extends RegistryEvent {
    }
}
