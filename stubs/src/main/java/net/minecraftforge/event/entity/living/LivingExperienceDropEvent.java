// Stand-in for Forge 1.12.2's LivingExperienceDropEvent: only what the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraftforge.fml.common.eventhandler.Event;

public class LivingExperienceDropEvent extends Event {
}
