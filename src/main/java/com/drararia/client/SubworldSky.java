/*
 * Decides how the client draws the sky, fog and clouds of a subworld dimension from the sky
 * setting in that dimension's client view. Every query resolves the setting through sky, where
 * "default" falls back to the caller's fallback name. "color", "end" and "nether" map to a
 * built-in box or an empty handler, and "dim:N" borrows the sky renderer and fog colour of another
 * dimension's provider. Borrowed providers and sky renderers are cached by dimension id in two
 * static maps, failed lookups included as null, until clear empties both. A "dim:N" that points at
 * another subworld is never borrowed from and leaves vanilla rendering.
 */
package com.drararia.client;

import com.drararia.subworld.SubworldDims;
import com.drararia.subworld.SubworldView;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldProvider;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Небо измерения подмира: сплошной цвет, оверворд, Нижний мир, Энд или
 * небо стороннего измерения ({@code dim:N}), которое берётся из его
 * {@code WorldProvider}.
 */
@SideOnly(Side.CLIENT)
public final class SubworldSky {

    /**
     * Only the textured BoxSky binds this texture, and only END is built textured here.
     */
    private static final ResourceLocation END_SKY = new ResourceLocation("textures/environment/end_sky.png");

    /**
     * Both maps may hold null values, so lookups use containsKey to tell a cached failure from an
     * id not yet tried.
     */
    private static final Map<Integer, IRenderHandler> DELEGATES = new HashMap<>();
    private static final Map<Integer, WorldProvider> FOREIGN = new HashMap<>();

    /**
     * Handler that draws nothing, used for the Nether and for "dim:-1", so no vanilla sky appears
     * either.
     */
    private static final IRenderHandler NONE = new IRenderHandler() {
        @Override
        public void render(float partialTicks, WorldClient world, Minecraft mc) {
        }
    };
    /**
     * Colour 0x282828 gives r = g = b = 0x28 = 40, tinting the End texture dark grey at full
     * alpha.
     */
    private static final IRenderHandler END = new BoxSky(true, 0x282828);

    private SubworldSky() {}

    /**
     * Drops every cached provider and delegate renderer, so the next lookup of a "dim:N" sky
     * builds them again.
     */
    public static void clear() {
        DELEGATES.clear();
        FOREIGN.clear();
    }

    /**
     * A dimension counts as a subworld only if it is registered and its provider type is the
     * subworld type; any exception during the lookup also yields false.
     */
    private static boolean ours(int dim) {
        try {
            return DimensionManager.isDimensionRegistered(dim)
                    && DimensionManager.getProviderType(dim) == SubworldDims.TYPE;
        } catch (Throwable problem) {
            return false;
        }
    }

    /**
     * A missing view counts as "default"; "default" then maps "nether" to "nether", "end" to "end"
     * and anything else, null included, to "overworld", while other values such as "color" or
     * "dim:7" pass through unchanged.
     */
    private static String sky(int dim, String fallback) {
        SubworldView view = SubworldDims.clientView(dim);
        String sky = view == null ? "default" : view.sky;
        if ("default".equals(sky)) {
            return "nether".equals(fallback) ? "nether" : "end".equals(fallback) ? "end" : "overworld";
        }
        return sky;
    }

    /** {@code IRenderHandler} нашего неба: либо свой ящик, либо делегат
     *  чужого мира, либо {@code null}, если остаётся ванильный рендер.*/
    @Nullable
    public static IRenderHandler renderer(int dim, String fallback) {
        String sky = sky(dim, fallback);
        // A new box is built on each call rather than cached; if the view is missing the box is
        // black (colour 0).
        if ("color".equals(sky)) {
            SubworldView view = SubworldDims.clientView(dim);
            return new BoxSky(false, view == null ? 0 : view.skyColor);
        }
        if ("end".equals(sky)) {
            return END;
        }
        if ("nether".equals(sky)) {
            return NONE;   // в Нижнем мире неба нет вовсе
        }
        // For example "dim:7" is parsed in foreign to id 7; a result of null means vanilla
        // rendering.
        if (sky.startsWith("dim:")) {
            return foreign(sky);
        }
        return null;       // overworld: ванильный рендер
    }

    /** Используется ли небо оверворда. */
    public static boolean overworldSky(int dim, String fallback) {
        return "overworld".equals(sky(dim, fallback));
    }

