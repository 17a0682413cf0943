/*
 * Runs script steps spread over server ticks. start and startSteps add Run records to one shared
 * list. tick, called repeatedly, works on a snapshot of that list: for each run it executes
 * consecutive steps until a wait, a stop, the end of the script or the per-tick cap, and it
 * removes runs that are finished, stopped or belong to an offline player. execute handles one step
 * line, dealing with built-in words itself and passing the rest to ScriptSteps, whose integer
 * result becomes a stop or a wait. A nested "run" step queues a new Run one level deeper, while
 * runInline executes a single line outside the queue.
 */
package com.drararia.script;

import com.drararia.DraraRia;
import com.drararia.activator.ActivatorManager;
import com.drararia.content.Actions;
import com.drararia.dates.AgeFilter;
import com.drararia.dates.DatesManager;
import com.drararia.region.RegionManager;
import com.drararia.role.RoleManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldTeleport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * Исполнительный слой сценариев. Каждый запущенный сценарий — объект
 * {@link Run} в общем списке: каждый вызов tick() проматывает его шаги,
 * учитывает паузы (wait), стоп и глубину вложенных запусков. Сценарий
 * игрока, вышедшего с сервера, просто убирается из списка.
 */
public final class ScriptRunner
{
    /** Лимит одновременных запусков. */
    private static final int MAX_RUNS = 1000;

    /** Глубина вложенности run → run, чтобы два сценария не зациклились друг в друге. */
    private static final int MAX_DEPTH = 8;

    /** Шагов-моментальных за один тик на запуск (от бесконечных цепочек msg/sound). */
    private static final int MAX_STEPS_PER_TICK = 64;

    /**
     * Per-run cursor: step is the index of the next line, wait is the number of ticks left to
     * skip, and stopped marks the run for removal on the next tick.
     */
    private static final class Run
    {
        /**
         * Kept as a UUID, so tick looks the player up again on every tick and drops the run once
         * the player is offline.
         */
        final UUID player;
        final Script script;
        final int depth;
        @Nullable final String context;
        int step;
        int wait;
        boolean stopped;

        Run(UUID player, Script script, int depth, @Nullable String context)
        {
            this.player = player;
            this.script = script;
            this.depth = depth;
            this.context = context;
        }
    }

    /**
     * Not synchronized. It is changed by start, startSteps and tick, including from steps that
     * tick is executing.
     */
    private static final List<Run> RUNS = new ArrayList<>();

    /** Уже выданные предупреждения (ненайденные сценарии и ключи script|текст). */
    private static final Set<String> WARNED = new HashSet<>();

    private ScriptRunner() {}

    // ------------------------------------------------------------------
    // Запуск/останов
    // ------------------------------------------------------------------

    /**
     * Запускает сценарий по имени. @return true, если запуск принят (false
     * при неизвестном имени, превышении лимита или уже идущем сценарии,
     * когда script.allowParallel=false).
     */
    public static boolean start(EntityPlayerMP player, String name, @Nullable String context)
    {
        // Public calls start at depth 0.
        return start(player, name, context, 0);
    }

    private static boolean start(EntityPlayerMP player, String name, @Nullable String context, int depth)
    {
        Script script = ScriptManager.get(name);
        if (script == null || player == null)
        {
            // Only the first miss for each name is logged, because WARNED is only ever added to
            // here.
            if (script == null && WARNED.add(name))
                DraraRia.LOG.warn("Сценарий «{}» не найден (вызван из «{}»)", name, context);
            return false;
        }
        // Top-level runs have depth 0, so chained "run" steps reach depth 8 at most; a ninth
        // nested start is refused.
        if (depth > MAX_DEPTH || RUNS.size() >= MAX_RUNS) return false;
        // Runs that are stopped but not yet removed do not block a new start.
        if (!script.allowParallel && isRunning(player.func_110124_au(), script.name)) return false;
        RUNS.add(new Run(player.func_110124_au(), script, depth, context));
        return true;
    }

