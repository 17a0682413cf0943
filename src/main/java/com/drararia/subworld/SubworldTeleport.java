package com.drararia.subworld;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.dates.AgeFilter;
import com.drararia.dates.DatesManager;
import com.drararia.region.RegionManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldTeleport;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.border.WorldBorder;
import net.minecraftforge.common.DimensionManager;

/**
 * Вход в подмир и возвращение из него; перемещение проходит через
 * {@link WorldTeleport}.
 */
public final class SubworldTeleport {

    /** Куда вернуть игрока при выходе из подмира. */
    private static final String RETURN_TAG = "drararia_sw_return";

    private SubworldTeleport() {}

    /**
     * Измерение, в котором игроку играть в этом подмире: их выделенная
     * копия (создаётся, если {@code create}) либо — для общего мира —
     * единственный.
     */
    @Nullable
    public static SubworldDim targetDim(EntityPlayerMP player, Subworld sw,
                                        boolean create) {
        // A shared world is always looked up under the "shared" key; create has no effect for it.
        if (!sw.perOwner()) return SubworldRegistry.find(sw.id, "shared");
        String owner = SubworldTeams.ownerKey(player, sw);
        SubworldDim active = SubworldRegistry.activeInstance(sw.id, owner);
        // A new copy is created only when the caller allows it; otherwise null means the owner has
        // no active copy.
        if (active == null && create) {
            return SubworldManager.createInstance(sw, owner,
                    SubworldTeams.ownerName(owner), "", player);
        }
        return active;
    }

    /**
     * Проверить доступ и телепортировать игрока в подмир. Измерение берётся
     * через {@link #targetDim} (свой для команды при выделении, общий иначе).
     */
    public static boolean enter(EntityPlayerMP player, Subworld sw, boolean toSpawn) {
        return enter(player, sw, toSpawn, null);
    }

    /**
     * То же, но если {@code point != null} — игрока ставит на сохранённую
     * точку (или ближайшее безопасное место возле неё), а не на спавн.
     *
     * @param point {x, y, z, yaw, pitch} в координатах ЭТОГО подмира, или null
     */
    public static boolean enter(EntityPlayerMP player, Subworld sw, boolean toSpawn,
                                @Nullable double[] point) {
        // When subworlds are turned off, admins can still get in.
        if (!EcoConfig.subworldsEnabled && !Perms.isAdmin(player)) {
            ChatUtil.send(player, "&cПодмиры выключены на сервере.");
            return false;
        }
        if (!SubworldRegistry.isCurrent(sw)) {
            ChatUtil.send(player, "&cЭтого подмира уже нет — открой меню заново.");
            return false;
        }
        // Миниигра: её мир — для самой игры (/race); ходить по ней может только админ.
        if (sw.minigame && !Perms.isAdmin(player)) {
            ChatUtil.send(player, "&eЭто арена мини-игры — туда попадают только игрой: &f/race");
            return false;
        }
        SubworldAccess.Result access = SubworldAccess.check(player, sw);
        if (!access.ok) {
            // Any refusal without a reason shows a generic message.
            ChatUtil.send(player, access.reason == null ? "&cНет доступа." : access.reason);
            if (access.canBuy) {
                ChatUtil.send(player, ChatUtil.link("&a[Купить доступ]",
                        "/world buy " + sw.id, "Купить доступ в подмир"));
            }
            return false;
        }
        SubworldDim d = targetDim(player, sw, true);
        if (d == null) {
            ChatUtil.send(player, "&cНе удалось подготовить мир подмира «" + sw.name + "&c».");
            return false;
        }
        return teleportTo(player, d, toSpawn, point);
    }

