// Stand-in for Forge 1.12.2's FMLCommonHandler: only what the mod calls.
package net.minecraftforge.fml.common;

public class FMLCommonHandler {
}
