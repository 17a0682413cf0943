package com.drararia.zone;

import com.drararia.config.EcoConfig;
import com.drararia.item.ItemPermitWand;
import com.drararia.item.ItemZoneWand;
import com.drararia.util.ChatUtil;
import com.drararia.util.Outline;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.BlockPistonBase;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.init.SoundEvents;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBucket;
import net.minecraft.network.play.server.SPacketSoundEffect;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Защита зон и ограничение строительных палочек.
 *
 * Запрет ломать/ставить блоки внутри зоны — через
 * {@link BlockEvent.BreakEvent}/{@link BlockEvent.PlaceEvent}.
 *
 * Запрет вёдер/жидкостей — через {@link FillBucketEvent} (и взять, и вылить).
 */
public class ZoneEvents {

    /**
     * Last warning time per player UUID, in milliseconds; throttles warn() to at most one message
     * and sound per second. Entries are never removed.
     */
    private static final Map<UUID, Long> LAST_WARN = new HashMap<UUID, Long>();
    /**
     * Last zone-info time per player UUID; showInfo() answers at most once per 500 ms so a held
     * left click does not flood chat.
     */
    private static final Map<UUID, Long> LAST_INFO = new HashMap<UUID, Long>();

    /* ---------- Палочки выделения ---------- */

    /** Клик палочкой: первый угол → второй угол → создание зоны. ПКМ по блоку. */
    public static void onWandClick(EntityPlayerMP player, ItemZoneWand wand, World world, BlockPos pos) {
        // Only admins may create zones; anyone else just gets an action-bar notice and the
        // selection is left untouched.
        if (!Perms.isAdmin(player)) {
            ChatUtil.actionBar(player, "&cЭта палочка только для операторов");
            return;
        }

        int dim = world.field_73011_w.getDimension();
        UUID uuid = player.func_110124_au();
        ZoneManager.Selection sel = ZoneManager.selection(uuid);

        // Если уже был первый угол в ЭТОМ же измерении и это та же палочка —
        // значит нажали второй раз. Создаём зону.
        if (sel != null && sel.dim == dim && sel.type.equals(wand.zoneType())) {
            // A second click with the same wand type in the same dimension closes the selection. A
            // click in another dimension or with another wand type starts a new selection instead
            // of mixing corners.
            Zone zone = ZoneManager.create(wand.zoneType(), dim, sel.first, pos.func_185334_h(), player.func_70005_c_());
            ZoneManager.clearSelection(uuid);
            ChatUtil.send(player, "&aЗона создана: &f" + zone.describe());
            ChatUtil.sendRaw(player, " &7Удалить: &f/zone remove " + zone.id
                    + " &7| на всю высоту: &f/zone vert " + zone.id
                    + " &7| все зоны: &f/zone list");
            return;
        }

        // The corner is stored as an immutable copy, because the position passed in by the caller
        // may be a mutable BlockPos.
        ZoneManager.startSelection(uuid, dim, pos.func_185334_h(), wand.zoneType());
        ChatUtil.send(player, "&6[" + wand.title() + "] &fТочка 1: &e"
                + str(pos) + "&f. Теперь кликни ПКМ по второму углу зоны.");
    }

    private static String str(BlockPos p) {
        return p.func_177958_n() + " " + p.func_177956_o() + " " + p.func_177952_p();
    }

    /* ---------- Можно ли строить ---------- */

    /** Держит ли игрок в руке палочку зоны. */
    private static boolean holdsWand(EntityPlayer player) {
        // Both hands are checked, so a wand held in the off hand also turns on the zone
        // highlighting.
        return player.func_184614_ca().func_77973_b() instanceof ItemZoneWand
                || player.func_184592_cb().func_77973_b() instanceof ItemZoneWand;
    }

    /** Игрок реальный (не мод-ферма) и админ в креативе — ему всё можно. */
    public static boolean canBuild(EntityPlayer player) {
        // FakePlayer модов в зонах строить не может.
        if (player == null || player instanceof FakePlayer) return false;
        // Creative mode alone is not enough and admin rights alone are not enough; both are
        // required to bypass a zone.
        return player.func_184812_l_() && Perms.isAdmin(player);
    }

