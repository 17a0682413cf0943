/*
 * Runs a configurable "event, then conditions, then actions" rule from a block's tile entity, on
 * the server side only. A rule starts from a right-click (`click`), a redstone rising edge or the
 * timer (both in the tick method), or a player entering the radius (`near`). It can also start
 * from the static `onChat` and `onEvent` hooks, which search the server-side instances held in
 * `LOADED`. Every start passes `check` (cooldown, roles, conditions) and then `run`. `run` stamps
 * the cooldown, pulses the block's redstone output and lit state, and hands the step list to
 * `ScriptRunner` for one, nearby or all players. Configuration is saved to NBT and sent in full to
 * clients.
 */
package com.drararia.dev;

import com.drararia.content.Actions;
import com.drararia.region.RegionManager;
import com.drararia.role.RoleManager;
import com.drararia.script.ScriptRunner;
import com.drararia.script.ScriptSteps;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.ItemKey;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * Логика «если–то» в блоке: событие → условия → действия.
 * Срабатывает по клику, сигналу редстоуна, приближению игрока, слову в чате, таймеру или событию.
 * Шаги запускаются через ScriptRunner.startSteps.
 */
public class TileLogic extends TileEntity implements ITickable {

    /**
     * Trigger ids matched by `func_73660_a`, `onChat`, `onEvent` and `summary`; any other value
     * acts only through `click`.
     */
    public static final String[] TRIGGERS = {"click", "redstone", "near", "chat", "timer", "event"}; // клик / редстоун / рядом / чат / таймер / событие
    public static final String WHO_SELF = "self";   // шаги для того, кто запустил
    public static final String WHO_NEAR = "near";   // шаги для всех, кто рядом с блоком
    public static final String WHO_WORLD = "world"; // шаги для ВСЕХ игроков в этом мире

    /**
     * Weak-keyed set of server-side instances, scanned by `onChat` and `onEvent`; entries also
     * drop out through `func_145843_s` and `onChunkUnload`.
     */
    private static final Set<TileLogic> LOADED =
            Collections.newSetFromMap(new WeakHashMap<>());

    public String name = "";
    public String trigger = "click";
    public String who = WHO_SELF;
    public int radius = 4;
    public int interval = 100;
    public String eventName = "";
    public String chatWord = "";
    public boolean repeatNear = false;
    public String keyItem = "";
    public boolean takeKey = false;
    public List<String> conditions = new ArrayList<String>(); // правила «если…» (все должны быть верны)
    public String denyText = "";                       // сообщение, если условие не выполнено
    public List<String> steps = new ArrayList<String>();   // шаги-действия
    public int pulseTicks = 10;                        // сколько тиков блок выдаёт сигнал (0 — не выдаёт)
    public int cooldown = 20;                          // откат между запусками (тики)
    public boolean cooldownPerPlayer = false;          // откат считать для каждого игрока отдельно
    public List<String> roles = new ArrayList<String>();   // кому можно запускать (пусто — всем)
    public boolean enabled = true;
    public boolean particles = true;

    /**
     * Ticks left in the current output pulse; `output()` returns 15 while it is above zero.
     */
    private int pulse;
    /**
     * World time of the last successful run, used by the shared cooldown and as the fallback when
     * there is no player.
     */
    private long lastFire;
    /**
     * Per-player last-run time keyed by UUID string, consulted only when `cooldownPerPlayer` is
     * set.
     */
    private final Map<String, Long> lastFireBy = new HashMap<String, Long>();
    /**
     * Powered state from the previous tick, so the redstone trigger fires only on an off-to-on
     * edge.
     */
    private boolean wasPowered;
    /**
     * Tick counter shared by the near and timer triggers; only one of them is active, because
     * `trigger` holds a single value.
     */
    private int timer;
    /**
     * UUIDs seen in the previous near scan, used to spot players who have just arrived.
     */
    private final Set<String> near = new HashSet<String>();

    /**
     * Recent activity lines, newest first and capped at 10 by `record`.
     */
    public final List<String> log = new ArrayList<String>();

    /**
     * Client-side copies are left out of `LOADED`, so chat and event hooks fire only on the server
     * instance.
     */
    public void onLoad() {
        if (field_145850_b != null && !field_145850_b.field_72995_K) LOADED.add(this);
    }

    @Override
    public void func_145843_s() {
        super.func_145843_s();
        LOADED.remove(this);
    }

