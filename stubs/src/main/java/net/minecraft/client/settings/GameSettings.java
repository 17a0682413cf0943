// Stand-in for Minecraft 1.12.2's GameSettings: only what the mod calls.
package net.minecraft.client.settings;

/**
 * Fixed defaults with nothing read from or saved to an options file, unlike the game.
 */
public class GameSettings {
    public KeyBinding field_74351_w = new KeyBinding("key.forward", 17, "key.categories.movement");
    public KeyBinding field_74370_x = new KeyBinding("key.left", 30, "key.categories.movement");
    public KeyBinding field_74368_y = new KeyBinding("key.back", 31, "key.categories.movement");
    public KeyBinding field_74366_z = new KeyBinding("key.right", 32, "key.categories.movement");
    public KeyBinding field_74314_A = new KeyBinding("key.jump", 57, "key.categories.movement");
    public KeyBinding field_74311_E = new KeyBinding("key.sneak", 42, "key.categories.movement");
    public KeyBinding field_151444_V = new KeyBinding("key.sprint", 29, "key.categories.movement");
    public int field_74320_O;
    public String field_74363_ab = "en_us";
    public int field_151451_c = 12;
    public float field_74334_X = 70.0F;
    public boolean field_82882_x;
    public boolean field_74337_g;
    public boolean field_181151_V = true;
}