    @Nullable
    private static IRenderHandler foreign(String spec) {
        // Everything after the four characters "dim:" is trimmed and parsed, so "dim: 7" gives 7
        // and "dim:x" gives null.
        int id;
        try {
            id = Integer.parseInt(spec.substring(4).trim());
        } catch (NumberFormatException bad) {
            return null;
        }
        // Ids 1 and -1 reuse the built-in End box and empty handler instead of asking a provider.
        if (id == 1) {
            return END;
        }
        if (id == -1) {
            return NONE;
        }
        if (ours(id)) {
            return null;
        }
        if (DELEGATES.containsKey(id)) {
            return DELEGATES.get(id);
        }
        // Any failure while creating the provider or reading its renderer leaves found as null,
        // and that null is cached too, so a broken dimension is not retried until clear.
        IRenderHandler found = null;
        try {
            WorldProvider provider = provider(id);
            if (provider != null) {
                found = provider.getSkyRenderer();
            }
        } catch (Throwable ignored) {
        }
        DELEGATES.put(id, found);
        return found;
    }

    /** Чужой {@code WorldProvider}, созданный один раз и закэшированный;
     *  привязывается к текущему клиентскому миру, если он есть.*/
    @Nullable
    private static WorldProvider provider(int dim) {
        // A cached null is returned as is, so a dimension whose provider could not be made is
        // tried only once.
        if (FOREIGN.containsKey(dim)) {
            return FOREIGN.get(dim);
        }
        WorldProvider provider = null;
        try {
            if (DimensionManager.isDimensionRegistered(dim)) {
                provider = DimensionManager.createProviderFor(dim);
                WorldClient world = Minecraft.func_71410_x().field_71441_e;
                if (world != null) {
                    provider.func_76558_a(world);
                }
            }
        } catch (Throwable ignored) {
            // A provider that threw after creation is discarded rather than cached half set up.
            provider = null; 
        }
        FOREIGN.put(dim, provider);
        return provider;
    }

    /** Цвет тумана. Null там, где остаётся ванильный цвет, в том числе
     *  когда {@code dim:N} указывает на другой подмир.*/
    @Nullable
    public static Vec3d fogColor(int dim, String fallback) {
        SubworldView view = SubworldDims.clientView(dim);
        // An explicit fog colour wins over every sky type; a negative value means none is set and
        // the sky type decides.
        if (view != null && view.fogColor >= 0) {
            return rgb(view.fogColor);
        }
        String sky = sky(dim, fallback);
        // Only a solid-colour sky with a view uses the sky colour for fog; overworld falls through
        // to null.
        if ("color".equals(sky) && view != null) {
            return rgb(view.skyColor);
        }
        // Fixed fog tints: the Nether gets a dark red, the End a dim purple-grey.
        if ("nether".equals(sky)) {
            return new Vec3d(0.2, 0.03, 0.03);
        }
        if ("end".equals(sky)) {
            return new Vec3d(0.09, 0.075, 0.09);
        }
        if (sky.startsWith("dim:")) {
            // Parse errors and exceptions from the borrowed provider are swallowed and end in
            // null, the vanilla colour.
            try {
                int id = Integer.parseInt(sky.substring(4).trim());
                if (ours(id)) {
                    return null;       // другой подмир
                }
                WorldProvider provider = provider(id);
                return provider == null ? null : provider.func_76562_b(0.5F, 0.0F);
            } catch (Throwable noFog) {
            }
        }
        return null;
    }

    /** Задано ли подмиру явно небо Нижнего мира. */
    public static boolean netherFog(int dim) {
        // Reads the raw setting, not the resolved one, so "default" with a Nether fallback gives
        // false here.
        SubworldView view = SubworldDims.clientView(dim);
        return view != null && "nether".equals(view.sky);
    }

    /** Задано ли подмиру сплошное цветное небо. */
    public static boolean solid(int dim) {
        // Like netherFog, this checks only an explicit "color" setting.
        SubworldView view = SubworldDims.clientView(dim);
        return view != null && "color".equals(view.sky);
    }

    /** Облака остаются только у неба оверворда и чужих измерений. */
    public static boolean hideClouds(int dim, String fallback) {
        // Since sky resolves "default" through the fallback, a default sky with an "end" fallback
        // also hides clouds.
        String sky = sky(dim, fallback);
        return !"overworld".equals(sky) && !sky.startsWith("dim:");
    }