    public void onChunkUnload() {
        LOADED.remove(this);
    }

    /** Логика транслирует на весь мир — куда бы ни пришёл игрок. */
    public boolean global() {
        return WHO_WORLD.equals(who);
    }

    /** Сигнал редстоуна, который блок выдаёт сам. */
    public int output() {
        return pulse > 0 ? 15 : 0;
    }

    @Override
    public void func_73660_a() {
        // Ticking is server-only; the pulse countdown runs even while disabled, so an output
        // already started still switches off.
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        // Decrements first and clears the lit state exactly once, on the tick the pulse reaches
        // zero.
        if (pulse > 0 && --pulse == 0) setLit(false);
        if (!enabled) return;

        switch (trigger) {
            case "redstone":
                boolean powered = field_145850_b.func_175640_z(field_174879_c);
                // Has no clicking player, so it passes the nearest player within 64 blocks, or
                // null; with null, conditions and roles are skipped in `check`.
                if (powered && !wasPowered) fire(nearest(), "сигнал редстоуна");
                wasPowered = powered;
                break;
            case "near":
                // Scans only every 10th tick to limit entity queries.
                if (++timer % 10 != 0) break;
                List<EntityPlayer> list = field_145850_b.func_72872_a(EntityPlayer.class,
                        new AxisAlignedBB(field_174879_c).func_186662_g(radius));
                Set<String> now = new HashSet<String>();
                for (EntityPlayer p : list) {
                    // Spectators and non-server players are ignored and never recorded as present.
                    if (!(p instanceof EntityPlayerMP) || p.func_175149_v()) continue;
                    String id = p.func_110124_au().toString();
                    now.add(id);
                    boolean fresh = !near.contains(id);
                    // On each scan `timer` is a multiple of 10, so with `interval` 100 the repeat
                    // test `timer % 100 < 10` holds only when `timer % 100 == 0`, which is once
                    // every 100 ticks. Intervals below 10 are raised to 10.
                    if (fresh || (repeatNear && timer % Math.max(10, interval) < 10))
                        fire((EntityPlayerMP) p, "игрок рядом");
                }
                // Replacing the set means a player who leaves and comes back counts as fresh
                // again.
                near.clear();
                near.addAll(now);
                break;
            case "timer":
                // Fires every `interval` ticks, but no faster than every 5; for example, 100 fires
                // every 100 ticks and 2 fires every 5.
                if (++timer >= Math.max(5, interval)) {
                    timer = 0;
                    fire(nearest(), "таймер");
                }
                break;
            default:
                break;
        }
    }

    @Nullable
    private EntityPlayerMP nearest() {
        // Measures from the block centre, with a 64-block range and spectators included.
        EntityPlayer p = field_145850_b.func_184137_a(field_174879_c.func_177958_n() + 0.5,
                field_174879_c.func_177956_o() + 0.5, field_174879_c.func_177952_p() + 0.5, 64, false);
        return p instanceof EntityPlayerMP ? (EntityPlayerMP) p : null;
    }

    /** Игрок нажал ПКМ по блоку. */
    public void click(EntityPlayerMP p) {
        // Key mode bypasses `fire` so the held item can be checked and consumed between `check`
        // and `run`.
        if (!keyItem.isEmpty()) {
            ItemStack hand = p.func_184614_ca();
            ItemKey k = ItemKey.parse(keyItem);
            // When `denyText` is empty, the message names the required item through its display
            // name.
            if (hand.func_190926_b() || !k.matches(hand)) {
                ChatUtil.actionBar(p, denyText.isEmpty() ? "&cНужен ключ: " + UiUtil.icon(keyItem).func_82833_r() : denyText);
                record(p, "нет ключа");
                return;
            }
            // Conditions and cooldown are checked before the key is taken, so a refused click
            // keeps the key.
            if (!check(p, "нажатие")) return;
            if (takeKey) hand.func_190918_g(1);
            run(p, "нажатие");
            return;
        }
        fire(p, "нажатие");
    }

