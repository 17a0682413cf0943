// Stand-in's FTB Quests (with FTB Library), behind the launcher switch -Dstandin.ftb=true: its registries, the book, progress and the book's lines.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.feed_the_beast.ftbquests.quest.Chapter;
import com.feed_the_beast.ftbquests.quest.Quest;
import com.feed_the_beast.ftbquests.quest.QuestData;
import com.feed_the_beast.ftbquests.quest.QuestObject;
import com.feed_the_beast.ftbquests.quest.ServerQuestFile;
import com.feed_the_beast.ftbquests.quest.reward.Reward;
import com.feed_the_beast.ftbquests.quest.reward.RewardType;
import com.feed_the_beast.ftbquests.quest.task.ItemTask;
import com.feed_the_beast.ftbquests.quest.task.Task;
import com.feed_the_beast.ftbquests.quest.task.TaskData;
import com.feed_the_beast.ftbquests.quest.task.TaskType;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.registries.ForgeRegistry;

/**
 * The book is {@code ftbquests.txt} in the run folder, read at each server start (see the README for its
 * lines); each player's progress and claimed rewards are kept in {@code world/ftbquests.dat}.
 */
public final class Quests {
    /** The switch: FTB Quests and FTB Library are present. */
    public static final boolean ON = Boolean.getBoolean("standin.ftb");

    /**
     * Only the item task type is built in here, and no reward type at all, while FTB Quests itself
     * ships several task types and reward types of its own; any other type exists only if a
     * handler of the registry events posted in load adds it.
     */
    private static final ForgeRegistry<TaskType> TASKS = new ForgeRegistry<>(TaskType.class);
    private static final ForgeRegistry<RewardType> REWARDS = new ForgeRegistry<>(RewardType.class);
    /** Each player's claimed rewards (ids). */
    private static final Map<UUID, Set<Integer>> CLAIMED = new HashMap<>();
    private static File progress;

    private Quests() {}

    /** FTB Quests' part of loading, after the mods' init: its task and reward registries, and the server's book. */
    static void load() {
        if (!ON) return;
        TASKS.register(ItemTask.TYPE);
        MinecraftForge.EVENT_BUS.post(new RegistryEvent.Register<>(TASKS));
        MinecraftForge.EVENT_BUS.post(new RegistryEvent.Register<>(REWARDS));
        ServerQuestFile.INSTANCE = new ServerQuestFile();
    }

    /** At each server start: the run folder's book and the world's progress. */
    static void start(File runDir) throws IOException {
        if (!ON) return;
        ServerQuestFile f = ServerQuestFile.INSTANCE;
        f.chapters.clear();
        f.data.clear();
        CLAIMED.clear();
        File book = new File(runDir, "ftbquests.txt");
        if (book.isFile()) read(f, Files.readAllLines(book.toPath(), StandardCharsets.UTF_8));
        progress = new File(runDir, "world/ftbquests.dat");
        NBTTagCompound all = CompressedStreamTools.func_74797_a(progress);
        if (all == null) return;
        for (String key : all.func_150296_c()) {
            UUID id = UUID.fromString(key);
            NBTTagCompound p = all.func_74775_l(key), tasks = p.func_74775_l("tasks");
            QuestData data = f.data.computeIfAbsent(id, k -> new QuestData());
            for (String t : tasks.func_150296_c()) {
                QuestObject task = f.get(Integer.parseInt(t));
                if (task instanceof Task) data.getTaskData((Task) task).setProgress(tasks.func_74763_f(t));
            }
            Set<Integer> claimed = CLAIMED.computeIfAbsent(id, k -> new HashSet<>());
            for (String r : p.func_74775_l("claimed").func_150296_c()) claimed.add(Integer.parseInt(r));
        }
    }

    /** Saves each player's progress and claimed rewards (when the server stops). */
    static void save() throws IOException {
        if (!ON || progress == null) return;
        ServerQuestFile f = ServerQuestFile.INSTANCE;
        Set<UUID> players = new HashSet<>(f.data.keySet());
        players.addAll(CLAIMED.keySet());
        NBTTagCompound all = new NBTTagCompound();
        for (UUID id : players) {
            NBTTagCompound p = new NBTTagCompound(), tasks = new NBTTagCompound(), claimed = new NBTTagCompound();
            QuestData data = f.data.get(id);
            for (Task t : data == null ? new ArrayList<Task>() : f.collect(Task.class)) {
                long v = data.getTaskData(t).getProgress();
                if (v > 0) tasks.func_74772_a(Integer.toString(t.id), v);
            }
            for (int r : CLAIMED.getOrDefault(id, new HashSet<>())) claimed.func_74757_a(Integer.toString(r), true);
            p.func_74782_a("tasks", tasks);
            p.func_74782_a("claimed", claimed);
            all.func_74782_a(id.toString(), p);
        }
        progress.getParentFile().mkdirs();
        CompressedStreamTools.func_74793_a(all, progress);
    }

