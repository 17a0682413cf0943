// Stand-in for Minecraft 1.12.2's WorldClient: only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.World;

public class WorldClient extends World {
}