    /** Написали в чат рядом — вызывается из события чата. */
    public static void onChat(EntityPlayerMP p, String message) {
        // Quick exit when no logic block is loaded on the server.
        if (LOADED.isEmpty()) return;
        String m = message.toLowerCase(Locale.ROOT);
        // Iterates over a copy, so changes to `LOADED` made while a rule fires do not disturb the
        // loop.
        for (TileLogic t : new ArrayList<TileLogic>(LOADED)) {
            if (t.func_145837_r() || !t.enabled || !"chat".equals(t.trigger) || t.chatWord.isEmpty()) continue;
            // Requires the same world and a squared distance within radius squared; radius 4
            // accepts a squared distance up to 16.
            if (t.field_145850_b != p.field_70170_p || p.func_174818_b(t.field_174879_c) > t.radius * t.radius) continue;
            // Case-insensitive substring match, so the word "open" also matches "reopen".
            if (m.contains(t.chatWord.toLowerCase(Locale.ROOT))) t.fire(p, "слово в чате");
        }
    }

    /** Пробуем запустить действия с учётом отката, ролей и условий. */
    public void fire(@Nullable EntityPlayerMP who, String why) {
        if (!check(who, why)) return;
        run(who, why);
    }

    private boolean check(@Nullable EntityPlayerMP p, String why) {
        // Cooldowns use total world time in ticks. For example, with cooldown 20 and a last run at
        // 1000, calls at 1015 are refused and calls from 1020 on pass.
        long now = field_145850_b.func_82737_E();
        boolean blocked;
        // Without a player the shared timestamp is used, even in per-player mode.
        if (cooldownPerPlayer && p != null) {
            Long last = lastFireBy.get(p.func_110124_au().toString());
            blocked = last != null && now - last < cooldown;
        } else {
            // Refusals from cooldown are silent: no message and no log entry.
            blocked = now - lastFire < cooldown;
        }
        if (blocked) return false;
        // Admins skip the role check; when there is no player, both the role and condition checks
        // are skipped.
        if (p != null && !roles.isEmpty() && !Perms.isAdmin(p) && !RoleManager.hasAny(p, roles)) {
            deny(p, why, "нет роли");
            return false;
        }
        // правила «если…» — все должны выполниться; иначе запуск не произойдёт
        if (p != null) for (String c : conditions) if (!c.trim().isEmpty() && !ScriptSteps.condition(p, c, name)) {
            deny(p, why, "не выполнено: " + ConditionCatalog.describe(c));
            return false;
        }
        return true;
    }

    private void deny(EntityPlayerMP p, String why, String reason) {
        // `denyText` placeholders are resolved for the refused player before being shown on the
        // action bar.
        if (!denyText.isEmpty()) ChatUtil.actionBar(p, Actions.placeholders(denyText, p, name));
        record(p, why + " → " + reason);
    }

    private void run(@Nullable EntityPlayerMP p, String why) {
        long now = field_145850_b.func_82737_E();
        // Timestamps are stored before any steps start, so a start caused by the steps themselves
        // meets the cooldown.
        lastFire = now;
        if (p != null) lastFireBy.put(p.func_110124_au().toString(), now);
        // A `pulseTicks` of 0 skips both the redstone pulse and the lit state.
        if (pulseTicks > 0) {
            pulse = pulseTicks;
            setLit(true);
        }
        if (particles && field_145850_b instanceof WorldServer)
            ((WorldServer) field_145850_b).func_175739_a(EnumParticleTypes.REDSTONE,
                    field_174879_c.func_177958_n() + 0.5, field_174879_c.func_177956_o() + 1.1,
                    field_174879_c.func_177952_p() + 0.5, 12, 0.3, 0.1, 0.3, 0.0);

        // Unnamed blocks label their scripts with the packed block position, which keeps the
        // labels distinct per block.
        String label = "logic_" + (name.isEmpty() ? Long.toString(field_174879_c.func_177986_g()) : name);
        int count = 0;
        if (WHO_WORLD.equals(who)) {
            // Compares region dimensions rather than raw dimension ids, so players in any
            // dimension mapped to the same region receive the steps.
            int rd = RegionManager.regionDim(field_145850_b.field_73011_w.getDimension());
            for (EntityPlayerMP x : PlayerUtil.allOnline())
                if (RegionManager.regionDim(x.field_71093_bK) == rd) { ScriptRunner.startSteps(x, label, steps, name); count++; }
        } else if (WHO_NEAR.equals(who)) {
            // Uses the same box as the near trigger but applies no spectator filter.
            List<EntityPlayer> list = field_145850_b.func_72872_a(EntityPlayer.class,
                    new AxisAlignedBB(field_174879_c).func_186662_g(radius));
            for (EntityPlayer x : list)
                if (x instanceof EntityPlayerMP) { ScriptRunner.startSteps((EntityPlayerMP) x, label, steps, name); count++; }
        } else if (p != null) {
            ScriptRunner.startSteps(p, label, steps, name);
            count = 1;
        }
        // With `who` set to self and no player, nothing runs and the count stays 0.
        record(p, why + " → действий: " + steps.size() + ", игрокам: " + count);
        // Unnamed blocks and runs without a player do not broadcast a logic event.
        if (p != null && !name.isEmpty()) DevManager.fire("logic", p, name);
    }

