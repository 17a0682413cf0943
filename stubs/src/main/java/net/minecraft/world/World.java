// Stand-in for Minecraft 1.12.2's World: only what the mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Biomes;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.ITickable;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.border.WorldBorder;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

public abstract class World implements IBlockAccess {
    /** True on the client. */
    public boolean field_72995_K;
    public WorldProvider field_73011_w;
    protected WorldInfo field_72986_A;
    public final Random field_73012_v = new Random();
    public final List<Entity> field_72996_f = new ArrayList<>();
    public final List<EntityPlayer> field_73010_i = new ArrayList<>();
    public final List<TileEntity> field_147482_g = new ArrayList<>();

    private final Map<BlockPos, IBlockState> blocks = new HashMap<>();
    private final Map<BlockPos, TileEntity> tiles = new HashMap<>();
    /** Columns changed since the last save (only these are written again). */
    private final java.util.Set<net.minecraft.util.math.ChunkPos> changed = new java.util.HashSet<>();
    private final Map<BlockPos, Integer> blockLight = new HashMap<>();
    private final Map<BlockPos, Integer> skyLight = new HashMap<>();
    private final Map<BlockPos, Long> scheduled = new LinkedHashMap<>();
    private final WorldBorder border = new WorldBorder();

    protected World() {
        this(new WorldInfo(new WorldSettings(0L, GameType.SURVIVAL, true, false, WorldType.field_77137_b), "world"),
                new WorldProvider(), false);
    }

    protected World(WorldInfo info, WorldProvider provider, boolean client) {
        this.field_72986_A = info;
        this.field_73011_w = provider;
        this.field_72995_K = client;
    }

