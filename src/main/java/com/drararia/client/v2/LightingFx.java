/*
 * Applies a lighting profile sent by the server to the client picture. The profile and its list of
 * light sources arrive through a "lighting" message and are kept in shared static state. That
 * state is read by tick handlers that pin the world time, by fog handlers that recolour fog and
 * rewrite the 256-entry lightmap each frame, and by a late world-render handler. The late handler
 * copies depth, the two matrices, the camera and the sun position, then runs a chain of post
 * shaders. level() turns client quality and profile technology into a tier that gates each
 * feature, and exceptions set flags that switch the affected feature off for the rest of the
 * session.
 */
package com.drararia.client.v2;

import com.drararia.DraraRia;
import com.drararia.client.ClientSettings;
import com.drararia.lighting.LightingProfile;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.shader.Shader;
import net.minecraft.client.shader.ShaderUniform;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;

/**
 * Осветительные эффекты клиента: карта освещения и пост-эффекты по профилю, присланному сервером.
 */
@SideOnly(Side.CLIENT)
public class LightingFx {

    /**
     * One light source from the message, filled from short NBT keys; kind "point" sends 0 to the
     * shader, any other kind sends 1.
     */
    public static final class Light {
        public String kind; public double x, y, z; public float yaw, pitch;
        public double brightness; public int color; public double range, angle; public boolean blockLight;
    }

    /**
     * Starts as the off profile, so level() returns -1 and every effect stays idle until a message
     * arrives.
     */
    private static LightingProfile profile = LightingProfile.off();
    /**
     * Public and mutable; each message replaces its whole content, and apply() sorts a copy rather
     * than this list.
     */
    public static final List<Light> LIGHTS = new ArrayList<>();

    /**
     * Reflection results are cached after the first success; reflFailed makes a failure permanent,
     * so the scan is not retried every frame.
     */
    private static Field lightmapField, lightmapTexField;
    private static boolean reflFailed;
    /**
     * baseLightmap keeps the game's own lightmap and lastWritten keeps our last output; comparing
     * the live array with lastWritten shows whether the game has regenerated it.
     */
    private static int[] baseLightmap = new int[256];
    private static int[] lastWritten = new int[256];
    /**
     * Set by any exception in the post-effect path and never cleared here, which stops all later
     * passes.
     */
    private static boolean failed;
    /**
     * fbA holds the lit image, and fbB and fbC swap bloom data; depthTex stays -1 until generated,
     * and fbW/fbH record the size everything was built for.
     */
    private static Framebuffer fbA, fbB, fbC; private static int depthTex = -1; private static int fbW, fbH;
    private static Shader light, bright, blurH, blurV, composite;

    /**
     * Direct buffers are needed by glGetFloat; P and M receive the values in OpenGL column-major
     * order, so M[12..14] is the translation.
     */
    private static final FloatBuffer PROJ = BufferUtils.createFloatBuffer(16), VIEW = BufferUtils.createFloatBuffer(16);
    private static final float[] P = new float[16], M = new float[16];
    private static boolean captured;              // флаг кадра; сброс в начале onWorldLast, выставляется в конце
    /**
     * Camera position is interpolated for the current frame; sunX/sunY are in 0..1 screen space
     * and sunView is a unit vector in view space.
     */
    private static double camX, camY, camZ;
    private static float sunX, sunY; private static boolean sunVisible; private static float[] sunView = {0,1,0};

    /**
     * Each message replaces the profile and clears LIGHTS before reading, so lights missing from a
     * message disappear; tag type 10 is the NBT compound type.
     */
    public static void register() {
        ClientV2.on("lighting", data -> {
            profile = LightingProfile.read(data);
            LIGHTS.clear();
            NBTTagList list = data.func_150295_c("lights", 10);
            for (int i = 0; i < list.func_74745_c(); i++) {
                NBTTagCompound t = list.func_150305_b(i);
                Light l = new Light();
                l.kind = t.func_74779_i("k"); l.x = t.func_74769_h("x"); l.y = t.func_74769_h("y"); l.z = t.func_74769_h("z");
                l.yaw = t.func_74760_g("yaw"); l.pitch = t.func_74760_g("pitch");
                l.brightness = t.func_74769_h("b"); l.color = t.func_74762_e("c"); l.range = t.func_74769_h("r");
                l.angle = t.func_74769_h("a"); l.blockLight = t.func_74767_n("bl");
                LIGHTS.add(l);
            }
            // The sky is updated only after profile holds the new value, so it sees the same
            // profile as the other handlers.
            LightingSky.apply(profile);
        });
    }

