// Stand-in for Forge 1.12.2's LivingDeathEvent: only what the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraftforge.fml.common.eventhandler.Event;

public class LivingDeathEvent extends Event {
}