    /**
     * Запрещён ли сейчас блок. Если да — вернёт зону (чтобы знать текст), иначе null.
     *
     * На КЛИЕНТЕ защиту не проверяем.
     */
    private static Zone blocked(World world, BlockPos pos, EntityPlayer player) {
        // Cheap exits come first, so the zone scan runs only when zones are on and at least one
        // exists. Client worlds are never checked, so the server's decision is the only one.
        if (!EcoConfig.zonesEnabled || ZoneManager.isEmpty()) return null;
        if (world.field_72995_K) return null;
        if (pos == null) return null;

        Zone z = ZoneManager.at(world.field_73011_w.getDimension(), pos);
        if (z == null) return null;

        // Креативщика-админа зона не останавливает
        if (canBuild(player)) return null;

        // The zone is returned rather than a boolean so callers can use its type for the warning
        // and for the permit check.
        return z;
    }

    /**
     * То же самое, но с «зазором». Поршни, огонь и вёдра действуют
     * РЯДОМ с точкой клика, поэтому здесь проверяем соседние клетки.
     */
    private static Zone blockedNear(World world, BlockPos pos, EntityPlayer player) {
        if (!EcoConfig.zonesEnabled || ZoneManager.isEmpty()) return null;
        if (world.field_72995_K || pos == null) return null;

        // A negative margin from the config is clamped to 0, so near() never shrinks a zone below
        // its own bounds.
        Zone z = ZoneManager.near(world.field_73011_w.getDimension(), pos, Math.max(0, EcoConfig.zonesMargin));
        if (z == null) return null;

        if (canBuild(player)) return null;
        return z;
    }

    /** Поршень (ванильный) — его проверяем с зазором. */
    private static boolean isPiston(IBlockState state) {
        return state != null && state.func_177230_c() instanceof BlockPistonBase;
    }

    private static void warn(EntityPlayer player, Zone zone) {
        // Only danger zones produce a message and sound; blocking in an ordinary zone happens
        // silently.
        if (player == null || !zone.isDanger()) return;
        // Только реальному игроку.
        if (!(player instanceof EntityPlayerMP) || player instanceof FakePlayer) return;

        long now = System.currentTimeMillis();
        Long last = LAST_WARN.get(player.func_110124_au());
        // Example: a warning at t=1000 ms suppresses any further warnings until t=2000 ms for that
        // player.
        if (last != null && now - last < 1000) return;
        LAST_WARN.put(player.func_110124_au(), now);

        ChatUtil.actionBar(player, EcoConfig.zonesDangerMessage);
        ((EntityPlayerMP) player).field_71135_a.func_147359_a(new SPacketSoundEffect(
                SoundEvents.field_187679_dF, SoundCategory.BLOCKS,
                player.field_70165_t, player.field_70163_u, player.field_70161_v, 0.8F, 0.6F));
    }

