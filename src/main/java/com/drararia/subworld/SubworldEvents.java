/*
 * Keeps subworld dimensions configured and guarded by reacting to Forge and FML server events.
 * World load and unload apply or save each dimension's rules and border, and report the dimension
 * to SubworldManager. Login, respawn and dimension change resend borders and reconcile rules and
 * shops, and logout drops per-player state. Block, bucket and entity actions by guests go through
 * canBuild and deny, which limits how often each player sees the refusal message. The server tick
 * runs abyss checks every tick, item rescue every 10 ticks, and upload work, border enforcement
 * and unloading of empty dimensions every 20 ticks, using the shared tick counter and emptySeconds
 * map.
 */
package com.drararia.subworld;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.network.PacketHandler;
import com.drararia.server.ServerTasks;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldBorders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

/**
 * События жизненного цикла миров и игроков в подмирах.
 *
 * <ul>
 *   <li>загрузка мира - применяет конфиг подмира: правила, границу, границы мира;</li>
 *   <li>смена измерения и вход игрока - границы, правила, магазины;</li>
 *   <li>выгрузка мира - сохранение данных подмира;</li>
 *   <li>права гостей в экземплярах - запрет строить и трогать сущности;</li>
 *   <li>периодически - бездна, удержание игроков в границе подмира и
 *       выгрузка чанков пустых измерений.</li>
 * </ul>
 */
public class SubworldEvents {

    /**
     * Advanced once per END-phase server tick; multiples of 10, 20 and 200 gate the periodic work
     * in onServerTick.
     */
    private int tick;
    /** Сколько секунд измерение подмира пустует (для авто-выгрузки). */
    private final Map<Integer, Integer> emptySeconds = new HashMap<>();
    /** Когда каждому игроку в последний раз сообщали о запрете строить в гостях. */
    private final Map<UUID, Long> denyNotice = new HashMap<>();

    /**
     * Sends every connecting client the full subworld dimension list as a raw packet under
     * ID_SUBWORLD_SYNC, written straight to the connection's manager.
     */
    @SubscribeEvent
    public void onConnect(FMLNetworkEvent.ServerConnectionFromClientEvent event) {
        // Any failure is caught and logged, so a sync problem never escapes the connection event
        // handler.
        try {
            event.getManager().func_179290_a(
                    PacketHandler.raw(SubworldDims.fullSync(),
                            PacketHandler.ID_SUBWORLD_SYNC));
        } catch (Throwable t) {
            DraraRia.LOG.error("Не удалось отправить клиенту список измерений подмиров", t);
        }
    }

    @SubscribeEvent
    public void onDisconnectFromServer(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // All handling is delegated to the proxy's onClientDisconnect.
        DraraRia.PROXY.onClientDisconnect();
    }