    /**
     * Splits 0xRRGGBB into channels of 0..1; for example 0xFF8000 becomes (1.0, about 0.502, 0.0);
     * bits above 24 are ignored.
     */
    private static Vec3d rgb(int rgb) {
        return new Vec3d(((rgb >> 16) & 0xff) / 255.0,
                         ((rgb >> 8) & 0xff) / 255.0,
                         (rgb & 0xff) / 255.0);
    }

    /** Небесный ящик из шести граней: с текстурой неба Энда или сплошного
     *  цвета.*/
    private static final class BoxSky extends IRenderHandler {

        /**
         * When false, texturing is turned off and each face is drawn only in the vertex colour.
         */
        private final boolean textured;
        private final int color;

        BoxSky(boolean textured, int color) {
            this.textured = textured;
            this.color = color;
        }

        @Override
        public void render(float partialTicks, WorldClient world, Minecraft mc) {
            GlStateManager.func_179106_n();
            GlStateManager.func_179118_c();
            GlStateManager.func_179147_l();
            GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ZERO);
            RenderHelper.func_74518_a();
            GlStateManager.func_179132_a(false);
            if (textured) {
                mc.func_110434_K().func_110577_a(END_SKY);
            } else {
                GlStateManager.func_179090_x();
            }
            // Each vertex gets this colour at alpha 255; with the texture it tints the End image.
            int r = (color >> 16) & 0xff;
            int g = (color >> 8) & 0xff;
            int b = color & 0xff;
            Tessellator tessellator = Tessellator.func_178181_a();
            BufferBuilder buffer = tessellator.func_178180_c();
            // Each pass saves the matrix, rotates for faces 1 to 5 (face 0 unrotated) and draws
            // the same 200 by 200 quad at distance 100, then restores the matrix, so the six
            // rotations give the six faces of a box around the camera.
            for (int i = 0; i < 6; i++) {
                GlStateManager.func_179094_E();
                if (i == 1) {
                    GlStateManager.func_179114_b(90.0F, 1.0F, 0.0F, 0.0F);
                } else if (i == 2) {
                    GlStateManager.func_179114_b(-90.0F, 1.0F, 0.0F, 0.0F);
                } else if (i == 3) {
                    GlStateManager.func_179114_b(180.0F, 1.0F, 0.0F, 0.0F);
                } else if (i == 4) {
                    GlStateManager.func_179114_b(90.0F, 0.0F, 0.0F, 1.0F);
                } else if (i == 5) {
                    GlStateManager.func_179114_b(-90.0F, 0.0F, 0.0F, 1.0F);
                }
                if (textured) {
                    // Texture coordinates run from 0 to 16 across the face, while the untextured
                    // branch sends positions and colours only.
                    buffer.func_181668_a(7, DefaultVertexFormats.field_181709_i);
                    buffer.func_181662_b(-100.0D, -100.0D, -100.0D)
                            .func_187315_a(0.0D, 0.0D).func_181669_b(r, g, b, 255).func_181675_d();
                    buffer.func_181662_b(-100.0D, -100.0D, 100.0D)
                            .func_187315_a(0.0D, 16.0D).func_181669_b(r, g, b, 255).func_181675_d();
                    buffer.func_181662_b(100.0D, -100.0D, 100.0D)
                            .func_187315_a(16.0D, 16.0D).func_181669_b(r, g, b, 255).func_181675_d();
                    buffer.func_181662_b(100.0D, -100.0D, -100.0D)
                            .func_187315_a(16.0D, 0.0D).func_181669_b(r, g, b, 255).func_181675_d();
                } else {
                    buffer.func_181668_a(7, DefaultVertexFormats.field_181706_f);
                    buffer.func_181662_b(-100.0D, -100.0D, -100.0D)
                            .func_181669_b(r, g, b, 255).func_181675_d();
                    buffer.func_181662_b(-100.0D, -100.0D, 100.0D)
                            .func_181669_b(r, g, b, 255).func_181675_d();
                    buffer.func_181662_b(100.0D, -100.0D, 100.0D)
                            .func_181669_b(r, g, b, 255).func_181675_d();
                    buffer.func_181662_b(100.0D, -100.0D, -100.0D)
                            .func_181669_b(r, g, b, 255).func_181675_d();
                }
                tessellator.func_78381_a();
                GlStateManager.func_179121_F();
            }
            // Turns depth writing and texturing back on after the box is drawn, since the
            // untextured branch turned texturing off.
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
        }
    }
}
