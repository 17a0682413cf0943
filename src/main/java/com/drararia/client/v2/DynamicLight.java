package com.drararia.client.v2;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Client-side dynamic light written into the world's BLOCK light channel around each
 * light source. Sources are the player, nearby entities (held items, burning, dropped
 * glowing items) and server-pushed LightingFx point lights. Sources are gathered on the
 * client tick, a diamond-shaped falloff is applied, and the originals are restored whenever
 * the source set changes or the feature is switched off.
 */
@SideOnly(Side.CLIENT)
public class DynamicLight {

    /** Up to this many concurrent sources (nearest-first). */
    private static final int MAX_SOURCES = 16;

    /** BlockPos -> the light it must return to when un-encoded (captured on first write). */
    private static final Map<BlockPos, Integer> ORIGINAL = new HashMap<BlockPos, Integer>();
    /** Key of the last applied source set, so we don't re-write the same area every tick. */
    private static String lastKey = "";
    /** World the originals were captured in — cleared on a world change. */
    private static World lastWorld;
    /**
     * Counts client ticks so the update runs only on even ticks; reset() leaves it untouched.
     */
    private static int tick;

    /** Drop recorded originals and the cached key — call on world/dimension change. */
    public static void reset() {
        ORIGINAL.clear();
        lastKey = "";
        lastWorld = null;
    }

    /** Light level for a held or dropped item stack (0 otherwise). */
    public static int lightOf(ItemStack st) {
        // A null or empty stack gives 0, so callers may pass either hand without checking it
        // first.
        if (st == null || st.func_190926_b()) return 0;
        Item it = st.func_77973_b();
        if (it instanceof net.minecraft.item.ItemBlock) {
            Block b = ((net.minecraft.item.ItemBlock) it).func_179223_d();
            // A block item takes the light value of its block's default state; any failure while
            // reading it counts as dark.
            try { return b.func_176223_P().func_185906_d(); } catch (Throwable t) { return 0; }
        }
        if (it == Items.field_151129_at) return 15;
        if (it == Items.field_151072_bj || it == Items.field_151156_bN) return 12;
        if (it == Items.field_151114_aO || it == Items.field_151065_br || it == Items.field_151064_bs) return 9;
        if (it == Items.field_185166_h || it == Items.field_179563_cD || it == Items.field_151059_bz) return 8;
        return 0;
    }