    /**
     * Запускает анонимную последовательность шагов. @return true, если
     * запуск принят.
     */
    public static boolean startSteps(EntityPlayerMP player, String label, List<String> steps, @Nullable String context)
    {
        // The steps are copied, and allowParallel is set, so repeated calls always queue. Depth 1
        // counts the sequence as one level of nesting.
        if (player == null || steps == null || steps.isEmpty() || RUNS.size() >= MAX_RUNS) return false;
        Script tmp = new Script();
        tmp.name = "_" + label;
        tmp.steps = new ArrayList<>(steps);
        tmp.allowParallel = true;
        RUNS.add(new Run(player.func_110124_au(), tmp, 1, context));
        return true;
    }

    /** Идёт ли уже сценарий name у игрока player. */
    public static boolean isRunning(UUID player, String name)
    {
        String key = ScriptManager.key(name);
        for (Run run : RUNS) if (run.player.equals(player) && run.script.name.equals(key) && !run.stopped)
            return true;
        return false;
    }

    /** Останавливает все сценарии игрока. @return число остановленных. */
    public static int stop(UUID player)
    {
        int n = 0;
        for (Run run : RUNS)
        {
            // This only marks the runs; tick removes them on its next pass, so running() still
            // counts them until then.
            if (run.player.equals(player) && !run.stopped) { run.stopped = true; n++; }
        }
        return n;
    }

    /** Сколько сценариев сейчас в списке запусков у всех игроков. */
    public static int running()
    {
        return RUNS.size();
    }

    // ------------------------------------------------------------------
    // Главный цикл
    // ------------------------------------------------------------------

    public static void tick()
    {
        if (RUNS.isEmpty()) return;
        // Снимок списка: шаги могут менять RUNS напрямую
        for (Run run : new ArrayList<>(RUNS))
        {
            // Offline and stopped runs are removed before any wait is counted down.
            EntityPlayerMP player = PlayerUtil.online(run.player);
            if (player == null || run.stopped) { RUNS.remove(run); continue; }
            // A "wait 2s" step sets wait to 40. The next 40 ticks each decrement it here, and
            // steps resume on the 41st tick.
            if (run.wait > 0) { run.wait--; continue; }

            int executed = 0;
            // The cap spreads long runs of instant steps over ticks: a script of 100 msg lines
            // runs 64 now and 36 on the next tick.
            while (!run.stopped && run.wait == 0 && run.step < run.script.steps.size() && executed < MAX_STEPS_PER_TICK)
            {
                // The cursor moves before execution, so a failing step is not retried, and
                // run.step in the log is that step's 1-based number.
                String step = run.script.steps.get(run.step++);
                executed++;
                // An exception ends only this step; the run goes on with the next line.
                try { execute(run, player, step); }
                catch (Throwable t)
                {
                    DraraRia.LOG.error("Сценарий «{}», шаг {} («{}») упал",
                        run.script.name, run.step, step, t);
                }
            }
            // A run whose last step was a wait stays queued until the wait runs out; it is then
            // removed on a tick that executes no steps.
            if (run.stopped || (run.wait == 0 && run.step >= run.script.steps.size()))
                RUNS.remove(run);
        }
    }

    // ------------------------------------------------------------------
    // Один шаг сценария
    // ------------------------------------------------------------------

    private static void execute(Run run, EntityPlayerMP player, String raw)
    {
        String line = raw == null ? "" : raw.trim();
        // Blank lines and #-comments do nothing but still count against the per-tick cap.
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] split = line.split("\\s+", 2);
        String op = split[0].toLowerCase(Locale.ROOT);
        // rest keeps its original case and inner spacing.
        String rest = split.length > 1 ? split[1] : "";

