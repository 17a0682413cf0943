/*
 * Client setup entry point: init puts LightGlow and DisplayRender instances on the Forge event bus
 * and calls the static register steps of DisplayRender, GuiCustom and GuiDesigner; reset only
 * forwards to DisplayRender.reset.
 */
package com.drararia.client.v2;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Клиентская сторона Beta 4: регистрация обработчиков света, отображения и GUI.
 */
@SideOnly(Side.CLIENT)
public final class Beta4Client {

    private Beta4Client() {
    }

    public static void init() {
        MinecraftForge.EVENT_BUS.register(new LightGlow());
        DisplayRender.register();
        MinecraftForge.EVENT_BUS.register(new DisplayRender());
        GuiCustom.register();
        GuiDesigner.register();
    }

    public static void reset() {
        DisplayRender.reset();
    }
}
