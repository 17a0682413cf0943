// Stand-in for Minecraft 1.12.2's TextureAtlasSprite: only what the mod calls.
package net.minecraft.client.renderer.texture;

/**
 * Frame data here is new blank pixels for any frame index.
 */
public class TextureAtlasSprite {
    private final String name;
    protected int field_130223_c = 16;
    protected int field_130224_d = 16;

    protected TextureAtlasSprite(String name) { this.name = name; }

    public String func_94215_i() { return name; }

    public int func_94211_a() { return field_130223_c; }

    public int func_94216_b() { return field_130224_d; }

    public int[][] func_147965_a(int frame) { return new int[1][field_130223_c * field_130224_d]; }
}