    /* ---------- Ломание / постановка ---------- */

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onBreak(BlockEvent.BreakEvent event) {
        Zone z = blocked(event.getWorld(), event.getPos(), event.getPlayer());
        // A permit wand lets the holder break blocks in that zone. Placing is not covered by the
        // permit, because onPlace has no such check.
        if (z != null && ItemPermitWand.permits(event.getPlayer(), z)) return;
        if (z != null) {
            event.setCanceled(true);
            warn(event.getPlayer(), z);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPlace(BlockEvent.PlaceEvent event) {
        Zone z;

        // Поршень проверяем с зазором, остальные блоки — по самой клетке.
        z = isPiston(event.getPlacedBlock())
                ? blockedNear(event.getWorld(), event.getPos(), event.getPlayer())
                : blocked(event.getWorld(), event.getPos(), event.getPlayer());
        // Extra parts of multi-block placements, such as beds and doors, are checked too. The loop
        // stops at the first protected part, and only the exact cell is checked, with no margin.
        if (z == null && event instanceof BlockEvent.MultiPlaceEvent) {
            // Составные блоки ставят несколько частей — проверяем все
            List<BlockSnapshot> list = ((BlockEvent.MultiPlaceEvent) event).getReplacedBlockSnapshots();
            // The condition z == null ends the loop as soon as any part is blocked.
            for (int i = 0; i < list.size() && z == null; i++) {
                z = blocked(event.getWorld(), list.get(i).getPos(), event.getPlayer());
            }
        }
        if (z != null) {
            event.setCanceled(true);
            warn(event.getPlayer(), z);
        }
    }

    // Левый клик по блоку — ДО того, как игра начнёт ломать.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        EntityPlayer player = event.getEntityPlayer();
        // Client-side clicks are ignored, so showInfo and the warning run once, on the server.
        if (event.getWorld().field_72995_K) return;

        // Палочка зоны: по клику просто показываем, что это за зона. Ничего не ломаем.
        if (event.getItemStack().func_77973_b() instanceof ItemZoneWand) {
            // The click is cancelled so the info wand never starts breaking the block it inspects.
            event.setCanceled(true);
            showInfo(player, event.getWorld(), event.getPos());
            return;
        }

        Zone z = blocked(event.getWorld(), event.getPos(), player);
        if (z != null && ItemPermitWand.permits(player, z)) return;
        if (z != null) {
            event.setCanceled(true);
            warn(player, z);
            return;
        }
    }

    /** Показать в чате, какая это зона. Антиспам, чтобы при зажиме не сыпало. */
    private static void showInfo(EntityPlayer player, World world, BlockPos pos) {
        long now = System.currentTimeMillis();
        Long last = LAST_INFO.get(player.func_110124_au());
        if (last != null && now - last < 500) return;
        LAST_INFO.put(player.func_110124_au(), now);

        Zone z = ZoneManager.at(world.field_73011_w.getDimension(), pos);
        if (z == null) {
            ChatUtil.actionBar(player, "&7Здесь нет защищённой зоны (" + str(pos) + ")");
        } else {
            ChatUtil.send(player, "&6Здесь зона: &f" + z.describe());
        }
    }

    // Огниво, огненный заряд и вёдра рядом с зоной: проверяем и сам блок,
    // и соседнюю клетку со стороны клика.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Item icon = event.getItemStack().func_77973_b();
        // Only flint and steel and fire charges (the igniters) and buckets are filtered here;
        // every other item passes through unchecked.
        boolean igniter = icon == Items.field_151033_d || icon == Items.field_151059_bz;
        boolean fluid   = icon instanceof ItemBucket;
        if (!igniter && !fluid) return;

        // The face offset gives the cell where fire or fluid would appear, which can sit next to a
        // zone rather than inside it.
        BlockPos targeted = event.getFace() == null ? event.getPos()
                : event.getPos().func_177972_a(event.getFace());

        BlockPos closed = event.getPos();
        Zone z = blockedNear(event.getWorld(), closed, event.getEntityPlayer());
        if (z == null) {
            z = blockedNear(event.getWorld(), targeted, event.getEntityPlayer());
        }
        if (z != null) {
            // Item use is always denied. Block use is also denied for igniters, so the clicked
            // block's own action cannot be used to start fire next to a zone.
            event.setUseItem(Event.Result.DENY);
            if (igniter) event.setUseBlock(Event.Result.DENY);
            warn(event.getEntityPlayer(), z);
        }
    }

