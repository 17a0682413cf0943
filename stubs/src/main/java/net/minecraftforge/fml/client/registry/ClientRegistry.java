// Stand-in for Forge 1.12.2's ClientRegistry: only what the mod calls.
package net.minecraftforge.fml.client.registry;

public class ClientRegistry {
}