        switch (op)
        {
            case "msg":
            {
                Actions.message(player, rest, run.context);
                break;
            }
            case "title":
            {
                Actions.title(player, rest, run.context, 10, 70, 20);
                break;
            }
            case "actionbar":
            {
                ChatUtil.actionBar(player, Actions.placeholders(rest, player, run.context));
                break;
            }
            case "sound":
            {
                String[] p = rest.split("\\s+");
                // "sound id" uses volume 1 and pitch 1; numbers that cannot be parsed also fall
                // back to 1.
                float volume = p.length > 1 ? parseFloat(p[1], 1f) : 1f;
                float pitch = p.length > 2 ? parseFloat(p[2], 1f) : 1f;
                Actions.sound(player, p[0], volume, pitch);
                break;
            }
            case "wait":
            {
                // An invalid duration gives -1, which is clamped to 0, so there is no pause.
                run.wait = Math.max(0, parseTicks(rest));
                break;
            }
            case "cmd":
            {
                Actions.serverCommand(rest, player, run.context);
                break;
            }
            case "pcmd":
            {
                MinecraftServer server = PlayerUtil.server();
                String c = Actions.placeholders(rest.trim(), player, run.context);
                // A leading slash is stripped; an empty command or a missing server runs nothing.
                if (c.startsWith("/")) c = c.substring(1);
                if (server != null && !c.isEmpty()) server.func_71187_D().func_71556_a(player, c);
                break;
            }
            case "tp":
            {
                String[] p = rest.split("\\s+");
                // With fewer than three coordinates the step does nothing; missing or unparsable
                // yaw and pitch keep the player's current values.
                if (p.length >= 3)
                {
                    double x = coord(p[0], player.field_70165_t);
                    double y = coord(p[1], player.field_70163_u);
                    double z = coord(p[2], player.field_70161_v);
                    float yaw = p.length > 3 ? parseFloat(p[3], player.field_70177_z) : player.field_70177_z;
                    float pitch = p.length > 4 ? parseFloat(p[4], player.field_70125_A) : player.field_70125_A;
                    // Any coordinate that fails to parse, such as "~x", cancels the teleport.
                    if (!Double.isNaN(x) && !Double.isNaN(y) && !Double.isNaN(z))
                    {
                        RegionManager.suppress(player, 1000L);
                        WorldTeleport.teleport(player,
                            new WorldTeleport.Target(player.field_71093_bK, x, y, z, yaw, pitch));
                    }
                }
                break;
            }
            case "tpworld":
            {
                String[] p = rest.split("\\s+");
                // Only the first word names the world; an unknown or missing world is warned about
                // once and the step is skipped.
                Integer dim = WorldNames.resolve(p[0]);
                if (dim == null || !WorldNames.exists(dim))
                {
                    warn(run, "мир «" + p[0] + "» не найден");
                    break;
                }
                // Explicit coordinates apply only when all three are present and parse: "tpworld w
                // 0 64 0" uses them, "tpworld w" or "tpworld w 0 64" uses pickTarget.
                double tx = p.length >= 4 ? parseDouble(p[1]) : Double.NaN;
                double ty = p.length >= 4 ? parseDouble(p[2]) : Double.NaN;
                double tz = p.length >= 4 ? parseDouble(p[3]) : Double.NaN;
                WorldTeleport.Target target = !Double.isNaN(tx) && !Double.isNaN(ty) && !Double.isNaN(tz)
                    ? new WorldTeleport.Target(dim, tx, ty, tz,
                        player.field_70177_z, player.field_70125_A)
                    : WorldTeleport.pickTarget(player, dim, true);
                RegionManager.suppress(player, 1500L);
                // Called before the teleport, so the position is recorded in the world the player
                // is leaving.
                WorldTeleport.rememberPosition(player);
                WorldTeleport.teleport(player, target);
                break;
            }
            case "activate":
            {
                ActivatorManager.notifyListeners(player, Actions.placeholders(rest.trim(), player, run.context));
                break;
            }
            case "require":
            {
                String[] p = rest.trim().split("\\s+", 2);
                String kind = p[0].toLowerCase(Locale.ROOT);
                String value = p.length > 1 ? p[1].trim() : "";
                boolean ok = true;
                // Admins pass every role check. An unknown kind only logs a warning and leaves ok
                // true, so the script continues; a failed check stops the whole run.
                if ("role".equals(kind) || "роль".equals(kind))
                    ok = Perms.isAdmin(player) || RoleManager.has(player, value);
                else if ("age".equals(kind) || "возраст".equals(kind))
                    ok = DatesManager.checkAge(player.func_110124_au(),
                        AgeFilter.parse(value));
                else warn(run, "require: role или age");
                if (!ok) run.stopped = true;
                break;
            }
            case "run":
            {
                // The result is ignored and the parent continues. The child is added to RUNS, not
                // to the snapshot tick is walking, so it starts on the next tick.
                start(player, rest.trim(), run.context, run.depth + 1);
                break;
            }
            case "stop":
            {
                run.stopped = true;
                break;
            }
            default:
            {
                // делегирует всё остальное шаговой команде (см. ScriptSteps)
                int r = ScriptSteps.run(op, rest, player, run.context);
                // ScriptSteps.run results: -100 means an unknown word, -1 stops the run, a
                // positive value is a pause in ticks, and anything else continues.
                if (r == -100) { warn(run, "неизвестный шаг «" + op + "»"); break; }
                if (r == -1) run.stopped = true;
                else if (r > 0) run.wait = r;
                break;
            }
        }
    }

    /**
     * Исполняет одну строку шага сразу, без очереди: wait не ждёт, а
     * возвращает свою длительность. Возвращает -1, если шаг остановил
     * выполнение, иначе паузу в тиках.
     */
    static int runInline(EntityPlayerMP player, String line, @Nullable String context)
    {
        // The temporary run has no steps and is never queued. A "run" line still queues a real
        // nested run at depth 1.
        Script tmp = new Script();
        tmp.name = "_inline";
        Run run = new Run(player.func_110124_au(), tmp, 0, context);
        execute(run, player, line);
        // Example: "wait 2s" returns 40; "stop" or a failed require returns -1.
        return run.stopped ? -1 : run.wait;
    }

    /** Предупреждение в лог — не больше одного раза на (сценарий, текст). */
    private static void warn(Run run, String text)
    {
        // For inline lines the key begins with "_inline|", so each distinct warning text is logged
        // once.
        String key = run.script.name + "|" + text;
        if (WARNED.add(key))
            DraraRia.LOG.warn("Сценарий «{}»: {}", run.script.name, text);
    }

    // ------------------------------------------------------------------
    // Разбор аргументов
    // ------------------------------------------------------------------

    /** «2s» / «1m» / «20t» / «120» (тики) / «0,5s». Кривое — -1. */
    public static int parseTicks(String text)
    {
        // Commas become dots: "0,5s" gives 0.5 × 20 = 10 ticks, "1m" gives 1200 ticks, and "20t"
        // or "120" are plain ticks.
        String s = text == null ? "" : text.trim().toLowerCase(Locale.ROOT).replace(',', '.');
        if (s.isEmpty()) return -1;
        double factor = 1;
        if (s.endsWith("s") || s.endsWith("с")) { factor = 20; s = s.substring(0, s.length() - 1); }
        else if (s.endsWith("m") || s.endsWith("м")) { factor = 1200; s = s.substring(0, s.length() - 1); }
        else if (s.endsWith("t")) { s = s.substring(0, s.length() - 1); }
        try
        {
            double v = Double.parseDouble(s.trim());
            // Negative values give -1; rounding makes "0.03s" (0.6 ticks) become 1.
            return v < 0 ? -1 : (int) Math.round(v * factor);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private static float parseFloat(String s, float def)
    {
        // A comma decimal separator is accepted; anything unparsable returns def.
        try { return Float.parseFloat(s.replace(',', '.')); }
        catch (NumberFormatException e) { return def; }
    }

    private static double parseDouble(String s)
    {
        // NaN marks a parse failure; callers test for it with Double.isNaN.
        try { return Double.parseDouble(s.replace(',', '.')); }
        catch (NumberFormatException e) { return Double.NaN; }
    }

    /** Координата: число, либо ~число относительно текущей позиции. */
    private static double coord(String s, double base)
    {
        // "~" alone returns base, "~5" returns base + 5, and "~x" returns NaN because NaN is added
        // to base.
        if (s.startsWith("~"))
        {
            String r = s.substring(1);
            return r.isEmpty() ? base : base + parseDouble(r);
        }
        return parseDouble(s);
    }
}
