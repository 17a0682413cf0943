// Stand-in for Minecraft 1.12.2's WorldServer: only what the mod calls.
package net.minecraft.world;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

/** A server dimension. Its folder is the run's world folder plus the provider's save folder (DIMn). */
public class WorldServer extends World {
    private final MinecraftServer server;
    /** Saving switched off (save-off, backups). */
    public boolean field_73058_d;
    private ChunkProviderServer chunkProvider;
    private final PlayerChunkMap playerChunkMap = new PlayerChunkMap();

    public WorldServer(MinecraftServer server, WorldInfo info, int dimension) {
        super(info, DimensionManager.createProviderFor(dimension), false);
        this.server = server;
        field_73011_w.setDimension(dimension);
    }

    /** Binds the provider (runs its init); DimensionManager calls this once the world is built. */
    public World func_175643_b() {
        // This stub's init only binds the provider, while vanilla's also sets up map storage,
        // villages and the scoreboard.
        field_73011_w.func_76558_a(this);
        return this;
    }

    public MinecraftServer func_73046_m() {
        return server;
    }

    /** The dimension's own folder. */
    public File getChunkSaveLocation() {
        File root = DimensionManager.getCurrentSaveRootDirectory();
        if (root == null) root = new File(".");
        String folder = field_73011_w.getSaveFolder();
        return folder == null ? root : new File(root, folder);
    }

    public ChunkProviderServer func_72863_F() {
        if (chunkProvider == null) {
            chunkProvider = new ChunkProviderServer(this,
                    new AnvilChunkLoader(getChunkSaveLocation(), server == null ? null : server.getDataFixer()),
                    field_73011_w.func_186060_c());
        }
        return chunkProvider;
    }

    /** Columns whose chunk is being loaded right now (a generator may read blocks meanwhile). */
    private final Set<ChunkPos> loading = new java.util.HashSet<>();

    /** A server world loads (or generates) the chunk holding a block the first time it is asked for. */
    private void loadChunkAt(BlockPos pos) {
        int x = pos.func_177958_n();
        int z = pos.func_177952_p();
        if (x < -30_000_000 || x >= 30_000_000 || z < -30_000_000 || z >= 30_000_000) return;
        ChunkProviderServer provider = func_72863_F();
        if (provider.func_186026_b(x >> 4, z >> 4) != null) return;
        ChunkPos column = new ChunkPos(x >> 4, z >> 4);
        if (!loading.add(column)) return;
        try {
            provider.func_186025_d(x >> 4, z >> 4);
        } finally {
            loading.remove(column);
        }
    }

    @Override
    public net.minecraft.block.state.IBlockState func_180495_p(BlockPos pos) {
        loadChunkAt(pos);
        return super.func_180495_p(pos);
    }

    @Override
    public boolean func_180501_a(BlockPos pos, net.minecraft.block.state.IBlockState state, int flags) {
        loadChunkAt(pos);
        return super.func_180501_a(pos, state, flags);
    }

    @Override
    @Nullable
    public TileEntity func_175625_s(BlockPos pos) {
        loadChunkAt(pos);
        return super.func_175625_s(pos);
    }

    /** Runs the task on the server thread. */
    public Future<Object> func_152344_a(Runnable task) {
        return server.func_152344_a(task);
    }

    public PlayerChunkMap func_184164_w() {
        return playerChunkMap;
    }

    /**
     * Saves the world: unless saving is off, every chunk changed since the last save (blocks, tile
     * entities, newly generated, an entity gone) or holding an entity is written to the region files,
     * then WorldEvent.Save is posted.
     */
    public void func_73044_a(boolean all, @Nullable Object progress) throws MinecraftException {
        // Only chunks are written here, while vanilla's save also writes the level data and map
        // storage.
        if (field_73058_d) return;
        field_73011_w.func_186057_q();
        Set<ChunkPos> columns = new LinkedHashSet<>(changedColumns());
        changedColumns().clear();
        for (net.minecraft.entity.Entity e : field_72996_f) {
            if (AnvilChunkLoader.saved(e))
                columns.add(new ChunkPos((int) Math.floor(e.field_70165_t) >> 4, (int) Math.floor(e.field_70161_v) >> 4));
        }
        for (ChunkPos cp : columns) {
            Chunk chunk = func_72863_F().func_186026_b(cp.field_77276_a, cp.field_77275_b);
            if (chunk == null) {
                chunk = new Chunk(this, cp.field_77276_a, cp.field_77275_b);
                chunk.func_177446_d(true);
                chunk.func_76631_c();
            }
            try {
                func_72863_F().field_73247_e.func_75816_a(this, chunk);
            } catch (IOException e) {
                throw new MinecraftException("Could not save chunk " + cp + ": " + e);
            }
        }
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Save(this));
    }

    /** Waits for pending chunk writes; writes are done at once here. */
    public void func_104140_m() {
    }

    /** Particles are only seen by clients; nothing to do on the server. */
    public void func_175739_a(EnumParticleTypes type, double x, double y, double z, int count, double dx, double dy,
                              double dz, double speed, int... params) {
    }

    /** Which chunks players watch: those within 10 chunks of a player in this world. */
    public class PlayerChunkMap {
        public boolean func_152621_a(int chunkX, int chunkZ) {
            for (EntityPlayer p : field_73010_i) {
                int px = (int) Math.floor(p.field_70165_t) >> 4;
                int pz = (int) Math.floor(p.field_70161_v) >> 4;
                if (Math.abs(px - chunkX) <= 10 && Math.abs(pz - chunkZ) <= 10) return true;
            }
            return false;
        }
    }
}
