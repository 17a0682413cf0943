/*
 * Keeps a client copy of the portal list received in packets, draws each portal every frame as a
 * window (plain colour or a scene rendered into an off-screen framebuffer), and hands back at most
 * one Lens for the post-effect. Per-frame rendering enters through renderPortals, which resets the
 * effect targets, updates each portal's smoothed visibility, finds the nearest portal and the
 * nearest lens candidate, and draws the candidate last so its window can be postponed into
 * Lens.after. Client ticks ease warp and pinch toward the targets set during rendering, detect a
 * large jump soon after a close approach to start the release envelope and sound, and play the
 * hum. applyWarp then runs the warp shader from the main framebuffer into temp and blits back,
 * after the whole frame or before the HUD depending on hudWarp. All state is static and shared
 * between the render and tick handlers.
 */
package com.drararia.client;

import com.drararia.DraraRia;
import com.drararia.init.ModSounds;
import com.drararia.network.packet.PacketBlackHole;
import com.drararia.region.HoleParams;

import java.io.ByteArrayOutputStream;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.shader.Shader;
import net.minecraft.client.shader.ShaderUniform;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;

/**
 * Клиентская часть порталов: окна со сценой внутри, описание линзы для постэффекта,
 * экранное искажение вблизи портала и звуки.
 */
@SideOnly(Side.CLIENT)
public class BlackHoleClient {

    /** 3·√3 — расстояние в радиусах масс на радиус диска. */
    static final float BC = 5.196152F;

    /**
     * Client record of one portal. onPacket reuses these objects by name across list packets, so
     * the scene, pending scene, entity dolls, part assembly and visibility survive a list refresh
     * as long as the name stays.
     */
    static final class Hole {
        String name;  int kind;
        /**
         * axis 0 and 1 pick the X and Y normals in axisN and any other value picks Z; halfU and
         * halfV are half side lengths used only by the monolith code; turn counts quarter turns
         * about Y for the scene and its entities.
         */
        double x, y, z;  float r;  int axis;  float halfU, halfV;  int turn;
        /** Есть ли у портала сцена для вида внутрь. */
        boolean hasView;
        /**
         * Indexed by HoleParams.Param.index. The empty starting array makes every parameter fall
         * back to its default until a list packet supplies values.
         */
        float[] p = new float[0];

        /** Параметр по описанию — полный список только в {@link HoleParams}. */
        float p(HoleParams.Param param) {
            // For example, with p.length 3 and param.index 5 the default defHole is returned, so
            // shorter arrays sent by the server still work.
            return param.index < p.length ? p[param.index] : (float) param.defHole;
        }
        /**
         * Any non-zero value counts as set, negatives included.
         */
        boolean flag(HoleParams.Param param) { return p(param) != 0f; }

        /** Плоский портал-монолит, а не шар. */
        boolean mono() { return kind == 1; }

        /** Сцена вида: текущая и загружаемая. */
        PortalScene         scene, pending;
        /** Сущности внутри сцены. */
        final PortalEntities ents = new PortalEntities();
        /** Сборка частей сцены из пакетов. */
        int partsVersion = -1;  byte[][] parts;  int partsGot;
        /** Плавная видимость (0…1), её цель и время последней проверки. */
        float vis = 1f, visTarget = 1f;  long visAt;
    }

    // ---------------------------------------------------------- линза (шейдер)

    /** Параметры линзы для постэффекта. */
    static final class Lens {
        /**
         * Only modes 2 and 3 are assigned here, by drawHole and drawMonolith respectively.
         */
        float mode;                 // 2 шар, 3 волны монолита
        float x, y, radius, strength;

        /**
         * Kept on the Lens for callers; apply never sends it to the shader.
         */
        double      dist;           // дистанция до цели
        float       sc;             // размер шара на экране
        float       thetaC;         // угловой размер диска
        float       distM;          // расстояние в радиусах масс
        /**
         * Percent parameter divided by 100 in drawHole; the default of 1 stays for monolith
         * lenses.
         */
        float       lensK = 1f;     // сила линзирования
        /** Параметры аккреционного диска. */
        float           disk;
        /**
         * The disk fields keep these defaults unless drawHole finds the DISK flag set.
         */
        float[]         diskNormal = {0f, 1f, 0f};
        float           diskOuter = 22f, diskTemp = 4500f, diskSpin = 1f, diskBright = 1f;
        float[]         diskTint = {1f, 1f, 1f};
        float[]         rim = {0.65f, 0.75f, 1f};
        /** Четыре угла квада в UV шейдера (только для mode 3). */
        float[]         quad;
        float band;
        /** Отложенное рисование окна — после шейдера. */
        @Nullable Runnable after;

        /**
         * The field is cleared before running, so a second call does nothing even if the first run
         * threw; failures are logged at debug level and never propagate into the caller's render.
         */
        void runAfter() {
            Runnable r = after;
            after = null;
            if (r != null) try { r.run(); } catch (Throwable e) {
                DraraRia.LOG.debug("Окно портала не нарисовалось: {}", e.toString());
            }
        }

        /**
         * Copies every lens field into uniforms of the given shader through set, which skips names
         * the shader lacks, so a shader may declare any subset. Steps is 220 at quality 3 or more
         * and 96 below. Clock wraps every 1000 seconds because milliseconds are taken modulo one
         * million before dividing by 1000. The quad corners and band are written only when quad is
         * non-null, which drawMonolith guarantees for mode 3.
         */
        void apply(Shader s, float aspect) {
            set(s, "Center", x, y);
            set(s, "Radius", radius);
            set(s, "Strength", strength);
            set(s, "Aspect", aspect);
            set(s, "Mode", mode);
            set(s, "Sc", sc);
            set(s, "ThetaC", thetaC);
            set(s, "Dist", distM);
            set(s, "LensK", lensK);
            // Quality is an int widened to float by the varargs call.
            int q = ClientSettings.quality();
            set(s, "Quality", q);
            set(s, "Steps", q >= 3 ? 220f : 96f);
            set(s, "Flash", ClientSettings.flash());
            set(s, "DiskOn", disk);
            set(s, "DiskNormal", diskNormal[0], diskNormal[1], diskNormal[2]);
            set(s, "DiskInner", 6f);
            set(s, "DiskOuter", diskOuter);
            set(s, "DiskTemp", diskTemp);
            set(s, "DiskSpin", diskSpin);
            set(s, "DiskBright", diskBright);
            set(s, "DiskTint", diskTint[0], diskTint[1], diskTint[2]);
            set(s, "RimColor", rim[0], rim[1], rim[2]);
            set(s, "Clock", (System.currentTimeMillis() % 1_000_000L) / 1000f);
            // Each corner is an x,y pair, so the eight floats fill Q0 to Q3 in the order
            // drawMonolith projected them.
            if (quad != null) {
                set(s, "Q0", quad[0], quad[1]);
                set(s, "Q1", quad[2], quad[3]);
                set(s, "Q2", quad[4], quad[5]);
                set(s, "Q3", quad[6], quad[7]);
                set(s, "Band", band);
            }
        }
    }

    /**
     * HOLES keeps packet order, which decides ties in renderPortals; BY_NAME serves the per-portal
     * packets that carry only a name.
     */
    private static final List<Hole> HOLES = new ArrayList<>();
    private static final Map<String, Hole> BY_NAME = new HashMap<>();
    /**
     * MIN_VALUE means no list has been received; renderPortals draws nothing unless the world's
     * dimension equals this value.
     */
    private static int holesDim = Integer.MIN_VALUE;
    /** Рендер-текстура вида сквозь портал (экранный размер). */
    private static Framebuffer view;

    /**
     * Direct buffers reused instead of allocated each frame; every user clears and refills them
     * right before the GL call that reads them.
     */
    private static final FloatBuffer FOG = BufferUtils.createFloatBuffer(4);
    private static final DoubleBuffer PLANE = BufferUtils.createDoubleBuffer(4);
    private static final FloatBuffer MATRIX = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer GEN = BufferUtils.createFloatBuffer(4);

    // ---------------------------------------------------- эффект экрана