    private static BlockPos key(BlockPos pos) {
        return pos.getClass() == BlockPos.class ? pos
                : new BlockPos(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
    }

    private static IBlockState air() {
        return Blocks.field_150350_a.func_176223_P();
    }

    /** Every non-air block this world holds, by position. */
    public Map<BlockPos, IBlockState> blockMap() {
        return blocks;
    }

    /** Columns changed since the last save; the save clears it. */
    public java.util.Set<net.minecraft.util.math.ChunkPos> changedColumns() {
        return changed;
    }

    /** Marks the column holding pos as changed since the last save. */
    public void markChanged(BlockPos pos) {
        changed.add(new net.minecraft.util.math.ChunkPos(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4));
    }

    // ---- blocks ----

    @Override
    public IBlockState func_180495_p(BlockPos pos) {
        IBlockState state = blocks.get(pos.getClass() == BlockPos.class ? pos : key(pos));
        return state == null ? air() : state;
    }

    public boolean func_175656_a(BlockPos pos, IBlockState state) {
        return func_180501_a(pos, state, 3);
    }

    /**
     * Sets a block. The old block's breakBlock runs while its tile entity is still there; a tile
     * entity that shouldRefresh is removed; the new block's tile entity is created.
     * False when the position is outside the world or nothing changed.
     */
    public boolean func_180501_a(BlockPos pos, IBlockState state, int flags) {
        if (pos.func_177956_o() < 0 || pos.func_177956_o() >= 256) return false;
        BlockPos at = key(pos);
        IBlockState old = func_180495_p(at);
        if (old == state) return false;
        Block oldBlock = old.func_177230_c();
        Block newBlock = state.func_177230_c();
        if (state.func_185904_a() == Material.field_151579_a) blocks.remove(at);
        else blocks.put(at, state);
        markChanged(at);
        if (oldBlock != newBlock && !field_72995_K) oldBlock.func_180663_b(this, at, old);
        TileEntity te = tiles.get(at);
        if (te != null && te.shouldRefresh(this, at, old, state)) func_175713_t(at);
        if (oldBlock != newBlock && !field_72995_K) newBlock.func_176213_c(this, at, state);
        if (newBlock.hasTileEntity(state) && !tiles.containsKey(at)) {
            TileEntity created = newBlock.createTileEntity(this, state);
            if (created != null) func_175690_a(at, created);
        }
        // Only flag 2 is acted on in this stub; Minecraft's flag 1 also notifies the neighbouring
        // blocks through neighborChanged, which this stub does not do.
        if ((flags & 2) != 0) func_184138_a(at, old, state, flags);
        return true;
    }

    public boolean func_175698_g(BlockPos pos) {
        return func_180501_a(pos, air(), 3);
    }

    /** Breaks a block, dropping its items when asked. */
    public boolean func_175655_b(BlockPos pos, boolean dropBlock) {
        IBlockState state = func_180495_p(pos);
        if (state.func_185904_a() == Material.field_151579_a) return false;
        if (dropBlock) state.func_177230_c().func_176226_b(this, pos, state, 0);
        return func_180501_a(pos, air(), 3);
    }

    @Override
    public boolean func_175623_d(BlockPos pos) {
        return func_180495_p(pos).func_185904_a() == Material.field_151579_a;
    }

    /** The world is held in memory whole, so any valid position is loaded. */
    public boolean func_175667_e(BlockPos pos) {
        return pos.func_177956_o() >= 0 && pos.func_177956_o() < 256;
    }


    /** The chunk holding this position, loaded or generated first. */
    public Chunk func_175726_f(BlockPos pos) {
        return func_72863_F().func_186025_d(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
    }

    public abstract IChunkProvider func_72863_F();

    /** Height of the top non-air block + 1 at this column. */
    public int func_189649_b(int x, int z) {
        // Any non-air block counts in this stub; Minecraft reads the height map, which counts only
        // blocks whose light opacity is not zero.
        for (int y = 255; y >= 0; y--) {
            if (!func_175623_d(new BlockPos(x, y, z))) return y + 1;
        }
        return 0;
    }

    public BlockPos func_175645_m(BlockPos pos) {
        return new BlockPos(pos.func_177958_n(), func_189649_b(pos.func_177958_n(), pos.func_177952_p()),
                pos.func_177952_p());
    }

    /** Above the top block that blocks movement or is liquid; the position itself when the column is empty. */
    public BlockPos func_175672_r(BlockPos pos) {
        for (int y = func_189649_b(pos.func_177958_n(), pos.func_177952_p()) - 1; y >= 0; y--) {
            Material m = func_180495_p(new BlockPos(pos.func_177958_n(), y, pos.func_177952_p())).func_185904_a();
            // Leaves stop the search here; Minecraft with Forge skips leaves and foliage and looks
            // further down.
            if (m.func_76230_c() || m.func_76224_d()) return new BlockPos(pos.func_177958_n(), y + 1, pos.func_177952_p());
        }
        return pos;
    }

    public int func_72800_K() {
        return 256;
    }

    public int func_72940_L() {
        return field_73011_w != null && field_73011_w.func_177495_o() ? 128 : 256;
    }

    @Override
    public boolean isSideSolid(BlockPos pos, EnumFacing side, boolean _default) {
        return func_180495_p(pos).isSideSolid(this, pos, side);
    }

    @Override
    public int func_175627_a(BlockPos pos, EnumFacing direction) {
        IBlockState state = func_180495_p(pos);
        return state.func_177230_c().func_176211_b(state, this, pos, direction);
    }

    /** Whether a neighbour gives redstone power into this position. */
    public boolean func_175640_z(BlockPos pos) {
        for (EnumFacing f : EnumFacing.values()) {
            BlockPos n = pos.func_177972_a(f);
            IBlockState s = func_180495_p(n);
            // Only the neighbour's weak power counts in this stub; Minecraft also counts a solid
            // neighbour that is strongly powered by another block.
            if (s.func_177230_c().func_180656_a(s, this, n, f) > 0) return true;
        }
        return false;
    }

    /** Nothing above the position up to the top of the world. */
    public boolean func_175678_i(BlockPos pos) {
        return pos.func_177956_o() >= func_189649_b(pos.func_177958_n(), pos.func_177952_p());
    }

    /** Light is not recomputed here. */
    public boolean func_175664_x(BlockPos pos) {
        return true;
    }

    /** Block updates go to watching clients; there are none to send to here. */
    public void func_184138_a(BlockPos pos, IBlockState oldState, IBlockState newState, int flags) {
    }

    public void func_175685_c(BlockPos pos, Block block, boolean updateObservers) {
    }


    public void func_175704_b(BlockPos from, BlockPos to) {
    }

    /** Schedules the block's updateTick after delay ticks. */
    public void func_175684_a(BlockPos pos, Block block, int delay) {
        // The block argument is ignored and a repeat replaces the time; Minecraft's server keeps
        // the first pending entry for that position and block.
        scheduled.put(key(pos), func_82737_E() + Math.max(1, delay));
    }

    // ---- light ----

    public int func_175642_b(EnumSkyBlock type, BlockPos pos) {
        Integer set = (type == EnumSkyBlock.SKY ? skyLight : blockLight).get(key(pos));
        if (set != null) return set;
        // Unset sky light is a flat value here, even under blocks; Minecraft stores sky light
        // worked out from the blocks above.
        if (type == EnumSkyBlock.SKY) return field_73011_w != null && field_73011_w.func_177495_o() ? 0 : 15;
        IBlockState state = func_180495_p(pos);
        // Unset block light is only this block's own emission; in Minecraft light spreads from
        // nearby sources.
        return state.func_177230_c().getLightValue(state, this, pos); // the block's own light, as Forge asks it
    }

    public void func_175653_a(EnumSkyBlock type, BlockPos pos, int value) {
        (type == EnumSkyBlock.SKY ? skyLight : blockLight).put(key(pos), value);
    }

    @Override
    public int func_175626_b(BlockPos pos, int lightValue) {
        int sky = func_175642_b(EnumSkyBlock.SKY, pos);
        int block = Math.max(lightValue, func_175642_b(EnumSkyBlock.BLOCK, pos));
        return sky << 20 | block << 4;
    }

    // ---- tile entities ----

    @Override
    @Nullable
    public TileEntity func_175625_s(BlockPos pos) {
        BlockPos at = key(pos);
        TileEntity te = tiles.get(at);
        if (te == null) {
            IBlockState state = func_180495_p(at);
            if (state.func_177230_c().hasTileEntity(state)) {
                te = state.func_177230_c().createTileEntity(this, state);
                if (te != null) func_175690_a(at, te);
            }
        }
        return te;
    }

    public void func_175690_a(BlockPos pos, @Nullable TileEntity te) {
        if (te == null) return;
        BlockPos at = key(pos);
        TileEntity old = tiles.get(at);
        if (old != null && old != te) func_175713_t(at);
        te.func_145834_a(this);
        te.func_174878_a(at);
        te.func_145829_t();
        tiles.put(at, te);
        if (!field_147482_g.contains(te)) field_147482_g.add(te);
        te.onLoad();
    }

    public void func_175713_t(BlockPos pos) {
        TileEntity te = tiles.remove(key(pos));
        if (te != null) {
            markChanged(pos);
            te.func_145843_s();
            field_147482_g.remove(te);
        }
    }

    // ---- entities ----

    /** Adds an entity to the world (unless EntityJoinWorldEvent is cancelled); players also go to the player list. */
    public boolean func_72838_d(Entity entity) {
        if (entity == null) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(entity, this))) return false;
        entity.field_70170_p = this;
        if (field_73011_w != null) entity.field_71093_bK = field_73011_w.getDimension();
        if (!field_72996_f.contains(entity)) field_72996_f.add(entity);
        if (entity instanceof EntityPlayer && !field_73010_i.contains(entity)) field_73010_i.add((EntityPlayer) entity);
        return true;
    }


