// Stand-in for Minecraft 1.12.2's Item: only what the mod calls.
package net.minecraft.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistryEntry;

public class Item extends IForgeRegistryEntry.Impl<Item> {
    /** Block to its item, filled by every ItemBlock as it is built. */
    static final Map<Block, Item> BLOCK_TO_ITEM = new IdentityHashMap<>();

    private final Map<ResourceLocation, IItemPropertyGetter> properties = new HashMap<>();
    protected int field_77777_bU = 64;
    private int maxDamage;
    protected boolean field_77787_bX;
    protected boolean field_77789_bW;
    private String unlocalizedName;
    private CreativeTabs tab;

    public Item() {
    }

    // ---------------------------------------------------------------- lookups

    /** The item for a block, or air when the block has none. */
    public static Item func_150898_a(Block block) {
        Item it = block == null ? null : BLOCK_TO_ITEM.get(block);
        return it == null ? Items.field_190931_a : it;
    }

    /** By registry name ("stone" means "minecraft:stone") or by numeric id; null when unknown. */
    @Nullable
    public static Item func_111206_d(String id) {
        if (id == null || id.isEmpty()) return null;
        ensureVanilla();
        Item it = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (it != null) return it;
        try {
            return func_150899_d(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Numeric ids follow registration order. */
    @Nullable
    public static Item func_150899_d(int id) {
        ensureVanilla();
        // Here an id is the item's position in the registry's value list, where the game reads ids
        // from the registry's own id map.
        List<Item> all = new ArrayList<>(ForgeRegistries.ITEMS.getValuesCollection());
        return id >= 0 && id < all.size() ? all.get(id) : null;
    }

    public static int func_150891_b(Item item) {
        ensureVanilla();
        int i = 0;
        for (Item it : ForgeRegistries.ITEMS.getValuesCollection()) {
            if (it == item) return i;
            i++;
        }
        return 0;
    }

    /** Makes sure the vanilla items and blocks are built and registered. */
    static void ensureVanilla() {
        // This guard is the stub's own: the lookups throw IllegalStateException until the vanilla
        // items are set, which the game never does.
        if (Items.field_190931_a == null) throw new IllegalStateException("vanilla items not ready");
    }

    // ---------------------------------------------------------------- settings

    public Item func_77655_b(String name) {
        unlocalizedName = name;
        return this;
    }

    public String func_77658_a() {
        // With no name set, this stub falls back to the registry path, where the game gives
        // "item.null".
        return "item." + (unlocalizedName != null ? unlocalizedName : pathName());
    }

    public String func_77667_c(ItemStack stack) {
        return func_77658_a();
    }

    String pathName() {
        ResourceLocation rl = getRegistryName();
        return rl == null ? "unnamed" : rl.func_110623_a();
    }

    public Item func_77625_d(int max) {
        field_77777_bU = max;
        return this;
    }

    public int func_77639_j() {
        return field_77777_bU;
    }

    public int getItemStackLimit(ItemStack stack) {
        return func_77639_j();
    }

    public Item func_77656_e(int max) {
        maxDamage = max;
        if (max > 0) func_77627_a(false);
        return this;
    }

    public int func_77612_l() {
        return maxDamage;
    }

    public int getMaxDamage(ItemStack stack) {
        return maxDamage;
    }

    public boolean func_77645_m() {
        // The game also counts an item with subtypes as damageable when its stack limit is 1; here
        // subtypes always rule it out.
        return maxDamage > 0 && !field_77787_bX;
    }

    public Item func_77627_a(boolean subtypes) {
        field_77787_bX = subtypes;
        return this;
    }

    public boolean func_77614_k() {
        return field_77787_bX;
    }

    public Item func_77664_n() {
        field_77789_bW = true;
        return this;
    }

    public Item func_77637_a(CreativeTabs tab) {
        this.tab = tab;
        return this;
    }

    @Nullable
    public CreativeTabs func_77640_w() {
        return tab;
    }

    protected boolean func_194125_a(CreativeTabs target) {
        CreativeTabs own = func_77640_w();
        return own != null && (target == CreativeTabs.field_78027_g || target == own);
    }

    public final void func_185043_a(ResourceLocation key, IItemPropertyGetter getter) {
        properties.put(key, getter);
    }

    @Nullable
    public IItemPropertyGetter func_185045_a(ResourceLocation key) {
        return properties.get(key);
    }

    // ---------------------------------------------------------------- overridable behaviour

    public int func_77647_b(int damage) {
        return 0;
    }

    public String func_77653_i(ItemStack stack) {
        // The game translates this key and trims the result; this stub returns the untranslated
        // key.
        return func_77667_c(stack) + ".name";
    }

    public boolean func_77636_d(ItemStack stack) {
        return stack.func_77948_v();
    }

    public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tooltip, ITooltipFlag flag) {
    }

    public void func_150895_a(CreativeTabs tab, NonNullList<ItemStack> items) {
        if (func_194125_a(tab)) items.add(new ItemStack(this));
    }

    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        return new ActionResult<>(EnumActionResult.PASS, player.func_184586_b(hand));
    }

    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos, EnumHand hand,
            EnumFacing facing, float hitX, float hitY, float hitZ) {
        return EnumActionResult.PASS;
    }

    public EnumActionResult onItemUseFirst(EntityPlayer player, World world, BlockPos pos, EnumFacing side,
            float hitX, float hitY, float hitZ, EnumHand hand) {
        return EnumActionResult.PASS;
    }

    public boolean onBlockStartBreak(ItemStack itemstack, BlockPos pos, EntityPlayer player) {
        return false;
    }

    public boolean canDestroyBlockInCreative(World world, BlockPos pos, ItemStack stack, EntityPlayer player) {
        return true;
    }

    public boolean onLeftClickEntity(ItemStack stack, EntityPlayer player, Entity entity) {
        return false;
    }

    public boolean func_111207_a(ItemStack stack, EntityPlayer player, EntityLivingBase target, EnumHand hand) {
        return false;
    }

    @Nullable
    public EntityEquipmentSlot getEquipmentSlot(ItemStack stack) {
        return null;
    }

    public boolean isValidArmor(ItemStack stack, EntityEquipmentSlot armorType, Entity entity) {
        // Forge's default accepts a stack whose slot, as EntityLiving reads it, equals armorType;
        // here the answer is always false.
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(getRegistryName());
    }
}
