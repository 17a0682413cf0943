// Stand-in's combat, falls, death and respawn: the game's damage path with Forge's events, and no more.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketSetExperience;
import net.minecraft.network.play.server.SPacketUpdateHealth;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

final class Combat {

    private Combat() {
    }

    private static boolean post(net.minecraftforge.fml.common.eventhandler.Event e) {
        return MinecraftForge.EVENT_BUS.post(e);
    }

    /** A player hits an entity: AttackEntityEvent, then a bare hand's hit (1; the stand-in knows no item's attack damage). */
    static void attack(EntityPlayerMP p, Entity target) {
        if (target == p) throw new IllegalArgumentException("a player cannot hit themselves");
        if (post(new AttackEntityEvent(p, target))) return;
        if (target instanceof EntityLivingBase) hurt((EntityLivingBase) target, DamageSource.func_76365_a(p), 1.0F);
    }

    /** An entity lands after a fall: LivingFallEvent, then (blocks - 3) damage. */
    static void fall(EntityLivingBase e, float blocks) {
        LivingFallEvent event = new LivingFallEvent(e, blocks, 1.0F);
        if (post(event)) return;
        e.field_70143_R = 0.0F;
        // Vanilla also subtracts the jump boost level; here it is ignored.
        float damage = (float) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        if (damage > 0) hurt(e, new DamageSource("fall").func_76348_h(), damage);
    }

    /** The damage path: LivingAttackEvent, LivingHurtEvent, health lowered; death at 0. */
    static void hurt(EntityLivingBase e, DamageSource source, float amount) {
        if (e.field_70128_L || e.func_110143_aJ() <= 0.0F || post(new LivingAttackEvent(e, source, amount))) return;
        // Creative and spectator players take only damage that also hits creative players (the void).
        if (e instanceof EntityPlayer && ((EntityPlayer) e).field_71075_bZ.field_75102_a && !source.func_76357_e()) return;
        LivingHurtEvent hurt = new LivingHurtEvent(e, source, amount);
        if (post(hurt) || hurt.getAmount() <= 0) return;
        // No armor, absorption, resistance, hurt cooldown or LivingDamageEvent here, unlike
        // vanilla.
        e.func_70606_j(e.func_110143_aJ() - hurt.getAmount());
        if (e instanceof EntityPlayerMP) health((EntityPlayerMP) e);
        if (e.func_110143_aJ() <= 0.0F) die(e, source);
    }

    /** The client is told its player's health. */
    private static void health(EntityPlayerMP p) {
        p.field_71135_a.func_147359_a(new SPacketUpdateHealth(p.func_110143_aJ(), p.func_71024_bL().func_75116_a(),
                p.func_71024_bL().func_75115_e()));
    }

    /**
     * Death: LivingDeathEvent; unless cancelled, a player's inventory drops where they died (none under the
     * keepInventory game rule) through PlayerDropsEvent, and their XP (7 a level, at most 100; none under the
     * rule) through LivingExperienceDropEvent. Another entity is taken out of its world.
     */
    static void die(EntityLivingBase e, DamageSource source) {
        if (post(new LivingDeathEvent(e, source))) return;
        e.func_70606_j(0.0F);
        if (!(e instanceof EntityPlayerMP)) {
            // Removed at once without loot; vanilla drops loot and waits out a 20-tick death
            // animation.
            e.field_70170_p.func_72900_e(e);
            return;
        }
        EntityPlayerMP p = (EntityPlayerMP) e;
        boolean keep = p.field_70170_p.func_82736_K().func_82766_b("keepInventory");
        EntityPlayer killer = source.func_76346_g() instanceof EntityPlayer ? (EntityPlayer) source.func_76346_g() : null;
        p.captureDrops = true;
        p.capturedDrops.clear();
        if (!keep && !p.func_175149_v()) p.field_71071_by.func_70436_m();
        p.captureDrops = false;
        List<EntityItem> drops = new ArrayList<>(p.capturedDrops);
        p.capturedDrops.clear();
        if (!post(new PlayerDropsEvent(p, source, drops, killer != null)))
            for (EntityItem item : drops) p.field_70170_p.func_72838_d(item);
        LivingExperienceDropEvent xp = new LivingExperienceDropEvent(p, killer,
                keep || p.func_175149_v() ? 0 : Math.min(100, p.field_71068_ca * 7));
        if (post(xp)) return;
        for (int left = xp.getDroppedExperience(), part; left > 0; left -= part) {
            part = EntityXPOrb.func_70527_a(left);
            p.field_70170_p.func_72838_d(new EntityXPOrb(p.field_70170_p, p.field_70165_t, p.field_70163_u, p.field_70161_v, part));
        }
    }

    /**
     * Respawn: a new player made from the old one (same profile, connection and game mode; the persisted data
     * and the ender chest; inventory, XP and score only under the keepInventory game rule), PlayerEvent.Clone
     * with wasDeath, the client told its XP, then the new player takes the old one's place in the player list
     * and at the overworld's spawn, and PlayerRespawnEvent.
     */
    static EntityPlayerMP respawn(MinecraftServer server, EntityPlayerMP old) {
        WorldServer world = server.func_71218_a(0);
        // Vanilla gives the new player the old entity id; nothing here copies it.
        EntityPlayerMP now = new EntityPlayerMP(server, world, old.func_146103_bH(), new PlayerInteractionManager(world));
        now.func_71033_a(old.field_71134_c.func_73081_b());
        now.field_71135_a = old.field_71135_a;
        now.field_71135_a.field_147369_b = now;
        NBTTagCompound data = old.getEntityData();
        if (data.func_150297_b(EntityPlayer.PERSISTED_NBT_TAG, 10))
            now.getEntityData().func_74782_a(EntityPlayer.PERSISTED_NBT_TAG, data.func_74775_l(EntityPlayer.PERSISTED_NBT_TAG).func_74737_b());
        now.func_71005_bN().func_70486_a(old.func_71005_bN().func_70487_g());
        if (world.func_82736_K().func_82766_b("keepInventory")) { // the rule of the world the new player is in
            now.field_71071_by.func_70455_b(old.field_71071_by);
            now.field_71068_ca = old.field_71068_ca;
            now.field_71067_cb = old.field_71067_cb;
            now.field_71106_cc = old.field_71106_cc;
            now.func_85040_s(old.func_71037_bA());
        }
        post(new PlayerEvent.Clone(now, old, true));
        now.field_71135_a.func_147359_a(new SPacketSetExperience(now.field_71106_cc, now.field_71067_cb, now.field_71068_ca));
        old.func_71053_j();
        old.leaveWorld();
        BlockPos spawn = world.func_175694_M();
        // Always the spawn block's centre; vanilla prefers a bed and scatters around spawn.
        now.func_70012_b(spawn.func_177958_n() + 0.5, spawn.func_177956_o(), spawn.func_177952_p() + 0.5, 0.0F, 0.0F);
        now.enterWorld(world);
        List<EntityPlayerMP> players = server.func_184103_al().func_181057_v();
        players.set(players.indexOf(old), now);
        post(new net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerRespawnEvent(now, false));
        return now;
    }
}
