// Stand-in for Forge 1.12.2's UsernameCache: only what the mod calls.
package net.minecraftforge.common;

public class UsernameCache {
}