    /** Целевые значения эффекта — считаются для ближайшего портала. */
    private static float targetWarp, targetPinch;
    /** Сглаженные — к ним идёт шейдер, не рывками. */
    private static float warp, pinch;
    /** Искажать ли HUD: иначе эффект накладывается до отрисовки HUD. */
    private static boolean hudWarp = true;
    /** Сила отдачи при резком уходе от портала. */
    private static float releasePower = 1f;
    /** Точка экрана, к которой стягивает эффект. */
    private static float screenX = 0.5f, screenY = 0.5f;
    /** Время последнего сближения и начала отдачи. */
    private static long lastCloseTime, releaseStart;
    /** Детектор телепорта: последнее известное положение игрока. */
    private static int lastDim = Integer.MIN_VALUE;
    /**
     * Written at the end of each client tick and compared with the next tick's position to detect
     * a jump.
     */
    private static double lastX, lastY, lastZ;
    /** Фреймбуфер для отвода кадра.*/
    private static Framebuffer temp;
    /**
     * Created as a pair and released together when the framebuffer size changes.
     */
    private static Shader warpShader, blitBack;
    /** Если шейдер отказал раз — больше не пытаемся. */
    private static boolean failed;

    /** Размер фреймбуфера — при смене шейдеры пересоздаются. */
    private static int fbW, fbH;
    /**
     * Grows by 0.05 per client tick, so one unit per 20 ticks; drives the rim pulses and is passed
     * to the warp shader modulo 1.
     */
    private static float time;
    /**
     * Counts ticks only while the nearest portal has sounds enabled; a hum plays on every 40th
     * such tick.
     */
    private static int humTicks;
    /** Ближайший к игроку портал на этом кадре. */
    private static Hole nearestHole;
    /**
     * Stays at MAX_VALUE when no portal was processed this frame.
     */
    private static double nearestSurface = Double.MAX_VALUE;

    // ============================================================= приём / очистка

    static void onPacket(PacketBlackHole packet) {
        // Op 0 carries the whole list for one dimension; every other op addresses one portal by
        // name, op 2 with entity data and the rest with one part of a scene.
        if (packet.op == 0) {
            // A dimension change drops every portal and its scenes first, so nothing from the old
            // dimension is reused by name.
            if (packet.dim != holesDim) clear(); // сцены другого измерения не нужны
            holesDim = packet.dim;
            // Snapshot of the current portals; entries claimed by name below are removed from it,
            // and whatever remains at the end is released.
            Map<String, Hole> old = new HashMap<>(BY_NAME);
            HOLES.clear();
            BY_NAME.clear();
            for (PacketBlackHole.Hole h : packet.holes) {
                // If the packet repeats a name, the second remove finds nothing, so a fresh Hole
                // is created; both stay in HOLES while BY_NAME keeps only the later one.
                Hole x = old.remove(h.name); // оставшиеся порталы сохраняют свои сцены
                if (x == null) x = new Hole();
                x.name = h.name;  x.kind = h.kind;
                x.x = h.x;  x.y = h.y;  x.z = h.z;
                x.r = h.radius;  x.axis = h.axis;
                x.halfU = h.halfU;  x.halfV = h.halfV;  x.turn = h.turn;
                x.hasView = h.hasView;
                // The parameter array is taken from the packet as is.
                x.p = h.params;
                HOLES.add(x);
                BY_NAME.put(x.name, x);
            }
            // Releases scenes and entity dolls of portals missing from the new list.
            for (Hole gone : old.values()) drop(gone);
        } else {
            // Packets for names not in the current list are ignored.
            Hole h = BY_NAME.get(packet.name);
            if (h == null) return;
            if (packet.op == 2) { h.ents.onPacket(packet.ents); return; }
            // Сцена приходит частями; собираем, когда придут все.
            if (h.partsVersion != packet.version || h.parts == null
                    || h.parts.length != packet.parts) {
                // Assembly restarts, discarding collected parts, when the scene version changes,
                // when no assembly is in progress, or when the announced part count differs.
                h.partsVersion = packet.version;
                // The slot count is clamped to 1..64; a packet announcing 0 parts gets one slot.
                h.parts = new byte[Math.max(1, Math.min(packet.parts, 64))][];
                h.partsGot = 0;
            }
            // Out-of-range indices and repeated parts are ignored, so partsGot counts distinct
            // filled slots.
            if (packet.part < 0 || packet.part >= h.parts.length
                    || h.parts[packet.part] != null) return;
            h.parts[packet.part] = packet.data;
            // Waits until every slot is filled; only then are the parts joined.
            if (++h.partsGot < h.parts.length) return;
            // Parts are concatenated in index order, regardless of arrival order.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] b : h.parts) all.write(b, 0, b.length);
            // Clearing the slots means a further part of the same version starts a new assembly
            // instead of being added to a finished one.
            h.parts = null;
            // A newer download replaces an unfinished older one, which is deleted first.
            if (h.pending != null) h.pending.delete();
            // The scene is only loaded here; scene() promotes it to current once it reports ready.
            h.pending = PortalScene.start(packet.version, all.toByteArray());
        }
    }

    /**
     * Frees both scenes and clears the entity dolls but keeps position and parameters; used for
     * portals leaving the list and for clear.
     */
    private static void drop(Hole h) {
        if (h.scene != null) { h.scene.delete(); h.scene = null; }
        if (h.pending != null) { h.pending.delete(); h.pending = null; }
        h.ents.clear();
    }

    /**
     * Empties both collections after releasing every portal's resources.
     */
    private static void clear() {
        for (Hole h : HOLES) drop(h);
        HOLES.clear();
        BY_NAME.clear();
    }

    /** Полный сброс состояния. */
    public static void reset() {
        // Besides the portals, zeroes current and target warp and pinch; the release envelope,
        // shader failure flag and framebuffers are left alone.
        clear();
        holesDim = Integer.MIN_VALUE;
        warp = pinch = targetWarp = targetPinch = 0f;
    }

    /**
     * Promotes a ready pending scene, deleting the old current one; a failed pending scene is
     * discarded. The result is the current scene only when it reports ready, otherwise null, so
     * callers draw the fallback.
     */
    @Nullable private static PortalScene scene(Hole h) {
        if (h.pending != null) {
            if (h.pending.failed()) h.pending = null;
            else if (h.pending.ready()) {
                if (h.scene != null) h.scene.delete();
                h.scene = h.pending;
                h.pending = null;
            }
        }
        return h.scene != null && h.scene.ready() ? h.scene : null;
    }

    // ================================================================== рендер

    /**
     * Рисует все порталы и возвращает описание линзы для постэффекта, если есть подходящая цель.
     */
    @Nullable
    static Lens renderPortals(Minecraft mc, float pt) {
        // Targets are reset every frame; if the method returns early below, screenEffect does not
        // run, the targets stay zero, and the client tick eases the effect out.
        targetWarp = 0f;
        targetPinch = 0f; // пересчитается ниже, для ближайшего портала
        nearestHole = null;
        nearestSurface = Double.MAX_VALUE;

        // Nothing is drawn when there are no portals, no world, or the world's dimension differs
        // from the one the list was sent for.
        if (HOLES.isEmpty() || mc.field_71441_e == null
            || mc.field_71441_e.field_73011_w.getDimension() != holesDim) return null;

        // Camera position; every portal position below is taken relative to it, which is what the
        // window geometry and clip planes expect.
        double pxi = mc.func_175598_ae().field_78730_l;
        double pyi = mc.func_175598_ae().field_78731_m;
        double pzi = mc.func_175598_ae().field_78728_n;

        // Цель для линзы — ближайший подходящий портал.
        Hole lensHole = null;
        double lensDist = Double.MAX_VALUE;

        // May be null; updateVisibility then treats every portal as fully visible.
        Entity cam = mc.func_175606_aa();
        for (Hole h : HOLES) {
            // Vector from camera to the portal centre, despite the surface name; d is the centre
            // distance.
            double surfaceX = h.x - pxi, surfaceY = h.y - pyi, surfaceZ = h.z - pzi;
            double d = Math.sqrt(surfaceX * surfaceX + surfaceY * surfaceY + surfaceZ * surfaceZ);
            // Расстояние до поверхности: у монолита — до прямоугольника, у шара d - r.
            double surface = h.mono() ? planeDistance(h, pxi, pyi, pzi) : d - h.r;
            // Visibility is smoothed for every portal each frame, even those that end up not
            // drawn.
            updateVisibility(mc, cam, h, pt, surface, d);
            // Nearest portal for the screen effect by surface distance; for a sphere this is
            // negative while the camera is inside its radius, which still wins.
            if (surface < nearestSurface) { nearestSurface = surface; nearestHole = h; }

            // Lens eligibility: a sphere needs the camera at least 0.3 outside the disc, a centre
            // closer than 160, visibility above 0.02 and a centre that projects on screen, and it
            // competes with its centre distance; a monolith needs RIPPLE above 1, a plane distance
            // under 16 and the same visibility, and competes with the plane distance.
            double ld = Double.MAX_VALUE;
            if (!h.mono()) {
                float discR = h.r * h.p(HoleParams.SIZE) / 100f;
                if (  d > discR + 0.3 && d < 160.0 && h.vis > 0.02f
                        && ClientGlitchFx.project(mc, h.x, h.y, h.z) != null) ld = d;
            } else if (h.p(HoleParams.RIPPLE) > 1.0f && surface < 16.0 && h.vis > 0.02f) ld = surface;
            // Strict comparison, so on a tie the portal earlier in HOLES stays the target.
            if (ld < lensDist) { lensDist = ld;  lensHole = h; }
        }

        // Линзирую ровно одну цель — её рисую последней.
        Lens best = null;
        // Every non-target portal is drawn immediately; the target is drawn last with defer set so
        // its window can run after the post-effect. If the target's draw returns no lens, best
        // stays null.
        for (Hole h : HOLES) if (h != lensHole) drawOne(mc, h, pt, pxi, pyi, pzi, false);
        if (lensHole != null) {
            best = drawOne(mc, lensHole, pt, pxi, pyi, pzi, true);
        }

        // Runs after all portals so it can use the nearest portal found above.
        screenEffect(mc);
        return best;
    }

