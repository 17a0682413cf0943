package com.drararia.client;

import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketSubworldAction;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Client half of the subworld "ENGINE ERROR" effect.
 *  Opens GuiEngineError over whatever screen is open, renders the fullscreen
 *  glitch overlay (texture + jitter + flicker bars) and, when requested, a
 *  screen glitch or a vanilla post shader.
 *  The OK button acknowledges via action 1 and starts the fade-out. */
@SideOnly(Side.CLIENT)
public class ClientAbyss {
    private static final ResourceLocation OVERLAY =
            new ResourceLocation("drararia", "textures/gui/glitch_overlay.png");
    private static final Random RANDOM = new Random();

    private static boolean active;
    private static boolean waitForOk;
    private static boolean useShader;
    private static boolean useOverlay;
    private static boolean shaderLoaded;
    private static boolean useGlitch;   // screenGlitch path active
    private static long started, endAt, fadeFrom;
    private static int fadeSeconds;

    public static void start(NBTTagCompound data) {
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.currentTimeMillis();
        active = true;
        started = now;
        // Seconds on the wire; "effect" below 1 is raised to 1 and a negative "fade" becomes 0.
        waitForOk = data.func_74767_n("wait");
        useShader = data.func_74767_n("shader");
        useOverlay = data.func_74767_n("overlay");
        int effect = Math.max(1, data.func_74762_e("effect"));
        fadeSeconds = Math.max(0, data.func_74762_e("fade"));
        // While waiting for the button there is no end time.
        endAt = waitForOk ? 0 : now + effect * 1000L;
        // The fade covers the last 1.5 s of the timed effect, or all of it when it is shorter.
        // With effect 1, endAt is now + 1000, so fadeFrom is clamped to now and the fade starts at
        // once.
        fadeFrom = waitForOk ? 0 : Math.max(now, endAt - 1500L);
        // Prefer the screenGlitch path when shaders are available;
        // otherwise fall back to a vanilla post shader.
        useGlitch = useShader && ClientGlitchFx.shadersAvailable();
        // If the screen-glitch path is used, no post shader is loaded, so stop() has no shader to
        // unload.
        if (useShader && !useGlitch) loadShader();
        String[] text = pickText(data.func_150295_c("texts", 10));
        // Replaces any open screen. pickText always returns three non-null strings.
        mc.func_147108_a(new GuiEngineError(text[0], text[1], text[2]));
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_184185_a(net.minecraft.init.SoundEvents.field_187532_aV, 0.6F, 0.5F);
    }

    /** Pick the text for the client language, else English, else the first one. */
    private static String[] pickText(NBTTagList texts) {
        String lang;
        try {
            // A failure anywhere in the language lookup falls back to "en_us".
            lang = Minecraft.func_71410_x().func_135016_M().func_135041_c().func_135034_a();
        } catch (Exception e) { lang = "en_us"; }
        NBTTagCompound pick = null, english = null;
        for (int i = 0; i < texts.func_74745_c(); i++) {
            NBTTagCompound t = texts.func_150305_b(i);
            String code = t.func_74779_i("lang");
            // When codes repeat, the last matching entry in the list wins.
            if (code.equalsIgnoreCase(lang)) pick = t;
            if (code.equalsIgnoreCase("en_us")) english = t;
        }
        // An empty list gives an empty compound, so the title and button fall back to the defaults
        // and the body is empty.
        if (pick == null) pick = english != null ? english
                : (texts.func_74745_c() > 0 ? texts.func_150305_b(0) : new NBTTagCompound());
        String title = pick.func_74779_i("title"), button = pick.func_74779_i("button");
        return new String[]{title.isEmpty() ? "ENGINE ERROR" : title,
                pick.func_74779_i("text"),
                button.isEmpty() ? "OK" : button};
    }

    /** OK pressed in GuiEngineError: tell the server, begin the fade. */
    static void onOk() {
        // The acknowledgement is sent even when no effect is active or no button wait was
        // requested. The fade logic below returns early in those cases.
        PacketHandler.sendToServer(new PacketSubworldAction(1, ""));
        if (!active || !waitForOk) return;
        long now = System.currentTimeMillis();
        // The timed window now starts at the click, so strength() fades linearly from 1 to 0 over
        // fadeSeconds. fadeSeconds is already at least 0 from start().
        endAt = now + Math.max(0, fadeSeconds) * 1000L;
        fadeFrom = now;
        // With no fade window the effect ends on the click itself.
        if (fadeSeconds <= 0) stop();
        // else: the effect fades out over the fade window.
    }

