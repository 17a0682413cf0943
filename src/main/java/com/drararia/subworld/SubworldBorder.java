/*
 * Keeps each subworld dimension's world border in line with its SubworldDim record, and keeps
 * players inside it. apply sets the border from the record and sends it to the world's players,
 * and expand grows the stored border and applies it with animation. unlink detaches a
 * WorldServerMulti's border from the overworld's. hookOverworld turns overworld border changes
 * into at most one queued call to WorldBorders.resendAll per two seconds. outsideReason and
 * enforce read the live border edges to refuse points beyond them and to pull non-admin players
 * back inside.
 */
package com.drararia.subworld;

import com.drararia.DraraRia;
import com.drararia.server.ServerTasks;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.world.WorldBorders;
import com.drararia.world.WorldTeleport;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.SPacketWorldBorder;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldServerMulti;
import net.minecraft.world.border.IBorderListener;
import net.minecraft.world.border.WorldBorder;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

public final class SubworldBorder {

    /**
     * Size used when no border applies; any target at or above it counts as unbounded and is
     * centered at 0,0.
     */
    public static final double NONE = 6.0E7;
    private static Field multiListener;
    /**
     * Makes hookOverworld add its listener only once per server run; onServerStopped clears it.
     */
    private static boolean overworldHooked;

    private SubworldBorder() {}

    /**
     * Reads the listener from the WorldServerMulti's borderListener field, caching the Field after
     * the first lookup, and removes it from the overworld's border. Nothing happens when the
     * overworld is not loaded, and any failure is only logged.
     */
    public static void unlink(World world) {
        if (!(world instanceof WorldServerMulti)) return;
        World overworld = DimensionManager.getWorld(0);
        if (overworld == null) return;
        try {
            if (multiListener == null) {
                multiListener = ObfuscationReflectionHelper.findField(
                        WorldServerMulti.class, "borderListener");
            }
            IBorderListener listener = (IBorderListener) multiListener.get(world);
            if (listener != null) overworld.func_175723_af().removeListener(listener);
        } catch (Throwable t) {
            DraraRia.LOG.warn("Не удалось отвязать границу измерения {} от основного мира: {}",
                    world.field_73011_w.getDimension(), t.toString());
        }
    }

    public static void hookOverworld() {
        World overworld = DimensionManager.getWorld(0);
        if (overworld == null || overworldHooked) return;
        overworldHooked = true;
        // Five callbacks queue a resend; the two empty ones never do.
        overworld.func_175723_af().func_177737_a(new IBorderListener() {

            @Override
            public void func_177694_a(WorldBorder border, double newSize) { queueResend(); }
            @Override
            public void func_177692_a(WorldBorder border, double oldSize, double newSize, long time)
                    { queueResend(); }
            @Override
            public void func_177696_b(WorldBorder border, double newAmount) {}
            @Override
            public void func_177693_a(WorldBorder border, double x, double z) { queueResend(); }
            @Override
            public void func_177695_c(WorldBorder border, double newSize) {}
            @Override
            public void func_177691_a(WorldBorder border, int newTime) { queueResend(); }
            @Override
            public void func_177690_b(WorldBorder border, int newDistance) { queueResend(); }
        });
    }

    public static void onServerStopped() {
        overworldHooked = false;
        resendQueuedAt = 0;
    }

    /**
     * Time of the pending resend in ms, or 0 when none is pending.
     */
    private static long resendQueuedAt;

    // Coalesces border changes: at most one queued resend per 2 seconds.
    private static void queueResend() {
        long now = System.currentTimeMillis();
        // Changes at 0 ms and 500 ms queue one task; a change at 2500 ms queues another, even if
        // the first has not run yet.
        if (resendQueuedAt != 0 && now - resendQueuedAt < 2000) return;
        resendQueuedAt = now;
        ServerTasks.later(1, new Runnable() {
            @Override public void run() {
                // Cleared before resending, so any change from here on queues a fresh resend.
                resendQueuedAt = 0;
                resendAll();
            }
        });
    }

    public static void apply(WorldServer world, SubworldDim d, boolean animate) {
        WorldBorder border = world.func_175723_af();
        // The stored border is doubled into a full width: border 50 gives size 100, which is 50
        // blocks each way from the spawn block's center.
        double target = (d.isInstance() && d.border > 0) ? d.border * 2.0 : NONE;

        BlockPos spawn = world.func_175694_M();
        double cx = spawn.func_177958_n() + 0.5;
        double cz = spawn.func_177952_p() + 0.5;
        if (target >= NONE) {
            cx = 0;
            cz = 0;
        }
        if (border.func_177731_f() != cx || border.func_177721_g() != cz) {
            border.func_177739_c(cx, cz);
        }

        border.func_177747_c(target >= NONE ? 5 : 2);
        border.func_177724_b(target >= NONE ? 5.0 : 1.0);
        border.func_177744_c(0.2);

        double current = border.func_177741_h();
        if (animate && target < NONE && current < NONE && current != target) {
            // Duration is 100 ms per block of size change, clamped to 1 to 10 seconds: 100 to 132
            // takes 3200 ms, and 100 to 300 hits the 10000 ms cap.
            long ms = (long) Math.min(10000.0, Math.max(1000.0, Math.abs(target - current) * 100.0));
            border.func_177738_a(current, target, ms);
        } else if (current != target || border.func_177751_j() != target) {
            border.func_177750_a(target);
        }

        // Every player in this world gets the full border state right away.
        for (EntityPlayer p : world.field_73010_i) {
            if (p instanceof EntityPlayerMP) send((EntityPlayerMP) p);
        }
    }

