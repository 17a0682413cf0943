// Stand-in for Forge 1.12.2's SimpleNetworkWrapper: keeps registrations; sending prints the decoded message.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.relauncher.Side;
import standin.Out;

/**
 * Records registrations and prints each outgoing message after a toBytes/fromBytes round trip,
 * where Forge's wrapper sends packets on a network channel; findMessage, messageById,
 * receiveFromClient, roundTrip and describe are extras with no Forge counterpart.
 */
public class SimpleNetworkWrapper {
    private static final class Registration {
        final Class<? extends IMessageHandler<?, ?>> handlerClass;
        final Class<? extends IMessage> messageClass;
        final int discriminator;
        final Side side;
        IMessageHandler<IMessage, IMessage> handler;

        Registration(Class<? extends IMessageHandler<?, ?>> handlerClass, Class<? extends IMessage> messageClass,
                     int discriminator, Side side) {
            this.handlerClass = handlerClass;
            this.messageClass = messageClass;
            this.discriminator = discriminator;
            this.side = side;
        }
    }

    private final String name;
    private final List<Registration> registrations = new ArrayList<>();

    public SimpleNetworkWrapper(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** side: where the handler runs (SERVER for messages a client sends). */
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handlerClass, Class<REQ> messageClass,
            int discriminator, Side side) {
        // Only stores the handler class; Forge instantiates the handler right here, while this
        // stub creates it lazily on the first received message, so a handler without a no-arg
        // constructor fails later.
        registrations.add(new Registration(handlerClass, messageClass, discriminator, side));
    }

    /** The registered message class with that simple name, or null. */
    public Class<? extends IMessage> findMessage(String simpleName) {
        for (Registration r : registrations) {
            if (r.messageClass.getSimpleName().equals(simpleName)) return r.messageClass;
        }
        return null;
    }

    /** The message class registered under that discriminator, or null. */
    public Class<? extends IMessage> messageById(int discriminator) {
        for (Registration r : registrations) {
            if (r.discriminator == discriminator) return r.messageClass;
        }
        return null;
    }

    public void sendTo(IMessage message, EntityPlayerMP player) {
        if (player == null) return;
        // Writes a line to Out.stream and sends nothing, where Forge queues a packet on the
        // player's connection.
        Out.stream.println("[" + player.func_70005_c_() + "] <- " + describe(roundTrip(message)));
        Out.stream.flush();
    }

    public void sendToAll(IMessage message) {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server == null) return;
        for (EntityPlayerMP p : new ArrayList<>(server.func_184103_al().func_181057_v())) sendTo(message, p);
    }

    /** Client-only path: nothing to do on a server. */
    public void sendToServer(IMessage message) {
    }

    /**
     * The launcher's entry for a message PLAYER's client sent: encode, decode into a fresh
     * instance and run the server-side handler with the player's connection; a reply goes back.
     */
    public void receiveFromClient(IMessage message, EntityPlayerMP player) {
        Registration r = find(message.getClass(), Side.SERVER);
        if (r == null) {
            throw new IllegalArgumentException(message.getClass().getSimpleName() + " is not a server-bound message");
        }
        IMessage decoded = roundTrip(message);
        IMessage reply = handler(r).onMessage(decoded, new MessageContext(player.field_71135_a, Side.SERVER));
        if (reply != null) sendTo(reply, player);
    }

    private Registration find(Class<?> messageClass, Side side) {
        for (Registration r : registrations) {
            if (r.messageClass == messageClass && r.side == side) return r;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static IMessageHandler<IMessage, IMessage> handler(Registration r) {
        if (r.handler == null) r.handler = (IMessageHandler<IMessage, IMessage>) newInstance(r.handlerClass);
        return r.handler;
    }

    /** toBytes into a buffer, then a new instance of the same class reads it back. */
    public static IMessage roundTrip(IMessage message) {
        ByteBuf buf = Unpooled.buffer();
        message.toBytes(buf);
        IMessage copy = (IMessage) newInstance(message.getClass());
        copy.fromBytes(buf);
        return copy;
    }

    static Object newInstance(Class<?> cls) {
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls.getName(), e);
        }
    }

    /** "SimpleName {field=value, …}" from the message's instance fields. */
    public static String describe(Object message) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = message.getClass(); c != null && c != Object.class; c = c.getSuperclass()) chain.add(0, c);
        Map<String, String> values = new LinkedHashMap<>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                try {
                    f.setAccessible(true);
                    values.put(f.getName(), show(f.get(message)));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    values.put(f.getName(), "?");
                }
            }
        }
        StringBuilder sb = new StringBuilder(message.getClass().getSimpleName()).append(" {");
        String sep = "";
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
            sep = ", ";
        }
        return sb.append('}').toString();
    }

    private static String show(Object v) {
        if (v instanceof byte[]) return "byte[" + ((byte[]) v).length + "]";
        if (v instanceof Object[]) return Arrays.deepToString((Object[]) v);
        if (v instanceof int[]) return Arrays.toString((int[]) v);
        if (v instanceof long[]) return Arrays.toString((long[]) v);
        if (v instanceof double[]) return Arrays.toString((double[]) v);
        if (v instanceof float[]) return Arrays.toString((float[]) v);
        if (v instanceof boolean[]) return Arrays.toString((boolean[]) v);
        if (v instanceof short[]) return Arrays.toString((short[]) v);
        if (v instanceof char[]) return new String((char[]) v);
        return String.valueOf(v);
    }
}