    /** Removes an entity: marks it dead and takes it out of the lists. */
    public void func_72900_e(Entity entity) {
        entity.func_70106_y();
        // This stub takes the entity out of the lists at once; Minecraft marks a non-player dead
        // and drops it in a later entity update.
        func_72973_f(entity);
    }

    public void func_72973_f(Entity entity) {
        if (field_72996_f.remove(entity) && !(entity instanceof EntityPlayer)) markChanged(new BlockPos(entity));
        field_73010_i.remove(entity);
    }

    public boolean func_72942_c(Entity entity) {
        // Returns true without keeping the effect; Minecraft adds it to the world's weather effect
        // list.
        return true;
    }

    @Nullable
    public Entity func_175733_a(UUID uuid) {
        for (Entity e : field_72996_f) if (uuid.equals(e.func_110124_au())) return e;
        return null;
    }

    @Nullable
    public Entity func_73045_a(int id) {
        for (Entity e : field_72996_f) if (e.func_145782_y() == id) return e;
        return null;
    }

    /** The nearest player within distance (any distance when negative), or null. */
    @Nullable
    public EntityPlayer func_184137_a(double x, double y, double z, double distance, boolean spectator) {
        EntityPlayer best = null;
        double bestSq = -1.0;
        // The spectator flag is ignored, so spectators can be found; Minecraft leaves spectating
        // players out in either case.
        for (EntityPlayer p : field_73010_i) {
            double dx = p.field_70165_t - x;
            double dy = p.field_70163_u - y;
            double dz = p.field_70161_v - z;
            double sq = dx * dx + dy * dy + dz * dz;
            if ((distance < 0.0 || sq < distance * distance) && (bestSq < 0.0 || sq < bestSq)) {
                best = p;
                bestSq = sq;
            }
        }
        return best;
    }



