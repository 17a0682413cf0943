// Stand-in for Minecraft 1.12.2's EntityPlayerSP: only what the mod calls.
package net.minecraft.client.entity;

public class EntityPlayerSP extends AbstractClientPlayer {
}