    private void record(@Nullable EntityPlayerMP p, String text) {
        // `%tT` renders the server's local clock time as hours, minutes and seconds.
        String t = String.format("%tT", System.currentTimeMillis());
        log.add(0, "&8" + t + " &f" + (p == null ? "—" : p.func_70005_c_()) + " &7" + text);
        while (log.size() > 10) log.remove(log.size() - 1);
    }

    private void setLit(boolean lit) {
        IBlockState st = field_145850_b.func_180495_p(field_174879_c);
        // Writes the state only if the block is a `BlockLogic` and its lit value differs. Flag 3
        // both updates neighbours and sends the change to clients.
        if (st.func_177230_c() instanceof BlockLogic && st.func_177229_b(BlockLogic.LIT) != lit)
            field_145850_b.func_180501_a(field_174879_c, st.func_177226_a(BlockLogic.LIT, lit), 3);
        // Neighbours are always notified, so adjacent redstone re-reads `output()` after each
        // pulse change.
        field_145850_b.func_175685_c(field_174879_c, st.func_177230_c(), false);
    }

    /** Для триггера «событие». */
    static void onEvent(String event, @Nullable String context, @Nullable EntityPlayerMP p) {
        if (LOADED.isEmpty()) return;
        // With context "door", `full` becomes "event:door". A block whose `eventName` is either
        // the bare event or that full form reacts, ignoring case.
        String full = context == null || context.isEmpty() ? event : event + ":" + context;
        for (TileLogic t : new ArrayList<TileLogic>(LOADED)) {
            if (t.func_145837_r() || !t.enabled || !"event".equals(t.trigger) || t.eventName.isEmpty()) continue;
            if ("logic".equals(event) && t.name.equalsIgnoreCase(context)) continue;   // не зацикливаемся
            if (t.eventName.equalsIgnoreCase(event) || t.eventName.equalsIgnoreCase(full)) t.fire(p, "событие " + full);
        }
    }

    // ─── синхронизация ───────────────────────────────────────────────────────

