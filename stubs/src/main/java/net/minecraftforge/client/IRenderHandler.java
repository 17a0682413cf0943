// Stand-in for Forge 1.12.2's IRenderHandler: only what the mod calls.
package net.minecraftforge.client;

public abstract class IRenderHandler {
}
