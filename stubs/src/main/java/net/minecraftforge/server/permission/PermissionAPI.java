// Stand-in for Forge 1.12.2's PermissionAPI: only what the mod calls.
package net.minecraftforge.server.permission;

public class PermissionAPI {
}
