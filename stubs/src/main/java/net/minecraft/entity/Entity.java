// Stand-in for Minecraft 1.12.2's Entity: only what the mod calls.
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.ITeleporter;

public abstract class Entity implements ICommandSender {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int entityId = NEXT_ID.getAndIncrement();
    protected UUID entityUniqueID = UUID.randomUUID();

    /** World. */
    public World field_70170_p;
    /** Dimension id. */
    public int field_71093_bK;
    /** Position. */
    public double field_70165_t, field_70163_u, field_70161_v;
    /** Position at the start of the tick. */
    public double field_70169_q, field_70167_r, field_70166_s;
    /** Last tick position (render interpolation). */
    public double field_70142_S, field_70137_T, field_70136_U;
    /** Motion. */
    public double field_70159_w, field_70181_x, field_70179_y;
    /** Yaw and pitch, and their values at the start of the tick. */
    public float field_70177_z, field_70125_A, field_70126_B, field_70127_C;
    /** Width and height. */
    public float field_70130_N = 0.6F, field_70131_O = 1.8F;
    /** Dead flag. */
    public boolean field_70128_L;
    /** On the ground. */
    public boolean field_70122_E;
    /** Motion changed and must be sent. */
    public boolean field_70133_I;
    /** Fall distance. */
    public float field_70143_R;
    /** Ticks lived. */
    public int field_70173_aa;
    /** Chunk coordinates. */
    public int field_70176_ah, field_70164_aj;

    /** Forge: collect drops instead of spawning them. */
    public boolean captureDrops;
    public final ArrayList<EntityItem> capturedDrops = new ArrayList<>();

    /** Key from EntityList ("minecraft:zombie"), when known. */
    protected ResourceLocation entityKey;

    private final Set<String> tags = new LinkedHashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity ridingEntity;
    private NBTTagCompound customEntityData;
    private String customName = "";
    private boolean alwaysRenderName, silent, glowing, invulnerable, noGravity, invisible, sneaking;
    private int fire;

    public Entity(World world) {
        this.field_70170_p = world;
        if (world != null && world.field_73011_w != null) this.field_71093_bK = world.field_73011_w.getDimension();
    }

    // ---- identity

    /** Network id. */
    public int func_145782_y() {
        return entityId;
    }

    /** Unique id. */
    public UUID func_110124_au() {
        return entityUniqueID;
    }

    @Override
    public String func_70005_c_() {
        // Without a custom name this gives the type id or the class name, while Minecraft gives
        // the translated entity name and falls back to "generic" for an unknown type.
        if (!customName.isEmpty()) return customName;
        if (entityKey != null) return entityKey.toString();
        return getClass().getSimpleName();
    }

    /** Forge: free NBT of the entity, saved with it. */
    public NBTTagCompound getEntityData() {
        if (customEntityData == null) customEntityData = new NBTTagCompound();
        return customEntityData;
    }

