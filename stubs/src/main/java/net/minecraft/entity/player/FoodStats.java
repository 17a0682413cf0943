// Stand-in for Minecraft 1.12.2's FoodStats (kept beside the player): only what the mod calls.
package net.minecraft.entity.player;

import net.minecraft.nbt.NBTTagCompound;

public class FoodStats {
    private int foodLevel = 20;
    private float saturation = 5.0F;
    private float exhaustion;

    /** Adds food and saturation (saturation = food * modifier * 2, capped by the food level). */
    public void func_75122_a(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        saturation = Math.min(saturation + food * saturationModifier * 2.0F, foodLevel);
    }

    public int func_75116_a() {
        return foodLevel;
    }

    public float func_75115_e() {
        return saturation;
    }

    /** Hungry: the food level is below full. */
    public boolean func_75121_c() {
        return foodLevel < 20;
    }

    /** Adds exhaustion; every 4 points costs saturation, then food. */
    public void func_75113_a(float amount) {
        exhaustion = Math.min(exhaustion + amount, 40.0F);
        // The game only caps exhaustion here and spends it on its tick update; this stub spends it
        // at once.
        while (exhaustion >= 4.0F) {
            exhaustion -= 4.0F;
            if (saturation > 0.0F) saturation = Math.max(saturation - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }

    public void func_75112_a(NBTTagCompound tag) {
        if (tag.func_74764_b("foodLevel")) {
            foodLevel = tag.func_74762_e("foodLevel");
            saturation = tag.func_74760_g("foodSaturationLevel");
            exhaustion = tag.func_74760_g("foodExhaustionLevel");
        }
    }

    public void func_75117_b(NBTTagCompound tag) {
        tag.func_74768_a("foodLevel", foodLevel);
        tag.func_74776_a("foodSaturationLevel", saturation);
        tag.func_74776_a("foodExhaustionLevel", exhaustion);
    }
}
