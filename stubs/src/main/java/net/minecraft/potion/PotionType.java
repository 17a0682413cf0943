// Stand-in for Minecraft 1.12.2's PotionType: only what the mod calls.
package net.minecraft.potion;

public class PotionType {
    private final String name;

    public PotionType(String name) {
        this.name = name;
    }

    public String getName() {
        return "minecraft:" + name;
    }
}
