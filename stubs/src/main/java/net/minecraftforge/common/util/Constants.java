// Stand-in for Forge 1.12.2's Constants: only what the mod calls.
package net.minecraftforge.common.util;

public class Constants {
}
