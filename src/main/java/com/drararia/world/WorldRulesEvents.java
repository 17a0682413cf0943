/*
 * Enforces per-world rules on the server through Forge event handlers, each of which looks up the
 * world's WorldExtras through extrasFor; that lookup prefers a subworld's rules over the
 * WorldSettings entry for the same dimension. Every 20 ticks a server pass grants or revokes
 * flight, refills hunger and reapplies the configured potion effects. Other handlers cancel fall
 * damage, attacks, block edits, item tosses and mob spawns. Death handling works in three steps
 * that share a snapshot stored under the persisted player NBT: onDeath writes it when the world's
 * keep-inventory choice differs from the game rule, onDrops and onXpDrop read it to suppress
 * drops, and onClone restores or clears the new player and then removes it.
 */
package com.drararia.world;

import com.drararia.item.ItemPermitWand;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.zone.Zone;
import com.drararia.zone.ZoneManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public class WorldRulesEvents {
    /**
     * Marks flight that this handler granted, so fly revokes only flight it gave and never flight
     * granted from elsewhere; the tag is kept in the player's entity data.
     */
    private static final String FLY_TAG = "drararia_world_fly";
    /**
     * Key of the death snapshot compound that is kept in the persisted player NBT between onDeath
     * and onClone.
     */
    private static final String DEATH_TAG = "drararia_death_keep";

    /**
     * Holds, for each player, the time in milliseconds of the last block-lock message, so repeats
     * are throttled to one every 3 seconds; onLogout removes the entry.
     */
    private final Map<java.util.UUID, Long> notice = new HashMap<>();
    /**
     * Counter of END-phase server ticks, shared by the 20-tick schedule and the 100-tick schedule
     * in onServerTick.
     */
    private int tick;

    /**
     * Subworld rules win over main-world settings for the same dimension; null means neither
     * exists, and every caller treats that as no extra rules.
     */
    @Nullable public static WorldExtras extrasFor(int dim) {
        Subworld sw = SubworldRegistry.subworldOf(dim);
        if (sw != null) return sw.rules.extras;
        WorldSettings.Settings s = WorldSettings.peek(dim);
        return s == null ? null : s.extras;
    }

    /**
     * For dimensions that SubworldRegistry does not own, an explicit ON or OFF in WorldSettings
     * decides. Any other value, and every subworld, falls back to the world's keepInventory game
     * rule.
     */
    public static boolean keepInventory(World world) {
        int dim = world.field_73011_w.getDimension();
        if (!SubworldRegistry.isOurs(dim)) {
            WorldSettings.Settings s = WorldSettings.peek(dim);
            if (s != null && WorldSettings.ON.equals(s.keepInventory)) return true;
            if (s != null && WorldSettings.OFF.equals(s.keepInventory)) return false;
        }
        return world.func_82736_K().func_82766_b("keepInventory");
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The counter is bumped before the modulo, so the body runs on ticks 20, 40, 60 and so on.
        if (event.phase != TickEvent.Phase.END || ++tick % 20 != 0) return;
        MinecraftServer server = PlayerUtil.server();
        if (server == null) return;
        // Because tick is already a multiple of 20 here, this is true on every fifth pass.
        boolean effectsNow = tick % 100 == 0; // effects refresh every 5 seconds

        for (EntityPlayerMP p : server.func_184103_al().func_181057_v()) {
            WorldExtras x = extrasFor(p.field_71093_bK);
            // fly is called even when x is null, so a player who leaves a flight world loses the
            // flight this handler granted.
            fly(p, x != null && x.allowFly);
            if (x == null) continue;
            // With noHunger set, a player whose food stats report a need gets 20 food and 1
            // saturation added.
            if (x.noHunger && p.func_71024_bL().func_75121_c()) p.func_71024_bL().func_75122_a(20, 1);
            if (effectsNow && x.effects != null) {
                for (String e : x.effects) {
                    // Entries that do not parse, or that name an unknown potion, are skipped
                    // without notice.
                    PotionEffect effect = effect(e);
                    if (effect != null) p.func_70690_d(effect);
                }
            }
        }
    }

    /* "minecraft:speed:1" → 15-second ambient effect, amplifier clamped to 0..9 */
    @Nullable public static PotionEffect effect(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String t = text.trim().toLowerCase(java.util.Locale.ROOT);
        int amp = 0;
        int last = t.lastIndexOf(':');
        // The text after the last colon is tried as the amplifier: "minecraft:speed:1" gives id
        // "minecraft:speed" with amp 1, and "speed:2" gives "speed" with amp 2. For
        // "minecraft:speed" the parse fails, so the whole text stays the id and amp stays 0.
        if (last > 0 && t.indexOf(':') != last) {
            try { amp = Integer.parseInt(t.substring(last + 1)); t = t.substring(0, last); } catch (NumberFormatException ignored) { }
        } else if (last > 0 && t.indexOf(':') == last) {
            /* single colon: either "speed:1" or a namespaced id without amplifier */
            try { amp = Integer.parseInt(t.substring(last + 1)); t = t.substring(0, last); } catch (NumberFormatException ignored) { }
        }
        Potion potion = Potion.field_188414_b.func_82594_a(new ResourceLocation(t));
        // An id the potion registry does not know yields null.
        if (potion == null) return null;
        // 300 ticks is 15 seconds, longer than the 5-second refresh, so the effect never lapses
        // while the player stays. The amplifier is clamped, so 12 becomes 9 and -3 becomes 0. The
        // two flags mark the effect as ambient and hide its particles.
        return new PotionEffect(potion, 300, Math.max(0, Math.min(9, amp)), true, false);
    }

    private static void fly(EntityPlayerMP p, boolean allowed) {
        GameType gt = p.field_71134_c.func_73081_b();
        // Creative and spectator players manage flight themselves, so only the tag is dropped and
        // their abilities are left untouched.
        if (gt == GameType.CREATIVE || gt == GameType.SPECTATOR) {
            p.getEntityData().func_82580_o(FLY_TAG);
            return;
        }
        boolean ours = p.getEntityData().func_74767_n(FLY_TAG);
        // Flight is granted only to players who cannot already fly, and the tag records the grant
        // so it can be undone later.
        if (allowed && !p.field_71075_bZ.field_75101_c) {
            p.field_71075_bZ.field_75101_c = true;
            p.getEntityData().func_74757_a(FLY_TAG, true);
            // Sends the changed abilities to the client.
            p.func_71016_p();
        } else if (!allowed && ours) {
            // Only tagged flight is revoked. A player caught mid-air also stops flying and has
            // fall distance reset to 0, so the drop after revocation does not hurt.
            p.getEntityData().func_82580_o(FLY_TAG);
            p.field_71075_bZ.field_75101_c = false;
            if (p.field_71075_bZ.field_75100_b) {
                p.field_71075_bZ.field_75100_b = false;
                p.field_70143_R = 0f;
            }
            p.func_71016_p();
        }
    }

    /* ───────── combat / fall ───────── */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onFall(LivingFallEvent event) {
        // Only server players are affected. noDamage implies no fall damage, and the distance is
        // zeroed as well as the event being cancelled.
        if (!(event.getEntityLiving() instanceof EntityPlayerMP)) return;
        WorldExtras x = extrasFor(event.getEntityLiving().field_71093_bK);
        if (x != null && (x.noFallDamage || x.noDamage)) {
            event.setDistance(0f);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onAttack(LivingAttackEvent event) {
        if (!(event.getEntityLiving() instanceof EntityPlayerMP)) return;
        DamageSource src = event.getSource();
        // Void damage, and sources that hurt even creative players, are never cancelled, so a
        // player in the void can still die.
        if (src == DamageSource.field_76380_i || src.func_76357_e()) return;
        WorldExtras x = extrasFor(event.getEntityLiving().field_71093_bK);
        if (x != null && x.noDamage) event.setCanceled(true);
    }

    /* ───────── block rules ───────── */

    /* true when the block edit is refused and the player was told why */
    private boolean locked(EntityPlayer player, BlockPos pos) {
        // Null players, client worlds, fake players and admins are never refused.
        if (player == null || player.field_70170_p.field_72995_K || player instanceof FakePlayer) return false;
        if (Perms.isAdmin(player)) return false;
        WorldExtras x = extrasFor(player.field_71093_bK);
        if (x == null) return false;
        String why = null;
        // buildLocked takes precedence over the spawn-radius check.
        if (x.buildLocked) {
            why = "&cВ этом мире строят только админы.";
        } else if (x.protectRadius > 0) {
            // Main worlds take the spawn from the world provider first. Subworlds, or a null
            // provider result, use the world's spawn point.
            BlockPos spawn = SubworldRegistry.isOurs(player.field_71093_bK) ? null
                    : player.field_70170_p.field_73011_w.func_177496_h();
            if (spawn == null) spawn = player.field_70170_p.func_175694_M();
            // Only horizontal distance counts; Y is ignored. With radius 16 and a block at dx 10,
            // dz 12, the squared distance is 244, which is at most 256, so the block is protected.
            double dx = pos.func_177958_n() - spawn.func_177958_n(), dz = pos.func_177952_p() - spawn.func_177952_p();
            if (dx * dx + dz * dz <= (double) x.protectRadius * x.protectRadius)
                why = "&cЗдесь защита спавна (" + x.protectRadius + " блоков).";
        }
        if (why == null) return false;
        // Only the message is throttled; the refusal still applies on every call.
        long now = System.currentTimeMillis();
        Long last = notice.get(player.func_110124_au());
        if (last == null || now - last > 3000) {
            notice.put(player.func_110124_au(), now);
            ChatUtil.actionBar(player, why);
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBreak(BlockEvent.BreakEvent event) {
        Zone permitZone = event.getPlayer() == null ? null
                : ZoneManager.at(event.getPlayer().field_71093_bK, event.getPos());
        // When ItemPermitWand.permits accepts the player for the zone at this block, the lock
        // check is skipped. Placing and buckets have no such bypass.
        if (ItemPermitWand.permits(event.getPlayer(), permitZone)) return;
        if (locked(event.getPlayer(), event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlace(BlockEvent.PlaceEvent event) {
        if (locked(event.getPlayer(), event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBucket(FillBucketEvent event) {
        // Uses the targeted block when the trace hit one, otherwise the player's own position.
        BlockPos pos = event.getTarget() != null && event.getTarget().func_178782_a() != null
                ? event.getTarget().func_178782_a() : event.getEntityPlayer().func_180425_c();
        if (locked(event.getEntityPlayer(), pos)) event.setCanceled(true);
    }

    /* ───────── item drop (also Q hotkey) ───────── */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onToss(ItemTossEvent event) {
        EntityPlayer player = event.getPlayer();
        if (player == null || player.field_70170_p.field_72995_K || Perms.isAdmin(player)) return;
        WorldExtras x = extrasFor(player.field_71093_bK);
        // Admins, the client side and worlds without noItemDrop keep normal tossing.
        if (x == null || !x.noItemDrop) return;
        event.setCanceled(true);
        /* refund the item back into the inventory */
        ItemStack stack = event.getEntityItem().func_92059_d().func_77946_l();
        // Adding shrinks the stack by what fitted; any remainder is dropped into the world and no
        // message is shown.
        if (!player.field_71071_by.func_70441_a(stack) && !stack.func_190926_b()) {
            player.func_146097_a(stack, false, false);
            return;
        }
        // Resyncs the open container so the client sees the restored item.
        player.field_71069_bz.func_75142_b();
        ChatUtil.actionBar(player, "&cВ этом мире нельзя выбрасывать предметы.");
    }

    /* ───────── anti-spawn (per-world, main worlds only) ───────── */

    @SubscribeEvent
    public void onPotentialSpawns(WorldEvent.PotentialSpawns event) {
        World world = event.getWorld();
        if (world.field_72995_K) return;
        int dim = world.field_73011_w.getDimension();
        // Subworlds, and dimensions without settings or set to "all", spawn normally.
        if (SubworldRegistry.isOurs(dim)) return;
        WorldSettings.Settings s = WorldSettings.peek(dim);
        if (s == null || "all".equals(s.mobs)) return;
        /* "none" blocks every spawn, any other value blocks monsters only */
        if ("none".equals(s.mobs) || event.getType() == EnumCreatureType.MONSTER)
            event.setCanceled(true);
    }

    /* ───────── death: keep inventory / xp per the world key rule ───────── */

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        // Runs at LOWEST priority; because cancelled events are not delivered to handlers by
        // default, it acts only on deaths that no other handler cancelled.
        if (!(event.getEntityLiving() instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.getEntityLiving();
        // Spectators are skipped.
        if (player.func_175149_v()) return;
        // rule is what the game will do after this handler; keep is what this world wants.
        boolean rule = player.field_70170_p.func_82736_K().func_82766_b("keepInventory");
        boolean keep = keepInventory(player.field_70170_p);

        if (keep == rule) { // the vanilla rule already gives the wanted result
            // A stale snapshot is removed, so onDrops, onXpDrop and onClone fall back to the game
            // rule.
            persisted(player).func_82580_o(DEATH_TAG);
            return;
        }
        // A snapshot exists only when keep and rule disagree. With keep on and the rule off, the
        // inventory is saved as a tag list because the game will still drop it. With keep off and
        // the rule on, everything is dropped here because the game will not drop it.
        NBTTagCompound d = new NBTTagCompound();
        d.func_74757_a("keep", keep);
        d.func_74768_a("level", player.field_71068_ca);
        d.func_74768_a("total", player.field_71067_cb);
        d.func_74776_a("progress", player.field_71106_cc);
        if (keep) d.func_74782_a("inv", player.field_71071_by.func_70442_a(new net.minecraft.nbt.NBTTagList()));
        else dropAll(player); // vanilla-style drop loop, minus the keepInventory getter
        /* persisted NBT survives the respawn clone */
        persisted(player).func_74782_a(DEATH_TAG, d);
    }

    /**
     * Returns the PERSISTED_NBT_TAG compound from the entity data, creating it when it is missing
     * or is not a compound (type 10).
     */
    private static NBTTagCompound persisted(EntityPlayer player) {
        NBTTagCompound data = player.getEntityData();
        if (!data.func_150297_b(EntityPlayer.PERSISTED_NBT_TAG, 10))
            data.func_74782_a(EntityPlayer.PERSISTED_NBT_TAG, new NBTTagCompound());
        return data.func_74775_l(EntityPlayer.PERSISTED_NBT_TAG);
    }

    @Nullable private static NBTTagCompound death(EntityPlayer player) {
        NBTTagCompound p = persisted(player);
        return p.func_150297_b(DEATH_TAG, 10) ? p.func_74775_l(DEATH_TAG) : null;
    }

    /**
     * Drops everything without consulting keepInventory. Drops are captured, items with the
     * vanishing curse are deleted first, the rest pass through PlayerDropsEvent, and XP is spilled
     * as orbs.
     */
    private static void dropAll(EntityPlayerMP player) {
        // While capture is on, dropped entities are collected into capturedDrops instead of being
        // spawned.
        player.captureDrops = true;
        player.capturedDrops.clear();
        for (int i = 0; i < player.field_71071_by.func_70302_i_(); i++) {
            ItemStack s = player.field_71071_by.func_70301_a(i);
            if (!s.func_190926_b() && EnchantmentHelper.func_190939_c(s)) player.field_71071_by.func_70304_b(i);
        }
        player.field_71071_by.func_70436_m();
        player.captureDrops = false;
        java.util.List<EntityItem> drops = new ArrayList<>(player.capturedDrops);
        player.capturedDrops.clear();
        PlayerDropsEvent drop = new PlayerDropsEvent(player, DamageSource.field_76377_j, drops, true);
        // If any handler cancels the posted event, the captured items are not spawned. onDrops
        // does not cancel here, because the snapshot is written only after dropAll returns.
        if (!MinecraftForge.EVENT_BUS.post(drop))
            for (EntityItem item : drops) player.field_70170_p.func_72838_d(item);
        // Seven XP per level, capped at 100. Level 5 gives 35, which is split into orbs of 17, 17
        // and 1.
        int xp = Math.min(100, player.field_71068_ca * 7);
        while (xp > 0) {
            int part = EntityXPOrb.func_70527_a(xp);
            xp -= part;
            player.field_70170_p.func_72838_d(new EntityXPOrb(player.field_70170_p, player.field_70165_t,
                    player.field_70163_u, player.field_70161_v, part));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDrops(PlayerDropsEvent event) {
        NBTTagCompound d = death(event.getEntityPlayer());
        // Cancels the drop only for keep-on snapshots that carry an inventory, which happens when
        // keep was on while the rule was off.
        if (d != null && d.func_74767_n("keep") && d.func_74764_b("inv")) event.setCanceled(true); // items handled on respawn
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onXpDrop(LivingExperienceDropEvent event) {
        if (!(event.getEntityLiving() instanceof EntityPlayerMP)) return;
        NBTTagCompound d = death((EntityPlayer) event.getEntityLiving());
        // Any keep-on snapshot suppresses the XP the game would otherwise drop.
        if (d != null && d.func_74767_n("keep")) event.setCanceled(true); // xp restored on respawn
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onClone(PlayerEvent.Clone event) {
        EntityPlayer old = event.getOriginal();
        EntityPlayer now = event.getEntityPlayer();
        // The snapshot is read from the old player before the copy on the new player is removed.
        NBTTagCompound d = death(old);
        persisted(now).func_82580_o(DEATH_TAG); // never leak the death snapshot onto future saves

        // Non-death clones and spectators need nothing more.
        if (!event.isWasDeath() || now.field_70170_p == null || old.func_175149_v()) return;
        // Tells whether the game itself copied inventory and XP, judged by the new world's rule.
        boolean copiedByVanilla = now.field_70170_p.func_82736_K().func_82766_b("keepInventory");
        // Without a snapshot, onDeath found choice and rule in agreement, so the old world's rule
        // is what applied.
        boolean keptAtDeath = d != null ? d.func_74767_n("keep")
                : old.field_70170_p != null && old.field_70170_p.func_82736_K().func_82766_b("keepInventory");

        if (keptAtDeath) {
            // Restores the saved list of compounds (list type 9, element type 10), or copies from
            // the old player when the game did not. XP follows the same order, and score is
            // carried over in either case.
            if (d != null && d.func_150297_b("inv", 9)) now.field_71071_by.func_70443_b(d.func_150295_c("inv", 10));
            else if (!copiedByVanilla) now.field_71071_by.func_70455_b(old.field_71071_by);
            if (d != null) {
                now.field_71068_ca = d.func_74762_e("level");
                now.field_71067_cb = d.func_74762_e("total");
                now.field_71106_cc = d.func_74760_g("progress");
            } else if (!copiedByVanilla) {
                now.field_71068_ca = old.field_71068_ca;
                now.field_71067_cb = old.field_71067_cb;
                now.field_71106_cc = old.field_71106_cc;
            }
            now.func_85040_s(old.func_71037_bA());
        } else if (copiedByVanilla) {
            // The game copied items that this world did not want kept, so the inventory is cleared
            // and XP zeroed.
            now.field_71071_by.func_174888_l();
            now.field_71068_ca = 0;
            now.field_71067_cb = 0;
            now.field_71106_cc = 0f;
        }
    }

    @SubscribeEvent
    public void onLogout(net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the throttle entry so the map does not keep players who have left.
        notice.remove(event.player.func_110124_au());
    }
}