    /**
     * Выбор точки назначения в подмире и сам переход. Заданная точка с
     * {@link WorldTeleport#isSafe} ставится как есть, иначе
     * {@link WorldTeleport#near} ищет ближайшую безопасную.
     */
    public static boolean teleportTo(EntityPlayerMP player, SubworldDim d, boolean toSpawn,
                                     @Nullable double[] point) {
        if (!SubworldRegistry.isCurrent(d)) {
            ChatUtil.send(player, "&cЭтого мира уже нет.");
            return false;
        }
        // Не пускаем в подмир, пока его мир занят подготовкой (установка мира
        // или публикация).
        if (SubworldManager.isBusy(d.subworld)) {
            ChatUtil.send(player, "&eПодмир сейчас готовится (установка мира или публикация) — подожди немного.");
            return false;
        }
        WorldServer world = PlayerUtil.server() == null ? null
                : PlayerUtil.server().func_71218_a(d.dim);
        if (world == null) {
            ChatUtil.send(player, "&cМир не загрузился (измерение " + d.dim + ").");
            return false;
        }
        ensureSpawn(world, d);

        WorldTeleport.Target tgt;
        if (point != null) {
            // The block is taken from the saved coordinates; yaw and pitch are used only when the
            // point itself is safe, while the nearest-place search picks its own.
            BlockPos p = new BlockPos(point[0], point[1], point[2]);
            if (WorldTeleport.isSafe(world, p)) {
                tgt = new WorldTeleport.Target(d.dim, point[0], point[1], point[2],
                        (float) point[3], (float) point[4]);
            } else {
                tgt = WorldTeleport.near(player, d.dim, p);
            }
        } else {
            // With no explicit point, a player already in this dimension always goes to spawn;
            // otherwise the saved position in the target dimension is tried first.
            boolean spawn = toSpawn || player.field_71093_bK == d.dim;
            tgt = spawn ? spawnTarget(player, world) : WorldTeleport.pickTarget(player, d.dim, false);
            // A remembered position that now lies outside the subworld border is dropped in favour
            // of spawn, so a shrunk border never leaves the player stranded beyond it.
            if (tgt != null && !spawn && SubworldBorder.outsideReason(d.dim, tgt.x, tgt.z) != null) {
                tgt = spawnTarget(player, world);
            }
        }
        if (tgt == null) {
            ChatUtil.send(player, "&cНе нашлось места для входа.");
            return false;
        }

        // The return dimension is stored before the teleport, while the player still stands in the
        // source dimension; after the move it would already be a subworld dimension.
        rememberReturn(player);
        // The position is saved only when the dimension changes, so a hop to spawn inside the same
        // subworld does not overwrite the remembered spot.
        if (player.field_71093_bK != d.dim) WorldTeleport.rememberPosition(player);
        // Region events are muted for 1500 ms so that arriving through a teleport does not trigger
        // region entry checks.
        RegionManager.suppress(player, 1500L);
        if (!WorldTeleport.teleport(player, tgt)) {
            ChatUtil.send(player, "&cПереход запрещён другим модом.");
            return false;
        }
        // The last-use time is updated only after a successful teleport; a refused move leaves the
        // world looking idle.
        d.lastUsed = System.currentTimeMillis();
        SubworldRegistry.markDirty();
        return true;
    }

    /**
     * Заход в конкретный мир: участник команды владельца проходит проверку
     * {@link SubworldAccess}, приглашённый гость — проверку включённости и
     * возраста, админ — без проверок.
     */
    public static boolean visit(EntityPlayerMP player, SubworldDim d) {
        Subworld sw = SubworldRegistry.get(d.subworld);
        if (sw == null) return false;
        // Арена мини-игры — только для админа, приглашение туда не пускает.
        boolean admin = Perms.isAdmin(player);
        if (sw.minigame && !admin) {
            ChatUtil.send(player, "&eЭто арена мини-игры — туда попадают только игрой: &f/race");
            return false;
        }
        boolean member = SubworldTeams.isMember(player.func_110124_au(), d.owner);
        // Entry is refused only when the player is neither a team member, nor an invited guest,
        // nor an admin.
        if (!member && d.guest(player.func_110124_au().toString()) == null && !admin) {
            ChatUtil.send(player, "&cТебя не приглашали в этот мир.");
            return false;
        }
        // Участник команды владельца проходит обычную проверку SubworldAccess;
        // админ — без проверок.
        if (member || admin) {
            if (!admin) {
                SubworldAccess.Result acc = SubworldAccess.check(player, sw);
                if (!acc.ok) {
                    ChatUtil.send(player, acc.reason == null ? "&cНет доступа." : acc.reason);
                    return false;
                }
            }
        } else {
            // Приглашённый гость: приглашение заменяет проверку доступа, но
            // включённость и возраст проверяем.
            if (!sw.enabled) {
                ChatUtil.send(player, "&cПодмир «" + sw.name + "&c» закрыт.");
                return false;
            }
            AgeFilter age = AgeFilter.parse(sw.age);
            if (age != null && !DatesManager.checkAge(player.func_110124_au(), age)) {
                ChatUtil.send(player, "&cПодмир «" + sw.name
                        + "&c» доступен по возрасту: &f" + age.describe());
                return false;
            }
        }
        return teleportTo(player, d, false, null);
    }

