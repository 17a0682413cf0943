// Stand-in for Minecraft 1.12.2's WorldClient: only what the mod calls (the client never runs here).
package net.minecraft.client.multiplayer;

import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.chunk.IChunkProvider;

public class WorldClient extends World {
    public float func_72826_c(float partialTicks) { return 0.0F; }

    public int func_72853_d() { return 0; }

    /**
     * Always null here, as if nothing were hit.
     */
    public RayTraceResult func_72933_a(Vec3d from, Vec3d to) { return null; }

    public IChunkProvider func_72863_F() { return null; }
}
