// Stand-in for Minecraft 1.12.2's AbstractClientPlayer: only what the mod calls.
package net.minecraft.client.entity;

import net.minecraft.entity.player.EntityPlayer;

public class AbstractClientPlayer extends EntityPlayer {
}
