/*
 * Keeps three kinds of server-side decorations in the world: tagged NPC entities, multi-line
 * armor-stand holograms and per-player follower pets, each persisted as JSON through DataStore.
 * Records live in the insertion-ordered NPC, HOLO and followers maps, while the remaining maps
 * hold only the runtime link from a record id to the UUIDs of its live entities. tick() drives
 * everything: every 40 ticks maintainNpc and maintainHolo spawn, re-adopt or correct entities in
 * loaded chunks, and every 200 ticks cleanup removes tagged entities no map accounts for.
 * refreshPaths rebuilds walking routes from marker tiles every 100 ticks, and
 * walk/look/maintainFollower then move entities each tick. Editing calls such as create, respawn
 * and setFollower change the maps, call save() and kill the old entity so the next maintenance
 * pass rebuilds it.
 */
package com.drararia.npc;

import com.drararia.DraraRia;
import com.drararia.dev.TileMarker;
import com.drararia.ui.UiError;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.ItemKey;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityAgeable;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Static-only holder; the private constructor blocks instances, so all state is shared across
 * every caller on the server thread.
 */
public final class NpcManager {

    private NpcManager() {}

    /**
     * Allows 1 to 32 lowercase letters, digits, underscores or hyphens; create and createHologram
     * trim and lowercase first, so " Shop_1" becomes "shop_1" and passes.
     */
    public static final Pattern ID = Pattern.compile("^[a-z0-9_\\-]{1,32}$");

    /**
     * The bare tag marks any managed entity for isOurs and cleanup, while "tag:id" ties an entity
     * to one record, e.g. "drararia_npc:shop" is how npcOf and maintainNpc find the NPC "shop".
     */
    public static final String TAG          = "drararia_npc";
    public static final String TAG_HOLO     = "drararia_holo";
    public static final String TAG_FOLLOW   = "drararia_follow";

    /** Спутник игрока — то, что следует за ним постоянно. */
    public static class Follower {
        /**
         * Default type spawned by maintainFollower when a follower record omits one.
         */
        public String type = "minecraft:wolf";
        public String name = "";
        public boolean baby = true;
        /**
         * maintainFollower adds this to the player's Y and, when positive, adds a small sine bob
         * on top.
         */
        public double hover;               // парение над землёй (0 = бежит)
    }

    /**
     * Gson type tokens so the generic element types survive JSON reads in load().
     */
    private static final Type NPCS       = new TypeToken<ArrayList<Npc>>() {}.getType();

    private static final Type HOLOS      = new TypeToken<ArrayList<Hologram>>() {}.getType();

    private static final Type FOLLOWERS  = new TypeToken<LinkedHashMap<String, Follower>>() {}.getType();

    /**
     * Record registry keyed by id; insertion order makes save() write NPCs in the order they were
     * loaded or created.
     */
    private static final Map<String, Npc>       NPC   = new LinkedHashMap<String, Npc>();

    private static final Map<String, Hologram> HOLO  = new LinkedHashMap<String, Hologram>();

    /**
     * Not final because load() replaces the whole map with the one read from followers.json.
     */
    private static Map<String, Follower>       followers = new LinkedHashMap<String, Follower>(); // ключ UUID

    /**
     * NPC id to the UUID of its current live entity; cleanup removes any tagged NPC entity whose
     * UUID differs from this entry.
     */
    private static final Map<String, UUID>      ENT   = new HashMap<String, UUID>();

    /**
     * Index i of each list holds the armor stand showing line i of the hologram, which
     * maintainHolo relies on when setting names.
     */
    private static final Map<String, List<UUID>> HOLO_ENT = new HashMap<String, List<UUID>>();

    /**
     * A missing entry forces maintainHolo to rewrite every stand's name on its next pass.
     */
    private static final Map<String, String>   HOLO_TEXT = new HashMap<String, String>();   // id → последний выставленный текст

    private static final Map<UUID, UUID>       FOLLOW_ENT = new HashMap<UUID, UUID>();     // хозяин → спутник

    /**
     * Rebuilt from scratch by refreshPaths and only holds NPCs with at least two waypoints; being
     * present switches tick() from look to walk for that NPC.
     */
    private static final Map<String, List<double[]>> PATHS = new HashMap<String, List<double[]>>();

    /**
     * Distance already travelled along each NPC's route, kept modulo the route length so position
     * continues smoothly between ticks.
     */
    private static final Map<String, Double>   WALKED = new HashMap<String, Double>();

