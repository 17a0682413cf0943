/*
 * Glitch bursts arrive from network packets, and their visual effects are driven from two event
 * handlers that share static state. onPacket plays sounds, emits a first spray of particles and
 * appends a Burst to BURSTS, which never holds more than eight. onClientTick ages every burst,
 * drops the expired ones and emits particles that depend on kind and remaining life. onRenderLast
 * picks the nearest visible lens, either the portal lens from BlackHoleClient or a distorting
 * burst, and runs the hole and glitch shaders. Each shader writes into the temp framebuffer, and
 * blitBack copies the result to the main buffer. Shaders are built lazily by ensureShaders, and
 * one failure sets shadersFailed for good, leaving only particles.
 */
package com.drararia.client;

import com.drararia.DraraRia;
import com.drararia.init.ModSounds;
import com.drararia.network.packet.PacketGlitchFx;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.shader.Shader;
import net.minecraft.client.shader.ShaderUniform;
import net.minecraft.entity.Entity;
import net.minecraft.init.SoundEvents;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.world.World;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;

/**
 * Клиентские эффекты глитч-поглощения:
 * <p>
 * <b>Портал в небо</b> (kind 0) — чёрная дыра с аккреционным диском,
 * отрисованная шейдером линзы, плюс воронка частиц вокруг цели.
 * <p>
 * <b>Искажение рядом</b> (kind 1) — маленькая микро-дыра над целью и
 * пиксельные частицы.
 * <p>
 * Экранные эффекты реализованы через {@link net.minecraft.client.shader.Shader}
 * на основном кадровом буфере. Если шейдеры недоступны или сбоят, эффект
 * откатывается к одним частицам. Экранный глитч отключается через
 * {@code ClientSettings.get().screenGlitch}.
 */
@SideOnly(Side.CLIENT)
public class ClientGlitchFx {

    /**
     * One generator shared by every particle spread and by the glitch Seed uniform.
     */
    private static final Random RANDOM = new Random();

    /**
     * FALL_TICKS is the whole life of a kind 0 burst; ARRIVE_TICKS is the life of any other kind
     * that does not distort, while distorting ones last 40 ticks.
     */
    private static final int FALL_TICKS = 50;    // 2.5 с полёта
    private static final int ARRIVE_TICKS = 24;  // 1.2 с

    /** Активная вспышка глитча. */
    private static final class Burst {
        /**
         * Values are copied from the packet once; only age changes afterwards, and only
         * onClientTick increments it.
         */
        final int kind;
        final double x, y, z;
        final boolean distort;
        final long start;
        final int entity;
        int age;

        Burst(PacketGlitchFx p) {
            this.kind = p.kind;
            this.x = p.x;
            this.y = p.y;
            this.z = p.z;
            // A packet flagged self never yields a lens: distort is forced false, so onRenderLast
            // skips the burst and only particles and sounds remain.
            this.distort = p.distort && !p.self;
            this.start = System.currentTimeMillis();
            // An entity id, looked up by onRenderLast only when it is zero or more.
            this.entity = p.entity;
        }

        /**
         * Lifetime in ticks: a kind 0 burst gets 50, any other kind 40 when distorting or 24
         * otherwise. Both removal and the fade factor f are measured against it.
         */
        int life() {
            if (kind == 0) return FALL_TICKS;
            return distort ? 40 : ARRIVE_TICKS;
        }
    }

    /**
     * Ordered oldest first, so the cap in onPacket evicts index 0.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();

    /** Сила экранного глитча. */
    static float screenGlitch;

    /**
     * Clears the lens helper, all bursts and the glitch strength, so no effect carries over into
     * the next session.
     */
    public static void reset() {
        BlackHoleClient.reset();
        BURSTS.clear();
        ClientGlitchFx.screenGlitch = 0f;
    }

    // ========================================================================
    //  Шейдерный конвейер
    // ========================================================================