    // ---- ICommandSender

    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        return false;
    }

    @Override
    public World func_130014_f_() {
        return field_70170_p;
    }

    @Override
    public MinecraftServer func_184102_h() {
        return field_70170_p instanceof WorldServer ? ((WorldServer) field_70170_p).func_73046_m() : null;
    }

    // ---- position

    /** Sets position only. */
    public void func_70107_b(double x, double y, double z) {
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
        // Minecraft also rebuilds the bounding box here and leaves chunk coordinates to the world,
        // but this stub sets them directly: x = -1.5 floors to -2, and -2 >> 4 is chunk -1.
        field_70176_ah = (int) Math.floor(x) >> 4;
        field_70164_aj = (int) Math.floor(z) >> 4;
    }

    /** Sets position and facing, and the previous ones too. */
    public void func_70012_b(double x, double y, double z, float yaw, float pitch) {
        func_70107_b(x, y, z);
        field_70169_q = field_70142_S = x;
        field_70167_r = field_70137_T = y;
        field_70166_s = field_70136_U = z;
        field_70177_z = field_70126_B = yaw;
        field_70125_A = field_70127_C = pitch;
    }

    /** Moves the entity, keeping its facing. */
    public void func_70634_a(double x, double y, double z) {
        func_70012_b(x, y, z, field_70177_z, field_70125_A);
    }

    /** Block position of the feet. */
    public BlockPos func_180425_c() {
        return new BlockPos((int) Math.floor(field_70165_t), (int) Math.floor(field_70163_u), (int) Math.floor(field_70161_v));
    }

    public double func_70092_e(double x, double y, double z) {
        double dx = field_70165_t - x, dy = field_70163_u - y, dz = field_70161_v - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double func_70068_e(Entity other) {
        return func_70092_e(other.field_70165_t, other.field_70163_u, other.field_70161_v);
    }

    public double func_70011_f(double x, double y, double z) {
        return Math.sqrt(func_70092_e(x, y, z));
    }

    /** Squared distance to the centre of a block. */
    public double func_174818_b(BlockPos pos) {
        return func_70092_e(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5);
    }

    public float func_70047_e() {
        return field_70131_O * 0.85F;
    }

    public Vec3d func_174824_e(float partialTicks) {
        // partialTicks is ignored here, while Minecraft interpolates from the previous position
        // unless partialTicks is 1.
        return new Vec3d(field_70165_t, field_70163_u + func_70047_e(), field_70161_v);
    }

    /** Unit vector of the facing. */
    public Vec3d func_70040_Z() {
        double yaw = Math.toRadians(field_70177_z), pitch = Math.toRadians(field_70125_A);
        double h = Math.cos(pitch);
        return new Vec3d(-Math.sin(yaw) * h, -Math.sin(pitch), Math.cos(yaw) * h);
    }

    /** Compass direction of the yaw. */
    public EnumFacing func_174811_aO() {
        int i = (int) Math.floor(field_70177_z / 90.0 + 0.5) & 3;
        return i == 0 ? EnumFacing.SOUTH : i == 1 ? EnumFacing.WEST : i == 2 ? EnumFacing.NORTH : EnumFacing.EAST;
    }

    public void func_70034_d(float yaw) {
    }

    public float func_70079_am() {
        return 0.0F;
    }

    // ---- state

    public void func_70106_y() {
        field_70128_L = true;
    }

    public boolean func_70089_S() {
        return !field_70128_L;
    }

    public boolean func_70027_ad() {
        return fire > 0;
    }

    public void func_70066_B() {
        fire = 0;
    }

    public boolean func_70090_H() {
        // Always false in this stub, while Minecraft reports whether the entity is in water.
        return false;
    }

    public boolean func_180799_ab() {
        // Always false here, while Minecraft checks the entity's box for lava.
        return false;
    }

    public boolean func_70093_af() {
        return sneaking;
    }

    public void func_70095_a(boolean value) {
        sneaking = value;
    }

    public boolean func_82150_aj() {
        return invisible;
    }

    public void func_82142_c(boolean value) {
        invisible = value;
    }

    public void func_96094_a(String name) {
        customName = name == null ? "" : name;
    }

    public void func_174805_g(boolean value) {
        alwaysRenderName = value;
    }

    public void func_174810_b(boolean value) {
        silent = value;
    }

    public void func_184195_f(boolean value) {
        glowing = value;
    }

    public void func_184224_h(boolean value) {
        invulnerable = value;
    }

    public void func_189654_d(boolean value) {
        noGravity = value;
    }

    /** Adds a scoreboard tag; false when already there. */
    public boolean func_184211_a(String tag) {
        // There is no cap here, while Minecraft refuses a new tag once an entity holds 1024.
        return tags.add(tag);
    }

    public Set<String> func_184216_O() {
        return tags;
    }

    // ---- riding

    public boolean func_184218_aH() {
        return ridingEntity != null;
    }

    public List<Entity> func_184188_bt() {
        // This is the live list, while Minecraft returns a copy, and nothing in this stub adds to
        // it.
        return passengers;
    }

    /** Gets off whatever the entity rides. */
    public void func_184210_p() {
        if (ridingEntity != null) {
            ridingEntity.passengers.remove(this);
            ridingEntity = null;
        }
    }

    // ---- ticking and worlds

    /** One tick: remembers the previous position and ages the entity. */
    public void func_70071_h_() {
        // Minecraft's tick also handles fire damage, water, lava and portals, and there the world
        // sets the last-tick position and counts ticks lived.
        field_70169_q = field_70142_S = field_70165_t;
        field_70167_r = field_70137_T = field_70163_u;
        field_70166_s = field_70136_U = field_70161_v;
        field_70126_B = field_70177_z;
        field_70127_C = field_70125_A;
        if (fire > 0) fire--;
        field_70173_aa++;
    }

    /** Forge: moves the entity to another dimension through the teleporter. */
    public Entity changeDimension(int dimension, ITeleporter teleporter) {
        MinecraftServer server = func_184102_h();
        WorldServer to = server == null ? null : server.func_71218_a(dimension);
        if (to == null || field_70128_L) return null;
        // This moves the same object and returns it, while for non-player entities Minecraft
        // spawns a new copy in the target dimension and marks the old one dead.
        leaveWorld();
        field_71093_bK = dimension;
        field_70170_p = to;
        teleporter.placeEntity(to, this, field_70177_z);
        enterWorld(to);
        return this;
    }

    /** Removes the entity from its world's lists. */
    public void leaveWorld() {
        if (field_70170_p != null) {
            field_70170_p.field_72996_f.remove(this);
            field_70170_p.field_73010_i.remove(this);
        }
    }

    /** Puts the entity into a world's lists. */
    public void enterWorld(World world) {
        field_70170_p = world;
        if (world.field_73011_w != null) field_71093_bK = world.field_73011_w.getDimension();
        if (!world.field_72996_f.contains(this)) world.func_72838_d(this);
        if (!world.field_72996_f.contains(this)) world.field_72996_f.add(this);
        if (this instanceof EntityPlayer && !world.field_73010_i.contains(this)) world.field_73010_i.add((EntityPlayer) this);
    }

    // ---- NBT

    public NBTTagCompound func_189511_e(NBTTagCompound tag) {
        // The keys differ from Minecraft, which saves position, motion and facing as the lists
        // Pos, Motion and Rotation and leaves "id" to its outer writers, so this layout does not
        // match real save data.
        if (entityKey != null) tag.func_74778_a("id", entityKey.toString());
        tag.func_186854_a("UUID", entityUniqueID);
        tag.func_74768_a("Dimension", field_71093_bK);
        tag.func_74780_a("PosX", field_70165_t);
        tag.func_74780_a("PosY", field_70163_u);
        tag.func_74780_a("PosZ", field_70161_v);
        tag.func_74776_a("Yaw", field_70177_z);
        tag.func_74776_a("Pitch", field_70125_A);
        tag.func_74776_a("FallDistance", field_70143_R);
        if (!customName.isEmpty()) tag.func_74778_a("CustomName", customName);
        tag.func_74757_a("CustomNameVisible", alwaysRenderName);
        tag.func_74757_a("Silent", silent);
        tag.func_74757_a("Glowing", glowing);
        tag.func_74757_a("Invulnerable", invulnerable);
        tag.func_74757_a("NoGravity", noGravity);
        tag.func_74757_a("Invisible", invisible);
        if (!tags.isEmpty()) {
            NBTTagList list = new NBTTagList();
            for (String t : tags) list.func_74742_a(new NBTTagString(t));
            tag.func_74782_a("Tags", list);
        }
        if (customEntityData != null) tag.func_74782_a("ForgeData", customEntityData);
        func_70014_b(tag);
        return tag;
    }

    public void func_70020_e(NBTTagCompound tag) {
        if (tag.func_186855_b("UUID")) entityUniqueID = tag.func_186857_a("UUID");
        if (tag.func_74764_b("Dimension")) field_71093_bK = tag.func_74762_e("Dimension");
        func_70012_b(tag.func_74769_h("PosX"), tag.func_74769_h("PosY"), tag.func_74769_h("PosZ"),
                tag.func_74760_g("Yaw"), tag.func_74760_g("Pitch"));
        field_70143_R = tag.func_74760_g("FallDistance");
        customName = tag.func_74779_i("CustomName");
        alwaysRenderName = tag.func_74767_n("CustomNameVisible");
        silent = tag.func_74767_n("Silent");
        glowing = tag.func_74767_n("Glowing");
        invulnerable = tag.func_74767_n("Invulnerable");
        noGravity = tag.func_74767_n("NoGravity");
        invisible = tag.func_74767_n("Invisible");
        tags.clear();
        NBTTagList list = tag.func_150295_c("Tags", 8);
        for (int i = 0; i < list.func_74745_c(); i++) tags.add(list.func_150307_f(i));
        if (tag.func_150297_b("ForgeData", 10)) customEntityData = tag.func_74775_l("ForgeData");
        func_70037_a(tag);
    }

    /** Subclass data into NBT. */
    protected void func_70014_b(NBTTagCompound tag) {
    }

    /** Subclass data from NBT. */
    protected void func_70037_a(NBTTagCompound tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + func_70005_c_() + "'/" + entityId + ", x=" + field_70165_t
                + ", y=" + field_70163_u + ", z=" + field_70161_v + ", dim=" + field_71093_bK + "]";
    }
}