    // Взять/вылить жидкость ведром — проверяем с зазором.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBucket(FillBucketEvent event) {
        RayTraceResult hit = event.getTarget();
        // A click that hits air or an entity is not a block placement, so nothing is checked.
        if (hit == null || hit.field_72313_a != RayTraceResult.Type.BLOCK) return;
        BlockPos pos = hit.func_178782_a();
        Zone z = blockedNear(event.getWorld(), pos, event.getEntityPlayer());
        // The adjacent cell on the hit face is checked as well, because that is where poured fluid
        // lands.
        if (z == null && hit.field_178784_b != null) {
            z = blockedNear(event.getWorld(), pos.func_177972_a(hit.field_178784_b), event.getEntityPlayer());
        }
        if (z != null) {
            event.setCanceled(true);
            warn(event.getEntityPlayer(), z);
        }
    }

    /* ---------- Вытаптывание грядок ---------- */

    // В зоне грядки не вытаптываются.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        if (!EcoConfig.zonesEnabled || ZoneManager.isEmpty() || event.getWorld().field_72995_K) return;
        if (ZoneManager.at(event.getWorld().field_73011_w.getDimension(), event.getPos()) == null) return;

        // Вытаптывать может только админ в креативе
        Entity entity = event.getEntity();
        // Mobs and non-admin players cannot trample farmland in a zone; only admins in creative
        // mode can.
        if (entity instanceof EntityPlayer && canBuild((EntityPlayer) entity)) return;

        event.setCanceled(true);
    }

    /* ---------- Взрывы ---------- */

    // Из списка разрушений убираем всё, что попало в зону. Сам взрыв не отменяется.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onExplosion(ExplosionEvent.Detonate event) {
        if (!EcoConfig.zonesEnabled || !EcoConfig.zonesProtectExplosions) return;
        if (ZoneManager.isEmpty() || event.getWorld().field_72995_K) return;

        int dim = event.getWorld().field_73011_w.getDimension();
        List<BlockPos> list = event.getAffectedBlocks();
        // The loop runs backwards so that removing by index does not skip the next element.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (ZoneManager.at(dim, list.get(i)) != null) list.remove(i);
        }
    }

    /* ---------- Подсветка зон ---------- */

    private int tick;

    /** Раз в 20 тиков рисуем зоны рядом с админами, которые держат палочку. */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!EcoConfig.zonesEnabled || !EcoConfig.zonesParticles) return;
        // With 20 server ticks per second, this draws roughly once per second.
        if (++tick % 20 != 0) return;

        List<EntityPlayerMP> players = PlayerUtil.allOnline();
        for (int i = 0; i < players.size(); i++) {
            EntityPlayerMP p = players.get(i);
            if (holdsWand(p) && Perms.isAdmin(p)) drawFor(p);
        }
    }

    /**
     * Рисуем только рёбра рамки, не заливку. Бюджет частиц ограничен,
     * дальние зоны не рисуем совсем.
     */
    private static void drawFor(EntityPlayerMP player) {
        WorldServer world = player.func_71121_q();
        int  dim    = player.field_71093_bK;
        // This caps the number of particles sent to one player per draw. Zones later in the list
        // are skipped once the budget runs out.
        int  budget = 900;
        List<Zone> list = ZoneManager.all();
        for (int i = 0; i < list.size() && budget > 0; i++) {
            Zone z = list.get(i);
            if (z.dim != dim) continue;
            // Zones more than 64 blocks away are not drawn at all, which saves budget for nearby
            // ones.
            if (z.distanceTo(player.field_70165_t, player.field_70161_v) > 64) continue;
            // Опасная зона — красная, обычная — синяя
            float r = z.isDanger() ? 1F : 0.001F;
            float g = z.isDanger() ? 0.15F : 0.6F;
            float b = z.isDanger() ? 0.15F : 1F;
            // Adding 1 to the max corner draws the frame around the outer faces of the end blocks,
            // because coordinates are block corners.
            budget -= drawBox(world, player, z.minX, z.minY, z.minZ,
                    z.maxX + 1, z.maxY + 1, z.maxZ + 1, r, g, b, budget);
        }

        // Пока выделяют вторую точку — показываем хотя бы первую
        ZoneManager.Selection sel = ZoneManager.selection(player.func_110124_au());
        if (sel != null && sel.dim == dim) {
            BlockPos p = sel.first;
            // The pending corner is drawn as a single yellow block with its own budget of 60,
            // separate from the zone budget.
            drawBox(world, player, p.func_177958_n(), p.func_177956_o(), p.func_177952_p(),
                    p.func_177958_n() + 1, p.func_177956_o() + 1, p.func_177952_p() + 1, 1F, 1F, 0.001F, 60);
        }
    }

    /** @return сколько частиц реально потратили из бюджета */
    private static int drawBox(WorldServer world, EntityPlayerMP player,
                               double x1, double y1, double z1, double x2, double y2, double z2,
                               float r, float g, float b, int budget) {
        // Шаг берём так, чтобы на длинное ребро не уходило больше ~40 точек
        double size = Math.max(x2 - x1, Math.max(y2 - y1, z2 - z1));
        // Example: a 200-block edge gives step 5, which is 40 segments. Short edges use a minimum
        // step of 0.5.
        double step = Math.max(0.5, size / 40.0);

        return Outline.box(player, x1, y1, z1, x2, y2, z2, step, r, g, b, budget);
    }
}