    /** Промежуточный кадровый буфер для шейдеров. */
    private static Framebuffer temp;
    /**
     * holeShader and glitchShader read the main buffer and write temp; blitBack copies temp back
     * into main.
     */
    private static Shader holeShader;
    private static Shader glitchShader;
    private static Shader blitBack;
    /**
     * Sticky: once set, nothing in this class clears it, so shaders stay off until the process
     * restarts.
     */
    private static boolean shadersFailed;
    /** Последний размер {@link #temp} — для пересоздания при ресайзе. */
    private static int fbW, fbH;
    /** Время шейдеров; в шейдер передаётся по модулю 1. */
    private static float time;

    /**
     * Applies the same guard that ensureShaders checks first, without creating anything.
     */
    static boolean shadersAvailable() { return !shadersFailed && OpenGlHelper.field_148824_g && OpenGlHelper.func_148822_b(); }

    // ========================================================================
    //  Приём пакетов
    // ========================================================================

    public static void onPacket(PacketGlitchFx p) {
        Minecraft mc = Minecraft.func_71410_x();
        World world = mc.field_71441_e;
        // Packets that arrive with no world loaded are dropped without sound or burst.
        if (world == null) return;

        // When a ninth burst arrives, the oldest is dropped first, keeping the list at eight or
        // fewer.
        if (BURSTS.size() >= 8) BURSTS.remove(0);
        Burst burst = new Burst(p);
        BURSTS.add(burst);

        // Kind 0 gets the low pitch 0.5 and other kinds 1.4 on the first sound; both volumes are
        // scaled by BlackHoleClient.volume().
        float pitch = p.kind == 0 ? 0.5f : 1.4f;
        float masterVolume = BlackHoleClient.volume();
        world.func_184134_a(p.x, p.y, p.z, SoundEvents.field_187534_aX, SoundCategory.PLAYERS,
                1.2f * masterVolume, pitch, false);
        world.func_184134_a(p.x, p.y, p.z,
                p.kind == 0 ? ModSounds.ABYSS_FALL : ModSounds.PORTAL_RELEASE,
                SoundCategory.PLAYERS, 1.0f * masterVolume, p.kind == 0 ? 1.0f : 1.3f, false);

        // Начальная вспышка пикселей.
        for (int i = 0; i < 40; i++) spawnPixel(world, burst, 1.6);
    }

    /** Один пиксель-частица одного из трёх цветов. */
    private static void spawnPixel(World world, Burst burst, double spread) {
        // Horizontal offsets fall within ±spread and height within 0 to 1.5·spread above the
        // burst; for spread 1.6 that is ±1.6 and 0 to 2.4.
        double px = burst.x + (RANDOM.nextDouble() - 0.5) * spread * 2.0;
        double py = burst.y + RANDOM.nextDouble() * spread * 1.5;
        double pz = burst.z + (RANDOM.nextDouble() - 0.5) * spread * 2.0;
        int c = RANDOM.nextInt(3);
        // The three values after the position are passed as the particle's colour components;
        // colour 0 is pink, 1 is cyan and 2 is white.
        double r = c == 0 ? 1.0 : (c == 1 ? 0.001 : 1.0);
        double g = c == 0 ? 0.08 : (c == 1 ? 1.0 : 1.0);
        double b = c == 0 ? 0.58 : (c == 1 ? 1.0 : 1.0);
        world.func_175688_a(EnumParticleTypes.REDSTONE, px, py, pz, r, g, b);
    }

    // ========================================================================
    //  Тик частиц
    // ========================================================================

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, and not while paused, so burst ages and shader time freeze
        // during a pause.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.func_147113_T()) return;
        // Advances 1.0 every 20 ticks; shaders receive only the fractional part.
        time += 0.05f;

        Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            Burst b = it.next();
            b.age++;
            // The test is age > life, so the tick where age equals life still emits particles with
            // f = 0.
            if (b.age > b.life()) { it.remove(); continue; }

            Entity view = mc.func_175606_aa();
            // Bursts more than 96 blocks from the view entity, compared as squared distance, keep
            // ageing but emit nothing.
            if (view == null || view.func_70092_e(b.x, b.y, b.z) > 96 * 96) continue;

