// Stand-in for Minecraft 1.12.2's PlayerList: only what the mod calls.
package net.minecraft.server.management;

public class PlayerList {
}