    /**
     * HIGH priority runs this before normal-priority Load handlers. Dimension 0 only hooks the
     * overworld border. Any other dimension is first reported to SubworldManager, then either gets
     * its border from world settings or is set up as a subworld.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onWorldLoad(WorldEvent.Load event) {
        World world = event.getWorld();
        // Returns when field_72995_K is set or the world is not a WorldServer, so everything below
        // touches server worlds only.
        if (world.field_72995_K || !(world instanceof WorldServer)) {
            return;
        }
        int dim = world.field_73011_w.getDimension();
        if (dim == 0) {
            SubworldBorder.hookOverworld();
            return;
        }
        SubworldManager.onWorldLoaded(dim);
        SubworldDim d = SubworldRegistry.dim(dim);
        if (d == null) {
            // Обычный мир: граница из мировых настроек.
            WorldBorders.onLoad((WorldServer) world);
            return;
        }
        WorldServer ws = (WorldServer) world;
        // The border is unlinked before SubworldBorder.apply sets it from the subworld's config.
        SubworldBorder.unlink(ws);
        // Правила подмира применяются, только если у мира своё инфо.
        Subworld sw = SubworldRegistry.get(d.subworld);
        // If the registry has lost the subworld (sw is null), rules are skipped, but the border is
        // still applied from d.
        if (sw != null && SubworldRules.ownInfo(ws)) {
            SubworldInfo.applyRules(ws.func_72912_H(), sw.rules);
        }
        SubworldBorder.apply(ws, d, false);
        // A freshly loaded dimension starts its empty-time count from zero.
        emptySeconds.remove(dim);
    }

    /**
     * Subworld data is saved only when the world is a WorldServer without field_73058_d set and
     * SubworldRules.ownInfo holds. Clearing emptySeconds, TemplateEdits and SubworldManager runs
     * for every unloaded world where field_72995_K is not set, including non-subworld dimensions.
     */
    @SubscribeEvent
    public void onWorldUnload(WorldEvent.Unload event) {
        World world = event.getWorld();
        if (world.field_72995_K) {
            return;
        }
        int dim = world.field_73011_w.getDimension();
        SubworldDim d = SubworldRegistry.dim(dim);
        if (d != null && world instanceof WorldServer && !((WorldServer) world).field_73058_d
                && SubworldRules.ownInfo((WorldServer) world)) {
            SubworldInfo.save(world, d);
        }
        emptySeconds.remove(dim);
        TemplateEdits.onWorldUnload(dim);
        SubworldManager.onWorldUnloaded(dim);
    }

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        // The border is resent only when the target dimension has its own border; rules and shops
        // then react to the from/to pair.
        if (WorldBorders.ownBorder(event.toDim)) {
            WorldBorders.send(player);
        }
        SubworldRules.onTransfer(player, event.fromDim, event.toDim);
        SubworldShops.onTransfer(player, event.fromDim, event.toDim);
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        // Admins see two notices first: a failed read of subworlds.json and any blocked notice
        // from SubworldManager.
        if (Perms.isAdmin(player)) {
            if (SubworldRegistry.loadFailed()) {
                ChatUtil.send(player,
                        "&cФайл подмиров world/drararia/subworlds.json не прочитался: "
                                + "подмиры не загружены, создавать новые нельзя. Исправь файл "
                                + "или верни его из бэкапа и перезапусти сервер.");
            }
            String blocked = SubworldManager.blockedNotice();
            if (blocked != null) {
                ChatUtil.send(player, blocked);
            }
        }
        // Предупреждение, если подмир, в котором игрок вошёл, сейчас занят.
        SubworldDim here = SubworldRegistry.dim(player.field_71093_bK);
        // The purge mark picks the message: with it, the world is being overwritten by an upload;
        // without it, a template publish is running and this player's presence cancels it.
        if (here != null && SubworldManager.isBusy(here.subworld)) {
            ChatUtil.send(player,
                    SubworldManager.hasPurgeMark(here)
                            ? "&eВ этот мир ещё устанавливается загруженный мир \u2014 всё, что ты здесь "
                                    + "сделаешь, сотрётся. Выйди: &f/world leave"
                            : "&eЭтот шаблон сейчас публикуется \u2014 из-за того, что ты его загрузил, "
                                    + "публикация отменится. Опубликуй ещё раз, когда она закончится.");
        }
        SubworldRules.reconcile(player);
        if (WorldBorders.ownBorder(player.field_71093_bK)) {
            WorldBorders.send(player);
        }
        // Same lookup as here, done again after reconcile; players outside subworld dimensions
        // stop at this point.
        SubworldDim d = SubworldRegistry.dim(player.field_71093_bK);
        if (d == null) {
            return;
        }
        // Вошедшего в экземпляр без доступа выселяем чуть позже входа.
        if (d.isInstance() && !Perms.isAdmin(player)
                && !SubworldTeams.isMember(player.func_110124_au(), d.owner)
                && d.guest(player.func_110124_au().toString()) == null) {
            final EntityPlayerMP p = player;
            // The task checks only that field_71135_a is non-null and that the player's current
            // dimension is still a subworld, so it evicts without checking membership or guest
            // status again.
            ServerTasks.later(20, new Runnable() {
                @Override
                public void run() {
                    if ((p.field_71135_a == null)
                            || SubworldRegistry.dim(p.field_71093_bK) == null) {
                        return;
                    }
                    SubworldTeleport.evict(p, "&eТы больше не участник этого локального мира.");
                }
            });
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }
        // A respawn gets the same border and rule handling as login, plus a shop resync.
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        if (WorldBorders.ownBorder(player.field_71093_bK)) {
            WorldBorders.send(player);
        }
        SubworldRules.reconcile(player);
        SubworldShops.sync(player);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops every per-player entry, keyed by UUID, that this class and UploadReceiver,
        // SubworldAbyss and SubworldShops hold.
        denyNotice.remove(event.player.func_110124_au());
        UploadReceiver.onLogout(event.player.func_110124_au());
        SubworldAbyss.forget(event.player.func_110124_au());
        SubworldShops.forget(event.player.func_110124_au());
    }

    // ---- бездна подмира ------------------

    /** Предметы умершего игрока передаются SubworldAbyss. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onDrops(LivingDropsEvent event) {
        // LOW priority lets higher-priority handlers change or cancel the drops before they are
        // handed over; only EntityPlayerMP deaths where field_72995_K is not set are captured.
        if (event.getEntityLiving() instanceof EntityPlayerMP
                && !event.getEntityLiving().field_70170_p.field_72995_K) {
            SubworldAbyss.captureDrops((EntityPlayer) event.getEntityLiving(), event.getDrops());
        }
    }

    /** Урон от падения в пустоту под включённой бездной заменяется её срабатыванием. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onHurt(LivingHurtEvent event) {
        // Only damage from DamageSource.field_76380_i to an EntityPlayerMP is considered; every
        // other hit passes through.
        if (event.getSource() != DamageSource.field_76380_i
                || !(event.getEntityLiving() instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) event.getEntityLiving();
        Subworld.Abyss abyss = SubworldAbyss.abyssFor(player.field_71093_bK);
        // Damage goes ahead when there is no abyss config, it is disabled, field_70163_u is zero
        // or above, or func_175149_v() is true. Example: at field_70163_u -3 with an enabled
        // abyss, the hit is cancelled and trigger runs.
        if (abyss == null || !abyss.enabled || player.field_70163_u >= 0 || player.func_175149_v()) {
            return;
        }
        // Cancelling before trigger means the void damage itself is never applied to the player.
        event.setCanceled(true);
        SubworldAbyss.trigger(player);
    }

    /** Удары игрока по игроку отменяются, если в измерении PvP запрещён. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onAttack(LivingAttackEvent event) {
        if (!(event.getEntityLiving() instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP victim = (EntityPlayerMP) event.getEntityLiving();
        // The attacker is taken from the source's func_76346_g; hits with no player behind them,
        // or self-inflicted ones, are left alone.
        Entity src = event.getSource().func_76346_g();
        if (!(src instanceof EntityPlayer) || src == victim) {
            return;
        }
        // Applies to every dimension SubworldRules covers, whatever the attacker's guest or build
        // rights.
        if (!SubworldRules.pvpAllowed(victim.field_71093_bK)) {
            event.setCanceled(true);
        }
    }

    /** Право строить в измерении: владельцу/участнику/админу - всегда,
     *  гостю - только с правом строить. */
    public static boolean canBuild(EntityPlayer player, int dim) {
        // Plain dimensions, non-instance subworlds and FakePlayer actors always pass. A guest
        // entry is looked up by UUID string; no entry, or one without build, means refusal.
        SubworldDim d = SubworldRegistry.dim(dim);
        if (d == null || !d.isInstance() || player instanceof FakePlayer) {
            return true;
        }
        if (Perms.isAdmin(player) || SubworldTeams.isMember(player.func_110124_au(), d.owner)) {
            return true;
        }
        SubworldDim.Guest g = d.guest(player.func_110124_au().toString());
        return g != null && g.build;
    }

    /**
     * Returns true when the action must be refused. Null players, worlds with field_72995_K set,
     * and players allowed by canBuild pass. The action-bar notice is limited per UUID: after one
     * at t=0, an attempt at 2500 ms shows nothing, and one at 3100 ms shows it again and resets
     * the time.
     */
    private boolean deny(EntityPlayer player) {
        if (player == null || player.field_70170_p.field_72995_K || canBuild(player, player.field_71093_bK)) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long last = denyNotice.get(player.func_110124_au());
        if (last == null || now - last > 3000L) {
            denyNotice.put(player.func_110124_au(), now);
            ChatUtil.actionBar(player,
                    "&cТы в гостях: строить здесь нельзя.");
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBreak(BlockEvent.BreakEvent event) {
        if (deny(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlace(BlockEvent.PlaceEvent event) {
        if (deny(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        EntityPlayer player = event.getEntityPlayer();
        // This handler does not cancel the event; for a refused guest it always denies item use
        // and denies block use only for blocks with a tile entity.
        if (player.field_70170_p.field_72995_K || canBuild(player, player.field_71093_bK)) {
            return;
        }
        // Гостю без права строить предметы не применяются, а блоки
        // с tile-entity не открываются.
        event.setUseItem(Event.Result.DENY);
        // Only a non-null tile entity at the clicked position denies block use and shows the
        // notice; other blocks still respond to the click.
        TileEntity te =
                player.field_70170_p.func_175625_s(event.getPos());
        if (te != null) {
            deny(player);
            event.setUseBlock(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBucket(FillBucketEvent event) {
        if (deny(event.getEntityPlayer())) {
            event.setCanceled(true);
        }
    }

    // Сущности - только не-игроки: PvP режется SubworldRules.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onAttackEntity(
            AttackEntityEvent event) {
        // Player targets are skipped here; onAttack handles them through the PvP rule.
        if (!(event.getTarget() instanceof EntityPlayer)
                && deny(event.getEntityPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onInteractEntity(
            PlayerInteractEvent.EntityInteract event) {
        // Interactions with players are never blocked for guests, the same as in onAttackEntity.
        if (!(event.getTarget() instanceof EntityPlayer)
                && deny(event.getEntityPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onInteractEntitySpecific(
            PlayerInteractEvent
                    .EntityInteractSpecific event) {
        // The specific interaction variant is refused the same way, so both Forge
        // entity-interaction events are covered.
        if (!(event.getTarget() instanceof EntityPlayer)
                && deny(event.getEntityPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so tick advances exactly once per server tick. Example: at
        // tick 200, the abyss, rescue, 20-tick and retryUnloads work all run.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = PlayerUtil.server();
        if (server != null) {
            for (EntityPlayerMP p : server.func_184103_al().func_181057_v()) {
                SubworldAbyss.tickPlayer(p);
            }
        }

        if (++tick % 10 == 0) {
            // Each stage has its own try, so a failed item rescue does not skip the 20-tick work
            // below.
            try {
                for (SubworldDim d : SubworldRegistry.dims()) {
                    WorldServer w = DimensionManager.getWorld(d.dim);
                    // Only loaded dimensions whose subworld is still in the registry get their
                    // items rescued.
                    Subworld sw = w == null ? null : SubworldRegistry.get(d.subworld);
                    if (sw != null) {
                        SubworldAbyss.rescueItems(w, d, sw);
                    }
                }
            } catch (Throwable t) {
                DraraRia.LOG.error("Ошибка при спасении предметов из бездны подмира", t);
            }
        }

        // tick was already incremented above, so ticks 20, 40, 60 and so on reach the rest.
        if (tick % 20 != 0) {
            return;
        }
        try {
            UploadReceiver.tick();
            if (tick % 200 == 0) {
                SubworldManager.retryUnloads();
            }
            // Unloaded dimensions are skipped and keep any emptySeconds entry; it is cleared only
            // on load, unload, or when players are present.
            for (SubworldDim d : SubworldRegistry.dims()) {
                WorldServer w = DimensionManager.getWorld(d.dim);
                if (w == null) {
                    continue;
                }
                if (w.field_73010_i.isEmpty()) {
                    // Пустое измерение: раз в заданное число секунд
                    // ставим все его чанки в очередь на выгрузку.
                    int secs = emptySeconds.containsKey(d.dim)
                            ? emptySeconds.get(d.dim) + 1 : 1;
                    emptySeconds.put(d.dim, secs);
                    if (secs % EcoConfig.subworldsUnloadEmptySeconds == 0) {
                        w.func_72863_F().func_73240_a();
                    }
                    continue;
                }
                // Any player presence resets the count, so even a short visit restarts the delay.
                emptySeconds.remove(d.dim);
                // Iterates over a copy so the world's player list can change during
                // SubworldBorder.enforce without breaking the loop.
                for (EntityPlayer p : new ArrayList<>(w.field_73010_i)) {
                    if (p instanceof EntityPlayerMP) {
                        SubworldBorder.enforce((EntityPlayerMP) p);
                    }
                }
            }
            TemplateEdits.tick();
        } catch (Throwable t) {
            DraraRia.LOG.error("Ошибка в периодической проверке подмиров", t);
        }
    }
}
