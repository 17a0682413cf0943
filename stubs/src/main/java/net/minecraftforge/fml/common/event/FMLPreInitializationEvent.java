// Stand-in for Forge 1.12.2's FMLPreInitializationEvent: only what the mod calls.
package net.minecraftforge.fml.common.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class FMLPreInitializationEvent extends Event {
}
