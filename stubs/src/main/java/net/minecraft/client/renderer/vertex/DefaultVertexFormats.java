// Stand-in for Minecraft 1.12.2's DefaultVertexFormats: only what the mod calls.
package net.minecraft.client.renderer.vertex;

public class DefaultVertexFormats {
    /**
     * All formats here are empty, unlike Minecraft's.
     */
    public static final VertexFormat field_176600_a = new VertexFormat();
    public static final VertexFormat field_181705_e = new VertexFormat();
    public static final VertexFormat field_181706_f = new VertexFormat();
    public static final VertexFormat field_181707_g = new VertexFormat();
    public static final VertexFormat field_181709_i = new VertexFormat();
}
