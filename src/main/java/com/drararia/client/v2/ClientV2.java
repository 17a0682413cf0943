/*
 * Routes server messages by type name to registered receivers and sends client actions back as
 * PacketV2Action packets. Receivers register with on; receive hands each message to the main
 * client thread before looking up its handler.
 */
package com.drararia.client.v2;

import com.drararia.DraraRia;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketV2Action;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Приём серверных пакетов: каждый пакет — имя обработчика + NBT.
 */
@SideOnly(Side.CLIENT)
public final class ClientV2 {

    private static final Map<String, Receiver> RECEIVERS = new HashMap<>();

    private ClientV2() {
    }

    public interface Receiver {
        void receive(NBTTagCompound data);
    }

    public static void on(String type, Receiver r) {
        // A second registration for the same type replaces the first.
        RECEIVERS.put(type, r);
    }

    /** Обработка в главном потоке клиента. */
    public static void receive(String type, NBTTagCompound data) {
        // Lookup and handling run inside the scheduled task; unknown types are ignored, and any
        // throwable is logged with the type instead of propagating.
        Minecraft.func_71410_x().func_152344_a(() -> {
            Receiver r = RECEIVERS.get(type);
            if (r == null) return;
            try {
                r.receive(data);
            } catch (Throwable t) {
                DraraRia.LOG.error("DraraRia 2.0: пакет {} не обработан", type, t);
            }
        });
    }

    public static void send(String type, NBTTagCompound data) {
        PacketHandler.sendToServer(new PacketV2Action(type, data));
    }
}
