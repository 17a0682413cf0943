// Stand-in for Minecraft 1.12.2's MobEffects: only what the mod calls.
package net.minecraft.init;

import net.minecraft.potion.Potion;

public class MobEffects {
    public static final Potion field_76424_c = Potion.register("speed", false);
    public static final Potion field_76421_d = Potion.register("slowness", true);
    public static final Potion field_76440_q = Potion.register("blindness", true);
    public static final Potion field_76443_y = Potion.register("saturation", false);
}
