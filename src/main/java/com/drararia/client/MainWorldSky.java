/*
 * Installs custom sky and cloud renderers on the client world's provider, and overrides its fog
 * colour, whenever the subworld view for the current dimension is a main world with a non-default
 * sky. onTick runs once per client tick and compares the current provider and a sky signature
 * against the stored applied and signature fields, so renderers are only reinstalled when one of
 * them changes. onFog is independent of that state and reads the same view on every fog colour
 * event.
 */
package com.drararia.client;

import com.drararia.subworld.SubworldDims;
import com.drararia.subworld.SubworldView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldProvider;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Хендлеры неба/тумана главного мира: только на клиенте. */
@SideOnly(Side.CLIENT)
public class MainWorldSky {

    /**
     * An empty handler: setting it as the cloud renderer draws nothing, so clouds vanish, while
     * setting null hands cloud drawing back to vanilla.
     */
    private static final IRenderHandler NO_CLOUDS = new IRenderHandler() {
        @Override public void render(float partialTicks, WorldClient world, Minecraft mc) {}
    };

    /**
     * The provider that last received our renderers, or null; signature is the sky string that was
     * current then, and "" whenever the sky is not ours.
     */
    private WorldProvider applied;
    private String signature = "";

    /**
     * Picks the renderer flavour from the dimension id: -1 gives "nether", 1 gives "end", any
     * other id, e.g. 7, gives "normal".
     */
    private static String kind(int dim) {
        return dim == -1 ? "nether" : dim == 1 ? "end" : "normal";
    }

    /** Ставим свои рендереры провайдеру мира; если небо больше не наше — возвращаем ванильные. */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases, so filtering keeps the work to once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        WorldClient world = Minecraft.func_71410_x().field_71441_e;
        if (world == null) { applied = null; signature = ""; return; }

        WorldProvider provider = world.field_73011_w;
        int dim = provider.getDimension();
        SubworldView v = SubworldDims.clientView(dim);
        // The sky counts as ours only if a view exists, it is a main world and its sky is not
        // "default".
        boolean ours = (v != null && v.isMain() && !"default".equals(v.sky));
        // Joining sky and skyColor means a colour change alone also forces reinstallation.
        String sig = ours ? (v.sky + "|" + v.skyColor) : "";
        // Переустанавливаем только при смене провайдера или параметров неба
        if (provider == applied && sig.equals(signature)) return;

        // Снимаем рендереры, поставленные этому провайдеру, когда небо больше не наше.
        if (applied == provider && !ours) {
            // Only a provider we configured ourselves is reset, so renderers that something else
            // set on another provider are left alone.
            provider.setSkyRenderer(null);
            provider.setCloudRenderer(null);
        }
        if (ours) {
            provider.setSkyRenderer(SubworldSky.renderer(dim, kind(dim)));
            // hideClouds decides between the empty handler and vanilla clouds.
            provider.setCloudRenderer(SubworldSky.hideClouds(dim, kind(dim)) ? NO_CLOUDS : null);
            applied = provider;
        } else {
            applied = null;
        }
        signature = sig;
    }

    /** Переопределяем цвет тумана главного мира. */
    @SubscribeEvent
    public void onFog(EntityViewRenderEvent.FogColors event) {
        WorldClient world = Minecraft.func_71410_x().field_71441_e;
        if (world == null) return;
        int dim = world.field_73011_w.getDimension();
        SubworldView v = SubworldDims.clientView(dim);
        // A negative fogColor with a "default" sky means no override, but a non-default sky still
        // overrides fog even when fogColor is negative.
        if (v == null || !v.isMain() || ("default".equals(v.sky) && v.fogColor < 0)) return;
        Vec3d c = SubworldSky.fogColor(dim, kind(dim));
        // A null colour from SubworldSky leaves the event's vanilla fog colour unchanged.
        if (c != null) {
            event.setRed((float) c.field_72450_a);
            event.setGreen((float) c.field_72448_b);
            event.setBlue((float) c.field_72449_c);
        }
    }
}
