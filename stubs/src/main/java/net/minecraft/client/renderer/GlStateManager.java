// Stand-in for Minecraft 1.12.2's GlStateManager: only what the mod calls.
package net.minecraft.client.renderer;

public class GlStateManager {
    public enum DestFactor {
        ONE, ONE_MINUS_SRC_ALPHA, ZERO;
    }
    public enum FogMode {
        LINEAR;
    }
    public enum SourceFactor {
        ONE, SRC_ALPHA;
    }
    public enum TexGen {
        Q, R, S, T;
    }
}
