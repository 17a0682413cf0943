package com.drararia.client;

import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Сброс клиентского состояния подмиров.
 */
@SideOnly(Side.CLIENT)
public final class ClientSubworlds {

    private ClientSubworlds() {
    }

    /** Останавливает бездну, отменяет текущую отправку мира и очищает небо подмира. */
    public static void reset() {
        // Order: the abyss effect stops first, then any pending upload is cancelled, then the sky
        // is cleared.
        ClientAbyss.stop();
        UploadSender.cancelCurrent();
        SubworldSky.clear();
    }
}
