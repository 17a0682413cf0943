// Stand-in for Forge 1.12.2's PermissionAPI: only what the mod calls.
package net.minecraftforge.server.permission;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.EntityPlayerMP;

/** Default handler: a node's default level decides (ALL: everyone, OP: server operators). */
public class PermissionAPI {
    private static final Map<String, DefaultPermissionLevel> NODES = new ConcurrentHashMap<>();

    public static String registerNode(String node, DefaultPermissionLevel level, String description) {
        NODES.put(node, level);
        return node;
    }

    public static boolean hasPermission(EntityPlayerMP player, String node) {
        // Unregistered nodes need op here; Forge denies them.
        DefaultPermissionLevel level = NODES.getOrDefault(node, DefaultPermissionLevel.OP);
        if (level == DefaultPermissionLevel.ALL) return true;
        return player.field_71133_b != null && player.field_71133_b.func_184103_al().isOp(player.func_70005_c_());
    }
}