    // --- возврат из подмира --------------------------------------------------

    private static NBTTagCompound persisted(EntityPlayerMP player) {
        NBTTagCompound data = player.getEntityData();
        // Tag type 10 is a compound; the PlayerPersisted compound is created on demand so later
        // writes always have somewhere to go.
        if (!data.func_150297_b("PlayerPersisted", 10)) {
            data.func_74782_a("PlayerPersisted", new NBTTagCompound());
        }
        return data.func_74775_l("PlayerPersisted");
    }

    private static void rememberReturn(EntityPlayerMP player) {
        // Запоминаем только измерение вне подмиров: переход из одного подмира
        // в другой запомненный возврат не перетирает.
        if (!SubworldRegistry.isOurs(player.field_71093_bK)) {
            persisted(player).func_74768_a(RETURN_TAG, player.field_71093_bK);
        }
    }

    public static int returnDim(EntityPlayerMP player) {
        NBTTagCompound tag = persisted(player);
        // With no stored tag the return dimension is 0.
        int dim = tag.func_74764_b(RETURN_TAG) ? tag.func_74762_e(RETURN_TAG) : 0;
        // A stored dimension that is itself a subworld or is no longer registered falls back to 0,
        // so leaving never lands in a missing world.
        return SubworldRegistry.isOurs(dim) || !DimensionManager.isDimensionRegistered(dim) ? 0 : dim;
    }

    /** Вернуть игрока из подмира в запомненное измерение возврата. */
    public static boolean leave(EntityPlayerMP player) {
        if (!SubworldRegistry.isOurs(player.field_71093_bK)) {
            ChatUtil.send(player, "&eТы не в подмире.");
            return false;
        }
        int dim = returnDim(player);
        WorldTeleport.Target tgt = WorldTeleport.pickTarget(player, dim, false);
        if (tgt == null) {
            ChatUtil.send(player, "&cНе удалось вернуться.");
            return false;
        }
        // Запоминаем позицию в подмире перед выходом.
        WorldTeleport.rememberPosition(player);
        RegionManager.suppress(player, 1500L);
        return WorldTeleport.teleport(player, tgt);
    }

    /**
     * Выкинуть игрока из подмира: сначала на сохранённый возврат
     * ({@link WorldTeleport#pickTarget}), а если точки нет — в безопасное место
     * основного мира. {@code message} (может быть null) показывается после.
     */
    public static void evict(EntityPlayerMP player, String message) {
        int dim = returnDim(player);
        WorldTeleport.Target tgt = WorldTeleport.pickTarget(player, dim, false);
        // If the return dimension yields no point, the main world (0) is tried with the last
        // argument set to true; if that also fails, the player stays put and only sees the
        // message.
        if (tgt == null) tgt = WorldTeleport.pickTarget(player, 0, true);
        if (tgt != null) {
            RegionManager.suppress(player, 1500L);
            WorldTeleport.teleport(player, tgt);
        }
        if (message != null && !message.isEmpty()) ChatUtil.send(player, message);
    }

    // --- точка появления -----------------------------------------------------

    public static WorldTeleport.Target spawnTarget(EntityPlayerMP player, WorldServer world) {
        BlockPos feet = safeSpawn(world);
        // Adding 0.5 puts the player at the centre of the block; the yaw is kept and the pitch is
        // reset to 0.
        return new WorldTeleport.Target(world.field_73011_w.getDimension(),
                feet.func_177958_n() + 0.5, feet.func_177956_o(), feet.func_177952_p() + 0.5,
                player.field_70177_z, 0.0F);
    }

