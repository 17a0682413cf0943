// Stand-in for Minecraft 1.12.2's Tessellator: only what the mod calls (draw does nothing).
package net.minecraft.client.renderer;

public class Tessellator {
    private static final Tessellator INSTANCE = new Tessellator(0x200000);
    private final BufferBuilder buffer;

    public Tessellator(int bufferSize) { this.buffer = new BufferBuilder(bufferSize); }

    public static Tessellator func_178181_a() { return INSTANCE; }

    public BufferBuilder func_178180_c() { return buffer; }

    /**
     * Keeps the vertex count, while Minecraft resets the buffer after uploading.
     */
    public void func_78381_a() { buffer.func_178977_d(); }
}