    public static LightingProfile profile() { return profile; }

    /** Сбрасывает профиль и источники света. */
    public static void reset() {
        // The off profile makes level() return -1, so the fog, time and post-effect handlers all
        // return early afterwards.
        profile = LightingProfile.off();
        LIGHTS.clear();
        LightingSky.apply(profile);
    }

    /** Уровень освещения: -1 — выключено, 0 — совместимость, 1 — воксельный, 2 — теневые карты, 3 — прочие.
     *  При качестве 1 уровень не выше 0. */
    private static int level() {
        // Worked cases: quality 1 with "ShadowMap" gives min(2, 0) = 0; quality 2 with "Voxel"
        // gives 1; a disabled profile or quality 0 gives -1; an unknown technology string gives 3.
        int quality = ClientSettings.get().lightingQuality;
        if (!profile.enabled || quality <= 0) return -1;
        int want;
        switch (profile.technology) {
            case "Compatibility": want = 0; break;
            case "Voxel": want = 1; break;
            case "ShadowMap": want = 2; break;
            default: want = 3; break;
        }
        return quality == 1 ? Math.min(want, 0) : want;
    }

    public static boolean on() { return level() >= 0; }

    // ---------- управление временем ----------

    @SubscribeEvent public void onTick(net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent e) {
        // Pinning at the end of each client tick and again at the start of each render tick keeps
        // the time the renderer sees fixed even after the game advances it.
        if (e.phase == net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END) lockTime();
    }

    /**
     * Runs before the frame is drawn, so the sky for this frame uses the pinned time.
     */
    @SubscribeEvent public void onRenderTick(net.minecraftforge.fml.common.gameevent.TickEvent.RenderTickEvent e) {
        if (e.phase == net.minecraftforge.fml.common.gameevent.TickEvent.Phase.START) lockTime();
    }