    @Nullable private static Lens drawOne(Minecraft mc, Hole h, float pt,
                                          double pxi, double pyi, double pzi, boolean defer) {
        // Distance is recomputed here; beyond 160 the portal gets no window at all.
        double dx = h.x - pxi, dy = h.y - pyi, dz = h.z - pzi;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d > 160.0) return null;
        // Any exception from one portal restores the main GL state and skips that portal, so the
        // rest of the frame still renders.
        try {
            return h.mono()
                ? drawMonolith(mc, h, pt, d, pxi, pyi, pzi, defer)
                : drawHole(mc, h, pt, d, dx, dy, dz, defer);
        } catch (Throwable e) {
            // Лучше пропустить один портал, чем ронять весь рендер.
            DraraRia.LOG.debug("Портал {}: окно не нарисовалось: {}", h.name, e.toString());
            restoreState(mc);
            return null;
        }
    }

    /** Эффект экрана от ближайшего портала. */
    private static void screenEffect(Minecraft mc) {
        Hole h = nearestHole;
        if (h == null) return;

        // Settings strength times visibility, so a portal hidden behind blocks fades its
        // distortion out.
        float scale = ClientSettings.distortion() * h.vis;
        // Сила растёт по мере приближения.
        float effect = Math.max(1f, h.p(HoleParams.EFFECT_DISTANCE));
        // Example: effect distance 10 and surface 4 give 0.6, squared to 0.36; with WARP 100, a
        // sphere and scale 1, targetWarp is 0.36 × 0.9 = 0.324. A negative surface clamps to 1.
        float approach = (float) MathHelper.func_151237_a((effect - nearestSurface) / effect, 0.0, 1.0);
        approach = approach * approach; // easeIn
        targetWarp = approach * (h.mono() ? 0.55f : 0.90f) * h.p(HoleParams.WARP) / 100f * scale;

        if (!h.mono()) {
            // Стягивание — только у шара, вблизи горизонта.
            float close = (float) MathHelper.func_151237_a(1 - nearestSurface / (h.r * 1.5 + 2), 0.0, 1.0);
            targetPinch = close * close * 0.75f * h.p(HoleParams.PINCH) / 100f * scale;
            if (close > 0.25f) { // запоминаем сближение для отдачи
                lastCloseTime = System.currentTimeMillis();
                // RELEASE is a percent, so 100 gives full release strength in release().
                releasePower = h.p(HoleParams.RELEASE) / 100f;
            }
        } else if (nearestSurface < 1.2) {
            // A monolith records the approach only within 1.2 blocks of its rectangle.
            lastCloseTime = System.currentTimeMillis();
            releasePower = h.p(HoleParams.RELEASE) / 100f;
        }

        // Both the portal flag and the user setting are needed; this is only set when some portal
        // is nearest, so the last value holds otherwise.
        hudWarp = h.flag(HoleParams.HUD) && ClientSettings.get().distortHud;

        // Точка экрана, к которой стягивает эффект.
        float[] sc = ClientGlitchFx.project(mc, h.x, h.y, h.z);
        if (sc != null) {
            screenX = MathHelper.func_76131_a(sc[0], 0f, 1f);
            screenY = MathHelper.func_76131_a(sc[1], 0f, 1f);
        } else {
            screenX = screenY = 0.5f;
        }
    }

    // ============================================================ видимость

    /** Плавное появление/пропадание портала по видимости из глаз камеры. */
    private static void updateVisibility(Minecraft mc, @Nullable Entity cam, Hole h, float pt,
                                         double surface, double d) {
        long now = System.currentTimeMillis();
        // Вплотную к порталу видим всегда; иначе проверка лучами каждые ~100 мс.
        if (cam == null || surface < 1.5) {
            h.visTarget = 1f;
        } else if (d > 160.0) {
            h.visTarget = 0f;
        } else if (now - h.visAt >= 100L) {
            h.visAt = now;
            Vec3d eye = cam.func_174824_e(pt);
            // One clear line among the five sample points is enough to call the portal seen.
            double[][] pts = samplePoints(h, eye.field_72450_a, eye.field_72448_b, eye.field_72449_c);
            boolean seen = false;
            for (double[] p : pts) {
                if (clearLine(mc, eye, new Vec3d(p[0], p[1], p[2]))) {
                    seen = true;
                    break;
                }
            }
            h.visTarget = seen ? 1f : 0f;
        }
        // Moves 18% of the remaining gap per call, which happens once per frame, so fading speed
        // follows frame rate: from 0 toward 1 it goes 0.18, 0.33, 0.45 and so on, then snaps once
        // within 0.01.
        h.vis += (h.visTarget - h.vis) * 0.18f;
        if (Math.abs(h.visTarget - h.vis) < 0.01f) h.vis = h.visTarget;
    }

    /** Центр и четыре точки ближе к краю портала. */
    private static double[][] samplePoints(Hole h, double ex, double ey, double ez) {
        // Slot 0 is the centre; slots 1 to 4 are offset by +u, -u, +v and -v in that order.
        double[][] out = new double[5][];
        out[0] = new double[]{h.x, h.y, h.z};

        double[] u, v;
        double ru, rv;
        if (h.mono()) {
            // A monolith samples in its own plane at 80% of each half side.
            u = axisU(h.axis);
            v = axisV(h.axis);
            ru = h.halfU * 0.8; // чуть внутрь от края
            rv = h.halfV * 0.8;
        } else {
            // A sphere samples a disc facing the eye. The guard keeps the division finite when the
            // eye sits at the centre.
            double nx = h.x - ex, ny = h.y - ey, nz = h.z - ez;
            double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (nl < 1e-6) nl = 1;
            nx /= nl;
            ny /= nl;
            nz /= nl;
            // Базис, перпендикулярный направлению на центр.
            double rx = -nz, rz = nx;
            double rl = Math.sqrt(rx * rx + rz * rz);
            if (rl < 1e-3) {
                rx = 1;
                rz = 0;
                rl = 1;
            }
            u = new double[]{rx / rl, 0, rz / rl};
            // v is the cross product u × n, perpendicular to both, so u, v and n form a basis.
            v = new double[]{u[1] * nz - u[2] * ny,
                u[2] * nx - u[0] * nz,
                u[0] * ny - u[1] * nx};
            // Three quarters of the drawn disc radius.
            ru = rv = h.r * h.p(HoleParams.SIZE) / 100f * 0.75;
        }
        double[] su = {1, -1, 0, 0}, sv = {0, 0, 1, -1};
        for (int i = 0; i < 4; i++)
            out[1 + i] = new double[]{
                h.x + u[0] * ru * su[i] + v[0] * rv * sv[i],
                h.y + u[1] * ru * su[i] + v[1] * rv * sv[i],
                h.z + u[2] * ru * su[i] + v[2] * rv * sv[i]
            };
        return out;
    }

    /** Луч до точки: непрозрачный блок мешает, остальные пропускаются. */
    private static boolean clearLine(Minecraft mc, Vec3d from, Vec3d to) {
        // Follows the line through up to 12 passable blocks. It succeeds when the trace hits
        // nothing, hits something other than a block, or stops near the target; a block passing
        // the opacity test ends it with false.
        Vec3d start = from;
        for (int i = 0; i < 12; i++) {
            RayTraceResult hit = mc.field_71441_e.func_147447_a(start, to, false, true, false);
            if (hit == null || hit.field_72313_a != RayTraceResult.Type.BLOCK
                || hit.field_72307_f == null) return true;
            if (hit.field_72307_f.func_72436_e(to) < 0.36) return true; // уже почти дошли
            IBlockState st = mc.field_71441_e.func_180495_p(hit.func_178782_a());
            if (st.func_185914_p()) return false;
            // Пропускаемый блок — ведём луч дальше от места удара.
            Vec3d dir = to.func_178788_d(hit.field_72307_f).func_72432_b();
            // Restarts 0.05 past the hit point toward the target, then keeps stepping 0.05 up to
            // 40 more times (2 blocks) while still inside the same block position, so the next
            // trace begins beyond that block.
            start = hit.field_72307_f.func_178787_e(dir.func_186678_a(0.05));
            int k = 0;
            while (        k < 40 && new BlockPos(start).equals(hit.func_178782_a())) {
                start = start.func_178787_e(dir.func_186678_a(0.05));
                k++;
            }
        }
        // After 12 passable blocks the point is treated as not seen.
        return false;
    }

    /** Расстояние до прямоугольника монолита в блоках. */
    private static double planeDistance(Hole h, double px, double py, double pz) {
        // Splits the offset into the monolith's U, V and N axes and keeps only the in-plane excess
        // beyond the half sides. Example: halfU 2, halfV 3 and offsets du 3, dv 1, dn 4 give eu 1,
        // ev 0 and √(1 + 16) ≈ 4.12. Over the rectangle the result is just |dn|.
        double[] u = axisU(h.axis), v = axisV(h.axis), n = axisN(h.axis);
        double rx = px - h.x, ry = py - h.y, rz = pz - h.z;
        double du = rx * u[0] + ry * u[1] + rz * u[2];
        double dv = rx * v[0] + ry * v[1] + rz * v[2];
        double dn = rx * n[0] + ry * n[1] + rz * n[2];
        double eu = Math.max(0, Math.abs(du) - h.halfU);
        double ev = Math.max(0, Math.abs(dv) - h.halfV);
        return Math.sqrt(eu * eu + ev * ev + dn * dn);
    }

    /** Оси монолита: нормаль N и стороны U, V. */
    static double[] axisN(int axis) {
        // Axis 0 gives N = X, U = Z, V = Y; axis 1 gives N = Y, U = X, V = Z; any other value
        // gives N = Z, U = X, V = Y. Each triple is made of three different unit axes.
        return axis == 0 ? new double[]{1, 0, 0} : axis == 1 ? new double[]{0, 1, 0} : new double[]{0, 0, 1};
    }
    static double[] axisU(int axis) { return axis == 0 ? new double[]{0, 0, 1} : new double[]{1, 0, 0}; }
    static double[] axisV(int axis) { return axis == 1 ? new double[]{0, 0, 1} : new double[]{0, 1, 0}; }

    // ================================================================= шар

    @Nullable private static Lens drawHole(Minecraft mc, Hole h, float pt, double d, double bx, double by, double bz, boolean defer) {
        // Drawn disc radius: r scaled by the SIZE percent, so r 4 with SIZE 150 gives 6.
        float discR = h.r * h.p(HoleParams.SIZE) / 100f;
        float[] sc = ClientGlitchFx.project(mc, h.x, h.y, h.z);
        Runnable window = null;

        // Окно — если камера снаружи и портал на экране или рядом.
        if (d > discR + 0.3 && (sc != null || d < discR * 3)) {
            // The window needs the camera at least 0.3 outside the disc and the centre on screen
            // or within three disc radii. n is the unit direction from camera to centre; the clip
            // plane keeps only points with n·p at least n·b − 0.05, so scene geometry between the
            // camera and the disc plane is cut away.
            double nx = bx / d, ny = by / d, nz = bz / d;
            double[] plane = {nx, ny, nz, -(nx * bx + ny * by + nz * bz) + 0.05};
            // True when the window is to be textured with the view framebuffer.
            boolean textured = renderView(mc, h, pt, d, plane, discR * 2);

            // Builds and draws the disc when run, either right away at the end of this method or
            // later through Lens.runAfter.
            window = () -> {
                // Same horizontal right and up = right × n basis as samplePoints, so the disc
                // faces the camera.
                double[] right = {-nz, 0, nx};
                double rl = Math.sqrt(right[0] * right[0] + right[2] * right[2]);
                if (rl < 1e-3) {
                    right = new double[]{1, 0, 0};
                    rl = 1;
                }
                right[0] /= rl;
                right[2] /= rl;
                double[] up = {right[1] * nz - right[2] * ny,
                    right[2] * nx - right[0] * nz,
                    right[0] * ny - right[1] * nx};

                // Ring of 65 points, the last equal to the first at 2π, so the fan around the
                // centre closes.
                int seg = 64;
                double[][] ring = new double[seg + 1][];
                for (int i = 0; i <= seg; i++) {
                    double a = i * Math.PI * 2 / seg;
                    ring[i] = new double[]{
                        bx + (right[0] * Math.cos(a) + up[0] * Math.sin(a)) * discR,
                        by + (right[1] * Math.cos(a) + up[1] * Math.sin(a)) * discR,
                        bz + (right[2] * Math.cos(a) + up[2] * Math.sin(a)) * discR
                    };
                }

                beginWindow(mc, h, textured);
                BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
                b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181705_e);
                b.func_181662_b(bx, by, bz).func_181675_d();
                for (double[] p : ring) b.func_181662_b(p[0], p[1], p[2]).func_181675_d();
                Tessellator.func_178181_a().func_78381_a();
                endWindow(textured);

                // Светящийся ободок.
                int rim = (int) h.p(HoleParams.RIM_COLOR);
                float pulse = 0.75f + 0.25f * MathHelper.func_76126_a(time * 6f);
                // Each segment becomes one quad: two inner vertices on the ring at full alpha and
                // two outer vertices at alpha 0, drawn additively.
                glow(mc, rim, pulse * 0.8f * ClientSettings.flash(), (bb, col, a1) -> {
                    for (int i = 0; i < seg; i++) {
                        double[] a0 = ring[i], a11 = ring[i + 1];
                        // Внешний край полосы — радиус ×1.18, к нему альфа гаснет.
                        double k = 1.18;
                        bb.func_181662_b(a0[0], a0[1], a0[2]).func_181666_a(col[0], col[1], col[2], a1).func_181675_d();
                        bb.func_181662_b(bx + (a0[0] - bx) * k, by + (a0[1] - by) * k, bz + (a0[2] - bz) * k)
                            .func_181666_a(col[0], col[1], col[2], 0).func_181675_d();
                        bb.func_181662_b(bx + (a11[0] - bx) * k, by + (a11[1] - by) * k, bz + (a11[2] - bz) * k)
                            .func_181666_a(col[0], col[1], col[2], 0).func_181675_d();
                        bb.func_181662_b(a11[0], a11[1], a11[2]).func_181666_a(col[0], col[1], col[2], a1).func_181675_d();
                    }
                });
            };
        }

        // Only the deferred target with a projected centre and the camera outside the disc gets a
        // lens; otherwise any window is drawn at once below.
        if (defer && sc != null && !(d <= discR + 0.3)) {
            Lens lens = new Lens();
            lens.after = window;
            lens.mode = 2;
            lens.x = sc[0];
            lens.y = sc[1];
            lens.dist = d;
            // Half of the third value returned by project.
            lens.sc = sc[2] * 0.5f;
            // Example: discR 6 and d 30 give thetaC = atan(0.2) ≈ 0.197 and distM = 5.196 × 30 / 6
            // ≈ 26. The tangent argument min(0.197 × 12, 1.2) = 1.2, so radius = min(1.4, sc ×
            // 2.57); strength is min(1, 0.55 + 0.45 × (1 − 30/64)) ≈ 0.79 before settings and
            // visibility.
            lens.thetaC = (float) Math.atan(discR / d);
            lens.distM = (float) (BC * d / discR);
            lens.radius = (float) Math.min(1.4, lens.sc * Math.tan(Math.min(lens.thetaC * 12f,
                1.2f)));
            lens.strength = (float) Math.min(1, 0.55 + 0.45 * Math.max(0, 1 - d / 64))
                * Math.min(1f, ClientSettings.distortion()) * h.vis;
            lens.lensK = h.p(HoleParams.LENS) / 100.0f;
            lens.rim    = rgb((int) h.p(HoleParams.RIM_COLOR));

            // Disk brightness is a percent scaled by 2.6 and faded with visibility; the reverse
            // flag flips the spin sign; the normal is expressed in the view-centred basis by
            // diskNormal.
            if (h.flag(HoleParams.DISK)) {
                lens.disk = 1;
                lens.diskOuter = h.p(HoleParams.DISK_SIZE);
                lens.diskTemp = h.p(HoleParams.DISK_TEMP);
                lens.diskBright = h.p(HoleParams.DISK_BRIGHT) / 100f * 2.6f * h.vis;
                lens.diskTint = rgb((int) h.p(HoleParams.DISK_COLOR));
                lens.diskSpin = h.flag(HoleParams.DISK_REVERSE) ? -1 : 1;
                lens.diskNormal = diskNormal(h.p(HoleParams.DISK_TILT), h.p(HoleParams.DISK_YAW), bx, by, bz);
            }
            return lens;
        }

        // Draws the window right away when no lens took it.
        if (window != null) window.run();
        return null;
    }

    /**
     * Нормаль аккреционного диска по наклону и повороту, переведённая в базис
     * «взгляд на центр дыры» в видовых координатах.
     */
    static float[] diskNormal(float tiltDeg, float yawDeg, double bx, double by, double bz) {
        // World-space normal from tilt and yaw: tilt 0 gives (0,1,0); tilt 90 with yaw 0 gives
        // (0,0,1). It is rotated into eye space by the current modelview's 3×3 part, read
        // column-major, so the caller's matrix must already be the camera's.
        double t = Math.toRadians(tiltDeg), y = Math.toRadians(yawDeg);
        double wx = Math.sin(t) * -Math.sin(y), wy = Math.cos(t), wz = Math.sin(t) * Math.cos(y);
        float[] mv = new float[16];
        MATRIX.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MATRIX);
        MATRIX.get(mv);
        double ex = mv[0] * wx + mv[4] * wy + mv[8] * wz;
        double ey = mv[1] * wx + mv[5] * wy + mv[9] * wz;
        double ez = mv[2] * wx + mv[6] * wy + mv[10] * wz;
        // Центр дыры в видовых координатах.
        double hx = mv[0] * bx + mv[4] * by + mv[8] * bz + mv[12];
        double hy = mv[1] * bx + mv[5] * by + mv[9] * bz + mv[13];
        double hz = mv[2] * bx + mv[6] * by + mv[10] * bz + mv[14];
        double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
        // With the centre exactly at the eye no basis exists, so the plain up vector is returned.
        if (hl < 1e-6) return new float[]{0, 1, 0};
        // Z points from the centre back toward the eye.
        double zx = -hx / hl, zy = -hy / hl, zz = -hz / hl;
        // Ось X — видовая X, ортогонализованная к Z.
        double xx = 1 - zx * zx, xy = -zx * zy, xz = -zx * zz;
        double xl = Math.sqrt(xx * xx + xy * xy + xz * xz);
        xx /= xl;
        xy /= xl;
        xz /= xl;
        // Y = Z × X completes the basis; the returned normal is its components on X, Y and Z.
        double yx = zy * xz - zz * xy, yy = zz * xx - zx * xz, yz = zx * xy - zy * xx;
        return new float[]{(float) (ex * xx + ey * xy + ez * xz),
            (float) (ex * yx + ey * yy + ez * yz),
            (float) (ex * zx + ey * zy + ez * zz)};
    }

    // ================================================================ монолит

    @Nullable private static Lens drawMonolith(Minecraft mc, Hole h, float pt, double d,
                                              double pxi, double pyi, double pzi, boolean defer) {
        // The plane normal is flipped toward the camera's far side, so the clip keeps only points
        // beyond the monolith's plane, less a 0.02 margin.
        double[] n = axisN(h.axis), u = axisU(h.axis), v = axisV(h.axis);
        // Клип-плоскость — по стороне портала, обращённой к камере.
        double cx = h.x - pxi, cy = h.y - pyi, cz = h.z - pzi;
        double side = (cx * n[0] + cy * n[1] + cz * n[2]) >= 0 ? 1 : -1;
        // With the camera within 0.02 of the plane nothing is drawn for this monolith: no window,
        // no lens.
        if (Math.abs(cx * n[0] + cy * n[1] + cz * n[2]) < 0.02) return null; // камера в плоскости портала
        double[] plane = {n[0] * side, n[1] * side, n[2] * side,
            -(n[0] * side * cx + n[1] * side * cy + n[2] * side * cz) + 0.02};
        // The window size is the larger side of the rectangle.
        boolean textured = renderView(mc, h, pt, d, plane, Math.max(h.halfU, h.halfV) * 2);

        // Углы прямоугольника относительно камеры.
        double[][] corners = new double[4][];
        // Corners go around the rectangle, (−,−), (+,−), (+,+), (−,+), so GL_QUADS forms one face
        // and the glow edges i→i+1 follow the outline.
        double[] su = {-1, 1, 1, -1}, sv = {-1, -1, 1, 1};
        for (int i = 0; i < 4; i++)
            corners[i] = new double[]{
                cx + u[0] * h.halfU * su[i] + v[0] * h.halfV * sv[i],
                cy + u[1] * h.halfU * su[i] + v[1] * h.halfV * sv[i],
                cz + u[2] * h.halfU * su[i] + v[2] * h.halfV * sv[i]
            };

        // RIM_COLOR as a 0xRRGGBB integer for glow and rgb.
        int rim = (int) h.p(HoleParams.RIM_COLOR);
        Runnable window = () -> {
            beginWindow(mc, h, textured);
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181705_e);
            for (double[] c1 : corners) b.func_181662_b(c1[0], c1[1], c1[2]).func_181675_d();
            Tessellator.func_178181_a().func_78381_a();
            endWindow(textured);

            float pulse = 0.7f + 0.3f * MathHelper.func_76126_a(time * 3f);
            glow(mc, rim, 0.55f * pulse * ClientSettings.flash(), (bb, col, a) -> {
                // The outer vertices are pushed 0.18 blocks from each corner along that corner's
                // own direction from the centre, with alpha falling to 0.
                double w = 0.18; // ширина полосы в блоках
                for (int i = 0; i < 4; i++) {
                    double[] a0 = corners[i], a1 = corners[(i + 1) % 4];
                    double[] o0 = {a0[0] - cx, a0[1] - cy, a0[2] - cz};
                    double[] o1 = {a1[0] - cx, a1[1] - cy, a1[2] - cz};
                    double l0 = Math.sqrt(o0[0] * o0[0] + o0[1] * o0[1] + o0[2] * o0[2]);
                    double l1 = Math.sqrt(o1[0] * o1[0] + o1[1] * o1[1] + o1[2] * o1[2]);
                    bb.func_181662_b(a0[0], a0[1], a0[2]).func_181666_a(col[0], col[1], col[2], a).func_181675_d();
                    bb.func_181662_b(a0[0] + o0[0] / l0 * w, a0[1] + o0[1] / l0 * w, a0[2] + o0[2] / l0 * w)
                        .func_181666_a(col[0], col[1], col[2], 0).func_181675_d();
                    bb.func_181662_b(a1[0] + o1[0] / l1 * w, a1[1] + o1[1] / l1 * w, a1[2] + o1[2] / l1 * w)
                        .func_181666_a(col[0], col[1], col[2], 0).func_181675_d();
                    bb.func_181662_b(a1[0], a1[1], a1[2]).func_181666_a(col[0], col[1], col[2], a).func_181675_d();
                }
            });
        };

        // Рябь: углы квада в экранных координатах для шейдера.
        float ripple = h.p(HoleParams.RIPPLE) / 100f * ClientSettings.distortion();
        double dist = planeDistance(h, pxi, pyi, pzi);
        float[] quad = null;
        // Only the deferred target within 16 blocks of the rectangle and with visible ripple tries
        // to build a screen quad.
        if (defer && ripple > 0.01f && dist <= 16.0) {
            quad = new float[8];
            // Stops at the first corner that does not project; a null quad then makes the window
            // draw immediately with no lens.
            for (int i = 0; i < 4 && quad != null; i++) {
                float[] s = ClientGlitchFx.project(mc, corners[i][0] + pxi, corners[i][1] + pyi, corners[i][2] + pzi);
                if (s == null) quad = null;
                else {
                    quad[i * 2] = s[0];
                    quad[i * 2 + 1] = s[1];
                }
            }
        }

        if (quad == null) {
            window.run(); // ряби нет или угол не на экране — рисуем сразу
            return null;
        }

        // Fallbacks of 0.5 for the centre and 0.7 for the scale apply when the centre does not
        // project.
        float[] c = ClientGlitchFx.project(mc, h.x, h.y, h.z);
        Lens lens = new Lens();
        lens.after = window;
        lens.mode = 3;
        lens.quad = quad;
        lens.x = c == null ? 0.5f : c[0];
        lens.y = c == null ? 0.5f : c[1];
        lens.radius = 2f;
        lens.dist = dist;
        float scale = c == null ? 0.7f : c[2];
        // Example: scale 1 at d 4 gives 0.125; when d is under 2 with scale 1 the value reaches
        // the 0.25 cap.
        lens.band = (float) Math.min(0.25, 0.5 * scale / Math.max(1, d));
        // Falls linearly to zero at 16 blocks: ripple 0.5 at distance 8 gives 0.25 before
        // visibility.
        lens.strength = (float) (ripple * Math.max(0, 1 - dist / 16)) * h.vis;
        lens.rim = rgb(rim);
        return lens;
    }

    /**
     * Callback that emits the glow quads into the open position-colour buffer, four vertices per
     * quad.
     */
    @FunctionalInterface private interface GlowShape {
        void emit(BufferBuilder b, float[] col, float a);
    }

    /**
     * Sets up untextured additive blending without depth writes or culling, draws the quads from
     * shape, then restores texture, culling, depth writes and the standard alpha blend function.
     */
    private static void glow(Minecraft mc, int color, float alpha, GlowShape shape) {
        float[] col = rgb(color);
        GlStateManager.func_179090_x();
        GlStateManager.func_179147_l();
        // Аддитивное смешивание: свечение не закрывает окно и мир.
        GlStateManager.func_187401_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179129_p();
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        shape.emit(b, col, alpha);
        Tessellator.func_178181_a().func_78381_a();
        GlStateManager.func_179103_j(GL11.GL_FLAT);
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179084_k();
        GlStateManager.func_187401_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        GlStateManager.func_179098_w();
        GlStateManager.func_179089_o();
    }

    /**
     * Returns false, leaving framebuffers untouched, when the INSIDE mode is not 0 or the portal
     * has no view. Otherwise it returns true even without a ready scene; the view then holds only
     * the sky clear colour.
     */
    private static boolean renderView(Minecraft mc, Hole h, float pt, double distance, double[] plane, float windowSize) {
        // Текстура вида нужна только для режима «сцена» и если у портала есть вид.
        if ((int) h.p(HoleParams.INSIDE) != 0 || !h.hasView) return false;

        // May promote a finished download to the current scene.
        PortalScene scene = scene(h);
        Framebuffer main = mc.func_147110_a();
        // Created on first use and resized whenever the main framebuffer's size changes.
        if (view == null || view.field_147621_c != main.field_147621_c
            || view.field_147618_d != main.field_147618_d) {
            if (view == null) view = new Framebuffer(main.field_147621_c, main.field_147618_d, true);
            else view.func_147613_a(main.field_147621_c, main.field_147618_d);
        }

        // A fixed colour is used while no scene is ready.
        int sky = scene == null ? 0x07030F : scene.sky;
        float[] skyRgb = rgb(sky);

        // Binds the view, clears it to the sky colour, and resets depth so the scene is drawn from
        // scratch.
        view.func_147610_a(true);
        // Фон — цвет неба сцены.
        GlStateManager.func_179082_a(skyRgb[0], skyRgb[1], skyRgb[2], 1f);
        GlStateManager.func_179151_a(1.0);
        GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

        if (scene != null) {
            double pxi = mc.func_175598_ae().field_78730_l;
            double pyi = mc.func_175598_ae().field_78731_m;
            double pzi = mc.func_175598_ae().field_78728_n;

            // Туман цвета неба скрывает край сцены.
            float radius = scene.size / 2f;
            // The client's setting value times 16.
            int clientView = mc.field_71474_y.field_151451_c * 16;
            float far = Math.min(radius, clientView);
            GlStateManager.func_187430_a(GlStateManager.FogMode.LINEAR);
            GlStateManager.func_179102_b((float) (distance + far * 0.55));
            GlStateManager.func_179153_c((float) (distance + far * 0.98));
            FOG.clear();
            FOG.put(skyRgb[0]).put(skyRgb[1]).put(skyRgb[2]).put(1f).flip();
            GlStateManager.func_187402_b(GL11.GL_FOG_COLOR, FOG);
            GlStateManager.func_179127_m();

            // GL stores the clip plane transformed by the modelview current at this call, so the
            // plane given in camera-relative coordinates matches the scene matrix used below.
            PLANE.clear();
            PLANE.put(plane[0]).put(plane[1]).put(plane[2]).put(plane[3]).flip();
            GL11.glClipPlane(GL11.GL_CLIP_PLANE0, PLANE);
            GL11.glEnable(GL11.GL_CLIP_PLANE0);

            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            mc.field_71460_t.func_180436_i();
            GlStateManager.func_179098_w();
            GlStateManager.func_179140_f();
            GlStateManager.func_179103_j(GL11.GL_SMOOTH);
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179143_c(GL11.GL_LEQUAL);
            GlStateManager.func_179089_o();
            GlStateManager.func_179084_k();
            GlStateManager.func_179141_d();
            GlStateManager.func_179092_a(GL11.GL_GREATER, 0.1f);
            GlStateManager.func_179131_c(1, 1, 1, 1);

            // Layers 0 to 2 are drawn opaque with an alpha cutoff of 0.1, each scene pass in its
            // own pushed matrix that is popped right after.
            pushSceneMatrix(h, scene, pxi, pyi, pzi);
            scene.draw(0);
            scene.draw(1);
            scene.draw(2);
            GlStateManager.func_179121_F();

            // Сущности внутри сцены.
            if (h.flag(HoleParams.ENTITIES) && ClientSettings.get().portalEntities) {
                // Entity rendering changes the bound texture and lightmap, so both are bound again
                // before the translucent layer.
                drawEntities(mc, h, scene, pt, pxi, pyi, pzi);
                // После сущностей вернуть атлас блоков и lightmap.
                mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                mc.field_71460_t.func_180436_i();
            }

            // Полупрозрачный проход — последним, без записи глубины.
            GlStateManager.func_179147_l();
            // Layer 3 is blended over the opaque layers and entities; colour uses source alpha
            // while the destination alpha takes the source alpha unchanged.
            GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            GlStateManager.func_179132_a(false);
            pushSceneMatrix(h, scene, pxi, pyi, pzi);
            scene.draw(3);
            GlStateManager.func_179121_F();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179084_k();
            GlStateManager.func_179103_j(GL11.GL_FLAT);

            // Clip plane, fog and lightmap are turned off before the main framebuffer is bound
            // again.
            GL11.glDisable(GL11.GL_CLIP_PLANE0);
            GlStateManager.func_179106_n();
            mc.field_71460_t.func_175072_h();
        }

        // The main framebuffer is rebound in both the scene and no-scene cases.
        main.func_147610_a(true);
        return true;
    }

    /** Матрица сцены: центр портала, поворот и смещение сцены. */
    private static void pushSceneMatrix(Hole h, PortalScene scene, double pxi, double pyi, double pzi) {
        // Translate to the portal centre, rotate by quarter turns about Y, then shift by the scene
        // offset, so the offset is applied in the rotated frame; callers pop the matrix.
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(h.x - pxi, h.y - pyi, h.z - pzi);
        if (h.turn != 0) GlStateManager.func_179114_b(90f * h.turn, 0, 1, 0);
        GlStateManager.func_179109_b(scene.offX, scene.offY, scene.offZ);
    }

    /**
     * Сущности внутри сцены: переносятся в мировые координаты портала с учётом
     * поворота и рисуются ванильным рендером.
     */
    private static void drawEntities(Minecraft mc, Hole h, PortalScene scene, float pt, double pxi, double pyi, double pzi) {
        // Nothing is changed when the portal has no entity dolls.
        List<PortalEntities.Doll> dolls = h.ents.all();
        if (dolls.isEmpty()) return;
        RenderManager rm = mc.func_175598_ae();
        // The previous shadow setting is saved and restored after the loop.
        boolean shadows = mc.field_71474_y.field_181151_V;
        rm.func_178633_a(false); // без теней
        RenderHelper.func_74519_b();
        // Обратный поворот для координат сущностей.
        int back = (4 - (h.turn % 4)) % 4;
        for (PortalEntities.Doll dy : dolls) {
            try {
                // The current and previous scene positions are rotated and moved onto the portal
                // centre. The previous one fills two fields each and the current one a third, so
                // the interpolation below works for this frame.
                double[] now = rot(dy.cx, dy.cy, dy.cz, back);
                double[] prev = rot(dy.px, dy.py, dy.pz, back);
                Entity e = dy.entity;
                e.field_70142_S = e.field_70169_q = h.x + prev[0];
                e.field_70137_T = e.field_70167_r = h.y + prev[1];
                e.field_70136_U = e.field_70166_s = h.z + prev[2];
                double nx = h.x + now[0], ny = h.y + now[1], nz = h.z + now[2];
                e.field_70165_t = nx;  e.field_70163_u = ny;  e.field_70161_v = nz;
                // Yaws are offset by −90 degrees per quarter turn.
                float turnDeg = -90f * h.turn;
                e.field_70126_B = dy.pyaw + turnDeg;  e.field_70177_z = dy.yaw + turnDeg;
                e.field_70127_C = e.field_70125_A = dy.pitch;
                if (e instanceof EntityLivingBase) {
                    EntityLivingBase l = (EntityLivingBase) e;
                    l.field_70760_ar = dy.pyaw + turnDeg; l.field_70761_aq = dy.yaw + turnDeg;
                    l.field_70758_at = dy.phead + turnDeg; l.field_70759_as = dy.head + turnDeg;
                }
                // Освещение на этой позиции — из сцены.
                double ix = dy.px + (dy.cx - dy.px) * pt,
                    iy = dy.py + (dy.cy - dy.py) * pt, iz = dy.pz + (dy.cz - dy.pz) * pt;
                int light = scene.lightAt(ix - scene.offX, iy + 0.5 - scene.offY, iz - scene.offZ);
                OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, light % 65536, light / 65536);
                GlStateManager.func_179131_c(1, 1, 1, 1);
                // Позиция относительно камеры.
                double rx = e.field_70142_S + (e.field_70165_t - e.field_70142_S) * pt - pxi;
                double ry = e.field_70137_T + (e.field_70163_u - e.field_70137_T) * pt - pyi;
                double rz = e.field_70136_U + (e.field_70161_v - e.field_70136_U) * pt - pzi;
                float yaw = e.field_70126_B + (e.field_70177_z - e.field_70126_B) * pt;
                rm.func_188391_a(e, rx, ry, rz, yaw, pt, false);
            } catch (Throwable e) {
                // сломанная сущность не должна ронять кадр
            }
        }
        // Restores lighting, shadows, culling, blending, alpha test and texturing after all
        // entities.
        RenderHelper.func_74518_a();
        rm.func_178633_a(shadows);
        GlStateManager.func_179089_o();
        GlStateManager.func_179084_k();
        GlStateManager.func_179141_d();
        GlStateManager.func_179098_w();
    }

    /** Поворот смещения на {@code turn} четвертей. */
    static double[] rot(double x, double y, double z, int turn) {
        // Each step maps (x, z) to (−z, x): (1, y, 0) becomes (0, y, 1). A turn count of zero or
        // less returns the input unchanged.
        for (int i = 0; i < turn; i++) {
            double nx = -z;
            z = x;
            x = nx;
        }
        return new double[]{x, y, z};
    }

    /**
     * Подготовка GL к рисованию окна: сплошной цвет или текстура вида,
     * спроецированная по экранным координатам. Откат — в {@link #endWindow}.
     */
    private static void beginWindow(Minecraft mc, Hole h, boolean textured) {
        // Disables lightmap, fog, lighting, blending, culling and alpha test, with depth test and
        // writes on, so the window occludes the world behind it.
        mc.field_71460_t.func_175072_h();
        GlStateManager.func_179106_n();
        GlStateManager.func_179140_f();
        GlStateManager.func_179084_k();
        GlStateManager.func_179126_j();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179129_p();
        GlStateManager.func_179118_c();

        // Untextured colour: INSIDE 2 uses INSIDE_COLOR, INSIDE 0 (which here means the portal has
        // no view) uses a dim fixed colour, and any other value is black.
        if (!textured) {
            GlStateManager.func_179090_x();
            // Без текстуры вида: чёрный или заданный цвет.
            int inside = (int) h.p(HoleParams.INSIDE);
            float[] c = inside == 2 ? rgb((int) h.p(HoleParams.INSIDE_COLOR)) : new float[]{0f, 0f, 0f};
            if (inside == 0 && !h.hasView) c = new float[]{0.02f, 0.01f, 0.05f};
            GlStateManager.func_179131_c(c[0], c[1], c[2], 1f);
            return;
        }

        // Projective texturing: eye-space coordinates pass through the texture matrix as
        // projection, then −1..1 to 0..1, then scaled by used size over real texture size, so each
        // window pixel samples the view at its own screen position.
        GlStateManager.func_179098_w();
        GlStateManager.func_179144_i(view.field_147617_g);
        GlStateManager.func_179131_c(1, 1, 1, 1);
        // Видовые координаты → проекция → экранные 0…1 → UV с учётом реального размера текстуры.
        float tw = (float) view.field_147621_c / view.field_147622_a;
        float th = (float) view.field_147618_d / view.field_147620_b;
        MATRIX.clear();
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, MATRIX);
        GlStateManager.func_179128_n(GL11.GL_TEXTURE);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179152_a(tw, th, 1f);
        GlStateManager.func_179109_b(0.5f, 0.5f, 0.5f);
        GlStateManager.func_179152_a(0.5f, 0.5f, 0.5f);
        GlStateManager.func_179110_a(MATRIX);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);

        // The texgen planes are set under an identity modelview, so they stay plain eye-space axes
        // and S, T, R, Q receive the eye coordinates.
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        gen(GlStateManager.TexGen.S, 1, 0, 0, 0);
        gen(GlStateManager.TexGen.T, 0, 1, 0, 0);
        gen(GlStateManager.TexGen.R, 0, 0, 1, 0);
        gen(GlStateManager.TexGen.Q, 0, 0, 0, 1);
        GlStateManager.func_179121_F();
    }

    /**
     * Eye-linear generation with the given plane, then enables generation for that coordinate.
     */
    private static void gen(GlStateManager.TexGen coord, float a, float b, float c, float d) {
        GEN.clear();
        GEN.put(a).put(b).put(c).put(d).flip();
        GlStateManager.func_179149_a(coord, GL11.GL_EYE_LINEAR);
        GlStateManager.func_179105_a(coord, GL11.GL_EYE_PLANE, GEN);
        GlStateManager.func_179087_a(coord);
    }

    /**
     * Must follow beginWindow with the same flag: only the textured path pushed the texture matrix
     * and enabled texgen, so only it pops and disables them. Both paths restore texture, culling,
     * alpha test and a white colour.
     */
    private static void endWindow(boolean textured) {
        if (textured) {
            GlStateManager.func_179100_b(GlStateManager.TexGen.S);
            GlStateManager.func_179100_b(GlStateManager.TexGen.T);
            GlStateManager.func_179100_b(GlStateManager.TexGen.R);
            GlStateManager.func_179100_b(GlStateManager.TexGen.Q);
            GlStateManager.func_179128_n(GL11.GL_TEXTURE);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        }
        GlStateManager.func_179098_w();
        GlStateManager.func_179089_o();
        GlStateManager.func_179141_d();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /** Если рендер окна развалился посреди — вернуть основное GL-состояние. */
    private static void restoreState(Minecraft mc) {
        // Best-effort return to the main framebuffer and common state after a failed draw; errors
        // here are ignored.
        try {
            GL11.glDisable(GL11.GL_CLIP_PLANE0);
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179106_n();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179098_w();
            GlStateManager.func_179084_k();
        } catch (Throwable ignored) {
        }
    }

    // ================================================================= прочее
    static float[] rgb(int c) {
        // Reads 0xRRGGBB and ignores the top byte: 0xFF8000 gives 1, about 0.502 and 0.
        return new float[]{((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f};
    }

    // ======================================================================= тики

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        Entity e = mc.func_175606_aa();
        // Without a world or camera entity the dimension memory is reset, so the next tick's
        // movement is taken as 999.
        if (mc.field_71441_e == null || e == null) {
            lastDim = Integer.MIN_VALUE;
            return;
        }
        time += 0.05f;
        // Entity dolls of every portal are ticked, drawn or not.
        for (Hole h : HOLES) h.ents.tick();

        // Резкое перемещение вскоре после сближения — отдача.
        int dim = mc.field_71441_e.field_73011_w.getDimension();
        // Movement since the last tick; a dimension change counts as 999, so switching dimensions
        // right after an approach triggers the release.
        double moved = lastDim == dim ? Math.sqrt(e.func_70092_e(lastX, lastY, lastZ)) : 999;
        // A jump over 4 blocks within 1.5 s of the last close approach starts the release.
        // Clearing lastCloseTime makes it fire once, and pinch is zeroed at once instead of eased.
        if (System.currentTimeMillis() - lastCloseTime < 1500 && moved > 4) {
            releaseStart = System.currentTimeMillis();
            lastCloseTime = 0;
            targetPinch = 0;
            pinch = 0;
            playLocal(mc, ModSounds.PORTAL_RELEASE, 0.8f, 1.0f);
        }
        lastDim = dim;
        lastX = e.field_70165_t;
        lastY = e.field_70163_u;
        lastZ = e.field_70161_v;

        // Outside the dimension of the portal list the effect eases toward zero.
        if (mc.field_71441_e.field_73011_w.getDimension() != holesDim) {
            targetWarp = 0;
            targetPinch = 0;
        }
        // Moves 25% of the gap per tick for warp and 30% for pinch: toward 0.4 from 0, warp goes
        // 0.1, 0.175, 0.231.
        warp += (targetWarp - warp) * 0.25f; // плавно
        pinch += (targetPinch - pinch) * 0.30f;

        // Гул — от ближайшего портала в зоне действия; ближе — громче.
        Hole h = nearestHole;
        // The counter only advances while a nearest portal with sounds exists, because the
        // conditions before it short-circuit.
        if (h != null && h.flag(HoleParams.SOUNDS) && ++humTicks >= 40) {
            humTicks = 0;
            // A monolith's hum reaches three times its effect distance; the radius is never below
            // 2.
            float effect = Math.max(2f, h.p(HoleParams.EFFECT_DISTANCE) * (h.mono() ? 3f : 1f));
            if (nearestSurface < effect) {
                // Example: surface 5 within an effect radius of 10 gives 0.15 + 0.6 × 0.5 = 0.45
                // before the volume setting; a sphere's pitch varies randomly between 0.8 and 1.0.
                float vol = (float) (0.15 + 0.6 * (1 - nearestSurface / effect));
                mc.field_71441_e.func_184134_a(h.x, h.y, h.z,
                    h.mono() ? ModSounds.MONOLITH_HUM : ModSounds.PORTAL_HUM, SoundCategory.AMBIENT,
                    vol * volume(), h.mono() ? 1.0f : 0.8f + 0.2f * (float) Math.random(), false);
            }
        }
    }

    /**
     * Setting is a percent.
     */
    static float volume() { return ClientSettings.get().soundVolume / 100f; }

    /** Звук у камеры игрока. */
    static void playLocal(Minecraft mc, SoundEvent sound, float vol, float pitch) {
        // Silent when there is no camera entity or world.
        Entity e = mc.func_175606_aa();
        if (e != null && mc.field_71441_e != null)
            mc.field_71441_e.func_184134_a(e.field_70165_t, e.field_70163_u, e.field_70161_v, sound,
                SoundCategory.PLAYERS, vol * volume(), pitch, false);
    }

    /** Огибающая отдачи: быстрый рост, спад, всего 1,3 с. */
    private static float release() {
        // Returns 0 when no release is running. Rises linearly over the first 156 ms, then falls
        // to zero at 1300 ms, and resets the start time once done. At 650 ms, t is 0.5 and the
        // envelope is 0.5 / 0.88 ≈ 0.57.
        if (releaseStart == 0) return 0;
        float t = (System.currentTimeMillis() - releaseStart) / 1300f;
        if (t >= 1) {
            releaseStart = 0;
            return 0;
        }
        float env = t < 0.12f ? t / 0.12f : (1 - t) / 0.88f;
        return env * releasePower * ClientSettings.distortion();
    }

    /** С искажением HUD — после кадра целиком. */
    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        // hudWarp selects exactly one of this handler and onOverlay per frame.
        if (event.phase != TickEvent.Phase.END) return;
        if (hudWarp) applyWarp(event.renderTickTime);
    }

    /** Без искажения HUD — до его отрисовки. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onOverlay(RenderGameOverlayEvent.Pre event) {
        // Highest priority makes the warp run before other handlers of this overlay event draw.
        if (event.getType() == RenderGameOverlayEvent.ElementType.ALL && !hudWarp)
            applyWarp(event.getPartialTicks());
    }

    private static void applyWarp(float partialTicks) {
        Minecraft mc = Minecraft.func_71410_x();
        // release() runs before the early returns, so the envelope still expires while the effect
        // is not drawn. The release adds to warp and pulls pinch negative: with rel 1 and both at
        // 0, w is 0.5 and p is −0.55.
        float rel = release();
        float w = warp + rel * 0.5f;
        float p = pinch - rel * 0.55f;
        // One earlier failure disables the effect for the rest of the session.
        if (mc.field_71441_e == null || failed) return;
        if ((w < 0.01f && Math.abs(p) < 0.01f)) return;
        if (!OpenGlHelper.field_148824_g || !OpenGlHelper.func_148822_b()) return; // нет — не искажаем

        Framebuffer main = mc.func_147110_a();
        try {
            // При смене размера — пересоздать буфер и шейдеры.
            if (temp == null || fbW != main.field_147621_c || fbH != main.field_147618_d) {
                fbW = main.field_147621_c;
                fbH = main.field_147618_d;
                if (temp == null) temp = new Framebuffer(fbW, fbH, false);
                else temp.func_147613_a(fbW, fbH);
                if (warpShader != null) {
                    warpShader.func_148044_b();
                    blitBack.func_148044_b();
                    warpShader = null;
                }
            }
            if (warpShader == null) {
                // The warp pass reads the main framebuffer into temp; the blit copies temp back
                // over the main one.
                warpShader = new Shader(mc.func_110442_L(), "drararia:warp", main, temp);
                // Обратно в основной буфер — ванильным blit.
                blitBack = new Shader(mc.func_110442_L(), "blit", temp, main);
                // Each pass gets an orthographic matrix sized to its output's texture dimensions.
                warpShader.func_148045_a(ortho(temp.field_147622_a, temp.field_147620_b));
                blitBack.func_148045_a(ortho(main.field_147622_a, main.field_147620_b));
            }

            // The texture matrix is pushed as identity for the passes and popped afterwards; depth
            // test, blending and alpha test are turned off.
            GlStateManager.func_179128_n(GL11.GL_TEXTURE);
            GlStateManager.func_179094_E();
            GlStateManager.func_179096_D();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179097_i();
            GlStateManager.func_179084_k();
            GlStateManager.func_179118_c();
            GlStateManager.func_179131_c(1, 1, 1, 1);

            set(warpShader, "Center", screenX, screenY);
            set(warpShader, "Aspect", (float) main.field_147621_c / Math.max(1, main.field_147618_d));
            set(warpShader, "Warp", MathHelper.func_76131_a(w, 0f, 1f));
            set(warpShader, "Pinch", MathHelper.func_76131_a(p, -1f, 1f));
            set(warpShader, "Flash", ClientSettings.flash());
            // The warp pass gets the fractional part of time; the blit gets the partial tick.
            warpShader.func_148042_a(time % 1f);
            blitBack.func_148042_a(partialTicks);

            GlStateManager.func_179128_n(GL11.GL_TEXTURE);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        } catch (Throwable t) {
            // Any failure turns the effect off permanently; the finally block still rebinds the
            // main framebuffer and re-enables depth and alpha tests.
            failed = true;
            DraraRia.LOG.warn("Эффект порталов выключен: {}", t.toString());
        } finally {
            main.func_147610_a(true);
            GlStateManager.func_179126_j();
            GlStateManager.func_179141_d();
        }
    }

    /**
     * Silently skips uniforms the shader does not declare. One, two or three values pick the
     * matching setter; any other count writes nothing.
     */
    static void set(Shader shader, String name, float... values) {
        ShaderUniform u = shader.func_148043_c().func_147991_a(name);
        if (u == null) return;
        if (values.length == 1) u.func_148090_a(values[0]);
        else if (values.length == 2) u.func_148087_a(values[0], values[1]);
        else if (values.length == 3) u.func_148095_a(values[0], values[1], values[2]);
    }

    /**
     * Maps x from 0..w to −1..1 and y from 0..h to 1..−1: x = w gives 2 − 1 = 1, y = h gives −2 +
     * 1 = −1.
     */
    private static Matrix4f ortho(float w, float h) {
        Matrix4f m = new Matrix4f();
        m.setIdentity();
        m.m00 = 2f / w;
        m.m11 = 2f / -h;
        m.m22 = -0.0020001999f;
        m.m33 = 1f;
        m.m03 = -1f;
        m.m13 = 1f;
        m.m23 = -1.0001999f;
        return m;
    }
}