    private static void loadShader() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71460_t == null) return;
        try {
            // Post shaders are attached per view entity. Passing an enderman here takes the path
            // that loads that mob's view shader.
            mc.field_71460_t.func_175066_a(new net.minecraft.entity.monster.EntityEnderman(mc.field_71441_e));
            // A load that fails quietly leaves no shader group, so shaderLoaded stays false and
            // the tick handler retries.
            shaderLoaded = mc.field_71460_t.func_147706_e() != null;
        } catch (Throwable t) {
            shaderLoaded = false;
        }
    }

    public static void stop() {
        // Reset first so the glitch renderer stops drawing even if the shader unload below throws.
        ClientGlitchFx.screenGlitch = 0;
        useGlitch = false;
        if (shaderLoaded) {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71460_t != null) mc.field_71460_t.func_181022_b();
            shaderLoaded = false;
        }
        active = false;
    }

    /** 0..1 effect intensity: quick ramp-in while waiting for OK, otherwise
     *  full until the fade window, then fading to 0. */
    private static float strength() {
        long now = System.currentTimeMillis();
        // endAt == 0 means the effect waits for OK. Strength ramps from 0 to 1 over 300 ms and
        // then holds, e.g. 0.5 at 150 ms.
        if (endAt == 0) return Math.min(1.0F, (now - started) / 300.0F);   // quick ramp-in, holds for the mode
        if (now >= endAt) return 0;
        if (now < fadeFrom) return 1.0F;
        // Linear fade. With endAt - fadeFrom = 1500 and 750 ms left, the result is 0.5. The max(1,
        // ...) guards against dividing by zero when fadeFrom equals endAt.
        return Math.max(0.0F, (float) (endAt - now) / Math.max(1, endAt - fadeFrom));
    }

    @SubscribeEvent
    public void onClientTick(net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent event) {
        if (event.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END || !active) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Leaving the world ends the effect, so it does not carry into the next session.
        if (mc.field_71441_e == null) { stop(); return; }   // disconnected
        // Only timed effects expire here. A waiting effect ends through onOk.
        if (endAt != 0 && System.currentTimeMillis() >= endAt) {
            stop();
            return;
        }
        if (useGlitch) {
            if (!ClientGlitchFx.shadersAvailable()) {            // shaders no longer available
                useGlitch = false;
                ClientGlitchFx.screenGlitch = 0;
                // Falls back to the post shader mid-effect, so the effect keeps a visible
                // distortion.
                loadShader();
            } else {
                // Pulse the distortion strength.
                float pulse = 0.75F + 0.25F * (float) Math.sin(System.currentTimeMillis() / 140.0);
                ClientGlitchFx.screenGlitch = strength() * pulse;
            }
        } else if (useShader && (!shaderLoaded || mc.field_71460_t.func_147706_e() == null)) {
            // The shader group can be cleared by the game, for example on a resize or view change.
            // The check runs every tick, so it is restored within one tick.
            loadShader();                       // reload if the shader was dropped
        }
    }

    @SubscribeEvent
    public void onOverlay(net.minecraftforge.client.event.RenderGameOverlayEvent.Post event) {
        if (!active || !useOverlay
                || event.getType() != net.minecraftforge.client.event.RenderGameOverlayEvent.ElementType.ALL) return;
        float alpha = strength();
        // Nearly invisible frames skip all GL state changes.
        if (alpha <= 0.01F) return;

        Minecraft mc = Minecraft.func_71410_x();
        net.minecraft.client.gui.ScaledResolution res = event.getResolution();
        int w = res.func_78326_a(), h = res.func_78328_b();

        GlStateManager.func_179094_E();
        GlStateManager.func_179097_i();         // no depth test — HUD layer
        GlStateManager.func_179132_a(false);    // no depth writes: overlay stays over geometry
        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        GlStateManager.func_179118_c();         // no alpha test

        // Frame jitter: the whole picture shifts by a few px every frame.
        int jx = RANDOM.nextInt(5) - 2, jy = RANDOM.nextInt(5) - 2;
        GlStateManager.func_179131_c(1, 1, 1, alpha);
        mc.func_110434_K().func_110577_a(OVERLAY);
        net.minecraft.client.gui.Gui.func_146110_a(jx - 4, jy - 4, 0, 0, w + 8, h + 8, w + 8, h + 8);

        // Flicker bars: a few random colored scanline clusters per frame.
        int bars = 3 + RANDOM.nextInt(6);
        for (int i = 0; i < bars; i++) {
            int y = RANDOM.nextInt(Math.max(1, h));
            int bh = 1 + RANDOM.nextInt(3);
            // Bars start in the left half and are at least w/4 wide, so they may run past the
            // right edge.
            int x0 = RANDOM.nextInt(Math.max(1, w / 2));
            int x1 = x0 + w / 4 + RANDOM.nextInt(Math.max(1, w / 2));
            // Bar alpha is 90..189 scaled by strength, which keeps it within 0..255 for the top
            // byte.
            int barAlpha = (int) (alpha * (90 + RANDOM.nextInt(100)));
            int color = RANDOM.nextBoolean() ? 0xFF1493 : (RANDOM.nextBoolean() ? 0x00FFFF : 0x8A2BE2);
            net.minecraft.client.gui.Gui.func_73734_a(x0, y, x1, y + bh, (barAlpha << 24) | color);
        }

        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_179141_d();
        // Restores what this method changed, in reverse order, so later HUD drawing sees the usual
        // state.
        GlStateManager.func_179132_a(true);     // restore depth writes for the hotbar etc.
        GlStateManager.func_179126_j();         // restore depth test for the hotbar
        GlStateManager.func_179121_F();
    }
}
