// Stand-in for Minecraft 1.12.2's SPacketTitle: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.util.text.ITextComponent;

public class SPacketTitle implements Packet<INetHandler> {
    public enum Type {
        TITLE, SUBTITLE, TIMES;
    }

    private final Type type;
    private final ITextComponent message;
    private final int fadeInTime, displayTime, fadeOutTime;

    public SPacketTitle(Type type, ITextComponent message) {
        this(type, message, -1, -1, -1);
    }

    /** Fade-in, stay and fade-out times in ticks. */
    public SPacketTitle(int fadeInTime, int displayTime, int fadeOutTime) {
        this(Type.TIMES, null, fadeInTime, displayTime, fadeOutTime);
    }

    public SPacketTitle(Type type, ITextComponent message, int fadeInTime, int displayTime, int fadeOutTime) {
        this.type = type;
        this.message = message;
        this.fadeInTime = fadeInTime;
        this.displayTime = displayTime;
        this.fadeOutTime = fadeOutTime;
    }

    /** The title or subtitle text, or null for a times packet. */
    public ITextComponent text() {
        return type == Type.TIMES ? null : message;
    }
}
