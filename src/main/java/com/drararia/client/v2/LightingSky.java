/*
 * Draws a custom sky dome and procedural cloud layers on the client, driven by a profile that
 * apply stores and that the tick handler, the sky renderer and the world-render handler read. At
 * the end of each client tick onTick installs SKY or NO_CLOUDS on the current world provider, and
 * it removes them only when it installed them itself, which it tracks in skyOn and cloudsOn.
 * drawSky paints the gradient dome and then the stars, sun and moon under a rotation for latitude
 * and time of day. onRender draws four stacked textured planes whose mask buildClouds regenerates
 * whenever the cloud cover setting changes. Star positions and the cloud texture are cached in
 * static fields and rebuilt lazily.
 */
package com.drararia.client.v2;

import com.drararia.lighting.LightingProfile;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldProvider;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.opengl.GL11;

/**
 * Рисует собственный купол неба: градиент зенит→горизонт, нижнюю чашу,
 * процедурные звезды и текстурированные солнце и луну. Может скрывать
 * ванильные облака через cloud renderer WorldProvider. Широта из профиля
 * наклоняет небо.
 */
@SideOnly(Side.CLIENT)
public class LightingSky {
    private static final ResourceLocation SUN =
            new ResourceLocation("textures/environment/sun.png");
    /**
     * The moon sheet is split into four columns and two rows of phases, matching the UV arithmetic
     * in drawSky.
     */
    private static final ResourceLocation MOON =
            new ResourceLocation("textures/environment/moon_phases.png");

    /**
     * Starts as the off profile until apply replaces it; each renderer copies it into a local
     * first, so one frame uses a single profile object.
     */
    private static LightingProfile profile = LightingProfile.off();
    /**
     * Provider on which onTick installed SKY, so that it only ever removes its own renderer; it is
     * reset when there is no world.
     */
    private static WorldProvider skyOn;
    /**
     * Same role as skyOn, but for the NO_CLOUDS cloud renderer.
     */
    private static WorldProvider cloudsOn;
    /**
     * Created once at 128 by 128 on the first build and reused by later rebuilds.
     */
    private static DynamicTexture cloudTex;
    /**
     * Cover value of the current mask; onRender rebuilds when the profile differs from it by more
     * than 0.001.
     */
    private static double cloudCoverBuilt = -1;
    /**
     * Flat x, y, z triples, three floats per star, each on a sphere of radius 100.
     */
    private static float[] stars = new float[0];
    /**
     * Star count that stars was built for; drawSky rebuilds whenever the profile count differs.
     */
    private static int starsBuilt = -1;

    /**
     * Renders nothing, so installing it as the cloud renderer leaves the provider with no clouds
     * drawn.
     */
    private static final IRenderHandler NO_CLOUDS = new IRenderHandler() {
        public void render(float partialTicks, WorldClient world, Minecraft mc) { }
    };
    /**
     * Forwards every sky render call to drawSky.
     */
    private static final IRenderHandler SKY = new IRenderHandler() {
        public void render(float partialTicks, WorldClient world, Minecraft mc) {
            drawSky(partialTicks, world, mc);
        }
    };

    /**
     * The new profile is picked up by the next tick for renderer installation and by the next
     * frame for drawing.
     */
    public static void apply(LightingProfile p) {
        profile = p;
    }

    /** Наклоняет вектор по широте профиля, если включено собственное небо. */
    public static double[] tilt(double x, double y, double z) {
        // When disabled, a fresh array with the input unchanged is returned.
        if (!LightingFx.on() || !profile.customSky) {
            return new double[] {x, y, z};
        }
        // Half the latitude offset from 41.733 degrees, in radians; for latitude 61.733 the offset
        // is 20 degrees, so r is 10 degrees, about 0.1745.
        double r = Math.toRadians(profile.geographicLatitude - 41.733) * 0.5;
        double cs = Math.cos(r), sn = Math.sin(r);
        // Rotation about the Z axis: z is kept, x and y turn by angle -r, as the sky in drawSky.
        return new double[] {x * cs + y * sn, y * cs - x * sn, z};
    }

