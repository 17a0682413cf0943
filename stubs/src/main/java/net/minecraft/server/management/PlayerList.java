// Stand-in for Minecraft 1.12.2's PlayerList: only what the mod calls.
package net.minecraft.server.management;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Online players, the op list (ops.txt in the run folder), and each player's saved data (world/playerdata/UUID.dat). */
public class PlayerList {
    private final MinecraftServer server;
    private final List<EntityPlayerMP> players = new ArrayList<>();
    private final Set<String> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
        try {
            // Ops here are a plain list of names in ops.txt, unlike Minecraft, which keeps them in
            // ops.json with UUIDs and permission levels.
            File f = opsFile();
            if (f.isFile()) for (String l : java.nio.file.Files.readAllLines(f.toPath())) if (!l.trim().isEmpty()) ops.add(l.trim());
        } catch (IOException e) {
            System.err.println("ops.txt unreadable: " + e);
        }
    }

    private File opsFile() {
        return server.func_71209_f("ops.txt");
    }

    private void saveOps() {
        try {
            java.nio.file.Files.write(opsFile().toPath(), ops);
        } catch (IOException e) {
            System.err.println("ops.txt not written: " + e);
        }
    }

    public List<EntityPlayerMP> func_181057_v() {
        return players;
    }

    public EntityPlayerMP func_177451_a(UUID id) {
        for (EntityPlayerMP p : players) {
            if (p.func_110124_au().equals(id)) return p;
        }
        return null;
    }

    /** Online player by name, ignoring case. */
    public EntityPlayerMP func_152612_a(String name) {
        for (EntityPlayerMP p : players) {
            if (p.func_70005_c_().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    // ---- ops

    public boolean isOp(String name) {
        return name != null && ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public void addOp(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
        saveOps();
    }

    public void removeOp(String name) {
        ops.remove(name.toLowerCase(Locale.ROOT));
        saveOps();
    }

    // ---- joining and leaving

    /**
     * Brings a player onto the server: loads their saved data (or puts them at the world spawn
     * the first time) and adds them to their world and to the list.
     */
    public void login(EntityPlayerMP player) {
        if (players.contains(player)) return;
        NBTTagCompound saved = load(player.func_110124_au());
        WorldServer world = player.func_71121_q();
        if (saved != null) {
            player.func_70020_e(saved);
            WorldServer w = server.func_71218_a(player.field_71093_bK);
            if (w != null) world = w;
        } else if (world != null) {
            BlockPos spawn = world.func_175694_M();
            player.func_70012_b(spawn.func_177958_n() + 0.5, spawn.func_177956_o(), spawn.func_177952_p() + 0.5, 0.0F, 0.0F);
        }
        player.field_71134_c.field_73092_a = world;
        if (world != null) player.enterWorld(world);
        server.func_152358_ax().func_152649_a(player.func_146103_bH());
        players.add(player);
    }

    /** Saves a player's data and takes them off their world and the list. */
    public void logout(EntityPlayerMP player) {
        if (!players.contains(player)) return;
        save(player);
        player.leaveWorld();
        players.remove(player);
    }

    /** Saves every online player's data. */
    public void func_72389_g() {
        for (EntityPlayerMP p : players) save(p);
    }

    private File dataFile(UUID id) {
        File dir = new File(server.func_71209_f(server.func_71270_I()), "playerdata");
        return new File(dir, id + ".dat");
    }

    private void save(EntityPlayerMP player) {
        File f = dataFile(player.func_110124_au());
        f.getParentFile().mkdirs();
        // The .dat file is written directly here, whereas Minecraft writes a .dat.tmp file first
        // and then renames it over the old one.
        try (OutputStream out = new FileOutputStream(f)) {
            CompressedStreamTools.func_74799_a(player.func_189511_e(new NBTTagCompound()), out);
        } catch (IOException e) {
            System.err.println("Could not save player data of " + player.func_70005_c_() + ": " + e);
        }
    }

    private NBTTagCompound load(UUID id) {
        File f = dataFile(id);
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            // The loaded compound is not passed through the DataFixer here, unlike Minecraft,
            // which fixes saved player data before reading it into the player.
            return CompressedStreamTools.func_74796_a(in);
        } catch (IOException e) {
            System.err.println("Could not read player data " + f + ": " + e);
            return null;
        }
    }
}