    private static void lockTime() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || !on() || !profile.lockTime) return;
        // Clock hour 6 maps to world time 0, and the double modulo keeps negative values in range:
        // clockTime 14 gives 8, so 8000 ticks; clockTime 3 gives (-3 + 24) % 24 = 21, so 21000
        // ticks.
        double hours = ((profile.clockTime - 6.0) % 24.0 + 24.0) % 24.0;
        // floorDiv keeps the current day number, also for negative world times, so only the time
        // within the day is replaced.
        long day = Math.floorDiv(mc.field_71441_e.func_72820_D(), 24000L);
        long target = day * 24000L + (long) (hours * 1000.0);
        // Writes only when the value differs, so no update is made once the time is already
        // pinned.
        if (mc.field_71441_e.func_72820_D() != target) mc.field_71441_e.func_72877_b(target);
    }

    // ---------- туман и цвет неба ----------

    @SubscribeEvent public void onFogColor(EntityViewRenderEvent.FogColors e) {
        // fogColor is packed 0xRRGGBB; each byte is scaled to 0..1, so 0x80 becomes about 0.502.
        if (on() && profile.customFog) {
            e.setRed(((profile.fogColor >> 16) & 0xFF) / 255f);
            e.setGreen(((profile.fogColor >> 8) & 0xFF) / 255f);
            e.setBlue((profile.fogColor & 0xFF) / 255f);
        }
        updateLightmap();   // карта освещения обновляется каждый кадр вместе с цветом тумана
    }

    @SubscribeEvent public void onFog(EntityViewRenderEvent.RenderFogEvent e) {
        if (!on() || !profile.customFog) return;
        // очень дальний конец тумана — туман фактически выключен
        if (profile.fogEnd >= 100000.0) { GlStateManager.func_179102_b(100000f); GlStateManager.func_179153_c(100001f); return; }
        GlStateManager.func_179102_b((float) profile.fogStart);
        // The end is kept at least one block past the start so the fog range never collapses or
        // inverts: start 50 with end 20 gives end 51.
        GlStateManager.func_179153_c((float) Math.max(profile.fogStart + 1.0, profile.fogEnd));
    }

    // Поля карты освещения EntityRenderer ищутся через отражение по типу и размеру.
    private static boolean reflect(EntityRenderer renderer) {
        // Later calls reuse the cached result; only the first call scans the fields.
        if (reflFailed) return false;
        if (lightmapField != null) return true;
        try {
            // The first DynamicTexture field is kept, while for int[] fields the value is read
            // from the live renderer and the last array of length 256 wins.
            for (Field f : EntityRenderer.class.getDeclaredFields()) {
                f.setAccessible(true);
                if (f.getType() == DynamicTexture.class && lightmapTexField == null) {
                    lightmapTexField = f;
                } else if (f.getType() == int[].class) {
                    Object v = f.get(renderer);
                    if (v instanceof int[] && ((int[]) v).length == 256) lightmapField = f;
                }
            }
            // Both fields are required; if either is missing the failure is logged once and
            // reflect() returns false from then on.
            if (lightmapField == null || lightmapTexField == null) { reflFailed = true;
                DraraRia.LOG.warn("Освещение: карта света не найдена"); return false; }
            return true;
        } catch (Throwable t) { reflFailed = true; DraraRia.LOG.warn("Освещение: {}", t.toString()); return false; }
    }

    /**
     * Extracts one 8-bit channel as 0..1: channel(0xFF8000, 16) = 1.0 and channel(0xFF8000, 8) is
     * about 0.502.
     */
    private static float channel(int color, int shift) { return ((color >> shift) & 0xFF) / 255f; }

    /**
     * Rebuilds every lightmap entry from the saved game map, so the profile is applied once on top
     * of the game's values rather than compounding frame after frame.
     */
    private static void updateLightmap() {
        if (level() < 0) return;
        Minecraft mc = Minecraft.func_71410_x();
        EntityRenderer renderer = mc.field_71460_t;
        if (renderer == null || !reflect(renderer)) return;
        try {
            int[] map = (int[]) lightmapField.get(renderer);
            // карта перезаписана игрой — берём её как новую основу, чтобы не применять профиль повторно
            if (!Arrays.equals(map, lastWritten)) System.arraycopy(map, 0, baseLightmap, 0, 256);
            LightingProfile p = profile;
            // экспозиция применяется к карте только на уровне 0
            float exposure = level() == 0 ? (float) Math.pow(2, p.exposureCompensation) : 1f;
            // The map is 16x16, and i / 16 is integer division, so it picks the sky-light row: i =
            // 40 gives 2 / 15, about 0.133; i = 255 gives 1 (open sky); i = 15 gives 0.
            for (int i = 0; i < 256; i++) {
                int c = baseLightmap[i];
                float r = channel(c, 16), g = channel(c, 8), b = channel(c, 0);
                float outIn = i / 16 / 15f;   // доля небесного света
                float inIn = 1f - outIn;
                // яркость влияет только на небесный свет
                float brightW = 1f + ((float) p.brightness / 2f - 1f) * outIn;
                r *= brightW; g *= brightW; b *= brightW;
                // окружение внутри и снаружи
                float ar = channel(p.ambient,16)/0.2745f, ag = channel(p.ambient,8)/0.2745f, ab = channel(p.ambient,0)/0.2745f;
                float orr = channel(p.outdoorAmbient,16)/0.2745f, og = channel(p.outdoorAmbient,8)/0.2745f, ob = channel(p.outdoorAmbient,0)/0.2745f;
                r *= inIn*(0.6f+0.4f*ar) + outIn*(0.6f+0.4f*orr);
                g *= inIn*(0.6f+0.4f*ag) + outIn*(0.6f+0.4f*og);
                b *= inIn*(0.6f+0.4f*ab) + outIn*(0.6f+0.4f*ob);
                r += channel(p.ambient,16)*0.08f*inIn; g += channel(p.ambient,8)*0.08f*inIn; b += channel(p.ambient,0)*0.08f*inIn;
                // сдвиг цвета: верхний для светлых участков под небом, нижний для тёмных
                float lum = (r+g+b)/3f;
                // lum is taken before clamping, so the top shift grows with brightness under sky
                // and the bottom shift grows as entries get darker.
                r += channel(p.colorShiftTop,16)*0.35f*outIn*lum + channel(p.colorShiftBottom,16)*0.35f*(1f-lum);
                g += channel(p.colorShiftTop,8)*0.35f*outIn*lum + channel(p.colorShiftBottom,8)*0.35f*(1f-lum);
                b += channel(p.colorShiftTop,0)*0.35f*outIn*lum + channel(p.colorShiftBottom,0)*0.35f*(1f-lum);
                // рассеянный свет от верха неба
                float env = (float) p.environmentDiffuseScale * 0.12f * outIn;
                r += channel(p.skyTop,16)*env; g += channel(p.skyTop,8)*env; b += channel(p.skyTop,0)*env;
                // без глобальных теней тёмные участки поднимаются
                if (!p.globalShadows) {
                    float peak = Math.max(r, Math.max(g, b));
                    float k = Math.max(0f, 0.75f - peak); r += k; g += k; b += k;
                }
                // мягкость теней как степенная кривая
                float soft = 1f - (float) p.shadowSoftness * 0.45f;
                r = (float) Math.pow(clamp(r), soft) * exposure;
                g = (float) Math.pow(clamp(g), soft) * exposure;
                b = (float) Math.pow(clamp(b), soft) * exposure;
                // Colour correction is folded into the map only at level 0; from level 1 the same
                // profile values go to the shader as Grade and Tint.
                if (level() == 0 && p.colorCorrection) {
                    r = clamp((r + (float) p.ccBrightness) * channel(p.ccTint,16));
                    g = clamp((g + (float) p.ccBrightness) * channel(p.ccTint,8));
                    b = clamp((b + (float) p.ccBrightness) * channel(p.ccTint,0));
                }
                // Exposure can push channels above 1, so they are clamped again before being
                // packed into opaque ARGB.
                map[i] = 0xFF000000 | ((int)(clamp(r)*255) << 16) | ((int)(clamp(g)*255) << 8) | (int)(clamp(b)*255);
            }
            // Recording our output lets the next frame tell our own values apart from a map the
            // game has regenerated; the texture is then refreshed from the array.
            System.arraycopy(map, 0, lastWritten, 0, 256);
            ((DynamicTexture) lightmapTexField.get(renderer)).func_110564_a();
        } catch (Throwable t) { reflFailed = true; DraraRia.LOG.warn("Освещение: карта света — {}", t.toString()); }
    }

    private static float clamp(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    // ---------- пост-эффекты (уровни 1 и выше) ----------

    private static float[] norm(float[] v) { float m = (float)Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]); return m < 1e-6f ? v : new float[]{v[0]/m, v[1]/m, v[2]/m}; }

    /**
     * Uses only the upper 3x3 of M, so it turns directions without moving them.
     */
    private static float[] rot(double wx, double wy, double wz) {  // только поворот из матрицы вида M
        return new float[]{ (float)(M[0]*wx + M[4]*wy + M[8]*wz), (float)(M[1]*wx + M[5]*wy + M[9]*wz), (float)(M[2]*wx + M[6]*wy + M[10]*wz) };
    }

    /**
     * The camera position is subtracted first, then the full matrix including its translation
     * M[12..14] is applied.
     */
    private static float[] toView(double wx, double wy, double wz) {
        double rx = wx - camX, ry = wy - camY, rz = wz - camZ;
        return new float[]{ (float)(M[0]*rx + M[4]*ry + M[8]*rz + M[12]), (float)(M[1]*rx + M[5]*ry + M[9]*rz + M[13]), (float)(M[2]*rx + M[6]*ry + M[10]*rz + M[14]) };
    }

    /**
     * Lowest priority runs this after other world-last handlers, on the finished world image.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onWorldLast(RenderWorldLastEvent e) {
        // Cleared first so that any early return leaves apply() with nothing to do for this frame.
        captured = false;
        // Needs tier 1 or higher, no earlier failure, and both OpenGlHelper checks to pass.
        if (level() < 1 || failed || !OpenGlHelper.field_148824_g || !OpenGlHelper.func_148822_b()) return;
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.func_175606_aa();
        if (view == null) return;
        try {
            Framebuffer main = mc.func_147110_a();
            ensure(main);
            // копия буфера глубины в текстуру
            GlStateManager.func_179144_i(depthTex);
            // ensure() must run first so depthTex exists at the current framebuffer size before
            // depth is copied into it.
            GL11.glCopyTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, 0, 0, main.field_147621_c, main.field_147618_d, 0);
            GlStateManager.func_179144_i(0);
            // Clearing resets the buffer positions so glGetFloat writes from index 0.
            PROJ.clear(); VIEW.clear();
            GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, PROJ); GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, VIEW);
            PROJ.get(P); VIEW.get(M);
            float pt = e.getPartialTicks();
            // Interpolates between previous and current position: previous 10, current 11 and
            // partial tick 0.25 give 10.25.
            camX = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
            camY = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt;
            camZ = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;
            // направление солнца с тем же наклоном, что в LightingSky.tilt
            float ang = mc.field_71441_e.func_72826_c(pt) * (float)Math.PI * 2f;
            double[] sw = LightingSky.tilt(-Math.sin(ang), Math.cos(ang), 0.0);
            float[] sv = rot(sw[0], sw[1], sw[2]);        // мир → вид
            sunView = norm(sv);
            // The view looks down -Z, so a positive headZ means the sun is in front of the camera.
            float headZ = -sv[2];
            sunVisible = headZ > 0.01f && sw[1] > -0.05;   // солнце перед камерой и не под горизонтом
            // Projects to normalised coordinates, then to 0..1: a sun straight ahead, view (0, 0,
            // -1), gives (0.5, 0.5); behind the camera the previous values stay.
            if (headZ > 0.0001f) { sunX = P[0] * sv[0] / headZ * 0.5f + 0.5f; sunY = P[5] * sv[1] / headZ * 0.5f + 0.5f; }
            captured = true;
            apply(pt);
        } catch (Throwable t) {
            failed = true;
            DraraRia.LOG.warn("Освещение: пост-эффекты выключены — {}", t.toString());
        }
    }

    /**
     * Framebuffers, the depth texture and the shaders are rebuilt on first use and again on any
     * change of window size.
     */
    private static void ensure(Framebuffer main) {
        if (fbA == null || fbW != main.field_147621_c || fbH != main.field_147618_d) {
            fbW = main.field_147621_c; fbH = main.field_147618_d;
            if (fbA == null) { fbA = new Framebuffer(fbW, fbH, false); fbB = new Framebuffer(fbW, fbH, false); fbC = new Framebuffer(fbW, fbH, false); }
            else { fbA.func_147613_a(fbW, fbH); fbB.func_147613_a(fbW, fbH); fbC.func_147613_a(fbW, fbH); }
            // Linear filtering on the bloom buffers smooths sampling during blur and composite.
            fbB.func_147607_a(GL11.GL_LINEAR);
            fbC.func_147607_a(GL11.GL_LINEAR);
            if (depthTex < 0) depthTex = GL11.glGenTextures();
            GlStateManager.func_179144_i(depthTex);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP);
            // Storage is allocated with no data at the new size; the per-frame copy fills it.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, fbW, fbH, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (FloatBuffer) null);
            GlStateManager.func_179144_i(0);
            // The old shaders were built against the previous buffer sizes, so they are deleted
            // and light is nulled to force the rebuild below.
            if (light != null) { light.func_148044_b(); bright.func_148044_b(); blurH.func_148044_b(); blurV.func_148044_b(); composite.func_148044_b(); light = null; }
        }
        if (light == null) {
            Minecraft mc = Minecraft.func_71410_x();
            try {
                // Chain: main to fbA (lighting), fbA to fbB (bright parts), fbB to fbC to fbB
                // (blur), then fbA to main (composite), which also samples fbB and the depth
                // texture.
                light = new Shader(mc.func_110442_L(), "drararia:lighting", main, fbA);
                light.func_148041_a("DepthSampler", depthTex, fbW, fbH);
                bright = new Shader(mc.func_110442_L(), "drararia:bright", fbA, fbB);
                blurH = new Shader(mc.func_110442_L(), "blur", fbB, fbC);
                blurV = new Shader(mc.func_110442_L(), "blur", fbC, fbB);     // размытие по очереди между fbB и fbC
                composite = new Shader(mc.func_110442_L(), "drararia:composite", fbA, main);
                composite.func_148041_a("BloomSampler", fbB, fbW, fbH);
                composite.func_148041_a("DepthSampler", depthTex, fbW, fbH);
                Matrix4f ortho = ortho(fbW, fbH);
                // Every pass gets the same pixel-space projection.
                light.func_148045_a(ortho); bright.func_148045_a(ortho); blurH.func_148045_a(ortho); blurV.func_148045_a(ortho); composite.func_148045_a(ortho);
            } catch (Exception e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Uniforms missing from a shader are skipped, and the number of values picks the setter; four
     * or more values set the first four.
     */
    private static void set(Shader s, String name, float... v) {
        ShaderUniform u = s.func_148043_c().func_147991_a(name);
        if (u == null) return;
        switch (v.length) {
            case 1: u.func_148090_a(v[0]); break;
            case 2: u.func_148087_a(v[0], v[1]); break;
            case 3: u.func_148095_a(v[0], v[1], v[2]); break;
            default: u.func_148081_a(v[0], v[1], v[2], v[3]);
        }
    }

    /** Прогоняет пост-проходы над собранным кадром и восстанавливает состояние GL. */
    private static void apply(float pt) {
        // Resetting captured allows one run per capture, so stale matrices from an earlier frame
        // are never used.
        if (!captured || light == null || level() < 1 || failed) return;
        captured = false;
        Minecraft mc = Minecraft.func_71410_x();
        Framebuffer main = mc.func_147110_a();
        LightingProfile p = profile;
        int lvl = level();
        try {
            // The texture matrix is pushed and set to identity for the passes, then popped after
            // the composite.
            GlStateManager.func_179128_n(GL11.GL_TEXTURE);                    // текстурная матрица на время проходов —
            GlStateManager.func_179094_E(); GlStateManager.func_179096_D();   // единичная
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179097_i();
            GlStateManager.func_179084_k();
            GlStateManager.func_179118_c();
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            // Render distance in chunks times 16: 12 chunks gives 192 blocks.
            float far = mc.field_71474_y.field_151451_c * 16f;   // дальность прорисовки в блоках
            // The two scale terms and the two depth terms of the projection are passed so the
            // shader can rebuild view positions from depth.
            float[] proj = {P[0], P[5], P[10], P[14]};
            set(light, "ProjParams", proj); set(light, "FarDist", far);
            // Exposure is a power of two: compensation -1 gives 0.5 and 1 gives 2.
            float exposure = (float) Math.pow(2, p.exposureCompensation);
            if (p.colorCorrection) {
                set(light, "Grade", exposure, (float) p.ccBrightness * 0.5f, (float) p.ccContrast, (float) p.ccSaturation);
                set(light, "Tint", channel(p.ccTint,16), channel(p.ccTint,8), channel(p.ccTint,0));
            } else { set(light, "Grade", exposure, 0f, 0f, 0f); set(light, "Tint", 1f, 1f, 1f); }
            // атмосфера только с уровня 2
            boolean atm = p.atmosphere && lvl >= 2;
            set(light, "AtmOn", atm ? 1f : 0f);
            set(light, "Atm", (float) p.atmDensity, (float) p.atmOffset, (float) p.atmGlare, (float) p.atmHaze);
            set(light, "AtmColor", channel(p.atmColor,16), channel(p.atmColor,8), channel(p.atmColor,0));
            set(light, "AtmDecay", channel(p.atmDecay,16), channel(p.atmDecay,8), channel(p.atmDecay,0));
            set(light, "Sun", sunX, sunY, sunVisible ? 1f : 0f, (float) p.sunRaysIntensity);
            set(light, "SunView", sunView[0], sunView[1], sunView[2]);
            set(light, "Rays", (float) p.sunRaysSpread, p.sunRays ? 1f : 0f);
            set(light, "Spec", lvl >= 3 ? (float) p.environmentSpecularScale * 0.6f : 0f, 0f);
            // до 8 ближайших источников света в пределах досягаемости, с уровня 2
            int n = 0;
            // A sorted copy puts the nearest lights first, so the 8-slot limit keeps the closest
            // ones.
            if (lvl >= 2) { List<Light> near = new ArrayList<>(LIGHTS); near.sort((a, b) -> Double.compare(distSq(a), distSq(b)));
                for (Light l : near) {
                    if (n >= 8) break;
                    // Lights farther than range plus view distance are skipped: range 10 with far
                    // 192 skips anything beyond 202 blocks.
                    if (distSq(l) > (l.range + far) * (l.range + far)) continue;
                    float[] vp = toView(l.x, l.y, l.z); float bb = (float) l.brightness;
                    set(light, "LightPos" + n, vp[0], vp[1], vp[2], (float) l.range);
                    set(light, "LightCol" + n, channel(l.color,16)*bb, channel(l.color,8)*bb, channel(l.color,0)*bb, "point".equals(l.kind) ? 0f : 1f);
                    double yr = Math.toRadians(l.yaw), pr = Math.toRadians(l.pitch);
                    // yaw 0 and pitch 0 give world (0, 0, 1), which is then rotated into view
                    // space.
                    float[] fwd = norm(rot(-Math.sin(yr)*Math.cos(pr), -Math.sin(pr), Math.cos(yr)*Math.cos(pr)));
                    // Cosine of half the cone angle, capped at 179 degrees: angle 90 gives cos 45,
                    // about 0.707.
                    float cos = (float) Math.cos(Math.toRadians(Math.min(179, l.angle) / 2));
                    set(light, "LightDir" + n, fwd[0], fwd[1], fwd[2], cos);
                    n++; }
            }
            // Unused slots get range 0 so the shader sees no stale light from an earlier frame.
            for (int i = n; i < 8; i++) set(light, "LightPos" + i, 0, 0, 0, 0);

            // проход 1 — освещение
            light.func_148042_a(pt);

            // проход 2 — bloom: яркие части в fbB, затем размытие по горизонтали и вертикали
            boolean bloom = p.bloom && p.bloomIntensity > 0;
            // Bloom needs both the switch and a positive intensity; otherwise BloomAmt is 0 and
            // fbB is not refreshed.
            if (bloom) {
                set(bright, "Thresh", (float) Math.min(0.98, p.bloomThreshold / 4.0 * 0.9));
                bright.func_148042_a(pt);
                // Radius is at least 1: bloomSize 6 gives 2, and sizes up to 3 give 1.
                float br = (float) Math.max(1.0, p.bloomSize / 3.0);
                set(blurH, "BlurDir", 1f, 0f); set(blurH, "Radius", br);
                set(blurV, "BlurDir", 0f, 1f); set(blurV, "Radius", br);
                // Horizontal then vertical, so the blurred result ends back in fbB, which the
                // composite samples.
                blurH.func_148042_a(pt); blurV.func_148042_a(pt);
            }
            // проход 3 — композит в основной буфер
            set(composite, "ProjParams", proj); set(composite, "FarDist", far);
            set(composite, "BloomAmt", bloom ? (float) p.bloomIntensity * 1.5f : 0f);
            set(composite, "BlurPx", p.blur ? (float) p.blurSize * 0.25f : 0f);
            set(composite, "DofOn", p.depthOfField && lvl >= 3 ? 1f : 0f);
            set(composite, "Dof", (float) p.dofFarIntensity, (float) p.dofFocusDistance, (float) p.dofInFocusRadius, (float) p.dofNearIntensity);
            // Writes the final image into the main framebuffer.
            composite.func_148042_a(pt);
            GlStateManager.func_179128_n(GL11.GL_TEXTURE);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        } catch (Throwable t) {
            failed = true;
            DraraRia.LOG.warn("Освещение: пост-эффекты выключены — {}", t.toString());
        } finally {
            // Runs on success and on failure, so later rendering always starts from a known state.
            restoreState(main);
        }
    }

    /** Привязывает основной буфер и возвращает обычное состояние GL. */
    private static void restoreState(Framebuffer main) {
        // Rebinds the main framebuffer, then resets GL state for the rendering that follows.
        main.func_147610_a(true);
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        GlStateManager.func_179098_w();
        GlStateManager.func_179126_j();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179143_c(GL11.GL_LEQUAL);
        GlStateManager.func_179135_a(true, true, true, true);
        GlStateManager.func_179141_d();
        GlStateManager.func_179092_a(GL11.GL_GREATER, 0.1f);
        GlStateManager.func_179084_k();
        GlStateManager.func_187401_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        GlStateManager.func_179089_o();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        // Ends in modelview mode, which the code after this handler expects.
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
    }

    /**
     * Measured from the camera position captured for this frame.
     */
    private static double distSq(Light l) { double dx = l.x - camX, dy = l.y - camY, dz = l.z - camZ; return dx*dx + dy*dy + dz*dz; }

    /** Ортографическая проекция на экран в пикселях. */
    private static Matrix4f ortho(float w, float h) {
        Matrix4f m = new Matrix4f();
        m.setIdentity();
        m.m00 = 2f / w; m.m11 = 2f / -h; m.m22 = -0.0020001999f; m.m33 = 1f;
        m.m03 = -1f; m.m13 = 1f; m.m23 = -1.0001999f;
        return m;
    }
}