    public void changed() {
        // Marks the chunk for saving and, on the server, pushes a block update so clients receive
        // the new NBT through the update packet.
        func_70296_d();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState st = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, st, st, 3);
        }
    }

    public String summary() {
        String when;
        switch (trigger) {
            case "redstone": when = "на блок подали сигнал редстоуна"; break;
            case "near":     when = "игрок подошёл ближе " + radius + " бл." + (repeatNear ? " (и пока рядом)" : ""); break;
            case "chat":     when = "рядом написали «" + chatWord + "»"; break;
            // Ticks are shown with their seconds equivalent at 20 ticks per second; 100 gives 5.0
            // s.
            case "timer":    when = "прошло " + interval + " тиков (" + (interval / 20.0) + " с)"; break;
            case "event":    when = "случилось событие «" + eventName + "»"; break;
            default:         when = "игрок нажал ПКМ" + (keyItem.isEmpty() ? "" : " с ключом в руке"); break;
        }
        // Every condition is listed through `ConditionCatalog` and joined with " and ".
        String cond = conditions.isEmpty() ? "" : ", если " + String.join(" и ", describeAll());
        String forWho = WHO_WORLD.equals(who) ? "для всех в мире"
                : WHO_NEAR.equals(who) ? "для всех рядом (" + radius + " бл.)" : "для того, кто запустил";
        return "Когда " + when + cond + " — выполнить " + steps.size() + " действ. " + forWho + ".";
    }

    private List<String> describeAll() {
        List<String> out = new ArrayList<String>();
        for (String c : conditions) out.add(ConditionCatalog.describe(c));
        return out;
    }

    @Override
    public void func_145839_a(NBTTagCompound nbt) {
        super.func_145839_a(nbt);
        readData(nbt);
    }

    private static List<String> list(NBTTagCompound nbt, String key) {
        List<String> out = new ArrayList<String>();
        // Type 8 selects string tags; a missing key yields an empty list.
        NBTTagList l = nbt.func_150295_c(key, 8);
        for (int i = 0; i < l.func_74745_c(); i++) out.add(l.func_150307_f(i));
        return out;
    }

    private static NBTTagList tags(List<String> list) {
        NBTTagList l = new NBTTagList();
        for (String s : list) l.func_74742_a(new NBTTagString(s));
        return l;
    }

    private void readData(NBTTagCompound nbt) {
        name = nbt.func_74779_i("name");
        trigger = nbt.func_74764_b("trigger") ? nbt.func_74779_i("trigger") : "click";
        // Older saves without "who" map the "scope" value "global" to world, and anything else to
        // self.
        who = nbt.func_74764_b("who") ? nbt.func_74779_i("who")
                : ("global".equals(nbt.func_74779_i("scope")) ? WHO_WORLD : WHO_SELF);
        radius = nbt.func_74764_b("radius") ? nbt.func_74762_e("radius") : 4;
        interval = nbt.func_74764_b("interval") ? nbt.func_74762_e("interval") : 100;
        eventName = nbt.func_74779_i("event");
        chatWord = nbt.func_74779_i("chat");
        repeatNear = nbt.func_74767_n("repeatNear");
        keyItem = nbt.func_74779_i("key");
        takeKey = nbt.func_74767_n("takeKey");
        denyText = nbt.func_74779_i("deny");
        pulseTicks = nbt.func_74764_b("pulse") ? nbt.func_74762_e("pulse") : 10;
        cooldown = nbt.func_74764_b("cooldown") ? nbt.func_74762_e("cooldown") : 20;
        cooldownPerPlayer = nbt.func_74767_n("cdPlayer");
        // Missing flags default to true; absent strings read as empty and absent booleans as
        // false.
        enabled = !nbt.func_74764_b("enabled") || nbt.func_74767_n("enabled");
        particles = !nbt.func_74764_b("particles") || nbt.func_74767_n("particles");
        // Lists are replaced by new instances rather than filled in place.
        steps = list(nbt, "steps");
        roles = list(nbt, "roles");
        conditions = list(nbt, "conds");
        // обратная совместимость: одно условие, заданное старым полем «cond»
        if (nbt.func_74764_b("cond") && !nbt.func_74779_i("cond").isEmpty() && conditions.isEmpty())
            conditions.add(nbt.func_74779_i("cond"));
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound nbt) {
        super.func_189515_b(nbt);
        nbt.func_74778_a("name", name);
        nbt.func_74778_a("trigger", trigger);
        nbt.func_74778_a("who", who);
        nbt.func_74768_a("radius", radius);
        nbt.func_74768_a("interval", interval);
        nbt.func_74778_a("event", eventName);
        nbt.func_74778_a("chat", chatWord);
        nbt.func_74757_a("repeatNear", repeatNear);
        nbt.func_74778_a("key", keyItem);
        nbt.func_74757_a("takeKey", takeKey);
        nbt.func_74778_a("deny", denyText);
        nbt.func_74768_a("pulse", pulseTicks);
        nbt.func_74768_a("cooldown", cooldown);
        nbt.func_74757_a("cdPlayer", cooldownPerPlayer);
        nbt.func_74757_a("enabled", enabled);
        nbt.func_74757_a("particles", particles);
        nbt.func_74782_a("steps", tags(steps));
        nbt.func_74782_a("roles", tags(roles));
        nbt.func_74782_a("conds", tags(conditions));
        return nbt;
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        return func_189515_b(new NBTTagCompound());
    }

    @Nullable
    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        // The packet carries the full saved NBT, so clients see the complete configuration.
        return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity pkt) {
        // Reads only the logic fields, so the tile's stored position is left unchanged.
        readData(pkt.func_148857_g());
    }

    @Override
    public boolean shouldRefresh(World w, BlockPos p, IBlockState oldState, IBlockState newState) {
        // The tile entity survives lit-state changes of the same block, so `setLit` keeps its
        // configuration, cooldowns and pulse.
        return oldState.func_177230_c() != newState.func_177230_c();
    }
}
