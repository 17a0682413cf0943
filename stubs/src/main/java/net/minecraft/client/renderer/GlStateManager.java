// Stand-in for Minecraft 1.12.2's GlStateManager: only what the mod calls (no GL: every call does nothing).
package net.minecraft.client.renderer;

import java.nio.FloatBuffer;

/**
 * Every body is empty, so no GL call is made and no state is cached, unlike the game's
 * GlStateManager. DestFactor, FogMode and SourceFactor hold only some of the game's constants, and
 * TexGen lists its four in another order, so ordinals differ.
 */
public class GlStateManager {
    public enum DestFactor {
        ONE, ONE_MINUS_SRC_ALPHA, ZERO;
    }

    public enum FogMode {
        LINEAR;
    }

    public enum SourceFactor {
        ONE, SRC_ALPHA;
    }

    public enum TexGen {
        Q, R, S, T;
    }

    public static void func_179094_E() { }
    public static void func_179121_F() { }
    public static void func_179096_D() { }
    public static void func_179128_n(int mode) { }
    public static void func_179109_b(float x, float y, float z) { }
    public static void func_179137_b(double x, double y, double z) { }
    public static void func_179114_b(float angle, float x, float y, float z) { }
    public static void func_179152_a(float x, float y, float z) { }
    public static void func_179110_a(FloatBuffer matrix) { }
    public static void func_179131_c(float r, float g, float b, float a) { }
    public static void func_179082_a(float r, float g, float b, float a) { }
    public static void func_179086_m(int mask) { }
    public static void func_179151_a(double depth) { }
    public static void func_179147_l() { }
    public static void func_179084_k() { }
    public static void func_187401_a(SourceFactor src, DestFactor dst) { }
    public static void func_187428_a(SourceFactor src, DestFactor dst, SourceFactor srcAlpha, DestFactor dstAlpha) { }
    public static void func_179141_d() { }
    public static void func_179118_c() { }
    public static void func_179092_a(int func, float ref) { }
    public static void func_179098_w() { }
    public static void func_179090_x() { }
    public static void func_179144_i(int texture) { }
    public static void func_179138_g(int unit) { }
    public static void func_179126_j() { }
    public static void func_179097_i() { }
    public static void func_179143_c(int func) { }
    public static void func_179132_a(boolean flag) { }
    public static void func_179135_a(boolean r, boolean g, boolean b, boolean a) { }
    public static void func_179089_o() { }
    public static void func_179129_p() { }
    public static void func_179145_e() { }
    public static void func_179140_f() { }
    public static void func_179127_m() { }
    public static void func_179106_n() { }
    public static void func_179102_b(float start) { }
    public static void func_179153_c(float end) { }
    public static void func_187430_a(FogMode mode) { }
    public static void func_187402_b(int param, FloatBuffer values) { }
    public static void func_179103_j(int mode) { }
    public static void func_187441_d(float width) { }
    public static void func_179091_B() { }
    public static void func_179101_C() { }
    public static void func_179087_a(TexGen coord) { }
    public static void func_179100_b(TexGen coord) { }
    public static void func_179149_a(TexGen coord, int mode) { }
    public static void func_179105_a(TexGen coord, int plane, FloatBuffer values) { }
    public static void func_187423_f(int list, int mode) { }
    public static void func_187415_K() { }
    public static void func_179148_o(int list) { }
}
