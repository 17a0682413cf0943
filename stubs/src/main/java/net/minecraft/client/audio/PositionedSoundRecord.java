// Stand-in for Minecraft 1.12.2's PositionedSoundRecord: only what the mod calls.
package net.minecraft.client.audio;

public class PositionedSoundRecord {
}
