// Stand-in for Minecraft 1.12.2's SoundHandler: only what the mod calls.
package net.minecraft.client.audio;

public class SoundHandler {
    public void func_147682_a(ISound sound) { }
}
