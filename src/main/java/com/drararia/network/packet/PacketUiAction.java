/*
 * Carries a click on a UI model from the player to UiManager.handle: window, revision, element id,
 * mouse button, shift state and a text value. The handler runs the call inside a Runnable passed
 * to func_152344_a. fromBytes bounds the value length before anything reaches UiManager.
 */
package com.drararia.network.packet;

import com.drararia.network.NetUtil;
import com.drararia.ui.UiManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Клик игрока по кнопке UI-модели. */
public class PacketUiAction implements IMessage {

    public int window;
    /**
     * Passed through unchanged; this class neither checks nor changes it.
     */
    public int revision;
    public int id;
    public int button;
    public boolean shift;
    public String value = "";

    public PacketUiAction() { }

    public PacketUiAction(int window, int revision, int id, int button, boolean shift, String value) {
        this.window = window;
        this.revision = revision;
        this.id = id;
        this.button = button;
        this.shift = shift;
        // Null becomes the empty string so toBytes has a string to write.
        this.value = value == null ? "" : value;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        window = buf.readInt();
        revision = buf.readInt();
        id = buf.readInt();
        // The button is sent as one byte and sign-extended on read, so 0 to 127 survive while 255
        // would arrive as -1.
        button = buf.readByte();
        shift = buf.readBoolean();
        value = NetUtil.readString(buf);
        // Values over 4096 characters are cut; for example, a 5000-character string keeps only its
        // first 4096.
        if (value.length() > 4096) value = value.substring(0, 4096);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(window);
        buf.writeInt(revision);
        buf.writeInt(id);
        buf.writeByte(button);
        buf.writeBoolean(shift);
        NetUtil.writeString(buf, value);
    }

    public static class Handler implements IMessageHandler<PacketUiAction, IMessage> {
        @Override
        public IMessage onMessage(PacketUiAction message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    UiManager.handle(player, message.window, message.revision, message.id, message.button, message.shift, message.value);
                }
            });
            return null;
        }
    }
}
