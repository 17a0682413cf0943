// Stand-in for Minecraft 1.12.2's EntityPlayerSP: only what the mod calls (the client never runs here).
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.util.EnumHand;
import net.minecraft.util.SoundEvent;
import net.minecraft.world.World;

public class EntityPlayerSP extends AbstractClientPlayer {
    public EntityPlayerSP(World world, GameProfile profile) {
        super(world, profile);
    }

    public void func_184185_a(SoundEvent sound, float volume, float pitch) { }

    public void func_184609_a(EnumHand hand) { }
}
