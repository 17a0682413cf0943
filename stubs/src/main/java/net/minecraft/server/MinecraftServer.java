// Stand-in for Minecraft 1.12.2's MinecraftServer: only what the mod calls.
package net.minecraft.server;

import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import net.minecraft.advancements.AdvancementManager;
import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandManager;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerList;
import net.minecraft.server.management.PlayerProfileCache;
import net.minecraft.util.datafix.DataFixer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * The dedicated server: player list, commands, tasks for the server thread and a tick counter.
 * Worlds live in DimensionManager.
 */
public class MinecraftServer implements ICommandSender {
    /** Nanoseconds the last 100 ticks took. */
    public final long[] field_71311_j = new long[100];
    /** The thread that ticks; set to the creating thread, the launcher may change it. */
    public volatile Thread serverThread = Thread.currentThread();

    private final File dataDir;
    private final String folderName;
    private final PlayerList playerList;
    private final CommandHandler commandManager = new CommandHandler();
    private final PlayerProfileCache profileCache = new PlayerProfileCache();
    private final AdvancementManager advancementManager = new AdvancementManager();
    private final DataFixer dataFixer = new DataFixer();
    private final Queue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<>();
    private int tickCounter;
    private volatile boolean running = true;

    /** dataDir is the run folder; the world is the folder folderName inside it. */
    public MinecraftServer(File dataDir, String folderName) {
        this.dataDir = dataDir;
        this.folderName = folderName;
        this.playerList = new PlayerList(this);
    }

    // ---- parts

    public PlayerList func_184103_al() {
        return playerList;
    }

    public ICommandManager func_71187_D() {
        return commandManager;
    }

    public PlayerProfileCache func_152358_ax() {
        return profileCache;
    }

    public AdvancementManager func_191949_aK() {
        return advancementManager;
    }

    public DataFixer getDataFixer() {
        return dataFixer;
    }

    /** World of a dimension, from DimensionManager (loading it when registered). */
    public WorldServer func_71218_a(int dimension) {
        WorldServer w = DimensionManager.getWorld(dimension);
        if (w == null && DimensionManager.isDimensionRegistered(dimension)) {
            DimensionManager.initDimension(dimension);
            w = DimensionManager.getWorld(dimension);
        }
        return w;
    }

    // ---- files and facts

    /** A file in the run folder. */
    public File func_71209_f(String name) {
        return new File(dataDir, name);
    }

    /** Name of the world folder. */
    public String func_71270_I() {
        return folderName;
    }

    public boolean func_71262_S() {
        return true;
    }

    /** Online mode: off, players have offline UUIDs. */
    public boolean func_71266_T() {
        return false;
    }

    public int func_71275_y() {
        return 20;
    }

    public String[] func_71213_z() {
        List<EntityPlayerMP> list = playerList.func_181057_v();
        String[] out = new String[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i).func_70005_c_();
        return out;
    }

    // ---- running

    public int func_71259_af() {
        return tickCounter;
    }

    /** Asks the server to stop; the launcher ends its loop. */
    public void func_71263_m() {
        running = false;
    }

    public boolean func_71278_l() {
        return running;
    }

    public boolean func_152345_ab() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, otherwise at the next tick. */
    public <V> Future<V> func_175586_a(Callable<V> task) {
        FutureTask<V> f = new FutureTask<>(task);
        // Minecraft also runs the task at once when the server has stopped; this stub still queues
        // it.
        if (func_152345_ab()) f.run();
        else tasks.add(f);
        return f;
    }

    public Future<Object> func_152344_a(Runnable task) {
        return func_175586_a(Executors.callable(task));
    }

    /** One server tick: runs queued tasks, ticks the players and counts the tick. */
    public void tick() {
        // Unlike Minecraft's tick, worlds are not ticked and nothing is saved.
        long start = System.nanoTime();
        FutureTask<?> task;
        while ((task = tasks.poll()) != null) {
            task.run();
            try {
                task.get();
            } catch (Exception e) {
                System.err.println("Server task failed: " + e.getCause());
            }
        }
        // Forge wraps each player's tick in PlayerTickEvent START and END.
        for (EntityPlayerMP p : new java.util.ArrayList<>(playerList.func_181057_v())) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.common.gameevent.TickEvent.PlayerTickEvent(
                    net.minecraftforge.fml.common.gameevent.TickEvent.Phase.START, p));
            p.func_70071_h_();
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.common.gameevent.TickEvent.PlayerTickEvent(
                    net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END, p));
        }
        field_71311_j[tickCounter % field_71311_j.length] = System.nanoTime() - start;
        tickCounter++;
    }

    // ---- ICommandSender: the console

    @Override
    public String func_70005_c_() {
        return "Server";
    }

    @Override
    public void func_145747_a(ITextComponent component) {
        standin.Out.line("server", component.func_150260_c());
    }

    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        return true;
    }

    @Override
    public World func_130014_f_() {
        return func_71218_a(0);
    }

    @Override
    public MinecraftServer func_184102_h() {
        return this;
    }
}