    /** Ставит или снимает свои рендереры неба и облаков у текущего WorldProvider. */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase makes this run once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // With no world loaded both trackers are cleared, so a provider from an earlier world is
        // never matched later.
        if (mc.field_71441_e == null) {
            skyOn = null;
            cloudsOn = null;
            return;
        }
        WorldProvider pr = mc.field_71441_e.field_73011_w;
        boolean sky = LightingFx.on() && profile.customSky;
        // Any sky renderer already on the provider is replaced, and the provider is remembered.
        if (sky && pr.getSkyRenderer() != SKY) {
            pr.setSkyRenderer(SKY);
            skyOn = pr;
        } else if (!sky && skyOn == pr && pr.getSkyRenderer() == SKY) {
            pr.setSkyRenderer(null);
            skyOn = null;
        }
        boolean hide = LightingFx.on() && profile.clouds
                && profile.hideVanillaClouds;
        // Unlike the sky, clouds are hidden only when the provider has no cloud renderer, so an
        // existing one is never replaced.
        if (hide && pr.getCloudRenderer() == null) {
            pr.setCloudRenderer(NO_CLOUDS);
            cloudsOn = pr;
        } else if (!hide && cloudsOn == pr
                && pr.getCloudRenderer() == NO_CLOUDS) {
            pr.setCloudRenderer(null);
            cloudsOn = null;
        }
    }

    /**
     * Unpacks 0xRRGGBB into 0 to 1 channels scaled by k; for 0x80C0FF with k 0.5 the red part is
     * 128 / 255 × 0.5 ≈ 0.251, and alpha a is passed unscaled.
     */
    private static void col(int c, float k, float a) {
        GlStateManager.func_179131_c(((c >> 16) & 255) / 255f * k,
                ((c >> 8) & 255) / 255f * k, (c & 255) / 255f * k, a);
    }

    static void drawSky(float pt, WorldClient world, Minecraft mc) {
        LightingProfile prof = profile;
        // angle is a fraction of a full turn: it is multiplied by 2π for brightness and by 360
        // degrees for the rotation below.
        float angle = world.func_72826_c(pt);
        // cos(2π·angle)·2 + 0.5, clamped to 0..1: angle 0 gives 2.5, clamped to 1; angle 0.25
        // gives 0.5; angle 0.5 gives -1.5, clamped to 0.
        float day = (float) Math.max(0, Math.min(1,
                Math.cos(angle * Math.PI * 2) * 2 + 0.5));
        // Keeps a floor of 0.05, so the dome never goes fully black.
        float bright = 0.05f + day * 0.95f;
        Tessellator tess = Tessellator.func_178181_a();
        BufferBuilder buf = tess.func_178180_c();

        GlStateManager.func_179090_x();
        GlStateManager.func_179106_n();
        GlStateManager.func_179118_c();
        GlStateManager.func_179147_l();
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179129_p();

        int top = prof.skyTop;
        int hor = prof.skyHorizon;
        buf.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        // Sixteen segments of 22.5 degrees each around the vertical axis.
        int seg = 16;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            // Per segment, the first four vertices repeat the zenith point at height 100, so that
            // face collapses to a triangle toward the horizon ring at height 15. The next four
            // form a band from height 15 down to -40, with its lower edge at 60 percent
            // brightness.
            vtx(buf, 0, 100, 0, top, bright);
            vtx(buf, 0, 100, 0, top, bright);
            vtx(buf, Math.cos(a1) * 100, 15, Math.sin(a1) * 100, hor, bright);
            vtx(buf, Math.cos(a0) * 100, 15, Math.sin(a0) * 100, hor, bright);
            vtx(buf, Math.cos(a0) * 100, 15, Math.sin(a0) * 100, hor, bright);
            vtx(buf, Math.cos(a1) * 100, 15, Math.sin(a1) * 100, hor, bright);
            vtx(buf, Math.cos(a1) * 100, -40, Math.sin(a1) * 100, hor, bright * .6f);
            vtx(buf, Math.cos(a0) * 100, -40, Math.sin(a0) * 100, hor, bright * .6f);
        }
        tess.func_78381_a();

        GlStateManager.func_179094_E();
        // Same latitude tilt as tilt(): a turn about Z by minus half the offset from 41.733.
        GlStateManager.func_179114_b((float) -((prof.geographicLatitude - 41.733) * 0.5), 0, 0, 1);
        // After the latitude tilt, a quarter turn about Y and then the time rotation about X; at
        // angle 0 the sun quad at height 100 sits at the zenith, matching day = 1.
        GlStateManager.func_179114_b(-90, 0, 1, 0);
        GlStateManager.func_179114_b(angle * 360f, 1, 0, 0);

        // Star alpha grows as daylight fades, up to 0.9 at full night; stars are skipped while day
        // is above about 0.989.
        float starA = (1 - day) * 0.9f;
        if (prof.starCount > 0 && starA > 0.01f) {
            if (starsBuilt != prof.starCount) buildStars(prof.starCount);
            GlStateManager.func_179131_c(1, 1, 1, starA);
            buf.func_181668_a(7, DefaultVertexFormats.field_181705_e);
            // The i + 2 bound stops the loop from reading past the end of an incomplete triple.
            for (int i = 0; i + 2 < stars.length; i += 3)
                star(buf, stars[i], stars[i + 1], stars[i + 2]);
            tess.func_78381_a();
        }

        if (prof.celestialBodiesShown) {
            GlStateManager.func_179098_w();
            // Additive blending, so dark texels of the sun and moon add nothing to the sky behind
            // them.
            GlStateManager.func_187401_a(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            GlStateManager.func_179131_c(1, 1, 1, 1);
            // Half-width of the sun quad at distance 100 from its angular size, enlarged by 1.4;
            // 0.53 degrees gives tan(0.265°)·100·1.4 ≈ 0.648.
            float s = (float) (Math.tan(Math.toRadians(prof.sunAngularSize / 2.0)) * 100) * 1.4f;
            mc.func_110434_K().func_110577_a(SUN);
            buf.func_181668_a(7, DefaultVertexFormats.field_181707_g);
            buf.func_181662_b(-s, 100, -s).func_187315_a(0, 0).func_181675_d();
            buf.func_181662_b(s, 100, -s).func_187315_a(1, 0).func_181675_d();
            buf.func_181662_b(s, 100, s).func_187315_a(1, 1).func_181675_d();
            buf.func_181662_b(-s, 100, s).func_187315_a(0, 1).func_181675_d();
            tess.func_78381_a();

            float m = (float) (Math.tan(Math.toRadians(prof.moonAngularSize / 2.0)) * 100) * 1.4f;
            mc.func_110434_K().func_110577_a(MOON);
            int phase = world.func_72853_d();
            // Phase picks a cell: column phase % 4 and row (phase / 4) % 2. Phase 5 gives column
            // 1, row 1, so u spans 0.25 to 0.5 and v spans 0.5 to 1.
            int px = phase % 4, py = (phase / 4) % 2;
            float u0 = px / 4f, v0 = py / 2f, u1 = (px + 1) / 4f, v1 = (py + 1) / 2f;
            buf.func_181668_a(7, DefaultVertexFormats.field_181707_g);
            // The moon sits at height -100, opposite the sun, and its u runs from u1 to u0 along
            // x, mirrored against the sun quad.
            buf.func_181662_b(-m, -100, m).func_187315_a(u1, v1).func_181675_d();
            buf.func_181662_b(m, -100, m).func_187315_a(u0, v1).func_181675_d();
            buf.func_181662_b(m, -100, -m).func_187315_a(u0, v0).func_181675_d();
            buf.func_181662_b(-m, -100, -m).func_187315_a(u1, v0).func_181675_d();
            tess.func_78381_a();
            // Returns to ordinary alpha blending after the additive pass.
            GlStateManager.func_187401_a(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        }
        GlStateManager.func_179121_F();
        GlStateManager.func_179098_w();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179089_o();
        GlStateManager.func_179141_d();
        GlStateManager.func_179127_m();
        // Resets the colour to opaque white, so later drawing is not tinted by the star or cloud
        // colour.
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /**
     * Same channel unpacking as col, but written per vertex and always with alpha 1.
     */
    private static void vtx(BufferBuilder buf, double x, double y, double z, int c, float k) {
        buf.func_181662_b(x, y, z).func_181666_a(((c >> 16) & 255) / 255f * k,
                ((c >> 8) & 255) / 255f * k, (c & 255) / 255f * k, 1).func_181675_d();
    }

    private static void buildStars(int count) {
        // A fixed seed makes every rebuild with the same count produce the same sky.
        Random rnd = new Random(10842L);
        stars = new float[count * 3];
        for (int i = 0; i < count; i++) {
            // Points are drawn inside a cube, then normalised onto a sphere of radius 100.
            double x = rnd.nextFloat() * 2 - 1, y = rnd.nextFloat() * 2 - 1,
                    z = rnd.nextFloat() * 2 - 1;
            double len = Math.sqrt(x * x + y * y + z * z);
            // A vector of near-zero length is divided by 1 instead, which leaves that star near
            // the origin rather than on the sphere.
            if (len < 0.01) len = 1;
            stars[i * 3] = (float) (x / len * 100);
            stars[i * 3 + 1] = (float) (y / len * 100);
            stars[i * 3 + 2] = (float) (z / len * 100);
        }
        starsBuilt = count;
    }

    /**
     * Builds a small square around the star that faces the origin: u is the cross product of a
     * helper axis with the position, and v is the position crossed with u, divided by 100. That
     * gives both a length of 0.18 for a star at radius 100.
     */
    private static void star(BufferBuilder buf, float x, float y, float z) {
        float starSize = 0.18f;
        // Near the poles (|y| > 90) the X axis is used instead of Y, because crossing with an axis
        // almost parallel to the position would give a near-zero vector.
        double ax = Math.abs(y) > 90 ? 1 : 0, ay = Math.abs(y) > 90 ? 0 : 1;
        double ux = ay * z, uy = -ax * z, uz = ax * y - ay * x;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux = ux / ul * starSize;
        uy = uy / ul * starSize;
        uz = uz / ul * starSize;
        double vx = (y * uz - z * uy) / 100, vy = (z * ux - x * uz) / 100,
                vz = (x * uy - y * ux) / 100;
        buf.func_181662_b(x - ux - vx, y - uy - vy, z - uz - vz).func_181675_d();
        buf.func_181662_b(x + ux - vx, y + uy - vy, z + uz - vz).func_181675_d();
        buf.func_181662_b(x + ux + vx, y + uy + vy, z + uz + vz).func_181675_d();
        buf.func_181662_b(x - ux + vx, y - uy + vy, z - uz + vz).func_181675_d();
    }

    /** Генерирует стабильную фрактальную маску: белая текстура с альфой по покрытию. */
    private static void buildClouds(double cover) {
        int n = 128;
        if (cloudTex == null) cloudTex = new DynamicTexture(n, n);
        int[] pixels = cloudTex.func_110565_c();
        // Fixed seed, so the 16 by 16 value grid, and with it the cloud pattern, is the same on
        // every rebuild.
        Random rnd = new Random(4242L);
        float[] base = new float[16 * 16];
        for (int i = 0; i < base.length; i++) base[i] = rnd.nextFloat();

        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                float noise = 0F;
                float amp = 1F;
                float norm = 0F;
                // Three octaves with 16, 8 and 4 cells across the texture and weights 1, 0.5 and
                // 0.25; dividing by their sum of 1.75 keeps noise within 0..1.
                for (int octave = 0; octave < 3; octave++) {
                    int cell = 16 >> octave;
                    float fx = x / (float) n * cell;
                    float fy = y / (float) n * cell;
                    noise += smooth(base, fx, fy, cell) * amp;
                    norm += amp;
                    amp *= 0.5F;
                }
                noise /= norm;
                // Texels fade in over a 0.12 band above 1 - cover. With cover 0.4 the threshold is
                // 0.6, so noise 0.66 gives alpha 0.5 and a stored byte of 127.
                float threshold = 1F - (float) cover;
                float alpha = Math.max(0F, Math.min(1F,
                        (noise - threshold) / 0.12F));
                // RGB is white and the alpha sits in the top byte, so the cloud colour comes
                // entirely from col in onRender.
                pixels[y * n + x] = ((int) (alpha * 255f) << 24) | 0x00FFFFFF;
            }
        }
        cloudTex.func_110564_a();
        cloudCoverBuilt = cover;
    }

    /**
     * Smoothstep-eased bilinear interpolation of the value grid; fx 0.5 eases to 0.5 and fx 0.25
     * to 0.15625.
     */
    private static float smooth(float[] base, float x, float y, int cell) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        float fx = x - x0, fy = y - y0;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        // Indices wrap modulo cell, so each octave tiles across the texture edge, but the row
        // stride is always 16. Smaller octaves therefore read only the top-left cell by cell block
        // of base.
        float v00 = base[(y0 % cell) * 16 + (x0 % cell)];
        float v10 = base[(y0 % cell) * 16 + ((x0 + 1) % cell)];
        float v01 = base[((y0 + 1) % cell) * 16 + (x0 % cell)];
        float v11 = base[((y0 + 1) % cell) * 16 + ((x0 + 1) % cell)];
        return v00 + (v10 - v00) * fx + (v01 - v00) * fy
                + (v00 - v10 - v01 + v11) * fx * fy;
    }

    /** Рисует слои процедурных облаков над наблюдателем. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRender(RenderWorldLastEvent event) {
        LightingProfile prof = profile;
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.func_175606_aa();
        // Clouds are drawn only when enabled, with a world and a view entity, and in dimension 0
        // or on a provider whose func_76569_d returns true.
        if (!LightingFx.on() || !prof.clouds || mc.field_71441_e == null || view == null
                || !(mc.field_71441_e.field_73011_w.getDimension() == 0
                || mc.field_71441_e.field_73011_w.func_76569_d())) {
            return;
        }
        if (cloudTex == null || Math.abs(cloudCoverBuilt - prof.cloudCover) > 0.001) {
            buildClouds(prof.cloudCover);
        }
        float pt = event.getPartialTicks();
        // Position is interpolated between last and current tick by partial ticks, so the planes
        // follow the camera smoothly between ticks.
        double vx = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double vy = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt;
        double vz = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;
        // The planes are at height 160, expressed relative to the viewer, who stays at their
        // horizontal centre.
        double cloudY = 160.0 - vy;
        // Each plane spans 2400 blocks on a side around the viewer.
        double size = 1200;
        // With 640 blocks per texture repeat, 0.0004 units per tick shifts the pattern about 0.256
        // blocks along x each tick.
        double time = (mc.field_71441_e.func_82737_E() + pt) * 0.0004;
        double scale = 1.0 / 640.0;
        // UVs come from world coordinates, so the pattern stays fixed in the world as the viewer
        // moves; they run past 0..1, which is why REPEAT wrapping is set below.
        double u0 = (vx - size) * scale + time;
        double v0 = (vz - size) * scale;
        double u1 = (vx + size) * scale + time;
        double v1 = (vz + size) * scale;
        // Same daylight curve as drawSky, but floored at 0.15, so clouds stay faintly visible at
        // night.
        float day = (float) Math.max(0.15, Math.min(1,
                Math.cos(mc.field_71441_e.func_72826_c(pt) * Math.PI * 2) * 2 + 0.5));

        GlStateManager.func_179094_E();
        GlStateManager.func_179147_l();
        // Colour blends by source alpha, while the written alpha channel takes the source value
        // unchanged.
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179098_w();
        GlStateManager.func_179144_i(cloudTex.func_110552_b());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);

        Tessellator tess = Tessellator.func_178181_a();
        BufferBuilder buf = tess.func_178180_c();
        // Density 0 gives alpha 0.35 and density 1 gives 0.95; 0.5 gives 0.65.
        float alpha = (float) (0.35 + prof.cloudDensity * 0.60);
        // Four planes 0.9 blocks apart, brighter upward (shade 0.78, 0.85, 0.92, 0.99 times day).
        // The three lower planes use 55 percent of alpha, so 0.65 becomes about 0.36, and the top
        // one uses it in full.
        for (int layer = 0; layer < 4; layer++) {
            double y = cloudY + layer * 0.9;
            float shade = (0.78f + layer * 0.07f) * day;
            col(prof.cloudColor, shade, alpha * (layer == 3 ? 1f : 0.55f));
            buf.func_181668_a(7, DefaultVertexFormats.field_181707_g);
            buf.func_181662_b(-size, y, -size).func_187315_a(u0, v0).func_181675_d();
            buf.func_181662_b(size, y, -size).func_187315_a(u1, v0).func_181675_d();
            buf.func_181662_b(size, y, size).func_187315_a(u1, v1).func_181675_d();
            buf.func_181662_b(-size, y, size).func_187315_a(u0, v1).func_181675_d();
            tess.func_78381_a();
        }
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179089_o();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_179121_F();
    }
}