    /**
     * Counts tick() calls; every schedule in tick() and the follower hover bob are derived from
     * it.
     */
    private static int tick;

    /**
     * The runtime entity maps are cleared before reading, so UUIDs from a previous load are
     * forgotten and the next maintenance pass re-adopts entities by tag.
     */
    public static void load() {
        NPC.clear();
        HOLO.clear();
        ENT.clear();
        HOLO_ENT.clear();
        HOLO_TEXT.clear();
        FOLLOW_ENT.clear();
        // A missing or unreadable file yields null here and leaves the registry empty; records
        // with a null or empty id are skipped, and a later duplicate id replaces an earlier one.
        List<Npc> list = JsonUtil.readType(DataStore.file("npcs.json"), NPCS, null);
        if (list != null)
            for (Npc n : list)
                if (n != null && n.id != null && !n.id.isEmpty()) { n.normalize(); NPC.put(n.id, n); }

        List<Hologram> holos = JsonUtil.readType(DataStore.file("holograms.json"), HOLOS, null);
        if (holos != null)
            for (Hologram h : holos)
                if (h != null && h.id != null && !h.id.isEmpty()) { h.normalize(); HOLO.put(h.id, h); }

        Map<String, Follower> f = JsonUtil.readType(DataStore.file("followers.json"), FOLLOWERS, null);
        // Keeps followers non-null so every later get/put works even without a file.
        followers = (f == null) ? new LinkedHashMap<String, Follower>() : f;
    }

    /**
     * Rewrites all three files on each call, so any single edit persists the full current state.
     */
    public static void save() {
        JsonUtil.write(DataStore.file("npcs.json"),        new ArrayList<Npc>(NPC.values()));
        JsonUtil.write(DataStore.file("holograms.json"),   new ArrayList<Hologram>(HOLO.values()));
        JsonUtil.write(DataStore.file("followers.json"),   followers);
    }

    /**
     * Returns a copy, so callers can iterate while create or delete changes the registry.
     */
    public static List<Npc> all() { return new ArrayList<Npc>(NPC.values()); }

    @Nullable
    public static Npc get(String id) { return id == null ? null : NPC.get(id); }

    /**
     * Falls back to the raw id for unknown NPCs, otherwise returns the colored name with its color
     * codes stripped.
     */
    public static String titleOf(String id) {
        Npc n = get(id);
        return n == null ? id : ChatUtil.strip(ChatUtil.color(n.name));
    }

    // --- создание/удаление NPC ---------------------------------------------------------------

