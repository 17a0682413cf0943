// Stand-in for Minecraft 1.12.2's WorldProvider: only what the mod calls.
package net.minecraft.world;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Biomes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.biome.BiomeProviderSingle;
import net.minecraft.world.gen.ChunkGeneratorEnd;
import net.minecraft.world.gen.ChunkGeneratorFlat;
import net.minecraft.world.gen.ChunkGeneratorHell;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraftforge.client.IRenderHandler;

/** A dimension's environment. Vanilla dimensions use this class with their DimensionType. */
public class WorldProvider {
    protected World field_76579_a;
    protected BiomeProvider field_76578_c;
    /** The nether kind: no sky, a ceiling. */
    protected boolean field_76576_e;
    protected boolean field_76575_d;
    /** Has sky light. */
    protected boolean field_191067_f = true;
    protected final float[] field_76573_f = new float[16];

    private DimensionType type = DimensionType.OVERWORLD;
    private int dimension;
    private IRenderHandler skyRenderer;
    private IRenderHandler cloudRenderer;

    /** Binds the provider to its world and runs init. */
    public void func_76558_a(World world) {
        this.field_76579_a = world;
        func_76572_b();
        func_76556_a();
    }

    protected void func_76572_b() {
        field_191067_f = type != DimensionType.NETHER && type != DimensionType.THE_END;
        field_76576_e = type == DimensionType.NETHER;
        field_76575_d = field_76576_e;
        if (type == DimensionType.NETHER) field_76578_c = new BiomeProviderSingle(Biomes.field_76778_j);
        else if (type == DimensionType.THE_END) field_76578_c = new BiomeProviderSingle(Biomes.field_76779_k);
        else field_76578_c = field_76579_a.func_72912_H().func_76067_t().getBiomeProvider(field_76579_a);
    }

    /**
     * Every type gets this table; vanilla's nether provider adds an ambient 0.1, so its dark
     * levels are brighter there.
     */
    protected void func_76556_a() {
        for (int i = 0; i <= 15; ++i) {
            float f = 1.0F - i / 15.0F;
            field_76573_f[i] = (1.0F - f) / (f * 3.0F + 1.0F);
        }
    }

    void setType(DimensionType type) {
        this.type = type;
    }

    public DimensionType func_186058_p() {
        return type;
    }

    public void setDimension(int dim) {
        this.dimension = dim;
    }

    public int getDimension() {
        return dimension;
    }

    public IChunkGenerator func_186060_c() {
        DimensionType t = func_186058_p();
        long seed = field_76579_a.func_72905_C();
        // Nether, End and flat generators here always get false for map features, where vanilla
        // passes the world info's setting.
        if (t == DimensionType.NETHER) return new ChunkGeneratorHell(field_76579_a, false, seed);
        if (t == DimensionType.THE_END) return new ChunkGeneratorEnd(field_76579_a, false, seed, new BlockPos(100, 50, 0));
        WorldType wt = field_76579_a.func_72912_H().func_76067_t();
        if (wt == WorldType.field_77138_c) {
            return new ChunkGeneratorFlat(field_76579_a, seed, false, field_76579_a.func_72912_H().func_82571_y());
        }
        return wt.getChunkGenerator(field_76579_a, field_76579_a.func_72912_H().func_82571_y());
    }

    /** Save folder under the world folder: none for the overworld, DIMn otherwise. */
    @Nullable
    public String getSaveFolder() {
        return dimension == 0 ? null : "DIM" + dimension;
    }

    /** Has sky light. */
    public boolean func_191066_m() {
        return field_191067_f;
    }

    public boolean func_177495_o() {
        return field_76576_e;
    }

    public boolean func_76569_d() {
        return type == DimensionType.OVERWORLD;
    }

    public boolean func_76567_e() {
        return type == DimensionType.OVERWORLD;
    }

    public int getRespawnDimension(EntityPlayerMP player) {
        return func_76567_e() ? dimension : 0;
    }

    /**
     * Vanilla fixes the nether at 0.5 and the End at 0; here every type follows the day cycle.
     */
    public float func_76563_a(long worldTime, float partialTicks) {
        int i = (int) (worldTime % 24000L);
        float f = (i + partialTicks) / 24000.0F - 0.25F;
        if (f < 0.0F) ++f;
        if (f > 1.0F) --f;
        float f1 = 1.0F - (float) ((Math.cos(f * Math.PI) + 1.0D) / 2.0D);
        return f + (f1 - f) / 3.0F;
    }

    public int func_76557_i() {
        return field_76579_a != null && field_76579_a.func_72912_H().func_76067_t() == WorldType.field_77138_c ? 4 : 64;
    }

    public double getHorizon() {
        return 63.0;
    }

    public double func_76565_k() {
        return 0.03125;
    }

    public boolean func_186056_c(int x, int z) {
        return true;
    }

    public BlockPos getRandomizedSpawnPoint() {
        // This is always the plain spawn point, whereas Forge scatters survival respawns around
        // it.
        return field_76579_a.func_175694_M();
    }

    @Nullable
    public BlockPos func_177496_h() {
        // Null even for the End, whose vanilla provider gives 100, 50, 0.
        return null;
    }

    /** Called when the world saves. */
    public void func_186057_q() {
    }

    // ---- client look (kept, never drawn) ----

    public IRenderHandler getSkyRenderer() {
        return skyRenderer;
    }

    public void setSkyRenderer(IRenderHandler renderer) {
        this.skyRenderer = renderer;
    }

    public IRenderHandler getCloudRenderer() {
        return cloudRenderer;
    }

    public void setCloudRenderer(IRenderHandler renderer) {
        this.cloudRenderer = renderer;
    }

    public Vec3d func_76562_b(float celestialAngle, float partialTicks) {
        return new Vec3d(0.7529412, 0.84705883, 1.0);
    }

    public boolean func_76568_b(int x, int z) {
        return false;
    }

    public float func_76571_f() {
        return 128.0F;
    }

    public boolean func_76561_g() {
        return true;
    }

    @Nullable
    public float[] func_76560_a(float celestialAngle, float partialTicks) {
        // Vanilla gives sunrise and sunset colours near dawn and dusk; here it is never anything
        // but null.
        return null;
    }
}
