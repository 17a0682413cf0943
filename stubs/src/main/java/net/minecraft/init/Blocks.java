// Stand-in for Minecraft 1.12.2's Blocks: only what the mod calls.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.BlockButton;
import net.minecraft.block.BlockColored;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockLeaves;
import net.minecraft.block.BlockLever;
import net.minecraft.block.BlockStainedGlassPane;
import net.minecraft.block.material.Material;
import net.minecraft.item.ItemBlock;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/** Vanilla blocks the mod names; each is registered with its item when this class initialises. */
public class Blocks {
    /**
     * Most blocks here are plain Block with one shared rock material, whatever their kind; in
     * Minecraft water and lava are liquids, and glass, planks and the rest have their own
     * materials and classes.
     */
    public static final Block field_150322_A = block("sandstone", new Block(Material.field_151576_e));
    public static final Block field_150323_B = block("noteblock", new Block(Material.field_151576_e));
    public static final Block field_150325_L = block("wool", new BlockColored(Material.field_151576_e));
    public static final Block field_150327_N = block("yellow_flower", new Block(Material.field_151576_e));
    public static final Block field_150328_O = block("red_flower", new Block(Material.field_151576_e));
    public static final Block field_150335_W = block("tnt", new Block(Material.field_151576_e));
    public static final Block field_150336_V = block("brick_block", new Block(Material.field_151576_e));
    public static final Block field_150339_S = block("iron_block", new Block(Material.field_151576_e));
    public static final Block field_150340_R = block("gold_block", new Block(Material.field_151576_e));
    public static final Block field_150343_Z = block("obsidian", new Block(Material.field_151576_e));
    public static final Block field_150344_f = block("planks", new Block(Material.field_151576_e));
    public static final Block field_150345_g = block("sapling", new Block(Material.field_151576_e));
    public static final Block field_150347_e = block("cobblestone", new Block(Material.field_151576_e));
    public static final Block field_150348_b = block("stone", new Block(Material.field_151576_e));
    public static final Block field_150349_c = block("grass", new Block(Material.field_151576_e));
    public static final Block field_150350_a = block("air", new Block(Material.field_151579_a));
    public static final Block field_150353_l = block("lava", new Block(Material.field_151576_e));
    public static final Block field_150355_j = block("water", new Block(Material.field_151576_e));
    public static final Block field_150359_w = block("glass", new Block(Material.field_151576_e));
    public static final Block field_150362_t = block("leaves", new BlockLeaves());
    public static final Block field_150363_s = block("log2", new Block(Material.field_151576_e));
    public static final Block field_150364_r = block("log", new Block(Material.field_151576_e));
    public static final Block field_150371_ca = block("quartz_block", new Block(Material.field_151576_e));
    public static final Block field_150377_bs = block("end_stone", new Block(Material.field_151576_e));
    public static final Block field_150378_br = block("end_portal_frame", new Block(Material.field_151576_e));
    public static final Block field_150379_bu = block("redstone_lamp", new Block(Material.field_151576_e));
    public static final Block field_150397_co = block("stained_glass_pane", new BlockStainedGlassPane());
    public static final Block field_150398_cm = block("double_plant", new Block(Material.field_151576_e));
    public static final Block field_150399_cn = block("stained_glass", new BlockColored(Material.field_151576_e));
    public static final Block field_150402_ci = block("coal_block", new Block(Material.field_151576_e));
    public static final Block field_150406_ce = block("stained_hardened_clay", new BlockColored(Material.field_151576_e));
    public static final Block field_150410_aZ = block("glass_pane", new Block(Material.field_151576_e));
    public static final Block field_150411_aY = block("iron_bars", new Block(Material.field_151576_e));
    public static final Block field_150414_aQ = block("cake", new Block(Material.field_151576_e));
    public static final Block field_150417_aV = block("stonebrick", new Block(Material.field_151576_e));
    public static final Block field_150424_aL = block("netherrack", new Block(Material.field_151576_e));
    public static final Block field_150426_aN = block("glowstone", new Block(Material.field_151576_e));
    public static final Block field_150429_aA = block("redstone_torch", new Block(Material.field_151576_e));
    public static final Block field_150430_aB = block("stone_button", new BlockButton(false));
    public static final Block field_150438_bZ = block("hopper", new Block(Material.field_151576_e));
    public static final Block field_150442_at = block("lever", new BlockLever());
    public static final Block field_150451_bX = block("redstone_block", new Block(Material.field_151576_e));
    public static final Block field_150456_au = block("stone_pressure_plate", new Block(Material.field_151576_e));
    public static final Block field_150461_bJ = block("beacon", new Block(Material.field_151576_e));
    public static final Block field_150462_ai = block("crafting_table", new Block(Material.field_151576_e) {
        // Minecraft returns true at once in a client world and, on the server, opens the window
        // and counts the use in the player's stats; this override checks no side and adds no stat.
        @Override
        public boolean func_180639_a(net.minecraft.world.World world, net.minecraft.util.math.BlockPos pos,
                net.minecraft.block.state.IBlockState state, net.minecraft.entity.player.EntityPlayer player,
                net.minecraft.util.EnumHand hand, net.minecraft.util.EnumFacing facing, float hitX, float hitY, float hitZ) {
            standin.WorldActions.workbench(player, world, pos); // its 3x3 crafting window opens
            return true;
        }
    });
    public static final Block field_150475_bE = block("emerald_block", new Block(Material.field_151576_e));
    public static final Block field_150477_bB = block("ender_chest", new Block(Material.field_151576_e));
    public static final Block field_150478_aa = block("torch", new Block(Material.field_151576_e));
    public static final Block field_150483_bI = block("command_block", new Block(Material.field_151576_e));
    public static final Block field_150486_ae = block("chest", new Block(Material.field_151576_e));
    public static final Block field_180397_cI = block("prismarine", new Block(Material.field_151576_e));
    public static final Block field_180398_cJ = block("sea_lantern", new Block(Material.field_151576_e));
    public static final Block field_180399_cE = block("slime", new Block(Material.field_151576_e));
    public static final Block field_180401_cv = block("barrier", new Block(Material.field_151576_e));
    public static final Block field_180413_ao = block("wooden_door", new BlockDoor(Material.field_151575_d));
    public static final Block field_185774_da = block("grass_path", new Block(Material.field_151576_e));
    public static final Block field_185779_df = block("structure_block", new Block(Material.field_151576_e));
    public static final Block field_189877_df = block("magma", new Block(Material.field_151576_e));
    public static final Block field_189881_dj = block("structure_void", new Block(Material.field_151576_e));
    public static final Block field_192443_dR = block("concrete", new BlockColored(Material.field_151576_e));

