// Stand-in for Minecraft 1.12.2's NetHandlerPlayServer: only what the mod calls.
package net.minecraft.network;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.SPacketTitle;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;

/** A player's connection: what is sent to the player is printed as "[NAME] <- SPacketX {…}". */
public class NetHandlerPlayServer implements INetHandler {
    /** Player. */
    public EntityPlayerMP field_147369_b;
    /** Channel. */
    public final NetworkManager field_147371_a;
    private final MinecraftServer server;
    private boolean disconnected;

    public NetHandlerPlayServer(MinecraftServer server, NetworkManager networkManager, EntityPlayerMP player) {
        this.server = server;
        this.field_147371_a = networkManager;
        this.field_147369_b = player;
        player.field_71135_a = this;
        if (networkManager != null) networkManager.setNetHandler(this);
    }

    public NetworkManager func_147362_b() {
        return field_147371_a;
    }

    /** Sends a packet: titles print as chat lines, other packets as "[NAME] <- SPacketX {…}". */
    public void func_147359_a(Packet<?> packet) {
        // Prints rather than sending; Minecraft passes the packet to the network manager.
        if (disconnected || packet == null) return;
        String name = field_147369_b.func_70005_c_();
        if (packet instanceof SPacketTitle && ((SPacketTitle) packet).text() != null) {
            standin.Out.line(name, ((SPacketTitle) packet).text().func_150260_c());
            return;
        }
        standin.Out.stream.println("[" + name + "] <- " + describe(packet));
        standin.Out.stream.flush();
    }

    /** Puts the player at the place (the client is told where it is). */
    public void func_147364_a(double x, double y, double z, float yaw, float pitch) {
        // Only moves the player; Minecraft also sends the client a position packet.
        field_147369_b.func_70012_b(x, y, z, yaw, pitch);
    }

    /** Kicks the player with a reason and takes them off the server. */
    public void func_194028_b(ITextComponent reason) {
        if (disconnected) return;
        standin.Out.line(field_147369_b.func_70005_c_(), "Disconnected: " + reason.func_150260_c());
        disconnected = true;
        if (server != null) server.func_184103_al().logout(field_147369_b);
    }

    /** "SimpleName {field=value, …}" from the packet's own fields. */
    public static String describe(Object packet) {
        // A raw channel packet shows the message it carries.
        if (packet instanceof net.minecraftforge.fml.common.network.internal.FMLProxyPacket) return packet.toString();
        List<String> parts = new ArrayList<>();
        for (Class<?> c = packet.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            List<String> own = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                try {
                    f.setAccessible(true);
                    own.add(f.getName() + "=" + value(f.get(packet)));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    own.add(f.getName() + "=?");
                }
            }
            parts.addAll(0, own);
        }
        return packet.getClass().getSimpleName() + " {" + String.join(", ", parts) + "}";
    }

    private static String value(Object v) {
        if (v == null) return "null";
        if (v instanceof ITextComponent) return ((ITextComponent) v).func_150260_c();
        if (v.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) items.add(value(Array.get(v, i)));
            return "[" + String.join(", ", items) + "]";
        }
        return String.valueOf(v);
    }
}
