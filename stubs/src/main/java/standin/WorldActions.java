// Stand-in's world actions: the host's part when a player tosses, picks up, uses a bucket, tramples or crafts, a blast goes off or mobs are picked.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ContainerWorkbench;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBucket;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/** The launcher lines toss, pickup, bucket, explode, trample, spawns and interact, and the crafting grids' results. */
public final class WorldActions {

    private WorldActions() {
    }

    /** {@code NAME toss}: the held stack is dropped; unless ItemTossEvent is cancelled it lies at the player's feet. */
    static void toss(EntityPlayerMP p) {
        ItemStack held = p.func_184614_ca();
        if (held.func_190926_b()) throw new IllegalArgumentException(p.func_70005_c_() + " holds nothing");
        p.field_71071_by.field_70462_a.set(p.field_71071_by.field_70461_c, ItemStack.field_190927_a);
        EntityItem item = new EntityItem(p.field_70170_p, p.field_70165_t, p.field_70163_u, p.field_70161_v, held);
        item.func_145799_b(p.func_70005_c_());
        if (!MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, p))) p.field_70170_p.func_72838_d(item);
    }

    /** {@code NAME pickup x y z}: the item entity nearest that block (within 3 blocks) goes into the inventory. */
    static void pickup(EntityPlayerMP p, BlockPos pos) {
        EntityItem item = (EntityItem) Launcher.nearest(p, pos, e -> e instanceof EntityItem, "item");
        if (MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(p, item))) return;
        if (p.field_71071_by.func_70441_a(item.func_92059_d())) p.field_70170_p.func_72900_e(item);
    }

    /**
     * {@code NAME bucket x y z}: the held bucket used on the block: an empty one takes water or lava from
     * it, a full one pours onto its top; unless FillBucketEvent is cancelled.
     */
    static void bucket(EntityPlayerMP p, BlockPos pos) {
        ItemStack held = p.func_184614_ca();
        if (!(held.func_77973_b() instanceof ItemBucket)) throw new IllegalArgumentException(p.func_70005_c_() + " holds no bucket");
        World world = p.field_70170_p;
        RayTraceResult target = new RayTraceResult(new Vec3d(pos.func_177958_n() + 0.5, pos.func_177956_o() + 1.0,
                pos.func_177952_p() + 0.5), EnumFacing.UP, pos);
        if (MinecraftForge.EVENT_BUS.post(new FillBucketEvent(p, held, world, target))) return;
        Item item = held.func_77973_b();
        Block fluid = item == Items.field_151131_as ? Blocks.field_150355_j : item == Items.field_151129_at ? Blocks.field_150353_l : null;
        Item filled;
        if (fluid == null) {
            Block there = world.func_180495_p(pos).func_177230_c();
            filled = there == Blocks.field_150355_j ? Items.field_151131_as : there == Blocks.field_150353_l ? Items.field_151129_at : null;
            if (filled == null) return;
            world.func_175698_g(pos);
        } else {
            BlockPos at = pos.func_177984_a();
            if (!world.func_175623_d(at)) return;
            world.func_175656_a(at, fluid.func_176223_P());
            filled = Item.func_111206_d("minecraft:bucket");
        }
        p.field_71071_by.field_70462_a.set(p.field_71071_by.field_70461_c, new ItemStack(filled));
    }

    /** {@code explode x y z POWER}: ExplosionEvent.Detonate with the blocks within POWER; those still listed break. */
    static void explode(World world, BlockPos center, float power) {
        List<BlockPos> blocks = new ArrayList<>();
        int r = (int) Math.ceil(power);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos at = center.func_177982_a(dx, dy, dz);
                    // Every non-air block in the sphere is listed whatever its blast resistance,
                    // unlike Minecraft, whose explosions trace rays that resistant blocks can
                    // stop.
                    if (dx * dx + dy * dy + dz * dz <= power * power && !world.func_175623_d(at)) blocks.add(at);
                }
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(world, new Explosion(), blocks, new ArrayList<>()));
        for (BlockPos at : blocks) world.func_175698_g(at);
    }

    /** {@code NAME trample x y z}: the player lands on farmland; unless FarmlandTrampleEvent is cancelled it turns to dirt. */
    static void trample(EntityPlayerMP p, BlockPos pos) {
        IBlockState state = p.field_70170_p.func_180495_p(pos);
        if (state.func_177230_c() != Launcher.block("farmland")) throw new IllegalArgumentException("no farmland at " + pos);
        if (!MinecraftForge.EVENT_BUS.post(new BlockEvent.FarmlandTrampleEvent(p.field_70170_p, pos, state, 1.5F, p)))
            p.field_70170_p.func_175656_a(pos, Launcher.block("dirt").func_176223_P());
    }

    /** {@code spawns x y z}: WorldEvent.PotentialSpawns for monsters and creatures; prints each list as it is left. */
    static void spawns(World world, BlockPos pos) {
        String[][] lists = {{"zombie", "skeleton", "creeper", "spider"}, {"pig", "cow", "sheep", "chicken"}};
        EnumCreatureType[] types = {EnumCreatureType.MONSTER, EnumCreatureType.CREATURE};
        for (int i = 0; i < types.length; i++) {
            boolean none = MinecraftForge.EVENT_BUS.post(new WorldEvent.PotentialSpawns(world, types[i], pos));
            // Only cancelling changes what is printed; edits handlers make to the event's list are
            // ignored, unlike Forge, which spawns from that list.
            Out.line("server", "spawns " + types[i].name().toLowerCase() + ": " + (none ? "none" : String.join(", ", lists[i])));
        }
    }

    /** {@code NAME interact}: Forge posts EntityInteractSpecific (at the hit point), then EntityInteract. */
    static void interact(EntityPlayerMP p, Entity target) {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(p, EnumHand.MAIN_HAND, target,
                new Vec3d(0, target.field_70131_O / 2, 0)));
        // This is posted even when EntityInteractSpecific was cancelled, unlike Forge, which then
        // skips EntityInteract.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, EnumHand.MAIN_HAND, target));
    }

    /** Right-click on a crafting table: its 3x3 window opens. */
    public static void workbench(EntityPlayer player, World world, BlockPos pos) {
        if (world.field_72995_K || !(player instanceof EntityPlayerMP)) return;
        player.func_71053_j();
        player.field_71070_bA = new ContainerWorkbench(player.field_71071_by, world, pos);
        Out.stream.println("[" + player.func_70005_c_() + "] <- OpenWindow {type=minecraft:crafting_table, x="
                + pos.func_177958_n() + ", y=" + pos.func_177956_o() + ", z=" + pos.func_177952_p() + "}");
        Out.stream.flush();
        player.field_71070_bA.func_75132_a(player);
    }

    /** The result the registered recipes give for the grid (each filled cell one ingredient, in any place). */
    public static ItemStack craftResult(InventoryCrafting grid) {
        List<ItemStack> cells = new ArrayList<>();
        for (int i = 0; i < grid.func_70302_i_(); i++) if (!grid.func_70301_a(i).func_190926_b()) cells.add(grid.func_70301_a(i));
        if (cells.isEmpty()) return ItemStack.field_190927_a;
        for (IRecipe r : ForgeRegistries.RECIPES.getValuesCollection()) {
            List<Ingredient> ings = r.func_192400_c();
            if (ings.size() == cells.size() && fits(cells, ings, 0, new boolean[cells.size()])) return r.func_77571_b().func_77946_l();
        }
        return ItemStack.field_190927_a;
    }

    /** Whether ingredients from index i on each take a different one of the cells not used yet. */
    private static boolean fits(List<ItemStack> cells, List<Ingredient> ings, int i, boolean[] used) {
        if (i == ings.size()) return true;
        for (int c = 0; c < cells.size(); c++) {
            if (used[c] || !ings.get(i).apply(cells.get(c))) continue;
            used[c] = true;
            if (fits(cells, ings, i + 1, used)) return true;
            used[c] = false;
        }
        return false;
    }
}
