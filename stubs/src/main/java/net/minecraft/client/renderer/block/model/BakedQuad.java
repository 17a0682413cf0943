// Stand-in for Minecraft 1.12.2's BakedQuad: only what the mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

/**
 * Keeps only face and sprite, not the game's vertex data.
 */
public class BakedQuad {
    protected final EnumFacing field_178212_b;
    protected final TextureAtlasSprite field_187509_d;

    public BakedQuad(EnumFacing face, TextureAtlasSprite sprite) {
        this.field_178212_b = face;
        this.field_187509_d = sprite;
    }

    public EnumFacing func_178210_d() { return field_178212_b; }

    public TextureAtlasSprite func_187508_a() { return field_187509_d; }
}
