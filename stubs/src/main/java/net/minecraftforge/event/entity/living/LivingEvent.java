// Stand-in for Forge 1.12.2's LivingEvent: only what the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraftforge.event.entity.EntityEvent;

public class LivingEvent extends EntityEvent {
}
