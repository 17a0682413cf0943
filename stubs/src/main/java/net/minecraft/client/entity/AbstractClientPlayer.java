// Stand-in for Minecraft 1.12.2's AbstractClientPlayer: only what the mod calls.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class AbstractClientPlayer extends EntityPlayer {
    public AbstractClientPlayer(World world, GameProfile profile) {
        super(world, profile);
    }
}
