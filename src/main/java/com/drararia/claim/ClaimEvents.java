/*
 * Cancels or trims world actions inside claimed chunks, using ClaimManager.at to find the chunk's
 * claim from the dimension and position. Most handlers go through denied, which lets an action
 * pass unless claims are on, the claim exists and the player is not trusted; otherwise it tells
 * the player whose land it is. Right-click on blocks also applies the owner's publicDoors and
 * publicContainers settings, PvP follows the owner's pvp flag, and explosions just lose their
 * claimed block positions. The lastClaim map is shared by the tick and logout handlers to track
 * which owner's land each player last stood on.
 */
package com.drararia.claim;

import com.drararia.extra.ExtraConfig;
import com.drararia.util.ChatUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockButton;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockFenceGate;
import net.minecraft.block.BlockLever;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.passive.EntityAnimal;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.IInventory;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.items.CapabilityItemHandler;

/**
 * Enforces claim protection: block breaking and placing, buckets, block and
 * entity interaction, attacks on hanging entities, armor stands and animals,
 * PvP, explosions, and the enter/leave messages.
 */
public class ClaimEvents {

    /**
     * Read on every call, so a change to ExtraConfig.claimsEnabled applies to the next event
     * without re-registering handlers.
     */
    private static boolean active() { return ExtraConfig.claimsEnabled; }

    /** True if the action should be cancelled; tells the player whose land it is. */
    private static boolean denied(EntityPlayer p, World w, BlockPos pos) {
        // A false result means allowed. The cheap checks run before the map lookup, and a null
        // player is never denied.
        if (!active() || w.field_72995_K || p == null) return false;
        ClaimManager.Claim c = ClaimManager.at(w.field_73011_w.getDimension(), pos);
        if (c == null) return false;
        // Insiders pass silently; only outsiders reach the message below.
        if (ClaimManager.trusted(p, c)) return false;

        ChatUtil.actionBar(p, "&cЭто территория &f" + c.ownerName + "&c.");
        return true;
    }

