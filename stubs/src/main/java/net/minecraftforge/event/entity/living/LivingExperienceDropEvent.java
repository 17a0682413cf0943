// Stand-in for Forge 1.12.2's LivingExperienceDropEvent: only what the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.Event;

/** A dying entity drops experience; cancelling drops none. */
@Event.Cancelable
public class LivingExperienceDropEvent extends LivingEvent {
    private final EntityPlayer attackingPlayer;
    private int droppedExperience;

    public LivingExperienceDropEvent(EntityLivingBase entity, EntityPlayer attackingPlayer, int experience) {
        super(entity);
        this.attackingPlayer = attackingPlayer;
        // Forge also keeps this for getOriginalExperience; this stub stores it only here, where
        // setDroppedExperience overwrites it.
        this.droppedExperience = experience;
    }

    public EntityPlayer getAttackingPlayer() {
        return attackingPlayer;
    }

    public int getDroppedExperience() {
        return droppedExperience;
    }

    public void setDroppedExperience(int droppedExperience) {
        this.droppedExperience = droppedExperience;
    }
}