    /** Lines: {@code chapter ID}, {@code quest ID [after ID,ID…]}, {@code task ID TYPE}, {@code reward ID TYPE}, each with optional SNBT. */
    private static void read(ServerQuestFile f, List<String> lines) {
        Map<Quest, String> after = new LinkedHashMap<>();
        Set<Integer> ids = new HashSet<>();
        Chapter chapter = null;
        Quest quest = null;
        for (int n = 1; n <= lines.size(); n++) {
            String line = lines.get(n - 1).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int brace = line.indexOf('{');
            String[] w = (brace < 0 ? line : line.substring(0, brace)).trim().split("\\s+");
            try {
                NBTTagCompound nbt = brace < 0 ? new NBTTagCompound() : JsonToNBT.func_180713_a(line.substring(brace));
                QuestObject o;
                if (w[0].equals("chapter")) {
                    o = chapter = new Chapter(f);
                    f.chapters.add(chapter);
                } else if (w[0].equals("quest")) {
                    o = quest = new Quest(chapter);
                    chapter.quests.add(quest);
                    if (w.length > 3 && w[2].equals("after")) after.put(quest, w[3]);
                } else if (w[0].equals("task")) {
                    TaskType type = TASKS.getValue(new ResourceLocation(w[2]));
                    if (type == null) throw new IllegalArgumentException("no task type " + w[2]);
                    Task t = type.provider.create(quest);
                    quest.tasks.add(t);
                    o = t;
                } else if (w[0].equals("reward")) {
                    RewardType type = REWARDS.getValue(new ResourceLocation(w[2]));
                    if (type == null) throw new IllegalArgumentException("no reward type " + w[2]);
                    Reward r = type.provider.create(quest);
                    quest.rewards.add(r);
                    o = r;
                } else {
                    throw new IllegalArgumentException("unknown line");
                }
                o.id = Integer.parseInt(w[1]);
                if (!ids.add(o.id)) throw new IllegalArgumentException("id " + o.id + " used twice");
                o.readData(nbt);
            } catch (Exception e) {
                throw new IllegalStateException("ftbquests.txt line " + n + ": " + e, e);
            }
        }
        for (Map.Entry<Quest, String> e : after.entrySet()) {
            for (String id : e.getValue().split(",")) {
                QuestObject dep = f.get(Integer.parseInt(id));
                if (dep == null) throw new IllegalStateException("ftbquests.txt: quest " + e.getKey().id + " after unknown id " + id);
                e.getKey().dependencies.add(dep);
            }
        }
    }

    /** {@code NAME quests}, {@code NAME quests submit TASK}, {@code NAME quests claim QUEST}. */
    static void line(EntityPlayerMP p, String[] w) {
        ServerQuestFile f = ServerQuestFile.INSTANCE;
        if (f == null) throw new IllegalArgumentException("FTB Quests is not running (switch -Dstandin.ftb=true)");
        String name = p.func_70005_c_();
        QuestData data = f.getData(p);
        if (w.length == 2) {
            for (Quest q : f.collect(Quest.class)) {
                Out.line(name, "quest " + q.id + " «" + q.getTitle() + "» in chapter " + q.chapter.id + " «"
                        + q.chapter.getTitle() + "»: " + (!q.canStartTasks(data) ? "locked" : q.isComplete(data) ? "complete" : "open"));
                for (Task t : q.tasks) Out.line(name, "  " + progress(t, data));
                for (Reward r : q.rewards) Out.line(name, "  reward " + r.id + " " + r.getType().getRegistryName()
                        + " «" + r.getTitle() + "»" + (claimed(p).contains(r.id) ? " claimed" : ""));
            }
            return;
        }
        if (w.length < 4) throw new IllegalArgumentException("quests [submit TASK | claim QUEST] expected");
        QuestObject o = f.get(Integer.parseInt(w[3]));
        if (w[2].equals("submit") && o instanceof Task) {
            Task t = (Task) o;
            if (!t.quest.canStartTasks(data)) {
                Out.line(name, "quest " + t.quest.id + " is locked");
                return;
            }
            data.getTaskData(t).submitTask(p, p.func_184614_ca());
            Out.line(name, progress(t, data));
        } else if (w[2].equals("claim") && o instanceof Quest) {
            Quest q = (Quest) o;
            if (!q.isComplete(data)) {
                Out.line(name, "quest " + q.id + " is not complete");
                return;
            }
            for (Reward r : q.rewards) {
                if (claimed(p).add(r.id)) r.claim(p, true);
            }
            Out.line(name, "quest " + q.id + ": rewards claimed");
        } else {
            throw new IllegalArgumentException("no " + (w[2].equals("claim") ? "quest " : "task ") + w[3]);
        }
    }

    private static String progress(Task t, QuestData data) {
        TaskData d = data.getTaskData(t);
        return "task " + t.id + " " + t.getType().getRegistryName() + " «" + t.getTitle() + "» "
                + d.getProgress() + "/" + d.getMaxProgress();
    }

    private static Set<Integer> claimed(EntityPlayerMP p) {
        return CLAIMED.computeIfAbsent(p.func_110124_au(), k -> new HashSet<>());
    }
}
