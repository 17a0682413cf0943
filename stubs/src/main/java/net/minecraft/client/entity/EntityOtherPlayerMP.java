// Stand-in for Minecraft 1.12.2's EntityOtherPlayerMP: only what the mod calls.
package net.minecraft.client.entity;

public class EntityOtherPlayerMP extends AbstractClientPlayer {
}
