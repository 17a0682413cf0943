/*
 * Client-side proxy. Pre-init and init first run the common proxy's work, then set up client
 * content, event handlers, key bindings, settings, server language strings and a client command.
 * The world and player accessors read live fields of the Minecraft singleton. Opening the shop and
 * resetting state on disconnect are not done inline: they are handed to Minecraft's scheduled-task
 * queue as Runnables.
 */
package com.drararia.proxy;

import com.drararia.client.BlackHoleClient;
import com.drararia.client.ClientAbyss;
import com.drararia.client.ClientCache;
import com.drararia.client.ClientEvents;
import com.drararia.client.ClientGlitchFx;
import com.drararia.client.ClientHooks;
import com.drararia.client.ClientSettings;
import com.drararia.client.ClientSubworlds;
import com.drararia.client.InventoryTabHandler;
import com.drararia.client.KeyBindings;
import com.drararia.client.MainWorldSky;
import com.drararia.client.PriceTooltipHandler;
import com.drararia.client.v2.Beta4Client;
import com.drararia.client.v2.CameraFx;
import com.drararia.client.v2.ContentClient;
import com.drararia.client.v2.DevRender;
import com.drararia.client.v2.DynamicLight;
import com.drararia.client.v2.EditorClient;
import com.drararia.client.v2.EditorRender;
import com.drararia.client.v2.ElectricRender;
import com.drararia.client.v2.EscMenu;
import com.drararia.client.v2.LightingFx;
import com.drararia.client.v2.LightingSky;
import com.drararia.client.v2.PanelRender;
import com.drararia.lang.ServerLang;
import com.drararia.subworld.SubworldDims;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

public class ClientProxy extends CommonProxy {

    @Override
    public void preInit(FMLPreInitializationEvent event) {
        // Calling super first keeps the common pre-init work ahead of the client-only content
        // setup.
        super.preInit(event);
        ContentClient.preInit();
    }

    @Override
    public void init(FMLInitializationEvent event) {
        super.init(event);
        // Each handler goes on the Forge event bus as a fresh instance. EscMenu, CameraFx,
        // LightingFx, EditorClient and PanelRender also get a static register() call just before
        // their instance is added. DevRender's static register() is called early, but its instance
        // is added only near the end.
        MinecraftForge.EVENT_BUS.register(new InventoryTabHandler());
        MinecraftForge.EVENT_BUS.register(new PriceTooltipHandler());
        MinecraftForge.EVENT_BUS.register(new ClientAbyss());
        MinecraftForge.EVENT_BUS.register(new ClientGlitchFx());
        MinecraftForge.EVENT_BUS.register(new MainWorldSky());
        MinecraftForge.EVENT_BUS.register(new BlackHoleClient());
        KeyBindings.register();
        ClientSettings.load();
        ServerLang.load();
        MinecraftForge.EVENT_BUS.register(new ClientEvents());
        // ClientEvents.Command is registered with Forge's ClientCommandHandler, so this command is
        // handled on the client side rather than by the server's command list.
        ClientCommandHandler.instance.func_71560_a(new ClientEvents.Command());
        DevRender.register();
        EscMenu.register();
        MinecraftForge.EVENT_BUS.register(new EscMenu());
        CameraFx.register();
        MinecraftForge.EVENT_BUS.register(new CameraFx());
        MinecraftForge.EVENT_BUS.register(new DynamicLight());
        MinecraftForge.EVENT_BUS.register(new ElectricRender());
        LightingFx.register();
        MinecraftForge.EVENT_BUS.register(new LightingFx());
        MinecraftForge.EVENT_BUS.register(new LightingSky());
        ContentClient.register();
        EditorClient.register();
        MinecraftForge.EVENT_BUS.register(new EditorClient());
        MinecraftForge.EVENT_BUS.register(new EditorRender());
        PanelRender.register();
        MinecraftForge.EVENT_BUS.register(new PanelRender());
        MinecraftForge.EVENT_BUS.register(new DevRender());
        // Beta4Client.init runs last, after every register call and bus registration above it.
        Beta4Client.init();
    }

    @Override
    public World getClientWorld() {
        // This accessor and the player accessor return whatever the client holds at call time,
        // which is null while no world is loaded.
        return Minecraft.func_71410_x().field_71441_e;
    }

    @Override
    public EntityPlayer getClientPlayer() {
        return Minecraft.func_71410_x().field_71439_g;
    }

    @Override
    public void openShopGui(final int tab) {
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_152344_a(new Runnable() {
            @Override
            public void run() {
                InventoryTabHandler.openShopTab(Integer.toString(tab));
            }
        });
    }

    @Override
    public void onClientDisconnect() {
        // Run the resets on the main client thread.
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            @Override
            public void run() {
                // The subworld and client module state is cleared in this fixed sequence inside
                // one scheduled task, so all the resets happen together. ClientHooks.windowClosed
                // is passed -1 here.
                SubworldDims.clearClient();
                ClientSubworlds.reset();
                ClientHooks.windowClosed(-1);
                ClientGlitchFx.reset();
                DevRender.reset();
                EscMenu.reset();
                CameraFx.reset();
                DynamicLight.reset();
                LightingFx.reset();
                PanelRender.reset();
                Beta4Client.reset();
            }
        });
    }

    @Override
    public void openTradeGui() {
        // This method opens no screen itself; it only resets the cached trade state held in
        // ClientCache.
        ClientCache.tradeState.reset();
    }
}
