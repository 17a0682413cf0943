package com.drararia.v2;

import com.drararia.DraraRia;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketV2;
import com.drararia.ui.UiManager;
import com.drararia.util.PlayerUtil;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Диспетчер клиент-серверных действий ядра 2.0 ({@link PacketV2}). Регистрирует обработчики по типу
 * действия и рассылает действия клиентам.
 */
public final class V2Actions {

    /**
     * A plain HashMap: registering handlers while actions are being handled is not synchronized.
     */
    private static final Map<String, Handler> HANDLERS = new HashMap<String, Handler>();

    private V2Actions() {}

    /** Обработчик действия, отправленного клиентом на сервер. */
    public interface Handler {
        void handle(EntityPlayerMP player, NBTTagCompound data);
    }

    public static void on(String type, Handler h) {
        // A second registration for the same type replaces the first handler.
        HANDLERS.put(type, h);
    }

    /** Передаёт полученное от клиента действие зарегистрированному обработчику. */
    public static void handle(EntityPlayerMP player, String type, NBTTagCompound data) {
        Handler h = HANDLERS.get(type);
        // An unknown type or a null player is dropped silently, with no reply to the client.
        if (h == null || player == null) return;
        try {
            h.handle(player, data);
        } catch (Throwable t) {
            // A failing handler is logged with the action type and does not reach the network
            // thread.
            DraraRia.LOG.error("DraraRia 2.0: действие клиента {} упало", type, t);
        }
    }

    /** Шлёт действие клиенту — если на нём установлен DraraRia. */
    public static void send(EntityPlayerMP player, String type, NBTTagCompound data) {
        // Skips players with no network connection yet and clients without the mod, who could not
        // decode PacketV2.
        if (player == null || player.field_71135_a == null || !UiManager.clientHasMod(player)) return;
        PacketHandler.sendTo(new PacketV2(type, data), player);
    }

    /** Всем онлайн-игрокам с модом. */
    public static void sendAll(String type, NBTTagCompound data) {
        for (EntityPlayerMP p : PlayerUtil.allOnline()) send(p, type, data);
    }
}