    static {
        // Vanilla blocks the mod does not name, for the stand-in's recipes (standin.VanillaRecipes).
        block("iron_ore", new Block(Material.field_151576_e));
        block("furnace", new Block(Material.field_151576_e));
        // Vanilla blocks the mod names only in its strings ("minecraft:dirt", …), with their items.
        for (String name : new String[]{"bedrock", "bookshelf", "cauldron", "chorus_flower", "diamond_block", "dirt", "dragon_egg",
                "end_rod", "hay_block", "iron_door", "nether_wart", "observer", "pumpkin", "repeating_command_block",
                "sand", "snow", "soul_sand", "sponge", "tallgrass"})
            block(name, new Block(Material.field_151576_e));
        // ... and for the launcher's `trample` line (standin.WorldActions).
        block("farmland", new Block(Material.field_151576_e));
    }

    private static Block block(String name, Block block) {
        block.setRegistryName("minecraft", name);
        block.func_149663_c(name);
        ForgeRegistries.BLOCKS.register(block);
        if (!"air".equals(name)) {
            // Every block but air gets an item here, water and lava included, which in Minecraft
            // have no block item.
            ItemBlock item = new ItemBlock(block);
            item.setRegistryName("minecraft", name);
            // Each block item gets subtypes here; Minecraft's plain ItemBlock has none.
            item.func_77627_a(true);
            ForgeRegistries.ITEMS.register(item);
        }
        return block;
    }
}
