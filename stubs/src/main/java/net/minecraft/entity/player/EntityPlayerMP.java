// Stand-in for Minecraft 1.12.2's EntityPlayerMP: only what the mod calls.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.advancements.PlayerAdvancements;
import net.minecraft.entity.Entity;
import net.minecraft.inventory.Container;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

public class EntityPlayerMP extends EntityPlayer {
    /** Connection; prints what is sent to the player. */
    public NetHandlerPlayServer field_71135_a;
    /** Server. */
    public final MinecraftServer field_71133_b;
    /** Game mode keeper. */
    public final PlayerInteractionManager field_71134_c;

    private PlayerAdvancements advancements;
    private int windowId;

    public EntityPlayerMP(MinecraftServer server, WorldServer world, GameProfile profile, PlayerInteractionManager interactionManager) {
        super(world, profile);
        this.field_71133_b = server;
        this.field_71134_c = interactionManager;
        interactionManager.field_73090_b = this;
        interactionManager.func_73076_a(interactionManager.func_73081_b());
        this.field_71135_a = new NetHandlerPlayServer(server, new NetworkManager(), this);
    }

    @Override
    public MinecraftServer func_184102_h() {
        return field_71133_b;
    }

    public WorldServer func_71121_q() {
        return (WorldServer) field_70170_p;
    }

    /** Chat line to this player. */
    @Override
    public void func_145747_a(ITextComponent component) {
        // Passes the name and plain text to standin.Out instead of sending a chat packet to a
        // client, as Minecraft does.
        standin.Out.line(func_70005_c_(), component.func_150260_c());
    }

    /** Tells the client its abilities: "[NAME] <- SPacketPlayerAbilities {…}". */
    @Override
    public void func_71016_p() {
        standin.Out.stream.println("[" + func_70005_c_() + "] <- SPacketPlayerAbilities " + field_71075_bZ);
        standin.Out.stream.flush();
    }

    /** Tells the client of a new effect: "[NAME] <- SPacketEntityEffect {…}". */
    @Override
    public void func_70690_d(net.minecraft.potion.PotionEffect effect) {
        super.func_70690_d(effect);
        if (effect != null) {
            standin.Out.stream.println("[" + func_70005_c_() + "] <- SPacketEntityEffect {" + effect + "}");
            standin.Out.stream.flush();
        }
    }

    /** Ops may use every command; others none. */
    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        // permLevel and commandName are ignored here, whereas Minecraft compares the op's
        // permission level with permLevel and lets every player use a few commands such as help
        // and me.
        return field_71133_b != null && field_71133_b.func_184103_al().isOp(func_70005_c_());
    }

    public String func_71114_r() {
        // A fixed address in this stub; Minecraft reads it from the player's connection.
        return "127.0.0.1";
    }

    public PlayerAdvancements func_192039_O() {
        if (advancements == null) advancements = new PlayerAdvancements(this, field_71133_b == null ? null
                : new java.io.File(field_71133_b.func_71209_f(field_71133_b.func_71270_I()), "advancements/" + func_110124_au() + ".json"));
        return advancements;
    }

    // ---- game mode

    public void func_71033_a(GameType type) {
        field_71134_c.func_73076_a(type);
    }

    @Override
    public boolean func_175149_v() {
        return field_71134_c.func_73081_b() == GameType.SPECTATOR;
    }

    @Override
    public boolean func_184812_l_() {
        return field_71134_c.func_73081_b() == GameType.CREATIVE;
    }

    // ---- containers

    /**
     * Forge: opens the container the mod's GUI handler gives for the id, and prints
     * "[NAME] <- OpenGui {…}".
     */
    @Override
    public void openGui(Object mod, int modGuiId, World world, int x, int y, int z) {
        Object element = NetworkRegistry.INSTANCE.getServerGuiElement(mod, modGuiId, this, world, x, y, z);
        if (!(element instanceof Container)) return;
        func_71053_j();
        windowId = windowId % 100 + 1;
        Container container = (Container) element;
        container.field_75152_c = windowId;
        field_71070_bA = container;
        standin.Out.stream.println("[" + func_70005_c_() + "] <- OpenGui {modGuiId=" + modGuiId + ", windowId=" + windowId
                + ", container=" + container.getClass().getSimpleName() + ", x=" + x + ", y=" + y + ", z=" + z + "}");
        standin.Out.stream.flush();
        container.func_75132_a(this);
    }

    /** Sends a whole container to the client; nothing to send here. */
    public void func_71120_a(Container container) {
    }

    // ---- movement

    @Override
    public void func_70634_a(double x, double y, double z) {
        if (field_71135_a != null) field_71135_a.func_147364_a(x, y, z, field_70177_z, field_70125_A);
        else super.func_70634_a(x, y, z);
    }

    /** Moves the player into another dimension's world and fires PlayerChangedDimensionEvent. */
    @Override
    public Entity changeDimension(int dimension, ITeleporter teleporter) {
        int from = field_71093_bK;
        WorldServer to = field_71133_b == null ? null : field_71133_b.func_71218_a(dimension);
        if (to == null || field_70128_L) return this;
        if (from == dimension) {
            teleporter.placeEntity(to, this, field_70177_z);
            return this;
        }
        leaveWorld();
        field_71093_bK = dimension;
        field_70170_p = to;
        field_71134_c.field_73092_a = to;
        teleporter.placeEntity(to, this, field_70177_z);
        enterWorld(to);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, dimension));
        return this;
    }

    // ---- NBT

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        // Only the game type is added here; Minecraft's server player also saves the seen-credits
        // flag and the recipe book.
        tag.func_74768_a("playerGameType", field_71134_c.func_73081_b().func_77148_a());
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        if (tag.func_74764_b("playerGameType")) func_71033_a(GameType.func_77146_a(tag.func_74762_e("playerGameType")));
    }
}
