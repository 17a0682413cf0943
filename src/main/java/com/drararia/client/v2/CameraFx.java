/*
 * Drives the client camera from server packets through four modes: a spline cutscene, a fixed
 * camera view with a smoothed transition, free flight, and a frozen editor frame, plus shake,
 * flash and letterbox effects. Every mode shows the world through one invisible armor stand:
 * attach makes it the render view entity, and each stop method calls detach only when no other
 * mode remains. Client ticks advance timers and the free-camera position. The render tick then
 * places the stand on the exact frame, with the scene first, then the editor frame, then the
 * camera view, then free cam.
 */
package com.drararia.client.v2;

import com.drararia.client.ClientSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.InputUpdateEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Клиентский движок катсцен (трек по сплайну), эффекты камеры (тряска,
 * вспышка, кино-полосы), свободная камера, стоп-кадр редактора и камвью.
 * Работает через камеру-фантом (ArmorStand): пока она активна, мир рисуется
 * с её точки.
 */
@SideOnly(Side.CLIENT)
public class CameraFx {

    /**
     * One cutscene track; each array has one entry per point sent.
     */
    private static final class Scene {
        double[][] p;       // x, y, z, yaw, pitch
        /**
         * ticks[i] is the travel time from point i-1 to point i, at least 1; ticks[0] never enters
         * the timing. hold[i] is the rest on point i, at least 0.
         */
        int[] ticks;
        int[] hold;
        /**
         * arrive[i] is the scene tick at which point i is reached; t counts elapsed ticks and the
         * scene ends when t reaches length.
         */
        int[] arrive;
        boolean smooth;
        boolean ease;
        boolean hud;
        boolean bars;
        boolean skip;
        int t;
        int length;
    }

    private static Scene scene;
    private static boolean free;
    /**
     * Free-camera eye position now and one tick earlier, blended each frame by the partial tick.
     */
    private static double fx, fy, fz, pfx, pfy, pfz;

    private static EntityArmorStand cam;
    /**
     * View entity and perspective captured by attach before the stand took over, restored by
     * detach.
     */
    private static Entity savedView;
    private static int savedPerspective;

    private static float shakeStrength;
    private static int shakeTicks, shakeTotal;
    private static int flashColor, flashTicks, flashTotal;
    /**
     * Reaches full bars after 10 ticks of 0.1 steps and fades out at the same rate.
     */
    private static float barsAlpha;

    /** Стоп-кадр: камера держит неподвижный кадр, пока открыт редактор. */
    private static boolean editor;
    /** Позиция и поворот стоп-кадра. */
    public static double ex, ey, ez;
    public static float eyaw, epitch;

    /** Камвью: фиксированная точка обзора с плавным переходом и возвратом после. */
    private static double[] view;
    /**
     * Camera-view frames are x, y, z, yaw, pitch, roll, fov; viewFrom is the frame blended from,
     * viewT the ticks since the transition began, viewTr its length, with 0 meaning a jump cut.
     */
    private static double[] viewFrom;
    private static int viewTr, viewT;
    private static boolean viewHud, viewBars, viewExit;
    /**
     * Entity id the view keeps aiming at; a negative value disables tracking.
     */
    private static int viewTrack = -1;
    private static String viewName = "";

    public static void register() {
        ClientV2.on("cutscene", CameraFx::start);
        ClientV2.on("cutscene_stop", d -> stopScene(false));
        ClientV2.on("freecam", d -> toggleFree());
        ClientV2.on("camview", CameraFx::startView);
        ClientV2.on("camview_off", d -> stopView(false));
        ClientV2.on("fx", d -> {
            String t = d.func_74779_i("t");
            if ("shake".equals(t) && ClientSettings.get().screenShake) {
                // Shake is dropped when the setting is off; strength is clamped to 0..10 and
                // duration to at least 1 tick, which also keeps shakeTotal nonzero for the later
                // division.
                shakeStrength = Math.max(0f, Math.min(10f, d.func_74760_g("s")));
                shakeTicks = shakeTotal = Math.max(1, d.func_74762_e("ticks"));
            } else if ("flash".equals(t)) {
                // Only the low 24 colour bits are kept so the alpha can be OR'd in at draw time.
                flashColor = d.func_74762_e("c") & 0xFFFFFF;
                flashTicks = flashTotal = Math.max(1, d.func_74762_e("ticks"));
            }
        });
    }

