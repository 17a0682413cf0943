// Stand-in for Forge 1.12.2's ForgeRegistries: only what the mod calls.
package net.minecraftforge.fml.common.registry;

public class ForgeRegistries {
}
