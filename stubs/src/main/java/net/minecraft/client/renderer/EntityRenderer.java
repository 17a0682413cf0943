// Stand-in for Minecraft 1.12.2's EntityRenderer: only what the mod calls (renders nothing).
package net.minecraft.client.renderer;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.shader.ShaderGroup;
import net.minecraft.entity.Entity;

/**
 * Every method is empty here; the game's renderer draws and sets GL state.
 */
public class EntityRenderer {
    public void func_180436_i() { }

    public void func_175072_h() { }

    public void func_175066_a(Entity entity) { }

    public ShaderGroup func_147706_e() { return null; }

    public void func_181022_b() { }

    public static void func_189692_a(FontRenderer font, String text, float x, float y, float z, int verticalShift,
                                     float viewerYaw, float viewerPitch, boolean isThirdPersonFrontal,
                                     boolean isSneaking) { }
}