    /**
     * Надёжная точка появления возле спавна и внутри границы мира; если такой
     * нет, строит безопасную платформу прямо у спавна.
     */
    public static BlockPos safeSpawn(WorldServer world) {
        BlockPos spawn = world.func_175694_M();
        // Вне подмиров учитываем особую точку появления провайдера мира, если она есть.
        if (!SubworldRegistry.isOurs(world.field_73011_w.getDimension())) {
            BlockPos native_ = world.field_73011_w.func_177496_h();
            if (native_ != null) spawn = native_;
        }

        // The search radius is clamped to the range 4..24: a configured 100 gives 24, and 2 gives
        // 4.
        int radius = Math.max(4, Math.min(EcoConfig.worldSearchRadius, 24));
        BlockPos safe = WorldTeleport.findSafe(world, spawn, radius, -1);
        // A second search from the spawn height itself is tried only when the first fails and
        // spawn lies above Y 0.
        if (safe == null && spawn.func_177956_o() > 0) {
            safe = WorldTeleport.findSafe(world, spawn, radius, spawn.func_177956_o());
        }
        // A point found outside the world border is rejected, and a platform is built at spawn
        // instead.
        if (safe != null && inside(world, safe)) return safe;

        return platform(world, spawn);
    }

    private static boolean inside(WorldServer world, BlockPos pos) {
        WorldBorder border = world.func_175723_af();
        return border.func_177746_a(pos);
    }

    /** Гарантированная площадка: твёрдый пол 3×3, над ним свободный объём. */
    public static BlockPos platform(WorldServer world, BlockPos around) {
        int y = around.func_177956_o();
        // A height too close to the bottom or the top, with no room for the floor and two blocks
        // of air, falls back to Y 64.
        if (y < 2 || y > world.func_72940_L() - 3) y = 64;
        BlockPos feet = new BlockPos(around.func_177958_n(), y, around.func_177952_p());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos floor = feet.func_177982_a(dx, -1, dz);
                // Only floor blocks without a solid top are replaced with stone; existing solid
                // ground is kept.
                if (!world.func_180495_p(floor).isSideSolid(world, floor, EnumFacing.UP)) {
                    world.func_175656_a(floor, Blocks.field_150348_b.func_176223_P());
                }
                // Two layers of air at feet and head height over the whole 3×3 area give room to
                // stand.
                world.func_175698_g(feet.func_177982_a(dx, 0, dz));
                world.func_175698_g(feet.func_177982_a(dx, 1, dz));
            }
        }
        return feet;
    }

    // --- первый спавн мира ----------------------------------------------------

    /**
     * Один раз для мира подбирает надёжную точку появления по типу подмира
     * (кроме выделенных копий) и сохраняет её.
     */
    public static void ensureSpawn(WorldServer world, SubworldDim d) {
        // The flag is set and saved before the search, so an exception or a null result does not
        // cause a retry on every entry.
        if (d.spawnChecked) return;
        d.spawnChecked = true;
        SubworldRegistry.markDirty();
        Subworld sw = SubworldRegistry.get(d.subworld);
        // Per-owner copies skip the search and keep the spawn they were created with.
        if (sw == null || d.isInstance()) return;
        try {
            BlockPos spawn = world.func_175694_M();
            BlockPos found = null;
            if ("normal".equals(sw.type) || "flat".equals(sw.type)) {
                // Searching from Y 0 with -1 as the last argument lets findSafe choose the height
                // itself; the radius of 48 is wider than in safeSpawn.
                found = WorldTeleport.findSafe(world, new BlockPos(spawn.func_177958_n(), 0,
                        spawn.func_177952_p()), 48, -1);
            } else if ("nether".equals(sw.type)) {
                found = WorldTeleport.findSafe(world, new BlockPos(spawn.func_177958_n(), 64,
                        spawn.func_177952_p()), 32, -1);
            } else if ("end".equals(sw.type)) {
                // For the end type the point is fixed at (100, 50, 0) and a platform is always
                // built, since a search may find no ground there.
                found = new BlockPos(100, 50, 0);
                buildEndPlatform(world, found);
            }
            if (found != null) {
                world.func_175652_B(found);
                SubworldInfo.save(world, d);
            }
        } catch (Exception e) {
            // A failure is only logged; the flag has already been set, so the player still enters
            // at the current world spawn.
            DraraRia.LOG.warn("Не удалось найти точку появления в измерении {}: {}", d.dim, e.toString());
        }
    }

    private static void buildEndPlatform(WorldServer world, BlockPos spawn) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                world.func_175656_a(spawn.func_177982_a(dx, -1, dz), Blocks.field_150343_Z.func_176223_P());
                // Three layers of air over the 5×5 obsidian floor clear room above it.
                for (int dy = 0; dy < 3; dy++) world.func_175698_g(spawn.func_177982_a(dx, dy, dz));
            }
        }
    }
}
