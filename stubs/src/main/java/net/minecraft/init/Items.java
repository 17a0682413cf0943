// Stand-in for Minecraft 1.12.2's Items: only what the mod calls.
package net.minecraft.init;

import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemBucket;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/** Vanilla items the mod names; each is registered when this class initialises. */
public class Items {
    public static final Item field_190931_a = item("air", new ItemBlock(Blocks.field_150350_a), false);
    /**
     * Tools, weapons, armour and food are plain Item here rather than Minecraft's own item
     * classes, so they lack those classes' behaviour.
     */
    public static final Item field_151006_E = item("golden_axe", new Item(), false);
    public static final Item field_151007_F = item("string", new Item(), false);
    public static final Item field_151008_G = item("feather", new Item(), false);
    public static final Item field_151014_N = item("wheat_seeds", new Item(), false);
    public static final Item field_151015_O = item("wheat", new Item(), false);
    public static final Item field_151021_T = item("leather_boots", new Item(), false);
    public static final Item field_151032_g = item("arrow", new Item(), false);
    public static final Item field_151033_d = item("flint_and_steel", new Item(), false);
    public static final Item field_151035_b = item("iron_pickaxe", new Item(), false);
    public static final Item field_151040_l = item("iron_sword", new Item(), false);
    public static final Item field_151043_k = item("gold_ingot", new Item(), false);
    /**
     * Minecraft's coal has subtypes (coal and charcoal); here it has none.
     */
    public static final Item field_151044_h = item("coal", new Item(), false);
    public static final Item field_151045_i = item("diamond", new Item(), false);
    public static final Item field_151048_u = item("diamond_sword", new Item(), false);
    public static final Item field_151055_y = item("stick", new Item(), false);
    public static final Item field_151056_x = item("diamond_axe", new Item(), false);
    public static final Item field_151057_cb = item("name_tag", new Item(), false);
    public static final Item field_151058_ca = item("lead", new Item(), false);
    public static final Item field_151059_bz = item("fire_charge", new Item(), false);
    public static final Item field_151061_bv = item("ender_eye", new Item(), false);
    public static final Item field_151062_by = item("experience_bottle", new Item(), false);
    public static final Item field_151064_bs = item("magma_cream", new Item(), false);
    public static final Item field_151065_br = item("blaze_powder", new Item(), false);
    public static final Item field_151068_bn = item("potion", new Item(), false);
    public static final Item field_151072_bj = item("blaze_rod", new Item(), false);
    public static final Item field_151074_bl = item("gold_nugget", new Item(), false);
    public static final Item field_151078_bh = item("rotten_flesh", new Item(), false);
    public static final Item field_151079_bi = item("ender_pearl", new Item(), false);
    public static final Item field_151098_aY = item("filled_map", new Item(), false);
    public static final Item field_151099_bA = item("writable_book", new Item(), false);
    public static final Item field_151100_aR = item("dye", new Item(), true);
    public static final Item field_151103_aS = item("bone", new Item(), false);
    public static final Item field_151107_aW = item("repeater", new Item(), false);
    public static final Item field_151108_aI = item("chest_minecart", new Item(), false);
    public static final Item field_151111_aL = item("compass", new Item(), false);
    public static final Item field_151113_aN = item("clock", new Item(), false);
    public static final Item field_151114_aO = item("glowstone_dust", new Item(), false);
    public static final Item field_151117_aB = item("milk_bucket", new Item(), false);
    public static final Item field_151121_aF = item("paper", new Item(), false);
    public static final Item field_151122_aG = item("book", new Item(), false);
    public static final Item field_151126_ay = item("snowball", new Item(), false);
    /**
     * Minecraft's lava and water buckets hold the flowing lava and water blocks; these hold null.
     */
    public static final Item field_151129_at = item("lava_bucket", new ItemBucket(null), false);
    public static final Item field_151131_as = item("water_bucket", new ItemBucket(null), false);
    public static final Item field_151132_bS = item("comparator", new Item(), false);
    public static final Item field_151134_bR = item("knowledge_book", new Item(), false);
    public static final Item field_151137_ax = item("redstone", new Item(), false);
    public static final Item field_151144_bL = item("skull", new Item(), true);
    public static final Item field_151148_bJ = item("map", new Item(), false);
    public static final Item field_151155_ap = item("sign", new Item(), false);
    public static final Item field_151156_bN = item("nether_star", new Item(), false);
    public static final Item field_151159_an = item("painting", new Item(), false);
    public static final Item field_151160_bD = item("item_frame", new Item(), false);
    public static final Item field_151166_bC = item("emerald", new Item(), false);
    public static final Item field_179563_cD = item("prismarine_crystals", new Item(), false);
    public static final Item field_179564_cE = item("banner", new Item(), true);
    public static final Item field_179565_cj = item("armor_stand", new Item(), false);
    /**
     * Minecraft's wooden_door item is a separate ItemDoor; here it is the ItemBlock the Blocks
     * stub registered for the door block.
     */
    public static final Item field_179570_aq = Item.func_150898_a(Blocks.field_180413_ao); // the door block's item
    public static final Item field_185159_cQ = item("shield", new Item(), false);
    public static final Item field_185166_h = item("spectral_arrow", new Item(), false);

    static {
        // Vanilla items the mod does not name, for the stand-in's recipes (standin.VanillaRecipes).
        item("iron_ingot", new Item(), false);
        item("wooden_pickaxe", new Item(), false);
        item("stone_pickaxe", new Item(), false);
        // Vanilla items the mod names only in its strings ("minecraft:apple", …).
        for (String name : new String[]{"apple", "bread", "carrot", "chorus_fruit", "cooked_beef", "dragon_breath", "elytra",
                "enchanted_book", "firework_charge", "fireworks", "fish", "ghast_tear", "glass_bottle", "golden_apple",
                "golden_boots", "gunpowder", "iron_axe", "iron_boots", "iron_chestplate", "iron_helmet", "iron_leggings",
                "leather", "lingering_potion", "porkchop", "potato", "prismarine_shard", "quartz", "rabbit_foot",
                "saddle", "shulker_shell", "slime_ball", "spawn_egg", "splash_potion", "tipped_arrow", "totem_of_undying",
                "written_book"})
            item(name, new Item(), false);
        // ... and the empty bucket for the launcher's `bucket` line (standin.WorldActions).
        item("bucket", new ItemBucket(Blocks.field_150350_a), false);
    }

    private static Item item(String name, Item item, boolean subtypes) {
        item.setRegistryName("minecraft", name);
        // The translation key here is the registry name; Minecraft's often differ, such as
        // hatchetGold for golden_axe.
        item.func_77655_b(name);
        item.func_77627_a(subtypes);
        ForgeRegistries.ITEMS.register(item);
        return item;
    }
}
