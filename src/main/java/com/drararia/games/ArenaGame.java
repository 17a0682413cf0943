package com.drararia.games;

import com.drararia.init.ModSounds;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.util.ChatUtil;
import com.drararia.util.PlayerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.MobEffects;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Общий каркас игр на арене: подмир, перенос игроков на стартовые точки,
 * постройка арены, чекпоинты и возвраты.
 *
 * <p>Наследник указывает, ЧТО построить ({@link #build()}) и где стартуют
 * игроки ({@link #start}).
 */
public abstract class ArenaGame extends Game {

    protected WorldServer world;
    protected SubworldDim dim;
    protected BlockPos origin;
    /** Границы арены для отслеживания, или null. */
    protected int[] bounds;

    /** Последний чекпоинт игрока, куда возвращает respawn. */
    protected final Map<UUID, BlockPos> checkpoint = new HashMap<>();
    /** Число возвратов на чекпоинт по игрокам. */
    protected final Map<UUID, Integer> falls = new HashMap<>();

    protected ArenaGame(GameManager.Session session) {
        super(session);
    }

    @Override
    public final boolean prepare() {
        // A missing dimension or world makes prepare fail before origin or build is touched.
        dim = GameArena.dim(true);
        world = dim == null ? null : GameArena.world(dim);
        if (world == null) return false;
        origin = GameArena.origin(session.slot);
        // build may set bounds, which are tracked only after the arena exists.
        build();
        if (bounds != null) {
            GameManager.track(bounds);
        }
        return true;
    }

    /** Построить арену. origin уже выставлен, координаты рассчитывать от него. */
    protected abstract void build();

    /** Стартовая точка игрока с номером index. */
    protected abstract BlockPos start(UUID player, int index);

    @Override
    public void begin() {
        int i = 0;
        for (EntityPlayerMP p : online()) {
            // The start point also becomes the first checkpoint, so respawn works before any
            // checkpoint is reached.
            BlockPos s = start(p.func_110124_au(), i++);
            checkpoint.put(p.func_110124_au(), s);
            // The teleport target is the block centre (+0.5 on x and z) with zero yaw and pitch. A
            // failed teleport drops only that player from the game.
            boolean ok = SubworldTeleport.teleportTo(p, dim, false,
                    new double[]{s.func_177958_n() + 0.5, s.func_177956_o(), s.func_177952_p() + 0.5, 0, 0});
            if (ok) {
                GameManager.enterMode(p);
            } else {
                ChatUtil.send(p, "&cНе удалось перенести на арену.");
                out(p.func_110124_au(), "не попал на арену");
            }
        }
    }

    @Override
    public void cleanup() {
        // This only untracks the bounds that prepare tracked, and skips the call when bounds is
        // null.
        if (bounds != null) GameManager.untrack(bounds);
    }

    /** Поставить блок в локальных координатах арены. */
    protected void set(int x, int y, int z, IBlockState st) {
        // Flag 2 sends the block change to clients.
        world.func_180501_a(new BlockPos(origin.func_177958_n() + x, origin.func_177956_o() + y,
                origin.func_177952_p() + z), st, 2);
    }

    protected void setAbs(BlockPos p, IBlockState st) {
        world.func_180501_a(p, st, 2);
    }

    protected void fill(int x1, int y1, int z1, int x2, int y2, int z2,
                        IBlockState st) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    set(x, y, z, st);
                }
            }
        }
    }

    /** Локальные координаты в абсолютные. */
    protected BlockPos rel(int x, int y, int z) {
        return new BlockPos(origin.func_177958_n() + x, origin.func_177956_o() + y,
                origin.func_177952_p() + z);
    }

    protected IBlockState air() {
        return Blocks.field_150350_a.func_176223_P();
    }

    @Nullable
    protected EntityPlayerMP here(UUID id) {
        EntityPlayerMP p = PlayerUtil.online(id);
        // The player counts as present only when online and in this arena's dimension. This
        // requires dim to be set by prepare.
        return p == null || p.field_71093_bK != dim.dim ? null : p;
    }

    /** Вернуть на последний чекпоинт: общий исход падения и смерти. */
    protected void respawn(EntityPlayerMP p, String why) {
        BlockPos c = checkpoint.get(p.func_110124_au());
        // With no stored checkpoint the player goes back to start point 0.
        if (c == null) c = start(p.func_110124_au(), 0);
        // The player is moved through the network handler so the client agrees, at the block
        // centre.
        p.field_71135_a.func_147364_a(c.func_177958_n() + 0.5, c.func_177956_o(), c.func_177952_p() + 0.5,
                0.0F, 0.0F);
        // Motion and fall distance are reset so the player neither keeps sliding nor takes fall
        // damage after being moved. Fire is also put out.
        p.field_70159_w = p.field_70181_x = p.field_70179_y = 0;
        p.field_70143_R = 0;
        p.func_70066_B();
        falls.merge(p.func_110124_au(), 1, Integer::sum);
        ChatUtil.actionBar(p, "&c" + why + " &7— назад на точку");
        ModSounds.play(p, ModSounds.TRAP,
                0.8f, 0.8f);
    }

    /** Поддержка игрока на арене: эффект раз в 100 тиков и сброс высоты падения. */
    protected void keepAlive(EntityPlayerMP p) {
        // The 120-tick effect is renewed every 100 ticks, so it never lapses between renewals.
        if (ticks % 100 == 0) {
            p.func_70690_d(new PotionEffect(
                    MobEffects.field_76443_y, 120, 0, true,
                    false));
        }
        p.field_70143_R = 0;
    }

    /** Блок под точкой игрока (чуть в пол, иначе на границах промахивается). */
    protected IBlockState under(EntityPlayerMP p) {
        // Sampling 0.2 below the feet finds the block underfoot even when the player stands
        // exactly on its top face.
        return world.func_180495_p(new BlockPos(p.field_70165_t, p.field_70163_u - 0.2, p.field_70161_v));
    }

    /** Положение игрока относительно origin. */
    protected int relZ(EntityPlayerMP p) {
        return (int) Math.floor(p.field_70161_v) - origin.func_177952_p();
    }

    protected int relY(EntityPlayerMP p) {
        return (int) Math.floor(p.field_70163_u) - origin.func_177956_o();
    }

    protected double relX(EntityPlayerMP p) {
        // The 0.5 shift measures x from the centre of the origin block, not from its corner.
        return p.field_70165_t - origin.func_177958_n() - 0.5;
    }
}