    private static int lightOf(Entity e) {
        int l = 0;
        if (e.func_70027_ad()) l = 14;                                    // burning
        if (e instanceof EntityLivingBase) {
            EntityLivingBase sl = (EntityLivingBase) e;
            l = Math.max(l, Math.max(lightOf(sl.func_184614_ca()), lightOf(sl.func_184592_cb())));
        } else if (e instanceof EntityItem) {                             // glowing dropped items
            // A dropped item glows one level below the same item held, so a level-1 item on the
            // ground gives 0 and is not added as a source.
            l = Math.max(l, lightOf(((EntityItem) e).func_92059_d()) - 1);
        }
        return l;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        World w = mc.field_71441_e;
        // a world change invalidates the recorded originals
        if (w != lastWorld) { ORIGINAL.clear(); lastKey = ""; lastWorld = w; }
        if (w == null || mc.field_71439_g == null) return;
        if ((++tick % 2) != 0) return;                                    // every second tick
        com.drararia.client.ClientSettings cs = com.drararia.client.ClientSettings.get();

        java.util.List<int[]> src = new java.util.ArrayList<int[]>();
        if (cs.dynamicLight) add(src, mc.field_71439_g, lightOf(mc.field_71439_g));
        if (cs.dynamicLight && cs.dynamicLightOthers) {
            for (Entity en : w.field_72996_f) {
                // Collects up to three times MAX_SOURCES candidates before the nearest-first trim,
                // so distant entities late in the list can still be skipped.
                if (en == mc.field_71439_g || src.size() >= MAX_SOURCES * 3) continue;
                // Squared distance, so this keeps entities within 48 blocks of the player.
                if (en.func_70068_e(mc.field_71439_g) > 48 * 48) continue;
                if (en instanceof EntityPlayer || en instanceof EntityItem
                        || en.func_70027_ad() || en instanceof EntityLivingBase) {
                    int l = lightOf(en);
                    if (l > 0) add(src, en, l);
                }
            }
        }
        // server-pushed LightingFx point lights that write block light join the sources here
        for (com.drararia.client.v2.LightingFx.Light L : com.drararia.client.v2.LightingFx.LIGHTS) {
            if (!L.blockLight) continue;                                  // particle-only lights don't write the world
            // Range is capped at 15 and scaled by a factor capped at 1.0, then clamped to 1..15;
            // for example range 10 with brightness 1 gives round(10 * 0.7) = 7.
            int level = (int) Math.max(1, Math.min(15, Math.round(Math.min(L.range, 15) * Math.min(1.0, 0.4 + L.brightness * 0.3))));
            src.add(new int[]{ (int) Math.floor(L.x), (int) Math.floor(L.y), (int) Math.floor(L.z), level });
        }
        // pick nearest MAX_SOURCES
        src.sort(new Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                // Distances are measured from the player's position at sort time and truncated to
                // int, so sources at nearly the same distance may tie.
                int da = dist(a, mc.field_71439_g), db = dist(b, mc.field_71439_g);
                return Integer.compare(da, db);
            }
        });
        while (src.size() > MAX_SOURCES) src.remove(src.size() - 1);

        StringBuilder key = new StringBuilder();
        // The key holds every source's block position and level in sorted order, so any move,
        // level change or reorder forces a rewrite.
        for (int[] s : src) key.append(s[0]).append(',').append(s[1]).append(',').append(s[2]).append(':').append(s[3]).append(';');
        key.append(cs.dynamicLightRadius); // include the radius so a change re-applies the map
        if (key.toString().equals(lastKey)) return; // unchanged -> no re-write (idempotent)
        lastKey = key.toString();
        // restore everything previously encoded
        for (Map.Entry<BlockPos, Integer> en : ORIGINAL.entrySet()) {
            // Originals are restored only in loaded areas; entries in unloaded areas are still
            // dropped by the clear below.
            if (w.func_175667_e(en.getKey())) w.func_175653_a(EnumSkyBlock.BLOCK, en.getKey(), en.getValue());
        }
        ORIGINAL.clear();
        // light level per block from all sources (brightest wins), record original once, then write
        Map<BlockPos, Integer> target = new HashMap<BlockPos, Integer>();
        final int maxR = Math.max(3, Math.min(10, cs.dynamicLightRadius)); // setting-driven extent, clamped to 3..10
        for (int[] s : src) {
            int level = s[3];
            // A source reaches no farther than level - 1 or the radius setting, so every lit block
            // gets at least 1.
            int r = Math.min(maxR, level - 1);
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                // Manhattan distance gives the diamond falloff; for example a level-10 source
                // lights a block 3 steps away to 7.
                int dist = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                int light = level - dist;
                if (dist > r || light <= 0) continue;
                BlockPos p = new BlockPos(s[0] + dx, s[1] + dy, s[2] + dz);
                Integer cur = target.get(p);
                if (cur == null || cur < light) target.put(p, light);
            }
        }
        for (Map.Entry<BlockPos, Integer> en : target.entrySet()) {
            BlockPos p = en.getKey();
            if (!w.func_175667_e(p) || w.func_180495_p(p).func_185914_p()) continue;
            int orig = w.func_175642_b(EnumSkyBlock.BLOCK, p);
            // Writes only where the new light is brighter. The recorded original is the value read
            // after this tick's restore, so restoring next time returns the block to that level.
            if (en.getValue() > orig) { ORIGINAL.put(p, orig); w.func_175653_a(EnumSkyBlock.BLOCK, p, en.getValue()); }
        }
    }

    private static void add(java.util.List<int[]> out, Entity e, int light) {
        if (light <= 0) return;
        // Places the light at 0.8 of the entity's eye height, taken from its feet.
        out.add(new int[]{ (int) Math.floor(e.field_70165_t), (int) Math.floor(e.field_70163_u + e.func_70047_e() * 0.8), (int) Math.floor(e.field_70161_v), light });
    }

    private static int dist(int[] s, Entity p) {
        double dx = s[0] - p.field_70165_t, dy = s[1] - p.field_70163_u, dz = s[2] - p.field_70161_v;
        // Returns the squared distance, truncated to int; it is only used for ordering.
        return (int) (dx * dx + dy * dy + dz * dz);
    }
}
