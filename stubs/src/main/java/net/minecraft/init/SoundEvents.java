// Stand-in for Minecraft 1.12.2's SoundEvents: only what the mod calls.
package net.minecraft.init;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;

public class SoundEvents {
    public static final SoundEvent field_187532_aV = sound("entity.endermen.scream");
    public static final SoundEvent field_187534_aX = sound("entity.endermen.teleport");
    public static final SoundEvent field_187604_bf = sound("entity.experience_orb.pickup");
    public static final SoundEvent field_187679_dF = sound("block.note.bass");
    public static final SoundEvent field_187750_dc = sound("block.lever.click");
    public static final SoundEvent field_187909_gi = sound("ui.button.click");
    public static final SoundEvent field_189107_dL = sound("entity.polar_bear.warning");

    /**
     * Minecraft fetches each event from its sound registry; these are new, unregistered objects.
     */
    private static SoundEvent sound(String name) {
        ResourceLocation rl = new ResourceLocation("minecraft", name);
        SoundEvent ev = new SoundEvent(rl);
        ev.setRegistryName(rl);
        return ev;
    }
}