    /** Entities of the class whose position lies inside the box. */
    public <T extends Entity> List<T> func_72872_a(Class<? extends T> clazz, AxisAlignedBB box) {
        // The null filter lets every entity through in this stub; Minecraft's form without a
        // filter leaves out spectating players.
        return func_175647_a(clazz, box, null);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> func_175647_a(Class<? extends T> clazz, AxisAlignedBB box,
                                                    @Nullable Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(field_72996_f)) {
            if (!clazz.isInstance(e) || !inside(e, box)) continue;
            if (filter == null || filter.test((T) e)) out.add((T) e);
        }
        return out;
    }


    private static boolean inside(Entity e, AxisAlignedBB box) {
        // Only the entity's position is tested in this stub; Minecraft tests whether its bounding
        // box meets the box.
        return e.field_70165_t >= box.field_72340_a && e.field_70165_t <= box.field_72336_d
                && e.field_70163_u >= box.field_72338_b && e.field_70163_u <= box.field_72337_e
                && e.field_70161_v >= box.field_72339_c && e.field_70161_v <= box.field_72334_f;
    }

    /** Walks the segment in small steps and returns the first non-air block hit. */
    @Nullable
    public RayTraceResult func_147447_a(Vec3d from, Vec3d to, boolean stopOnLiquid, boolean ignoreNoBox,
                                        boolean returnLastUncollidable) {
        double dx = to.field_72450_a - from.field_72450_a;
        double dy = to.field_72448_b - from.field_72448_b;
        double dz = to.field_72449_c - from.field_72449_c;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        int steps = Math.max(1, (int) Math.ceil(len * 20));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3d at = new Vec3d(from.field_72450_a + dx * t, from.field_72448_b + dy * t, from.field_72449_c + dz * t);
            BlockPos pos = new BlockPos(at);
            if (pos.equals(last)) continue;
            IBlockState state = func_180495_p(pos);
            Material m = state.func_185904_a();
            // Any non-air block is hit as a whole cube here, with ignoreNoBox and
            // returnLastUncollidable ignored and the hit point a sample; Minecraft traces each
            // block's own box.
            boolean hit = m != Material.field_151579_a && (!m.func_76224_d() || stopOnLiquid);
            if (hit) {
                EnumFacing side = EnumFacing.UP;
                if (last != null) {
                    if (last.func_177958_n() < pos.func_177958_n()) side = EnumFacing.WEST;
                    else if (last.func_177958_n() > pos.func_177958_n()) side = EnumFacing.EAST;
                    else if (last.func_177952_p() < pos.func_177952_p()) side = EnumFacing.NORTH;
                    else if (last.func_177952_p() > pos.func_177952_p()) side = EnumFacing.SOUTH;
                    else if (last.func_177956_o() < pos.func_177956_o()) side = EnumFacing.DOWN;
                }
                return new RayTraceResult(RayTraceResult.Type.BLOCK, at, side, pos);
            }
            last = pos;
        }
        return null;
    }

    // ---- info, time, weather ----

    public WorldInfo func_72912_H() {
        return field_72986_A;
    }

    public GameRules func_82736_K() {
        return field_72986_A.func_82574_x();
    }

    public long func_72905_C() {
        return field_72986_A.func_76063_b();
    }

    public long func_82737_E() {
        return field_72986_A.func_82573_f();
    }

    public long func_72820_D() {
        return field_72986_A.func_76073_f();
    }

    public void func_72877_b(long time) {
        field_72986_A.func_76068_b(time);
    }

    public boolean func_72896_J() {
        return field_72986_A.func_76059_o();
    }


    public boolean func_72935_r() {
        long t = Math.floorMod(func_72820_D(), 24000L);
        // Time of day alone decides here; Minecraft goes by how far skylight is dimmed, so rain
        // and thunder count there.
        return t < 12300L || t > 23850L;
    }

    public BlockPos func_175694_M() {
        return new BlockPos(field_72986_A.func_76079_c(), field_72986_A.func_76075_d(), field_72986_A.func_76074_e());
    }

    public void func_175652_B(BlockPos pos) {
        field_72986_A.func_176143_a(pos);
    }

    public WorldBorder func_175723_af() {
        return border;
    }

    @Override
    public WorldType func_175624_G() {
        return field_72986_A.func_76067_t();
    }

    @Override
    public Biome func_180494_b(BlockPos pos) {
        if (field_73011_w != null && field_73011_w.field_76578_c != null) {
            return field_73011_w.field_76578_c.func_180631_a(pos);
        }
        return Biomes.field_76772_c;
    }

    // ---- effects: nothing to show on a server ----

    public void func_175688_a(EnumParticleTypes type, double x, double y, double z, double dx, double dy, double dz,
                              int... params) {
    }

    public void func_184148_a(@Nullable EntityPlayer player, double x, double y, double z, SoundEvent sound,
                              SoundCategory category, float volume, float pitch) {
    }

    public void func_184133_a(@Nullable EntityPlayer player, BlockPos pos, SoundEvent sound, SoundCategory category,
                              float volume, float pitch) {
    }

    public void func_184134_a(double x, double y, double z, SoundEvent sound, SoundCategory category, float volume,
                              float pitch, boolean distanceDelay) {
    }



    // ---- ticking ----

    /** One world tick: total and day time advance, scheduled block ticks run. */
    public void func_72835_b() {
        field_72986_A.func_82572_b(field_72986_A.func_82573_f() + 1L);
        if (func_82736_K().func_82766_b("doDaylightCycle")) {
            field_72986_A.func_76068_b(field_72986_A.func_76073_f() + 1L);
        }
        if (scheduled.isEmpty()) return;
        long now = func_82737_E();
        List<BlockPos> due = new ArrayList<>();
        for (Iterator<Map.Entry<BlockPos, Long>> it = scheduled.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<BlockPos, Long> e = it.next();
            if (e.getValue() <= now) {
                due.add(e.getKey());
                it.remove();
            }
        }
        for (BlockPos pos : due) {
            IBlockState state = func_180495_p(pos);
            // Whatever block is now at the position is ticked, air included; Minecraft's server
            // ticks it only when it is still the scheduled block.
            state.func_177230_c().func_180650_b(this, pos, state, field_73012_v);
        }
    }

    /** Ticks non-player entities (dropping dead ones) and ITickable tile entities. */
    public void func_72939_s() {
        for (Entity e : new ArrayList<>(field_72996_f)) {
            if (e.field_70128_L) {
                func_72973_f(e);
                continue;
            }
            if (!(e instanceof EntityPlayer)) e.func_70071_h_();
        }
        for (TileEntity te : new ArrayList<>(field_147482_g)) {
            if (te.func_145837_r()) {
                field_147482_g.remove(te);
                continue;
            }
            if (te instanceof ITickable) ((ITickable) te).func_73660_a();
        }
    }
}