    /**
     * Clears every mode and effect without calling detach, and forgets the stand so the next
     * attach builds a new one.
     */
    public static void reset() {
        view = null;
        scene = null;
        free = false;
        editor = false;
        cam = null;
        savedView = null;
        shakeTicks = 0;
        flashTicks = 0;
        barsAlpha = 0f;
    }

    public static boolean active() {
        return scene != null || free || editor || view != null;
    }

    public static boolean viewing() {
        return view != null;
    }

    /** Камвью: старт или смена кадра (переход сглаженный). */
    private static void startView(NBTTagCompound d) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        if (mc.field_71462_r instanceof com.drararia.client.v2.GuiSceneEditor) {
            mc.func_147108_a(null);
        }
        double[] target = new double[]{d.func_74769_h("x"), d.func_74769_h("y"), d.func_74769_h("z"),
                d.func_74760_g("yaw"), d.func_74760_g("pitch"), d.func_74760_g("roll"), d.func_74760_g("fov")};
        int tr = d.func_74762_e("tr");
        // A new transition starts when no view is on or tr is positive; with tr of 0 during a
        // view, the old viewFrom, viewT and viewTr stay and the blend aims at the new target.
        if (view == null || tr > 0) {
            Entity e = mc.func_175606_aa() == null ? mc.field_71439_g : mc.func_175606_aa();
            // A change during a view starts from the frame now shown (partial tick 1), so a
            // running transition continues without a jump; a fresh view starts from the eye
            // position, rotation and FOV setting with zero roll.
            viewFrom = view != null ? current() : new double[]{e.field_70165_t, e.field_70163_u + e.func_70047_e(),
                    e.field_70161_v, e.field_70177_z, e.field_70125_A, 0.0, (double) mc.field_71474_y.field_74334_X};
            viewT = 0;
            viewTr = tr;
        }
        view = target;
        viewHud = d.func_74767_n("hud");
        viewBars = d.func_74767_n("bars");
        viewExit = d.func_74767_n("exit");
        viewTrack = d.func_74762_e("track");
        viewName = d.func_74779_i("name");
        attach();
    }

    private static void stopView(boolean tellServer) {
        if (view == null) return;
        view = null;
        // Other modes still using the stand keep it; only the last one detaches.
        if (scene == null && !free && !editor) detach();
        if (tellServer) ClientV2.send("camview_exit", new NBTTagCompound());
    }

    /** Камвью: текущий кадр; при слежении за сущностью камера поворачивается на неё. */
    private static double[] current() {
        return current(1f);
    }

    private static double[] current(float pt) {
        // Works on a copy, so tracking never alters the stored target.
        double[] t = view.clone();
        Minecraft mc = Minecraft.func_71410_x();
        if (viewTrack >= 0 && mc.field_71441_e != null) {
            Entity e = mc.field_71441_e.func_73045_a(viewTrack);
            if (e != null) {
                // позиция сущности, интерполированная по кадру
                double ex2 = e.field_70142_S + (e.field_70165_t - e.field_70142_S) * pt;
                double ey2 = e.field_70137_T + (e.field_70163_u - e.field_70137_T) * pt + e.func_70047_e() * 0.85;
                double ez2 = e.field_70136_U + (e.field_70161_v - e.field_70136_U) * pt;
                double dx = ex2 - t[0], dy = ey2 - t[1], dz = ez2 - t[2];
                // Yaw follows Minecraft's convention: a target one block along +x (dx=1, dz=0)
                // gives atan2(-1, 0) = -90 degrees; a target above gives negative pitch. Aim
                // height is 0.85 of the eye height.
                t[3] = Math.toDegrees(Math.atan2(-dx, dz));
                t[4] = Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            }
        }
        // первый тик — полностью предыдущий кадр, дальше плавно к новому, без рывка
        if (viewFrom != null && viewTr > 0 && viewT < viewTr) {
            // Example: viewTr=20, viewT=5, pt=0.5 gives u=0.275, smoothstep about 0.185 of the way
            // to the target.
            double u = Math.min(1.0, (viewT + pt) / viewTr);
            u = u * u * (3 - 2 * u);
            double[] o = new double[7];
            for (int i = 0; i < 7; i++) {
                double from = viewFrom[i], to = t[i];
                // Only yaw takes the shortest turn: from 170 to -170 becomes 190, a 20-degree
                // turn; roll and FOV blend linearly.
                if (i == 3) {
                    while (to - from > 180) to -= 360;
                    while (to - from < -180) to += 360;
                }
                o[i] = from + (to - from) * u;
            }
            return o;
        }
        return t;
    }

    public static boolean editor() {
        return editor;
    }

    /** Стоп-кадр на время редактора: кадр берётся с позиции глаз игрока. */
    public static void startEditor() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        // A repeated call while frozen keeps the first captured frame.
        if (!editor) {
            ex = mc.field_71439_g.field_70165_t;
            ey = mc.field_71439_g.field_70163_u + mc.field_71439_g.func_70047_e();
            ez = mc.field_71439_g.field_70161_v;
            eyaw = mc.field_71439_g.field_70177_z;
            epitch = mc.field_71439_g.field_70125_A;
        }
        editor = true;
        free = false;
        attach();
    }

    public static void stopEditor() {
        if (!editor) return;
        editor = false;
        if (scene == null && !free) detach();
    }

    // --- сплайн ---

    private static void start(NBTTagCompound d) {
        NBTTagList list = d.func_150295_c("p", 10);
        // Fewer than two points sends nothing and leaves any running scene untouched.
        if (list.func_74745_c() < 2) return;
        Scene s = new Scene();
        int n = list.func_74745_c();
        s.p = new double[n][5];
        s.ticks = new int[n];
        s.hold = new int[n];
        s.arrive = new int[n];
        double prevYaw = 0;
        for (int i = 0; i < n; i++) {
            NBTTagCompound t = list.func_150305_b(i);
            double yaw = t.func_74760_g("yaw");
            if (i > 0) {
                while (yaw - prevYaw > 180) yaw -= 360;
                while (yaw - prevYaw < -180) yaw += 360;
            }
            prevYaw = yaw;
            s.p[i] = new double[]{t.func_74769_h("x"), t.func_74769_h("y"), t.func_74769_h("z"),
                    yaw, t.func_74760_g("pitch")};
            s.ticks[i] = Math.max(1, t.func_74762_e("ticks"));
            s.hold[i] = Math.max(0, t.func_74762_e("hold"));
        }
        // Example: ticks [1,20,30], hold [5,0,10] give arrive [0,25,55] and length 65: rest 5
        // ticks, travel 20, travel 30, rest 10.
        int at = 0;
        for (int i = 0; i < n; i++) {
            if (i > 0) at += s.hold[i - 1] + s.ticks[i];
            s.arrive[i] = at;
        }
        s.length = at + s.hold[n - 1];
        s.smooth = d.func_74767_n("smooth");
        s.ease = d.func_74767_n("ease");
        s.hud = d.func_74767_n("hud");
        s.bars = d.func_74767_n("bars");
        s.skip = d.func_74767_n("skip");
        if (free) free = false;
        scene = s;
        attach();
    }

    private static void attach() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null) return;
        // The stand belongs to one world, so a new one is made after a world change.
        if (cam == null || cam.field_70170_p != mc.field_71441_e) {
            cam = new EntityArmorStand(mc.field_71441_e);
            cam.func_82142_c(true); // невидимая сущность
        }
        // The previous view is saved only on the first takeover; otherwise stacked modes would
        // save the stand itself and detach could not restore the player.
        if (mc.func_175606_aa() != cam) {
            savedView = mc.func_175606_aa();
            savedPerspective = mc.field_71474_y.field_74320_O;
        }
        // First person, so the frame is seen from the stand's eyes.
        mc.field_71474_y.field_74320_O = 0;
        mc.func_175607_a(cam);
    }

    private static void detach() {
        Minecraft mc = Minecraft.func_71410_x();
        // If other code already moved the view off the stand, nothing is restored; a saved entity
        // from another world falls back to the player.
        if (mc.func_175606_aa() == cam) {
            mc.func_175607_a(savedView != null && savedView.field_70170_p == mc.field_71441_e
                    ? savedView : mc.field_71439_g);
            mc.field_71474_y.field_74320_O = savedPerspective;
        }
    }

    private static void stopScene(boolean tellServer) {
        if (scene == null) return;
        scene = null;
        if (!free && !editor) detach();
        if (tellServer) ClientV2.send("cutscene_end", new NBTTagCompound());
    }

    private static void toggleFree() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        if (free) {
            free = false;
            if (scene == null && !editor) detach();
        } else {
            free = true;
            fx = pfx = mc.field_71439_g.field_70165_t;
            fy = pfy = mc.field_71439_g.field_70163_u + mc.field_71439_g.func_70047_e();
            fz = pfz = mc.field_71439_g.field_70161_v;
            attach();
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71439_g == null) {
            // Leaving the world drops scene, free and view state.
            if (scene != null || free || view != null) reset();
            return;
        }
        if (shakeTicks > 0) shakeTicks--;
        if (flashTicks > 0) flashTicks--;
        if (view != null) {
            viewT++;
            // Sneak ends an exitable view only with no screen open and after 10 ticks, so a sneak
            // already held at the start does not end it.
            if (viewExit && mc.field_71462_r == null
                    && mc.field_71474_y.field_74311_E.func_151470_d() && viewT > 10) {
                stopView(true);
            }
        }
        boolean wantBars = (scene != null && scene.bars) || (view != null && viewBars);
        barsAlpha = Math.max(0f, Math.min(1f, barsAlpha + (wantBars ? 0.1f : -0.1f)));
        if (scene != null) {
            scene.t++;
            if (scene.skip && mc.field_71462_r == null && mc.field_71474_y.field_74311_E.func_151470_d()
                    && scene.t > 10) {
                stopScene(true);
            } else if (scene.t >= scene.length) {
                stopScene(true);
            }
        }
        if (free) {
            pfx = fx;
            pfy = fy;
            pfz = fz;
            // Free cam moves 0.4 blocks per tick, 1.0 while sprinting, along the player's look
            // direction, which the mouse still turns because onInput clears only movement.
            double speed = mc.field_71474_y.field_151444_V.func_151470_d() ? 1.0 : 0.4;
            double yaw = Math.toRadians(mc.field_71439_g.field_70177_z);
            double pitch = Math.toRadians(mc.field_71439_g.field_70125_A);
            double fwd = (mc.field_71474_y.field_74351_w.func_151470_d() ? 1 : 0)
                    - (mc.field_71474_y.field_74368_y.func_151470_d() ? 1 : 0);
            double strafe = (mc.field_71474_y.field_74370_x.func_151470_d() ? 1 : 0)
                    - (mc.field_71474_y.field_74366_z.func_151470_d() ? 1 : 0);
            double up = (mc.field_71474_y.field_74314_A.func_151470_d() ? 1 : 0)
                    - (mc.field_71474_y.field_74311_E.func_151470_d() ? 1 : 0);
            // Forward follows yaw and pitch, strafe stays horizontal, jump and sneak move straight
            // up and down. Example: yaw 0, pitch 0, forward only adds 0.4 to z.
            fx += (-Math.sin(yaw) * Math.cos(pitch) * fwd + Math.cos(yaw) * strafe) * speed;
            fz += (Math.cos(yaw) * Math.cos(pitch) * fwd + Math.sin(yaw) * strafe) * speed;
            fy += (-Math.sin(pitch) * fwd + up) * speed;
        }
        if (active() && mc.func_175606_aa() != cam) {
            // Restores the stand whenever a mode is active but the view entity was changed
            // elsewhere.
            attach(); // перезахват, если камеру сбросили
        }
    }

    /** Ввод движения игрока гасится, пока камера активна. */
    @SubscribeEvent
    public void onInput(InputUpdateEvent event) {
        if (active()) {
            // Movement, jump and sneak are cleared for the player, while the sneak key binding
            // itself is still read for skip and exit.
            event.getMovementInput().field_192832_b = 0;
            event.getMovementInput().field_78902_a = 0;
            event.getMovementInput().field_78901_c = false;
            event.getMovementInput().field_78899_d = false;
        }
    }

    // --- кадр: ставим фантома ровно по кадру рендера ---

    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || cam == null || !active()) return;
        float pt = event.renderTickTime;
        Minecraft mc = Minecraft.func_71410_x();
        double x, y, z, yaw, pitch;
        // Branch order decides the mode shown: a scene beats the editor frame, which beats the
        // camera view; free cam only runs when nothing else is set.
        if (editor && scene == null) {
            x = ex;
            y = ey;
            z = ez;
            yaw = eyaw;
            pitch = epitch;
        } else if (view != null && scene == null) {
            double[] v = current(pt);
            x = v[0];
            y = v[1];
            z = v[2];
            yaw = v[3];
            pitch = v[4];
        } else if (scene != null) {
            // Time is clamped to length so the last partial frame does not overshoot.
            double[] v = sample(scene, Math.min(scene.length, scene.t + pt));
            x = v[0];
            y = v[1];
            z = v[2];
            yaw = v[3];
            pitch = v[4];
        } else {
            x = pfx + (fx - pfx) * pt;
            y = pfy + (fy - pfy) * pt;
            z = pfz + (fz - pfz) * pt;
            yaw = mc.field_71439_g.field_70126_B + (mc.field_71439_g.field_70177_z - mc.field_71439_g.field_70126_B) * pt;
            pitch = mc.field_71439_g.field_70127_C
                    + (mc.field_71439_g.field_70125_A - mc.field_71439_g.field_70127_C) * pt;
        }
        // y позиции сущности — стопы; точка обзора камеры = стопы + eye height
        double camY = y - cam.func_70047_e();
        // Equal last-tick, previous and current values make the renderer's own interpolation land
        // exactly on this frame for any partial tick.
        cam.field_70142_S = cam.field_70169_q = cam.field_70165_t = x;
        cam.field_70137_T = cam.field_70167_r = cam.field_70163_u = camY;
        cam.field_70136_U = cam.field_70166_s = cam.field_70161_v = z;
        cam.field_70177_z = cam.field_70126_B = (float) yaw;
        cam.field_70125_A = cam.field_70127_C = (float) pitch;
        cam.field_70759_as = cam.field_70758_at = (float) yaw;
    }

    private static double ease(double u, boolean on) {
        // u=0.25 becomes 0.15625 and u=0.5 stays 0.5, so motion starts and stops gently.
        return on ? u * u * (3 - 2 * u) : u; // smoothstep
    }

    private static double[] sample(Scene s, double t) {
        int n = s.p.length;
        int i = 0;
        while (i < n - 1 && t >= s.arrive[i + 1]) i++;
        if (i >= n - 1) return s.p[n - 1];
        // The camera rests on point i during its hold, then moves over ticks[i+1]; t=30 gives
        // start 25 and u=5/30.
        double start = s.arrive[i] + s.hold[i];
        if (t <= start) return s.p[i];
        double u = ease((t - start) / s.ticks[i + 1], s.ease);
        double[] out = new double[5];
        for (int k = 0; k < 5; k++) {
            double p1 = s.p[i][k];
            double p2 = s.p[i + 1][k];
            if (s.smooth) {
                // Clamped neighbours make the end segments reuse their end point as the outer
                // control point.
                double p0 = s.p[Math.max(0, i - 1)][k];
                double p3 = s.p[Math.min(n - 1, i + 2)][k];
                out[k] = catmull(p0, p1, p2, p3, u);
            } else {
                out[k] = p1 + (p2 - p1) * u;
            }
        }
        return out;
    }

    /**
     * Uniform Catmull-Rom: t=0 gives p1 and t=1 gives p2.
     */
    private static double catmull(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t, t3 = t2 * t;
        return 0.5 * ((2 * p1) + (-p0 + p2) * t
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }

    @SubscribeEvent
    public void onFov(EntityViewRenderEvent.FOVModifier event) {
        // Camera-view FOV and roll apply only while the view is the mode shown.
        if (view != null && !editor && scene == null) {
            event.setFOV((float) current((float) event.getRenderPartialTicks())[6]);
        }
    }

    @SubscribeEvent
    public void onCamera(EntityViewRenderEvent.CameraSetup event) {
        if (view != null && !editor && scene == null) {
            double[] v = current((float) event.getRenderPartialTicks());
            event.setRoll(event.getRoll() + (float) v[5]);
        }
        if (shakeTicks <= 0) return;
        // Linear fade: strength 5 with 10 of 20 ticks left gives k=2.5, so yaw and pitch swing up
        // to 1.5 degrees, roll 1.0, driven by wall-clock time.
        float k = shakeStrength * ((float) shakeTicks / shakeTotal);
        float time = (float) (System.nanoTime() / 1_000_000_000.0);
        event.setYaw(event.getYaw() + (float) Math.sin(time * 47) * k * 0.6f);
        event.setPitch(event.getPitch() + (float) Math.sin(time * 53 + 1.3f) * k * 0.6f);
        event.setRoll(event.getRoll() + (float) Math.sin(time * 37 + 2.1f) * k * 0.4f);
    }

    @SubscribeEvent
    public void onOverlayPre(RenderGameOverlayEvent.Pre event) {
        // прячем HUD-элементы, кроме общего слоя, текста и чата
        boolean hide = (scene != null && scene.hud) || (view != null && viewHud && !editor);
        if (!hide) return;
        // ALL, TEXT and CHAT stay; cancelling ALL would drop every element.
        switch (event.getType()) {
            case ALL:
            case TEXT:
            case CHAT:
                return;
            default:
                event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onOverlayPost(RenderGameOverlayEvent.Post event) {
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
        ScaledResolution r = event.getResolution();
        int w = r.func_78326_a();
        int h = r.func_78328_b();
        if (barsAlpha > 0f) {
            // Each bar is up to 11% of the scaled height: 26 pixels at h=240 and full alpha.
            int bar = (int) (h * 0.11f * barsAlpha);
            Gui.func_73734_a(0, 0, w, bar, 0xFF000000);
            Gui.func_73734_a(0, h - bar, w, h, 0xFF000000);
        }
        if (view != null && !editor && scene == null) {
            // мигающий маячок камеры с её названием — и подсказка выхода
            Minecraft mc = Minecraft.func_71410_x();
            // The dot toggles every 600 ms between red and dark gray, and the label sits below the
            // top bar.
            boolean blink = (System.currentTimeMillis() / 600L) % 2L == 0L;
            mc.field_71466_p.func_175063_a((blink ? "§c● " : "§8● ") + "§f" + viewName,
                    8, 8 + (int) (h * 0.11f * barsAlpha), 0xFFFFFF);
            if (viewExit) {
                String t = "§7Shift — выйти из камеры";
                mc.field_71466_p.func_175063_a(t,
                        w - mc.field_71466_p.func_78256_a(t) - 8,
                        h - 14 - (int) (h * 0.11f * barsAlpha), 0xFFFFFF);
            }
        }
        if (flashTicks > 0) {
            // Flash fades with remaining ticks: 10 of 20 gives alpha 110; with flashes off in
            // settings a becomes 0.175, alpha 38.
            float a = (float) flashTicks / flashTotal;
            if (!ClientSettings.get().flashes) a *= 0.35f;
            int alpha = (int) (Math.min(1f, a) * 220);
            Gui.func_73734_a(0, 0, w, h, (alpha << 24) | flashColor);
        }
    }
}
