// Stand-in for Minecraft 1.12.2's EntityPlayer: only what the mod calls.
package net.minecraft.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.stats.StatBase;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase {
    /** Key in getEntityData() of the data kept through death. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    /** Inventory. */
    public InventoryPlayer field_71071_by = new InventoryPlayer(this);
    /** The player's own inventory container. */
    public Container field_71069_bz;
    /** The container open now (the own one when nothing else is open). */
    public Container field_71070_bA;
    /** Abilities. */
    public PlayerCapabilities field_71075_bZ = new PlayerCapabilities();
    /** Experience level, total experience, and progress in the level (0..1). */
    public int field_71068_ca;
    public int field_71067_cb;
    public float field_71106_cc;

    private final GameProfile gameProfile;
    private FoodStats foodStats = new FoodStats();
    private InventoryEnderChest enderChest = new InventoryEnderChest();
    private final CooldownTracker cooldowns = new CooldownTracker();
    private int score;

    public EntityPlayer(World world, GameProfile profile) {
        super(world);
        UUID id = profile.getId() != null ? profile.getId() : func_146094_a(profile);
        // A new profile is built from id and name, so the given profile's properties are dropped,
        // while Minecraft keeps it.
        this.gameProfile = new GameProfile(id, profile.getName());
        this.entityUniqueID = id;
        this.field_71069_bz = new ContainerPlayer(field_71071_by, world != null && world.field_72995_K, this);
        this.field_71070_bA = field_71069_bz;
        this.field_70131_O = 1.8F;
    }

    /** Offline UUID of a profile: from "OfflinePlayer:" + name. */
    public static UUID func_146094_a(GameProfile profile) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(StandardCharsets.UTF_8));
    }

    public GameProfile func_146103_bH() {
        return gameProfile;
    }

    @Override
    public String func_70005_c_() {
        return gameProfile.getName();
    }

    @Override
    public float func_70047_e() {
        // Fixed at 1.62, while Minecraft lowers it while sneaking or sleeping.
        return 1.62F;
    }

    public boolean func_184812_l_() {
        return field_71075_bZ.field_75098_d;
    }

    /** Spectator mode; only a server player knows its mode. */
    public boolean func_175149_v() {
        return false;
    }

    // ---- items

    @Override
    public ItemStack func_184582_a(EntityEquipmentSlot slot) {
        int i = slotIndex(slot);
        if (i == 0) return field_71071_by.func_70448_g();
        if (i == 1) return field_71071_by.field_184439_c.get(0);
        return field_71071_by.field_70460_b.get(i - 2);
    }

    @Override
    public void func_184201_a(EntityEquipmentSlot slot, ItemStack stack) {
        int i = slotIndex(slot);
        ItemStack s = stack == null ? ItemStack.field_190927_a : stack;
        if (i == 0) field_71071_by.field_70462_a.set(field_71071_by.field_70461_c, s);
        else if (i == 1) field_71071_by.field_184439_c.set(0, s);
        else field_71071_by.field_70460_b.set(i - 2, s);
    }

    @Override
    public ItemStack func_184614_ca() {
        return field_71071_by.func_70448_g();
    }

    @Override
    public ItemStack func_184592_cb() {
        return field_71071_by.field_184439_c.get(0);
    }

    /** Drops a stack in front of the player. */
    public EntityItem func_71019_a(ItemStack stack, boolean traceItem) {
        return func_146097_a(stack, false, traceItem);
    }

    /** Drops a stack at the player (around the feet when dropAround); traceItem records the thrower. */
    public EntityItem func_146097_a(ItemStack stack, boolean dropAround, boolean traceItem) {
        // The item gets no throw speed and no 40-tick pickup delay, unlike Minecraft.
        if (stack == null || stack.func_190926_b()) return null;
        EntityItem item = new EntityItem(field_70170_p, field_70165_t, field_70163_u + func_70047_e() - 0.3, field_70161_v, stack);
        if (traceItem) item.func_145799_b(func_70005_c_());
        if (captureDrops) capturedDrops.add(item);
        else if (field_70170_p != null) field_70170_p.func_72838_d(item);
        return item;
    }

    public InventoryEnderChest func_71005_bN() {
        return enderChest;
    }

    public CooldownTracker func_184811_cZ() {
        return cooldowns;
    }

    // ---- food, experience, score

    public FoodStats func_71024_bL() {
        return foodStats;
    }

    public void func_71020_j(float exhaustion) {
        if (!field_71075_bZ.field_75102_a) foodStats.func_75113_a(exhaustion);
    }

    /** Adds experience points, levelling up as the bar fills. */
    public void func_71023_q(int amount) {
        score += amount;
        field_71067_cb = amount > Integer.MAX_VALUE - field_71067_cb ? Integer.MAX_VALUE : field_71067_cb + amount;
        field_71106_cc += (float) amount / xpBarCap();
        while (field_71106_cc >= 1.0F) {
            field_71106_cc = (field_71106_cc - 1.0F) * xpBarCap();
            field_71068_ca++;
            field_71106_cc /= xpBarCap();
        }
    }

    /** Points needed for the next level. */
    private int xpBarCap() {
        int l = field_71068_ca;
        return l >= 30 ? 112 + (l - 30) * 9 : l >= 15 ? 37 + (l - 15) * 5 : 7 + l * 2;
    }

    public int func_71037_bA() {
        return score;
    }

    public void func_85040_s(int value) {
        score = value;
    }

    /** A chat line, or the action bar text when actionBar. */
    public void func_146105_b(ITextComponent message, boolean actionBar) {
        func_145747_a(message);
    }

    /** Forge: opens a mod's GUI; only a server player has one to open. */
    public void openGui(Object mod, int modGuiId, World world, int x, int y, int z) {
    }

    /** Statistics are not kept. */
    public void func_71029_a(StatBase stat) {
    }

    /** Sends the abilities to the client; nothing to send here. */
    public void func_71016_p() {
    }

    /** Closes the open container. */
    public void func_71053_j() {
        // Also calls onContainerClosed, while Minecraft's EntityPlayer only resets the open
        // container and its server player does the rest.
        if (field_71070_bA != null && field_71070_bA != field_71069_bz) field_71070_bA.func_75134_a(this);
        field_71070_bA = field_71069_bz;
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        cooldowns.func_185144_a();
        // Blocks inside the player's box (0.6 wide, 1.8 high) are told the player touches them.
        if (field_70170_p != null && !field_70170_p.field_72995_K) {
            // Minecraft does this during movement for every entity, with the box shrunk by 0.001;
            // only players get it here.
            for (int bx = (int) Math.floor(field_70165_t - 0.299); bx <= (int) Math.floor(field_70165_t + 0.299); bx++)
                for (int by = (int) Math.floor(field_70163_u + 0.001); by <= (int) Math.floor(field_70163_u + 1.799); by++)
                    for (int bz = (int) Math.floor(field_70161_v - 0.299); bz <= (int) Math.floor(field_70161_v + 0.299); bz++) {
                        net.minecraft.util.math.BlockPos at = new net.minecraft.util.math.BlockPos(bx, by, bz);
                        net.minecraft.block.state.IBlockState s = field_70170_p.func_180495_p(at);
                        s.func_177230_c().func_180634_a(field_70170_p, at, s, this);
                    }
        }
        // An open window is brought up to date each tick, and closes once the player may no longer use it.
        if (field_70170_p != null && !field_70170_p.field_72995_K && field_71070_bA != null && field_71070_bA != field_71069_bz) {
            field_71070_bA.func_75142_b();
            if (!field_71070_bA.func_75145_c(this)) func_71053_j();
        }
    }

    // ---- NBT

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        tag.func_74782_a("Inventory", field_71071_by.func_70442_a(new net.minecraft.nbt.NBTTagList()));
        tag.func_74768_a("SelectedItemSlot", field_71071_by.field_70461_c);
        tag.func_74768_a("XpLevel", field_71068_ca);
        tag.func_74768_a("XpTotal", field_71067_cb);
        tag.func_74776_a("XpP", field_71106_cc);
        tag.func_74768_a("Score", score);
        foodStats.func_75117_b(tag);
        field_71075_bZ.write(tag);
        tag.func_74782_a("EnderItems", enderChest.func_70487_g());
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        field_71071_by.func_70443_b(tag.func_150295_c("Inventory", 10));
        field_71071_by.field_70461_c = tag.func_74762_e("SelectedItemSlot");
        field_71068_ca = tag.func_74762_e("XpLevel");
        field_71067_cb = tag.func_74762_e("XpTotal");
        field_71106_cc = tag.func_74760_g("XpP");
        score = tag.func_74762_e("Score");
        foodStats.func_75112_a(tag);
        field_71075_bZ.read(tag);
        enderChest.func_70486_a(tag.func_150295_c("EnderItems", 10));
    }
}