            // Remaining fraction of life: a kind 0 burst at age 25 gives f = 0.5.
            float f = 1.0f - (float) b.age / b.life();
            World world = mc.field_71441_e;

            if (b.kind == 0) {
                // Портал в небо: воронка частиц вокруг дыры.
                int swirl = (int) (14 * f) + 4;
                for (int i = 0; i < swirl; ++i) {
                    double ang = RANDOM.nextDouble() * Math.PI * 2;
                    double rad = 1.5 + RANDOM.nextDouble() * 2.5;
                    double ox = Math.cos(ang) * rad, oz = Math.sin(ang) * rad;
                    double oy = (RANDOM.nextDouble() - 0.3) * 2.0;
                    world.func_175688_a(EnumParticleTypes.PORTAL, b.x, b.y + 1.0, b.z, ox, oy, oz);
                }
                for (int i = 0; i < 4; ++i) spawnPixel(world, b, 1.2 + 1.5 * f);
                // Каждые 3 тика — дым и ведьмины частицы; незадолго до конца — вспышка.
                if (b.age % 3 == 0) {
                    world.func_175688_a(EnumParticleTypes.DRAGON_BREATH,
                            b.x + (RANDOM.nextDouble() - 0.5), b.y + 0.5 + RANDOM.nextDouble(),
                            b.z + (RANDOM.nextDouble() - 0.5), 0, 0.02, 0);
                    world.func_175688_a(EnumParticleTypes.SPELL_WITCH, b.x, b.y + 1.0, b.z, 0, 0, 0);
                }
                // Fires once, at age 44 for a 50-tick burst, shortly before removal.
                if (b.age == b.life() - 6) {
                    for (int i = 0; i < 24; ++i) {
                        world.func_175688_a(EnumParticleTypes.END_ROD, b.x, b.y + 1.0, b.z,
                                (RANDOM.nextDouble() - 0.5) * 0.4, (RANDOM.nextDouble() - 0.2) * 0.4, (RANDOM.nextDouble() - 0.5) * 0.4);
                    }
                }
            } else {
                // Искажение рядом: пиксели вокруг цели.
                for (int i = 0; i < 6; ++i) spawnPixel(world, b, 0.8);
                if (b.distort) {
                    // Частицы портала вокруг микро-дыры, затухающие со временем.
                    int swirl = (int) (10 * f) + 2;
                    for (int i = 0; i < swirl; ++i) {
                        double a = RANDOM.nextDouble() * Math.PI * 2;
                        double s = 0.15 + RANDOM.nextDouble() * 0.25;
                        world.func_175688_a(EnumParticleTypes.PORTAL, b.x, b.y + 1.0, b.z,
                                Math.cos(a) * s, (RANDOM.nextDouble() - 0.4) * 0.3, Math.sin(a) * s);
                    }
                    if (b.age % 4 == 0) world.func_175688_a(EnumParticleTypes.SPELL_WITCH, b.x, b.y + 1.0, b.z, 0, 0, 0);
                }
                // age has already been incremented, so this covers ages 1 through 5, the first
                // five ticks.
                if (b.age < 6) {
                    for (int i = 0; i < 6; ++i) {
                        world.func_175688_a(EnumParticleTypes.END_ROD, b.x, b.y + RANDOM.nextDouble() * 2.0, b.z,
                                (RANDOM.nextDouble() - 0.5) * 0.2, 0.05, (RANDOM.nextDouble() - 0.5) * 0.2);
                    }
                }
            }
        }
    }

    // ========================================================================
    //  Экранная перерисовка
    // ========================================================================

    private static boolean ensureShaders(Minecraft mc) {
        // Returns false when shaders are unavailable or have failed before; callers then fall back
        // to particles only.
        if (shadersFailed || !OpenGlHelper.field_148824_g || !OpenGlHelper.func_148822_b()) return false;
        Framebuffer main = mc.func_147110_a();
        try {
            // A size change recreates the shaders too, because each Shader is bound to its input
            // and output buffers and its projection depends on their size.
            if (temp == null || fbW != main.field_147621_c || fbH != main.field_147618_d) {
                fbW = main.field_147621_c; fbH = main.field_147618_d;
                if (temp == null) {
                    temp = new Framebuffer(fbW, fbH, false);
                    temp.func_147604_a(0f, 0f, 0f, 0f);
                } else {
                    temp.func_147613_a(fbW, fbH); // меняем размер существующего буфера
                }
                deleteShaders(); // шейдеры пересоздаются ниже под новый размер
            }
            if (holeShader == null) {
                holeShader = new Shader(mc.func_110442_L(), "drararia:blackhole", main, temp);
                // Предрассчитанные таблицы: отклонение лучей и яркость диска.
                holeShader.func_148041_a("DeflSampler", lut(mc, DEFL_LUT), 1024, 1);
                holeShader.func_148041_a("DiskSampler", lut(mc, DISK_LUT), 512, 256);
                glitchShader = new Shader(mc.func_110442_L(), "drararia:glitch", main, temp);
                blitBack = new Shader(mc.func_110442_L(), "blit", temp, main);
                // Each projection is built from the dimensions of the buffer that pass draws into.
                Matrix4f proj = ortho(temp.field_147622_a, temp.field_147620_b);
                holeShader.func_148045_a(proj);
                glitchShader.func_148045_a(proj);
                blitBack.func_148045_a(ortho(main.field_147622_a, main.field_147620_b));
            }
            return true;
        } catch (Throwable t) {
            // Any error here, including while loading textures, disables shaders permanently and
            // frees whatever was built.
            shadersFailed = true;
            DraraRia.LOG.warn("Глитч-шейдеры не загрузились — останутся только частицы: {}", t.toString());
            deleteShaders();
            return false;
        }
    }

    /** Таблицы для шейдера чёрной дыры. */
    private static final ResourceLocation DEFL_LUT = new ResourceLocation("drararia", "textures/effect/schwarzschild_deflection.png");
    private static final ResourceLocation DISK_LUT = new ResourceLocation("drararia", "textures/effect/schwarzschild_disk.png");

    /**
     * Binding first makes sure the texture is loaded, so the following lookup finds an object
     * whose GL id it returns.
     */
    private static int lut(Minecraft mc, ResourceLocation rl) {
        // Привязка загружает текстуру при необходимости; возвращается её GL-id.
        mc.func_110434_K().func_110577_a(rl);
        return mc.func_110434_K().func_110581_b(rl).func_110552_b();
    }

    private static void deleteShaders() {
        for (Shader s : new Shader[]{holeShader, glitchShader, blitBack}) {
            // Errors are swallowed for each shader, so one failed delete does not stop the others
            // from being freed.
            if (s != null) try { s.func_148044_b(); } catch (Throwable ignored) {}
        }
        holeShader = glitchShader = blitBack = null;
    }

    /** Ортопроекция для полноэкранного прохода шейдера. */
    private static Matrix4f ortho(float w, float h) {
        Matrix4f m = new Matrix4f();
        m.setIdentity();
        // Maps x from 0..w to −1..1 and y from 0..h to 1..−1, with y flipped; for w = 800, x = 400
        // lands at 0. The depth terms are fixed constants.
        m.m00 = 2.0f / w;
        m.m11 = 2.0f / -h;
        m.m22 = -0.0020001999f;
        m.m33 = 1.0f;
        m.m03 = -1.0f;
        m.m13 = 1.0f;
        m.m23 = -1.0001999f;
        return m;
    }

    /**
     * Missing uniforms are skipped silently, and argument counts other than 1, 2 or 3 set nothing.
     */
    private static void set(Shader s, String name, float... v) {
        ShaderUniform u = s.func_148043_c().func_147991_a(name);
        if (u == null) return;
        if (v.length == 1) u.func_148090_a(v[0]);
        else if (v.length == 2) u.func_148087_a(v[0], v[1]);
        else if (v.length == 3) u.func_148095_a(v[0], v[1], v[2]);
    }

    /** Сила линзы 0..1 с учётом фаз. */
    private static float holeStrength(Burst b, float pt) {
        // Partial ticks are added so the fade is smooth between ticks.
        float a = b.age + pt;
        float f = a / b.life();
        if (b.kind != 0) {
            // Искажение рядом: раскрываем быстро, держим, в конце плавно гаснем.
            if (f < 0.06f) return f / 0.06f;
            // For a 40-tick distorting burst the ramp lasts 2.4 ticks and full strength holds to
            // tick 12. At a = 26, f = 0.65 gives 1 − 0.35/0.7 = 0.5.
            return f < 0.3f ? 1.0f : Math.max(0.0f, 1.0f - (f - 0.3f) / 0.7f);
        }
        // Портал в небо: проявление за ~6 тиков, потом держим и гасим.
        float pre = 0.12f;
        // For a 50-tick portal, pre 0.12 is 6 ticks, so a = 3 gives 0.5. Strength holds until f
        // reaches 0.65, then fades: at f = 0.825 it returns 1 − 0.175/0.35 = 0.5.
        if (f < pre) return f / pre;
        float hold = 0.65f;
        if (f < hold) return 1.0f;
        return Math.max(0.0f, 1.0f - (f - hold) / (1.0f - hold));
    }

    @SubscribeEvent
    public void onRenderLast(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Nothing is drawn while the settings flag field_74337_g is set or no world exists.
        if (mc.field_71474_y.field_74337_g || mc.field_71441_e == null) return;
        float pt = event.getPartialTicks();

        // Линза портала из BlackHoleClient, если он есть.
        BlackHoleClient.Lens blend = BlackHoleClient.renderPortals(mc, pt);
        // blend keeps a reference to the portal lens so that its runAfter can still be called
        // after a burst replaces it as lens.
        BlackHoleClient.Lens lens = blend;
        Entity lensEntity = null;

        Entity view = mc.func_175606_aa();
        // A burst replaces the current lens only when it is strictly closer, so the nearest
        // qualifying lens wins.
        double lensDist = blend == null ? Double.MAX_VALUE : blend.dist;

        if (view != null) {
            for (Burst b : BURSTS) {
                if (!b.distort) continue;
                double cx = b.x, cy = b.y + 1.0, cz = b.z;
                // Для ближнего искажения центр следует за сущностью (интерполированная позиция).
                Entity holeEnt = b.entity >= 0 ? mc.field_71441_e.func_73045_a(b.entity) : null;
                // Only kinds other than 0 follow the entity; kind 0 stays at the packet position
                // plus one block.
                if (holeEnt != null && b.kind != 0) {
                    cx = holeEnt.field_70142_S + (holeEnt.field_70165_t - holeEnt.field_70142_S) * pt;
                    cy = holeEnt.field_70137_T + (holeEnt.field_70163_u - holeEnt.field_70137_T) * pt + holeEnt.field_70131_O * 0.5;
                    cz = holeEnt.field_70136_U + (holeEnt.field_70161_v - holeEnt.field_70136_U) * pt;
                }
                double d = view.func_70011_f(cx, cy, cz);
                // Bursts beyond 48 blocks, not closer than the current lens, or off-screen (where
                // project returns null) are ignored.
                if (d > 48.0 || d >= lensDist) continue;
                float[] uv = project(mc, cx, cy, cz);
                if (uv == null) continue;
                lensDist = d;
                lensEntity = holeEnt;
                if (blend != null) blend.runAfter(); // линза портала заменяется более близкой
                BlackHoleClient.Lens l = new BlackHoleClient.Lens();
                l.x = uv[0];
                l.y = uv[1];
                l.dist = d;
                // The distortion setting scales strength, but values above 1 are capped at 1.
                l.strength = holeStrength(b, pt) * Math.min(1.0f, ClientSettings.distortion());
                // uv[2] is element 5 of the projection matrix; half of it becomes the lens scale.
                l.sc = uv[2] * 0.5f;
                if (b.kind == 0) {
                    // Портал в небо: чёрная дыра с аккреционным диском.
                    double relM = Math.max(1.6, d);
                    l.mode = 0;
                    // At d = 10, thetaC = atan(0.11) ≈ 0.110 rad and distM ≈ 5.196·10/1.1 ≈ 47.2.
                    // Since 12·thetaC ≈ 1.32 exceeds 1.2, radius = min(1.4, sc·tan 1.2) ≈ min(1.4,
                    // 2.57·sc).
                    l.thetaC = (float) Math.atan(1.1 / relM);
                    l.distM = (float) ((float) (3.0 * Math.sqrt(3.0)) * relM / 1.1);
                    l.radius = (float) Math.min(1.4, l.sc * Math.tan(Math.min(l.thetaC * 12.0f, 1.2f)));
                    l.disk = 1.0f;
                    // Нормаль диска поворачивается со временем.
                    double rx = cx - mc.func_175598_ae().field_78730_l;
                    double ry = cy - mc.func_175598_ae().field_78731_m;
                    double rz = cz - mc.func_175598_ae().field_78728_n;
                    // The disk normal is computed from the hole's position relative to the render
                    // view and an angle that grows two units per tick.
                    l.diskNormal = BlackHoleClient.diskNormal(14f, (b.age + pt) * 2.0f, rx, ry, rz);
                    l.diskOuter = 18.0f;
                    l.diskTemp = 5200.0f;
                    l.diskBright = 2.8f;
                    l.diskTint = new float[]{1.0f, 0.85f, 1.0f};
                    l.rim = new float[]{0.85f, 0.55f, 1.0f};
                } else {
                    // Искажение рядом: маленькая микро-дыра, радиус падает с расстоянием.
                    double r = Math.max(1.0, d);
                    l.mode = 1;
                    // The radius is clamped to 0.04..0.6: with uv[2] = 1.5, d = 10 gives 0.225,
                    // while d = 3 gives 0.75, clamped to 0.6.
                    l.radius = (float) Math.max(0.04, Math.min(0.6, 1.5 / r * uv[2]));
                }
                lens = l;
            }
        }

        boolean doDistort = lens != null && lens.strength > 0.001f;
        float glitch = ClientSettings.get().screenGlitch ? ClientGlitchFx.screenGlitch : 0f;
        // Every early exit still calls runAfter on the chosen lens, just like the finally block
        // does on the shader path.
        if (!doDistort && glitch <= 0.01f) {
            if (lens != null) lens.runAfter();
            return;
        }
        if (!ensureShaders(mc)) {
            if (lens != null) lens.runAfter();
            return;
        }

        float pt2 = event.getPartialTicks();
        Framebuffer main = mc.func_147110_a();
        // The matrix pushed here is popped in finally; redraw pops and re-pushes it in between, so
        // the stack stays balanced.
        GlStateManager.func_179128_n(5890);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        try {
            // The height is clamped to at least 1 so that a zero-sized buffer cannot divide by
            // zero.
            float aspect = (float) main.field_147621_c / Math.max(1, main.field_147618_d);
            if (doDistort) {
                // The hole pass runs before the glitch pass, and each pass is blitted back to
                // main, so the glitch reads the frame that is already distorted.
                lens.apply(holeShader, aspect);
                holeShader.func_148042_a(time % 1.0f);
                blitBack.func_148042_a(pt2);
                // Линза перекрыла сущность — перерисовываем её поверх.
                if (lens.mode == 1 && lensEntity != null && (lensEntity != view || mc.field_71474_y.field_74320_O != 0)) {
                    redraw(mc, lensEntity, pt2);
                }
            }
            if (glitch > 0.01f) {
                set(glitchShader, "Strength", Math.min(1.0f, glitch) * (ClientSettings.get().flashes ? 1.0f : 0.5f));
                set(glitchShader, "Seed", RANDOM.nextFloat());
                glitchShader.func_148042_a(time % 1.0f);
                blitBack.func_148042_a(pt2);
            }
        } catch (Throwable t) {
            // A failure on any frame disables shaders for the rest of the session; the finally
            // block still restores GL state.
            shadersFailed = true;
            DraraRia.LOG.warn("Глитч-шейдер выключен: {}", t.toString());
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            main.func_147610_a(true); // снова привязываем основной буфер
            // Восстанавливаем состояние GL для дальнейшего рендера.
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179141_d();
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            if (lens != null) lens.runAfter();
            // Only frames that drew the distortion call ClientSettings.frame.
            if (doDistort) ClientSettings.frame(Minecraft.func_175610_ah());
        }
    }

    /**
     * Перерисовывает сущность поверх искажённого кадра. На время рисования
     * снимает матрицу текстуры, выставленную вызывающим, и затем возвращает её.
     */
    private static void redraw(Minecraft mc, Entity entity, float pt) {
        // Pops the matrix pushed by onRenderLast, draws, then pushes and resets it again in
        // finally, so the caller's closing pop still matches.
        GlStateManager.func_179128_n(5890);
        GlStateManager.func_179121_F();
        GlStateManager.func_179128_n(5888);
        try {
            mc.func_147110_a().func_147610_a(false);
            GlStateManager.func_179126_j();
            GlStateManager.func_179143_c(515);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            RenderHelper.func_74519_b();
            mc.field_71460_t.func_180436_i();
            mc.func_175598_ae().func_188388_a(entity, pt, false);
            mc.field_71460_t.func_175072_h();
            RenderHelper.func_74518_a();
        } catch (Throwable t) {
            // A failed redraw is only logged at debug level and does not set shadersFailed.
            DraraRia.LOG.debug("Перерисовка игрока не удалась: {}", t.toString());
        } finally {
            GlStateManager.func_179128_n(5890);
            GlStateManager.func_179094_E();
            GlStateManager.func_179096_D();
        }
    }

    /**
     * Reused on every call so that projecting points does not allocate new direct buffers.
     */
    private static final FloatBuffer MODELVIEW = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer PROJECTION = BufferUtils.createFloatBuffer(16);

    /** Проекция мировой точки на экран: {u, v, proj[5]} или null, если точка не видна. */
    static float[] project(Minecraft mc, double wx, double wy, double wz) {
        // Clearing resets the position to 0, so glGetFloat fills all 16 entries from the start.
        MODELVIEW.clear();
        PROJECTION.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MODELVIEW);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, PROJECTION);
        double rx = wx - mc.func_175598_ae().field_78730_l;
        double ry = wy - mc.func_175598_ae().field_78731_m;
        double rz = wz - mc.func_175598_ae().field_78728_n;
        float[] mv = new float[16], pr = new float[16];
        MODELVIEW.get(mv);
        PROJECTION.get(pr);
        // The matrices are column-major, so element 12 onward holds translation; the point is
        // taken relative to the render view position with w = 1.
        double ex = mv[0] * rx + mv[4] * ry + mv[8] * rz + mv[12];
        double ey = mv[1] * rx + mv[5] * ry + mv[9] * rz + mv[13];
        double ez = mv[2] * rx + mv[6] * ry + mv[10] * rz + mv[14];
        double ew = mv[3] * rx + mv[7] * ry + mv[11] * rz + mv[15];
        double cx = pr[0] * ex + pr[4] * ey + pr[8] * ez + pr[12] * ew;
        double cy = pr[1] * ex + pr[5] * ey + pr[9] * ez + pr[13] * ew;
        double cw = pr[3] * ex + pr[7] * ey + pr[11] * ez + pr[15] * ew;
        // A w at or below 0.05 means the point is behind the camera or too close to divide by
        // safely.
        if (cw <= 0.05) return null; // точка за камерой
        float u = (float) (cx / cw * 0.5 + 0.5);
        float v = (float) (cy / cw * 0.5 + 0.5);
        // A margin of 0.3 beyond the screen edges keeps holes just off-screen, whose distortion
        // can still reach into view.
        if (u < -0.3f || u > 1.3f || v < -0.3f || v > 1.3f) return null; // дыра вне экрана
        return new float[]{u, v, pr[5]};
    }
}