    public static void send(EntityPlayerMP player) {
        if (player.field_71135_a == null) return;
        player.field_71135_a.func_147359_a(new SPacketWorldBorder(
                player.func_71121_q().func_175723_af(), SPacketWorldBorder.Action.INITIALIZE));
    }

    public static void resendAll() {
        WorldBorders.resendAll();
    }

    /**
     * Returns -1 when the subworld is unknown, the dimension is not an instance or it has no
     * border. A non-positive amount falls back to sw.borderStep, and a positive borderMax caps the
     * result: border 100, step 25 and max 110 give 110, and a second call then returns 110 without
     * saving or applying.
     */
    public static int expand(SubworldDim d, int amount) {
        Subworld sw = SubworldRegistry.get(d.subworld);
        if (sw == null || !d.isInstance() || d.border <= 0) return -1;
        int step = amount > 0 ? amount : sw.borderStep;
        int next = d.border + step;
        if (sw.borderMax > 0) next = Math.min(next, sw.borderMax);
        if (next == d.border) return d.border;
        d.border = next;
        SubworldRegistry.markDirty();
        WorldServer w = DimensionManager.getWorld(d.dim);
        if (w != null) apply(w, d, true);
        return next;
    }

    /**
     * Returns a message only for a point strictly beyond an edge of a loaded, bordered instance.
     * Points on an edge, other dimensions and unloaded worlds all give null.
     */
    @Nullable
    public static String outsideReason(int dim, double x, double z) {
        SubworldDim d = SubworldRegistry.dim(dim);
        if (d == null || !d.isInstance() || d.border <= 0) return null;
        WorldServer w = DimensionManager.getWorld(dim);
        if (w == null) return null;
        WorldBorder border = w.func_175723_af();
        if (x < border.func_177726_b() || x > border.func_177728_d()
                || z < border.func_177736_c() || z > border.func_177733_e()) {
            return "&cЭта точка за барьером локального мира.";
        }
        return null;
    }

    /**
     * Admins and players outside bordered instances are left alone. A player up to 1.5 blocks past
     * an edge is tolerated; beyond that they are clamped to 1.5 blocks inside. With edges at -50
     * and 50, an x of 60 becomes 48.5 and an x of 20 stays 20.
     */
    public static void enforce(EntityPlayerMP player) {
        SubworldDim d = SubworldRegistry.dim(player.field_71093_bK);
        if (d == null || !d.isInstance() || d.border <= 0 || Perms.isAdmin(player)) return;

        WorldServer world = player.func_71121_q();
        WorldBorder border = world.func_175723_af();
        double margin = 1.5;
        if (player.field_70165_t >= border.func_177726_b() - margin
                && player.field_70165_t <= border.func_177728_d() + margin
                && player.field_70161_v >= border.func_177736_c() - margin
                && player.field_70161_v <= border.func_177733_e() + margin) {
            return;
        }

        double x = Math.max(border.func_177726_b() + 1.5,
                Math.min(border.func_177728_d() - 1.5, player.field_70165_t));
        double z = Math.max(border.func_177736_c() + 1.5,
                Math.min(border.func_177733_e() - 1.5, player.field_70161_v));

        // Passes the player's height as the preferred level only when it lies strictly between 1
        // and 250, and -1 otherwise.
        BlockPos near = WorldTeleport.findSafe(world, new BlockPos(x, player.field_70163_u, z),
                3, player.field_70163_u > 1 && player.field_70163_u < 250
                        ? (int) player.field_70163_u : -1);

        // A null result, or one failing the border's check on the block, falls back to
        // SubworldTeleport.safeSpawn.
        BlockPos feet = near != null && border.func_177746_a(near)
                ? near : SubworldTeleport.safeSpawn(world);

        // Moves the player to the block center with field_70177_z and field_70125_A unchanged,
        // then zeros field_70143_R.
        player.field_71135_a.func_147364_a(feet.func_177958_n() + 0.5, feet.func_177956_o(),
                feet.func_177952_p() + 0.5, player.field_70177_z, player.field_70125_A);
        player.field_70143_R = 0f;
        ChatUtil.actionBar(player, "&cЗа барьер локального мира нельзя.");
    }
}
