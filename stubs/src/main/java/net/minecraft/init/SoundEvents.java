// Stand-in for Minecraft 1.12.2's SoundEvents: only what the mod calls.
package net.minecraft.init;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;

public class SoundEvents {
    public static final SoundEvent field_187532_aV = sound("field_187532_aV");
    public static final SoundEvent field_187534_aX = sound("field_187534_aX");
    public static final SoundEvent field_187604_bf = sound("field_187604_bf");
    public static final SoundEvent field_187679_dF = sound("field_187679_dF");
    public static final SoundEvent field_187750_dc = sound("field_187750_dc");
    public static final SoundEvent field_187909_gi = sound("field_187909_gi");
    public static final SoundEvent field_189107_dL = sound("field_189107_dL");

    private static SoundEvent sound(String name) {
        ResourceLocation rl = new ResourceLocation("minecraft", name);
        SoundEvent ev = new SoundEvent(rl);
        ev.setRegistryName(rl);
        return ev;
    }
}