    public static Npc create(EntityPlayerMP at, String id, String type) {
        id = id.trim().toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches())
            throw new UiError("id: латиница, цифры, _ и - (до 32).");
        if (NPC.containsKey(id))
            throw new UiError("NPC «" + id + "» уже есть.");
        Npc n = new Npc();
        n.id   = id;
        n.type = type;
        n.name = "&e" + id;
        // Position comes from the player before normalize() runs, so normalize sees the final
        // coordinates.
        moveTo(n, at);
        n.normalize();
        NPC.put(id, n);
        // Saved before spawning, so the record persists even if the entity type cannot be created.
        save();
        respawn(n);
        return n;
    }

    /** Поставить NPC там, где стоит игрок (yaw выровнен по 45° и развёрнут лицом к игроку). */
    public static void moveTo(Npc n, EntityPlayerMP p) {
        n.dim = p.field_71093_bK;
        n.x   = Math.floor(p.field_70165_t) + 0.5;
        n.y   = p.field_70163_u;
        n.z   = Math.floor(p.field_70161_v) + 0.5;
        n.yaw = Math.round(p.field_70177_z / 45f) * 45f + 180f;
    }

    public static void delete(Npc n) {
        // Removing from ENT first hands the UUID to kill, so no later pass can adopt that entity
        // for this id.
        kill(ENT.remove(n.id), n.dim);
        NPC.remove(n.id);
        save();
    }

    /** Убить и сразу пересоздать с актуальными свойствами. */
    public static void respawn(Npc n) { kill(ENT.remove(n.id), n.dim); save(); maintainNpc(n); }

    // --- голограммы --------------------------------------------------------------------------

    public static List<Hologram> holograms() { return new ArrayList<Hologram>(HOLO.values()); }

    @Nullable
    public static Hologram hologram(String id) { return id == null ? null : HOLO.get(id); }

    /**
     * Unlike moveTo, the hologram keeps the player's exact X/Z and sits 1.5 blocks above the feet.
     */
    public static Hologram createHologram(EntityPlayerMP at, String id) {
        id = id.trim().toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches())
            throw new UiError("id: латиница, цифры, _ и - (до 32).");
        if (HOLO.containsKey(id))
            throw new UiError("Голограмма «" + id + "» уже есть.");
        Hologram h = new Hologram();
        h.id  = id;
        h.dim = at.field_71093_bK;
        h.x   = at.field_70165_t;
        h.y   = at.field_70163_u + 1.5;
        h.z   = at.field_70161_v;
        h.normalize();
        HOLO.put(id, h);
        save();
        respawnHologram(h);
        return h;
    }

    public static void deleteHologram(Hologram h) {
        killHolo(h);
        HOLO.remove(h.id);
        save();
    }

    /** Убить и сразу пересоздать. После правки строк/позиции. */
    public static void respawnHologram(Hologram h) { killHolo(h); save(); maintainHolo(h); }

    /** Убрать голограмму: сущности из списка + поиск по тегу (на случай рассинхрона). */
    private static void killHolo(Hologram h) {
        // Drops the cached text as well, so a recreated hologram always gets its names written.
        List<UUID> ids = HOLO_ENT.remove(h.id);
        HOLO_TEXT.remove(h.id);
        if (ids != null)
            for (UUID u : ids) kill(u, h.dim);
        WorldServer w = DimensionManager.getWorld(h.dim);
        // The tag scan also catches stands whose UUIDs are no longer in HOLO_ENT; the list copy
        // allows removal while iterating.
        if (w != null)
            for (Entity e : new ArrayList<Entity>(w.field_72996_f))
                if (e.func_184216_O().contains(TAG_HOLO + ":" + h.id))
                    e.func_70106_y();
    }

    // --- спутники ----------------------------------------------------------------------------

    /** Назначить (или снять, если {@code f} == null) питомца игроку. */
    public static void setFollower(EntityPlayerMP p, @Nullable Follower f) {
        // The old entity goes first, so maintainFollower spawns a fresh one with the new type on
        // the next tick instead of reusing the old one.
        removeFollowerEntity(p);
        if (f == null) followers.remove(p.func_110124_au().toString());
        else           followers.put(p.func_110124_au().toString(), f);
        save();
    }

    @Nullable
    public static Follower followerOf(EntityPlayerMP p) {
        return followers.get(p.func_110124_au().toString());
    }

    public static void removeFollowerEntity(EntityPlayerMP p) {
        // Every world is searched because the player may have changed dimension since the follower
        // was spawned.
        UUID e = FOLLOW_ENT.remove(p.func_110124_au());
        if (e == null) return;
        for (WorldServer w : DimensionManager.getWorlds()) {
            Entity en = w.func_175733_a(e);
            if (en != null) en.func_70106_y();
        }
    }

    // --- помощники ---------------------------------------------------------------------------

    private static void kill(@Nullable UUID id, int dim) {
        // A null UUID or an unloaded dimension does nothing, so callers can pass ENT.remove
        // results directly.
        if (id == null) return;
        WorldServer w = DimensionManager.getWorld(dim);
        if (w != null) {
            Entity e = w.func_175733_a(id);
            if (e != null) e.func_70106_y();
        }
    }

    /** Живая сущность NPC в мире, либо null (не загружено). */
    @Nullable
    public static Entity entityOf(Npc n) {
        // Returns null when no UUID is recorded, the dimension is not loaded, the entity is
        // missing, or the entity is flagged dead (field_70128_L).
        UUID u = ENT.get(n.id);
        WorldServer w = DimensionManager.getWorld(n.dim);
        if (u == null || w == null) return null;
        Entity e = w.func_175733_a(u);
        return (e == null || e.field_70128_L) ? null : e;
    }

    /** Владелец сущности (если она наша NPC). */
    @Nullable
    public static Npc npcOf(Entity e) {
        // The entity's id is taken from its first tag starting with "drararia_npc:".
        for (String t : e.func_184216_O())
            if (t.startsWith(TAG + ":")) return NPC.get(t.substring(TAG.length() + 1));
        // An entity with no such tag, or one whose id is not registered, yields null; cleanup then
        // removes it.
        return null;
    }

    /**
     * Checks only the bare tags, so an entity carrying only an id-suffixed tag does not count.
     */
    public static boolean isOurs(Entity e) {
        Set<String> tags = e.func_184216_O();
        return tags.contains(TAG) || tags.contains(TAG_HOLO) || tags.contains(TAG_FOLLOW);
    }

    @Nullable
    private static Entity make(WorldServer w, String type) {
        try {
            return EntityList.func_188429_b(new ResourceLocation(type), w);
        } catch (Throwable t) {
            DraraRia.LOG.warn("NPC: не удалось создать «{}»: {}", type, t.toString());
            return null;
        }
    }

    // --- поддержание NPC в мире (раз в 2 сек) -----------------------------------------------

    private static void maintainNpc(Npc n) {
        // Runs every 40 ticks from tick() and directly from respawn; it adopts or spawns the
        // entity, then pins it unless a route moves it.
        WorldServer w = DimensionManager.getWorld(n.dim);
        // Skipped while the chunk at the NPC position is not loaded; the next pass retries.
        if (w == null || !w.func_175667_e(new BlockPos(n.x, n.y, n.z))) return; // чанк не загружен

        Entity e = entityOf(n);
        if (e == null) {
            // сущность могла пережить выгрузку чанка — подцепим по тегу
            for (Entity c : w.field_72996_f)
                if (!c.field_70128_L && c.func_184216_O().contains(TAG + ":" + n.id)) {
                    if (e == null) e = c; else c.func_70106_y();
                }
            // A type change makes the adopted entity's class differ from a freshly made one, so it
            // is removed and respawned; classOf builds a throwaway entity for this comparison.
            if (e != null && !e.getClass().equals(classOf(w, n.type))) { e.func_70106_y(); e = null; }
            if (e == null) {
                e = make(w, n.type);
                if (e == null) return;
                e.func_184211_a(TAG);
                e.func_184211_a(TAG + ":" + n.id);
                // Position and yaw are set before apply and before the entity is added to the
                // world.
                e.func_70012_b(n.x, n.y, n.z, n.yaw, 0);
                apply(n, e);
                w.func_72838_d(e);
            } else {
                apply(n, e);
            }
            // Adopted and new entities alike are recorded here, so entityOf finds them on later
            // ticks.
            ENT.put(n.id, e.func_110124_au());
        }

        // не дёргаем позиции, если маршрут сам ведёт прогулку
        if (!n.path.isEmpty() && PATHS.containsKey(n.id) && PATHS.get(n.id).size() > 1) {
            e.func_70066_B();
            return;
        }
        // 0.01 is a squared distance, so drift under 0.1 block is tolerated without teleporting.
        if (e.func_70092_e(n.x, n.y, n.z) > 0.01)
            e.func_70634_a(n.x, n.y, n.z);   // стоим на месте
        e.field_70159_w = 0; e.field_70181_x = 0; e.field_70179_y = 0;
        e.func_70066_B();
        // Repeats the baby setting each pass, presumably because the age value changes over time.
        if (n.baby && e instanceof EntityAgeable)
            ((EntityAgeable) e).func_70873_a(-24000);
    }

    @Nullable
    private static Class<?> classOf(WorldServer w, String type) {
        Entity tmp = make(w, type);
        return tmp == null ? null : tmp.getClass();
    }

    /** Применить свойства NPC к живой сущности. */
    private static void apply(Npc n, Entity e) {
        e.func_96094_a(ChatUtil.color(n.name));
        // The nameplate shows only when enabled and the name is not blank.
        e.func_174805_g(n.nameVisible && !n.name.trim().isEmpty());
        e.func_174810_b(true);
        e.func_184224_h(true);
        e.func_184195_f(n.glowing);

        e.func_70034_d(n.yaw); // голова в сторону взгляда

        if (e instanceof EntityLiving) {
            EntityLiving l = (EntityLiving) e;
            l.func_110163_bv();                    // не исчезает с «далёкой» точки
            l.func_94061_f(true);                  // статичность, сами крутим голову
            l.field_70761_aq = n.yaw;
            // Drop chance 0 for every slot, so the equipment set below is never dropped.
            for (EntityEquipmentSlot s : EntityEquipmentSlot.values())
                l.func_184642_a(s, 0f);            // ничего не выпадет при «смерти»/деспавне
        }
        if (e instanceof EntityVillager)
            ((EntityVillager) e).func_70938_b(Math.max(0, Math.min(5, n.profession)));
        if (e instanceof EntityZombie)
            ((EntityZombie) e).func_82227_f(n.baby);
        if (e instanceof EntityAgeable)
            ((EntityAgeable) e).func_70873_a(n.baby ? -24000 : 0);

        // Armor-stand flags are changed by writing the entity to NBT, editing the compound and
        // reading it back.
        if (e instanceof EntityArmorStand) {
            // стойка для брони: с руками, без подставки, слоты заблокированы
            NBTTagCompound t = new NBTTagCompound();
            e.func_189511_e(t);
            t.func_74757_a("ShowArms", true);
            t.func_74757_a("NoBasePlate", true);
            t.func_74757_a("Small", n.baby);
            t.func_74757_a("Invulnerable", true);
            t.func_74768_a("DisabledSlots", 2039583); // всё заблокировано — не надеть/снять
            e.func_70020_e(t);
        }

        if (e instanceof EntityLivingBase) {
            EntityLivingBase l = (EntityLivingBase) e;
            // Each slot is looked up by its name in n.equipment; a missing, empty or invalid item
            // key gives an empty stack, so removing an entry strips that slot.
            for (EntityEquipmentSlot s : EntityEquipmentSlot.values()) {
                String id = n.equipment.get(s.func_188450_d());
                ItemStack st = ItemStack.field_190927_a;
                if (id != null && !id.isEmpty()) {
                    ItemKey k = ItemKey.parse(id);
                    if (k.isValid()) st = k.toStack(1);
                }
                l.func_184201_a(s, st);
            }
        }
    }

    // --- поддержание голограмм ---------------------------------------------------------------

    private static void maintainHolo(Hologram h) {
        // Same chunk guard as maintainNpc; afterwards the stand list is valid only if its size
        // matches the line count and every stand is alive.
        WorldServer w = DimensionManager.getWorld(h.dim);
        if (w == null || !w.func_175667_e(new BlockPos(h.x, h.y, h.z))) return;

        List<UUID> ids = HOLO_ENT.get(h.id);
        boolean ok = ids != null && ids.size() == h.lines.size();
        if (ok)
            for (UUID u : ids) {
                Entity e = w.func_175733_a(u);
                if (e == null || e.field_70128_L) { ok = false; break; }
            }

        if (!ok) {
            // всё чужое с этой голограммой — долой, потом ставим свои
            for (Entity c : new ArrayList<Entity>(w.field_72996_f))
                if (c.func_184216_O().contains(TAG_HOLO + ":" + h.id)) c.func_70106_y();
            ids = new ArrayList<UUID>();
            int count = h.lines.size();
            for (int i = 0; i < count; i++) {
                EntityArmorStand s = new EntityArmorStand(w);
                // первая строка — сверху
                double y = h.y + (count - 1 - i) * h.spacing;
                s.func_70012_b(h.x, y, h.z, 0, 0);
                NBTTagCompound t = new NBTTagCompound();
                s.func_189511_e(t);
                t.func_74757_a("Marker", true);       // хитбокс с точку — ни клика, ни коллизии
                t.func_74757_a("Invisible", true);    // тело невидно, видно только плашку-имя
                t.func_74757_a("NoGravity", true);
                t.func_74757_a("Invulnerable", true);
                s.func_70020_e(t);
                s.func_70012_b(h.x, y, h.z, 0, 0);
                s.func_184211_a(TAG_HOLO);
                s.func_184211_a(TAG_HOLO + ":" + h.id);
                s.func_174810_b(true);
                w.func_72838_d(s);
                ids.add(s.func_110124_au());
            }
            HOLO_ENT.put(h.id, ids);
            // Clearing the cache makes the comparison below fail, so the new stands always get
            // their names.
            HOLO_TEXT.remove(h.id); // заставим обновить ниже
        }

        // авто-текст с подстановками — обновляем только при изменении (без них строки статичны)
        StringBuilder all = new StringBuilder();
        List<String> texts = new ArrayList<String>();
        for (String l : h.lines) {
            String t = ChatUtil.color(holoText(l));
            texts.add(t);
            all.append(t).append('\n');
        }
        // Names are written only when some line's text changed, e.g. when %time% rolls to a new
        // minute.
        if (!all.toString().equals(HOLO_TEXT.get(h.id))) {
            HOLO_TEXT.put(h.id, all.toString());
            for (int i = 0; i < ids.size(); i++) {
                Entity e = w.func_175733_a(ids.get(i));
                if (e != null) {
                    String t = texts.get(i);
                    // An empty line gets a single-space name, and its plate is hidden because the
                    // stripped text is blank.
                    e.func_96094_a(t.isEmpty() ? " " : t);
                    e.func_174805_g(!ChatUtil.strip(t).trim().isEmpty());
                }
            }
        }
    }

    /** Простые авто-подстановки для строки голограммы. */
    private static String holoText(String l) {
        // %online% is always replaced; the others are formatted only when present. E.g. "Online:
        // %online%/%max%" with 3 players and a limit of 20 gives "Online: 3/20".
        String s = l.replace("%online%", Integer.toString(PlayerUtil.allOnline().size()));
        if (s.contains("%time%"))
            s = s.replace("%time%", new SimpleDateFormat("HH:mm").format(new Date()));
        if (s.contains("%date%"))
            s = s.replace("%date%", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        if (s.contains("%max%"))
            s = s.replace("%max%", Integer.toString(PlayerUtil.server().func_71275_y()));
        return s;
    }

    // --- спутники: живём рядом с хозяином в пределах видимости ------------------------------

    private static void maintainFollower(EntityPlayerMP p, Follower f) {
        // Runs every tick for each online player with a follower record; the lookup uses the
        // player's current world only.
        WorldServer w = p.func_71121_q();
        UUID id = FOLLOW_ENT.get(p.func_110124_au());
        Entity e = (id == null) ? null : w.func_175733_a(id);
        // After a dimension change the lookup misses, so the old entity is removed from whichever
        // world holds it and a new one spawns beside the player.
        if (e == null || e.field_70128_L) {
            if (id != null) removeFollowerEntity(p);
            e = make(w, f.type);
            if (e == null) return;
            e.func_184211_a(TAG_FOLLOW);
            e.func_184211_a(TAG_FOLLOW + ":" + p.func_110124_au());
            e.func_70012_b(p.field_70165_t, p.field_70163_u, p.field_70161_v, p.field_70177_z, 0);
            e.func_96094_a(ChatUtil.color(f.name == null || f.name.isEmpty() ? "" : f.name));
            e.func_174805_g(f.name != null && !f.name.isEmpty());
            e.func_174810_b(true);
            e.func_184224_h(true);
            e.func_189654_d(true);
            if (e instanceof EntityLiving) ((EntityLiving) e).func_94061_f(true);
            if (e instanceof EntityAgeable) ((EntityAgeable) e).func_70873_a(f.baby ? -24000 : 0);
            if (e instanceof EntityZombie)  ((EntityZombie) e).func_82227_f(f.baby);
            w.func_72838_d(e);
            FOLLOW_ENT.put(p.func_110124_au(), e.func_110124_au());
        }
        // точка рядом: слегка вбок-назад
        double rad = Math.toRadians(p.field_70177_z);
        double tx = p.field_70165_t + Math.sin(rad) * 1.6 + Math.cos(rad) * 0.9;
        double tz = p.field_70161_v - Math.cos(rad) * 1.6 + Math.sin(rad) * 0.9;
        // The bob uses tick/10, so one cycle takes about 63 ticks with 0.15 block amplitude, and
        // only when hover is positive.
        double ty = p.field_70163_u + f.hover + (f.hover > 0 ? Math.sin(tick / 10.0) * 0.15 : 0);
        double dx = tx - e.field_70165_t, dy = ty - e.field_70163_u, dz = tz - e.field_70161_v;
        double d2 = dx * dx + dy * dy + dz * dz;
        // Beyond 20 blocks (squared 400) the follower teleports; otherwise it closes 25% of the
        // gap each tick, and stays put when under about 0.14 block (squared 0.02).
        if (d2 > 20.0 * 20.0)
            e.func_70634_a(tx, ty, tz);          // телепорт, если отстал
        else if (d2 > 0.02)
            e.func_70107_b(e.field_70165_t + dx * 0.25, e.field_70163_u + dy * 0.25, e.field_70161_v + dz * 0.25);
        // Yaw points the follower at the player from its own position after moving.
        float yaw = (float) (Math.toDegrees(Math.atan2(p.field_70161_v - e.field_70161_v,
                p.field_70165_t - e.field_70165_t)) - 90);
        e.field_70177_z = yaw;
        e.func_70034_d(yaw);
        if (e instanceof EntityLivingBase) ((EntityLivingBase) e).field_70761_aq = yaw;
        e.func_70066_B();
    }

    // --- прогулка по маршруту ---------------------------------------------------------------

    private static void refreshPaths() {
        PATHS.clear();
        for (Npc n : NPC.values()) {
            if (n.path.isEmpty()) continue;
            WorldServer w = DimensionManager.getWorld(n.dim);
            if (w == null) continue;
            // точки: маркеры с метой 10 вида <n.path>_<число>, сортировка по числу
            TreeMap<Integer, double[]> pts = new TreeMap<Integer, double[]>();
            for (TileEntity te : new ArrayList<TileEntity>(w.field_147482_g)) {
                if (!(te instanceof TileMarker)) continue;
                // Only markers whose low 4 metadata bits equal 10 count as waypoints.
                if ((te.func_145832_p() & 0xF) != 10) continue;
                String name = ((TileMarker) te).name;
                // For path "guard", marker "guard_3" becomes index 3 and "guard_x" is skipped by
                // the caught NumberFormatException; a repeated index keeps the last marker found.
                if (!name.startsWith(n.path + "_")) continue;
                try {
                    int i = Integer.parseInt(name.substring(n.path.length() + 1));
                    pts.put(i, new double[] {
                            te.func_174877_v().func_177958_n() + 0.5, te.func_174877_v().func_177956_o(),
                            te.func_174877_v().func_177952_p() + 0.5 });
                } catch (NumberFormatException ignored) {}
            }
            // Fewer than two points leaves the NPC out of PATHS, so it is pinned and looks around
            // instead of walking.
            if (pts.size() > 1) PATHS.put(n.id, new ArrayList<double[]>(pts.values()));
        }
    }

    /**
     * Runs each tick for routed NPCs; it advances WALKED and places the entity by interpolating
     * along the route.
     */
    private static void walk(Npc n) {
        List<double[]> pts = PATHS.get(n.id);
        Entity e = entityOf(n);
        if (pts == null || e == null) return;
        // игрок рядом — стоим на месте
        EntityPlayer near =
                e.field_70170_p.func_184137_a(e.field_70165_t, e.field_70163_u, e.field_70161_v, 3.0, false);
        if (near != null) return;

        // полный контур: туда и обратно, или по кругу
        List<double[]> route = new ArrayList<double[]>(pts);
        if (n.loop) {
            route.add(pts.get(0));
        } else {
            for (int i = pts.size() - 2; i >= 0; i--) route.add(pts.get(i));
        }
        double total = 0;
        // seg[i] is the length from point i-1 to i; seg[0] stays 0 and is never used as a segment.
        double[] seg = new double[route.size()];
        for (int i = 1; i < route.size(); i++) {
            double[] a = route.get(i - 1), b = route.get(i);
            seg[i] = Math.sqrt((b[0]-a[0])*(b[0]-a[0]) + (b[1]-a[1])*(b[1]-a[1]) + (b[2]-a[2])*(b[2]-a[2]));
            total += seg[i];
        }
        // A route whose points all coincide has no length to walk.
        if (total <= 0.01) return;

        // Speed is clamped to 0.1..8 blocks per second and divided by 20 ticks, e.g. speed 4
        // advances 0.2 block per tick.
        double d = (WALKED.containsKey(n.id) ? WALKED.get(n.id) : 0.0)
                + Math.max(0.1, Math.min(8.0, n.speed)) / 20.0;  // скорость в блоках/с, шаг за тик
        d %= total;
        WALKED.put(n.id, d);

        // где мы на маршруте
        int i = 1;
        // Finds the segment holding d; e.g. seg = [0,5,5] and d = 7: 7 > 5, so d becomes 2 and i
        // becomes 2, which is the last segment.
        while (i < route.size() && (d > seg[i]) && i != route.size() - 1) { d -= seg[i]; i++; }
        double[] a = route.get(i - 1), b = route.get(i);
        // t is the fraction along the segment, clamped to 1; a zero-length segment gives 0.
        double t = (seg[i] <= 0) ? 0 : Math.min(1.0, d / seg[i]);
        double x = a[0] + (b[0] - a[0]) * t;
        double y = a[1] + (b[1] - a[1]) * t;
        double z = a[2] + (b[2] - a[2]) * t;
        // Faces along the segment direction; the -90 converts from atan2's angle to the entity's
        // yaw.
        float yaw = (float) (Math.toDegrees(Math.atan2(b[2] - a[2], b[0] - a[0])) - 90);
        e.func_70107_b(x, y, z);
        e.field_70177_z = yaw;
        e.func_70034_d(yaw);
        if (e instanceof EntityLivingBase) ((EntityLivingBase) e).field_70761_aq = yaw;
    }

    // --- взгляд --------------------------------------------------------------------------------

    private static void look(Npc n) {
        Entity e = entityOf(n);
        if (!(e instanceof EntityLiving)) return;
        EntityPlayer near = e.field_70170_p.func_184137_a(e.field_70165_t, e.field_70163_u, e.field_70161_v, 8.0, false);
        EntityLiving l = (EntityLiving) e;
        if (near != null && n.lookAtPlayers) {
            double dx = near.field_70165_t - e.field_70165_t;
            double dz = near.field_70161_v - e.field_70161_v;
            double dy = (near.field_70163_u + near.func_70047_e()) - (e.field_70163_u + e.func_70047_e());
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            // тело стоит на своей оси, пока голова повёрнута не дальше 75°;
            // дальше — доворачивается, отставая от головы на 40°.
            float diff = MathHelper.func_76142_g(yaw - n.yaw);
            if (Math.abs(diff) > 75) {
                l.field_70761_aq = yaw - Math.signum(diff) * 40f;   // тело ограниченно
                l.field_70177_z  = l.field_70761_aq;
            } else {
                l.field_70761_aq = n.yaw;                           // тело встаёт по своей оси
                l.field_70177_z  = n.yaw;
            }
            l.func_70034_d(yaw);
            l.field_70125_A = pitch;
        } else {
            l.func_70034_d(n.yaw);
            l.field_70125_A = 0;
        }
    }

    // --- тик ---------------------------------------------------------------------------------

    public static void tick() {
        tick++;
        if (tick % 40 == 0) {   // ≈ раз в 2 сек
            for (Npc n : NPC.values())
                try { maintainNpc(n); } catch (Throwable t) { DraraRia.LOG.warn("NPC {}: {}", n.id, t.toString()); }
            for (Hologram h : HOLO.values())
                try { maintainHolo(h); } catch (Throwable t) { DraraRia.LOG.warn("Голограмма {}: {}", h.id, t.toString()); }
        }
        if (tick % 200 == 100)
            cleanup();
        if (tick % 100 == 1)
            refreshPaths();
        // Walking NPCs update every tick for smooth motion; idle ones update their gaze every
        // second tick.
        for (Npc n : NPC.values())
            if (PATHS.containsKey(n.id)) walk(n);
            else if (tick % 2 == 0) look(n);   // взгляд — раз в 2 тика
        // спутники — каждый тик, для плавного следования
        for (EntityPlayerMP p : PlayerUtil.allOnline()) {
            Follower f = followers.get(p.func_110124_au().toString());
            if (f != null) try { maintainFollower(p, f); }
                catch (Throwable t) { DraraRia.LOG.warn("Спутник {}: {}", p.func_70005_c_(), t.toString()); }
        }
    }

    /** Разовая чистка осиротевших сущностей (NPC из чужого измерения, дубли и т.п.). */
    private static void cleanup() {
        // A snapshot of follower UUIDs makes the membership check below a set lookup.
        Set<UUID> follow = new HashSet<UUID>(FOLLOW_ENT.values());
        for (WorldServer w : DimensionManager.getWorlds())
            for (Entity e : new ArrayList<Entity>(w.field_72996_f)) {
                if (e.field_70128_L) continue;
                Set<String> tags = e.func_184216_O();
                if (tags.contains(TAG)) {
                    Npc n = npcOf(e);   // дубли ловятся сами: maintain добавляет новую, старая тут лишней
                    // An NPC entity is removed when its id is unknown, it is in a world other than
                    // its record's dimension, or ENT points to a different UUID for its id.
                    if (n == null || n.dim != w.field_73011_w.getDimension()
                            || (ENT.containsKey(n.id) && !ENT.get(n.id).equals(e.func_110124_au())))
                        e.func_70106_y();
                } else if (tags.contains(TAG_HOLO)) {
                    boolean keep = false;
                    // A stand survives only if its id-suffixed tag names a hologram whose current
                    // UUID list contains it.
                    for (String t : tags) if (t.startsWith(TAG_HOLO + ":")) {
                        List<UUID> ids = HOLO_ENT.get(t.substring(TAG_HOLO.length() + 1));
                        keep = ids != null && ids.contains(e.func_110124_au());
                    }
                    if (!keep) e.func_70106_y();
                } else if (tags.contains(TAG_FOLLOW) && !follow.contains(e.func_110124_au())) {
                    e.func_70106_y();
                }
            }
    }

    /**
     * Saves first, then removes live follower entities; the follower records stay, so
     * maintainFollower spawns new ones when the players are next online.
     */
    public static void onStop() {
        save();
        for (EntityPlayerMP p : PlayerUtil.allOnline())
            removeFollowerEntity(p);
    }
}
