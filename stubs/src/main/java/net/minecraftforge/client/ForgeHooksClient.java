// Stand-in for Forge 1.12.2's ForgeHooksClient: only what the mod calls.
package net.minecraftforge.client;

public class ForgeHooksClient {
}
