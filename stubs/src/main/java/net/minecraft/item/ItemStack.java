// Stand-in for Minecraft 1.12.2's ItemStack: only what the mod calls.
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.Constants;

public final class ItemStack {
    public static final ItemStack field_190927_a = new ItemStack((Item) null);

    private final Item item;
    private int count;
    private int meta;
    private NBTTagCompound tag;

    public ItemStack(Block block) {
        this(block, 1);
    }

    public ItemStack(Block block, int count) {
        this(block, count, 0);
    }

    public ItemStack(Block block, int count, int meta) {
        this(Item.func_150898_a(block), count, meta);
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, 0);
    }

    public ItemStack(Item item, int count, int meta) {
        this(item, count, meta, null);
    }

    public ItemStack(Item item, int count, int meta, @Nullable NBTTagCompound tag) {
        this.item = item;
        this.count = count;
        this.meta = Math.max(0, meta);
        this.tag = tag;
    }

    /** Reads {id:"mod:name", Count:byte, Damage:short, tag:{...}}; an unknown id gives an empty stack. */
    public ItemStack(NBTTagCompound nbt) {
        Item it = Item.func_111206_d(nbt.func_74779_i("id"));
        this.item = it;
        this.count = it == null ? 0 : nbt.func_74771_c("Count");
        this.meta = Math.max(0, nbt.func_74762_e("Damage"));
        if (nbt.func_150297_b("tag", Constants.NBT.TAG_COMPOUND)) {
            this.tag = nbt.func_74775_l("tag").func_74737_b();
        }
    }

    public boolean func_190926_b() {
        if (this == field_190927_a || item == null || item == Items.field_190931_a) return true;
        return count <= 0 || meta < -32768 || meta > 65535;
    }

    public Item func_77973_b() {
        return item == null || this == field_190927_a ? Items.field_190931_a : item;
    }

    public int func_190916_E() {
        return func_190926_b() ? 0 : count;
    }

    public void func_190920_e(int n) {
        count = n;
    }

    public void func_190917_f(int n) {
        func_190920_e(count + n);
    }

    public void func_190918_g(int n) {
        func_190917_f(-n);
    }

    public ItemStack func_77979_a(int n) {
        int take = Math.min(n, count);
        ItemStack out = func_77946_l();
        out.func_190920_e(take);
        func_190918_g(take);
        return out;
    }

    public ItemStack func_77946_l() {
        if (func_190926_b() && this == field_190927_a) return field_190927_a;
        ItemStack c = new ItemStack(item, count, meta);
        if (tag != null) c.tag = tag.func_74737_b();
        return c;
    }

    public int func_77952_i() {
        return meta;
    }

    public int func_77960_j() {
        return meta;
    }

    public void func_77964_b(int damage) {
        meta = Math.max(0, damage);
    }

    public int func_77958_k() {
        return func_77973_b().getMaxDamage(this);
    }

    public boolean func_77984_f() {
        // The game only asks for a positive max damage and no true "Unbreakable" tag; this stub
        // ignores that tag and goes by Item.func_77645_m, so the subtypes flag counts too.
        return !func_190926_b() && func_77973_b().func_77645_m();
    }

    public boolean func_77981_g() {
        return func_77973_b().func_77614_k();
    }

    public int func_77976_d() {
        return func_77973_b().getItemStackLimit(this);
    }

    public boolean func_77985_e() {
        return func_77976_d() > 1 && (!func_77984_f() || meta == 0);
    }

    // ---------------------------------------------------------------- NBT

    public boolean func_77942_o() {
        return !func_190926_b() && tag != null;
    }

    @Nullable
    public NBTTagCompound func_77978_p() {
        return tag;
    }

    public void func_77982_d(@Nullable NBTTagCompound t) {
        tag = t;
    }

    public void func_77983_a(String key, net.minecraft.nbt.NBTBase value) {
        if (tag == null) tag = new NBTTagCompound();
        tag.func_74782_a(key, value);
    }

    /** Returns the named sub-compound, creating it (and the stack tag) when absent. */
    public NBTTagCompound func_190925_c(String key) {
        if (tag == null) tag = new NBTTagCompound();
        if (!tag.func_150297_b(key, Constants.NBT.TAG_COMPOUND)) tag.func_74782_a(key, new NBTTagCompound());
        return tag.func_74775_l(key);
    }

    @Nullable
    public NBTTagCompound func_179543_a(String key) {
        return tag != null && tag.func_150297_b(key, Constants.NBT.TAG_COMPOUND) ? tag.func_74775_l(key) : null;
    }

    public NBTTagCompound func_77955_b(NBTTagCompound nbt) {
        ResourceLocation rl = func_77973_b().getRegistryName();
        nbt.func_74778_a("id", rl == null ? "minecraft:air" : rl.toString());
        nbt.func_74774_a("Count", (byte) count);
        nbt.func_74777_a("Damage", (short) meta);
        if (tag != null) nbt.func_74782_a("tag", tag.func_74737_b());
        return nbt;
    }

    public NBTTagCompound serializeNBT() {
        return func_77955_b(new NBTTagCompound());
    }

    // ---------------------------------------------------------------- names

    public String func_82833_r() {
        NBTTagCompound display = func_179543_a("display");
        // The game also reads a "LocName" string from the display tag and translates it; this stub
        // skips that step.
        if (display != null && display.func_150297_b("Name", Constants.NBT.TAG_STRING)) {
            return display.func_74779_i("Name");
        }
        return func_77973_b().func_77653_i(this);
    }

    public boolean func_82837_s() {
        NBTTagCompound display = func_179543_a("display");
        return display != null && display.func_150297_b("Name", Constants.NBT.TAG_STRING);
    }

    public ItemStack func_151001_c(String name) {
        func_190925_c("display").func_74778_a("Name", name);
        return this;
    }

    public void func_135074_t() {
        NBTTagCompound display = func_179543_a("display");
        // The game also removes the display compound once it is empty, and then an empty stack
        // tag, while this stub leaves both in place, so later tag comparisons can see a leftover
        // empty compound.
        if (display != null) display.func_82580_o("Name");
    }

    /** Tooltip lines: the display name, then the item's own information lines. */
    public List<String> func_82840_a(@Nullable EntityPlayer player, ITooltipFlag flag) {
        List<String> lines = new ArrayList<>();
        lines.add(func_82833_r());
        // The game's tooltip adds further lines, such as enchantments, lore and attribute
        // modifiers, and fires Forge's tooltip event; this stub gives only these two parts.
        func_77973_b().func_77624_a(this, player == null ? null : player.field_70170_p, lines, flag);
        return lines;
    }

    // ---------------------------------------------------------------- enchantments

    public void func_77966_a(Enchantment ench, int level) {
        if (tag == null) tag = new NBTTagCompound();
        if (!tag.func_150297_b("ench", Constants.NBT.TAG_LIST)) tag.func_74782_a("ench", new NBTTagList());
        NBTTagList list = tag.func_150295_c("ench", Constants.NBT.TAG_COMPOUND);
        NBTTagCompound e = new NBTTagCompound();
        e.func_74777_a("id", (short) Enchantment.func_185258_b(ench));
        e.func_74777_a("lvl", (short) level);
        list.func_74742_a(e);
    }

    public boolean func_77948_v() {
        return tag != null && tag.func_150297_b("ench", Constants.NBT.TAG_LIST)
                && tag.func_150295_c("ench", Constants.NBT.TAG_COMPOUND).func_74745_c() > 0;
    }

    // ---------------------------------------------------------------- capabilities

    public boolean hasCapability(Capability<?> capability, @Nullable net.minecraft.util.EnumFacing facing) {
        // Forge asks the item's capability provider here; in this stub every stack reports no
        // capability.
        return false;
    }

    @Nullable
    public <T> T getCapability(Capability<T> capability, @Nullable net.minecraft.util.EnumFacing facing) {
        return null;
    }

    // ---------------------------------------------------------------- comparisons

    /** Same item and metadata (both empty counts as equal). */
    public static boolean func_179545_c(ItemStack a, ItemStack b) {
        if (a == b) return true;
        // In the game, two different empty stacks are not equal here; only the same reference is.
        if (a.func_190926_b() || b.func_190926_b()) return a.func_190926_b() && b.func_190926_b();
        return a.func_77969_a(b);
    }

    /** Same tags (both empty counts as equal). */
    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        if (a.func_190926_b() && b.func_190926_b()) return true;
        if (a.func_190926_b() || b.func_190926_b()) return false;
        return Objects.equals(a.tag, b.tag);
    }

    /** Same item, metadata, count and tags. */
    public static boolean func_77989_b(ItemStack a, ItemStack b) {
        if (a.func_190926_b() && b.func_190926_b()) return true;
        if (a.func_190926_b() || b.func_190926_b()) return false;
        return a.count == b.count && a.func_77969_a(b) && Objects.equals(a.tag, b.tag);
    }

    public static boolean func_185132_d(ItemStack a, ItemStack b) {
        // The game likewise treats two distinct empty stacks as unequal here.
        if (a.func_190926_b() || b.func_190926_b()) return a.func_190926_b() && b.func_190926_b();
        return a.func_185136_b(b);
    }

    public boolean func_77969_a(ItemStack other) {
        return !other.func_190926_b() && item == other.item && meta == other.meta;
    }

    public boolean func_185136_b(ItemStack other) {
        if (!func_77984_f()) return func_77969_a(other);
        return !other.func_190926_b() && item == other.item;
    }

    @Override
    public String toString() {
        // The game prints the raw count and the unlocalized name; this stub prints 0 for empty
        // stacks and the registry name.
        return func_190916_E() + "x" + func_77973_b().getRegistryName() + "@" + meta;
    }
}
