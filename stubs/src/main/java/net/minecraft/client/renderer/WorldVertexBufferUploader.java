// Stand-in for Minecraft 1.12.2's WorldVertexBufferUploader: only what the mod calls (uploads nothing).
package net.minecraft.client.renderer;

public class WorldVertexBufferUploader {
    public void func_181679_a(BufferBuilder buffer) { }
}