    /**
     * HIGH priority runs this before NORMAL-priority handlers, so they already see the cancelled
     * state.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBreak(BlockEvent.BreakEvent e) {
        if (denied(e.getPlayer(), e.getWorld(), e.getPos())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlace(BlockEvent.PlaceEvent e) {
        if (denied(e.getPlayer(), e.getWorld(), e.getPos())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBucket(FillBucketEvent e) {
        // A miss or an entity hit has no block position, so there is nothing to protect and no
        // null is passed to the lookup.
        if (e.getTarget() == null || e.getTarget().func_178782_a() == null) return;
        if (denied(e.getEntityPlayer(), e.getWorld(), e.getTarget().func_178782_a())) e.setCanceled(true);
    }

    /** Doors/chests/levers — interaction rather than breaking. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent.RightClickBlock e) {
        World w = e.getWorld();
        // denied is not used here because the claim is needed for the owner's settings, and the
        // message must only be sent after the exemptions below.
        if (!active() || w.field_72995_K) return;
        ClaimManager.Claim c = ClaimManager.at(w.field_73011_w.getDimension(), e.getPos());
        if (c == null) return;
        if (ClaimManager.trusted(e.getEntityPlayer(), c)) return;

        // owner creates an empty entry if none exists, so o is never null. That entry is added to
        // OWNERS without being marked dirty.
        ClaimManager.Owner o = ClaimManager.owner(c.owner);
        Block b = w.func_180495_p(e.getPos()).func_177230_c();
        boolean door = b instanceof BlockDoor
                || b instanceof BlockTrapDoor
                || b instanceof BlockFenceGate
                || b instanceof BlockButton
                || b instanceof BlockLever;
        if (door && o.publicDoors) return;

        TileEntity te = w.func_175625_s(e.getPos());
        // A tile entity counts as a container if it implements IInventory or exposes the
        // item-handler capability for the null side. Plain blocks have no tile entity, so te is
        // null.
        boolean container = te instanceof IInventory
                || (te != null && te.hasCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null));
        if (container && o.publicContainers) return;

        // For example, a door with publicDoors off and an empty hand is cancelled because door is
        // true. Plain stone with an empty hand is allowed. Plain stone clicked while holding an
        // item is cancelled.
        if (!door && !container && e.getItemStack().func_190926_b()) {
            return; // an empty hand on a plain block is let through
        }
        e.setCanceled(true);
        ChatUtil.actionBar(e.getEntityPlayer(), "&cЭто территория &f" + c.ownerName + "&c.");
    }

    /** Item frames, paintings, armor stands. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onEntityUse(PlayerInteractEvent.EntityInteract e) {
        Entity t = e.getTarget();
        // Only hanging entities and armor stands are protected here; right-clicking any other
        // entity passes.
        if (!(t instanceof EntityHanging || t instanceof EntityArmorStand)) return;
        if (denied(e.getEntityPlayer(), e.getWorld(), t.func_180425_c())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onAttack(AttackEntityEvent e) { // punching item frames, armor stands, animals
        Entity t = e.getTarget();
        if (!(t instanceof EntityHanging || t instanceof EntityArmorStand
                || t instanceof EntityAnimal)) return;
        // The claim is checked at the target's world and position, so what matters is where the
        // entity stands, not the attacker.
        if (denied(e.getEntityPlayer(), t.field_70170_p, t.func_180425_c())) e.setCanceled(true);
    }

    /** Per-owner PvP toggle: players can't hurt each other inside a claim whose owner turned PvP off. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPvp(LivingAttackEvent e) {
        // Both the victim and the damage source's entity must be EntityPlayerMP. The claim is
        // looked up at the victim's position, so an attacker standing outside still cannot hit a
        // victim inside.
        if (!active() || !(e.getEntityLiving() instanceof EntityPlayerMP)) return;
        if (!(e.getSource().func_76346_g() instanceof EntityPlayerMP)) return;
        EntityPlayerMP victim = (EntityPlayerMP) e.getEntityLiving();
        ClaimManager.Claim c = ClaimManager.at(victim.field_71093_bK, victim.func_180425_c());
        if (c == null) return;
        // If the owner has no entry yet, one is created with pvp left true, so the hit is allowed.
        if (ClaimManager.owner(c.owner).pvp) return;
        if (e.getSource().func_76346_g() == victim) return; // self-damage is allowed
        e.setCanceled(true);
    }

    /** TNT/creeper/etc. can't blow up someone's base. */
    @SubscribeEvent
    public void onExplode(ExplosionEvent.Detonate e) {
        // This has no player, so trust plays no part. With claimsExplosions on, blasts are allowed
        // everywhere.
        if (!active() || ExtraConfig.claimsExplosions || e.getWorld().field_72995_K) return;
        int dim = e.getWorld().field_73011_w.getDimension();
        // Only block positions are removed; entities caught in the blast are not filtered here.
        e.getAffectedBlocks().removeIf(pos -> ClaimManager.at(dim, pos) != null);
    }

    // -------------------------------------------------- enter/leave messages

    /** Owner of the claim each player stood in at the last check ("" for free
     *  land), so crossing into another claim can be noticed. */
    private final Map<UUID, String> lastClaim = new HashMap<>();

    @SubscribeEvent
    public void onTick(TickEvent.PlayerTickEvent e) {
        // PlayerTickEvent fires in both phases, so this keeps one check per tick.
        if (e.phase != TickEvent.Phase.END) return;
        if (e.player.field_70170_p.field_72995_K) return;
        if (!active() || !ExtraConfig.claimsShowEnter) return;
        // The check only runs when the player's tick counter is a multiple of 10, so a message can
        // lag by up to nine ticks.
        if ((e.player.field_70173_aa % 10) != 0) return; // no need to check every single tick
        EntityPlayer p = e.player;
        ClaimManager.Claim c = ClaimManager.at(p.field_71093_bK, p.func_180425_c());
        String now = c == null ? "" : c.owner;
        // put returns the previous value, which is null on the first check after login, so that
        // sample is only recorded. For example, going from "" to an owner's UUID reports entering
        // that land.
        String was = lastClaim.put(p.func_110124_au(), now);
        if (was == null || was.equals(now)) return;
        if (c == null) {
            ChatUtil.actionBar(p, "&7Свободная земля");
        } else if (p.func_110124_au().toString().equals(c.owner)) {
            ChatUtil.actionBar(p, "&aТвоя территория");
        } else {
            ChatUtil.actionBar(p, "&eТерритория &f" + c.ownerName
                    + (ClaimManager.trusted(p, c) ? " &a(тебе можно)" : ""));
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Removing the entry keeps the map bounded, and it makes the first check after the next
        // login silent again.
        lastClaim.remove(e.player.func_110124_au());
    }
}
