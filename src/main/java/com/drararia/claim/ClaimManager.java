package com.drararia.claim;

import com.drararia.economy.EconomyManager;
import com.drararia.extra.ExtraConfig;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.WorldCrews;
import com.drararia.util.DataStore;
import com.drararia.util.Fmt;
import com.drararia.util.JsonUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;

/**
 * Private territories.
 * <p>
 * <b>Storage model.</b> Keyed by (dimension, chunk x, chunk z) — one entry per
 * 16x16 chunk. Two storages: the claims themselves (owner, world, when, paid)
 * and the per-owner settings with the trust list. Splitting them means a
 * player is trusted on all of an owner's claims without repeating them in
 * every chunk entry.
 * <p>
 * Nothing here touches blocks in the world directly — protection is enforced
 * in {@link ClaimEvents}.
 */
public final class ClaimManager {
    private ClaimManager() {}

    /** The JSON keeps both maps flat. */
    private static final class Data {
        List<Claim> claims = new ArrayList<>();
        List<Owner> owners = new ArrayList<>();
    }

    /**
     * Gson needs the full generic type to rebuild the nested Claim and Owner lists.
     */
    private static final Type DATA = new TypeToken<Data>() {}.getType();
    // Keyed by key(dim, cx, cz): a claim covers an entire chunk, so one lookup
    // answers for any position inside it.
    private static final Map<String, Claim> CLAIMS = new HashMap<>();
    private static final Map<String, Owner> OWNERS = new HashMap<>();
    /**
     * dirty marks changes that have not been written yet. It is set only through changed() and
     * cleared only by a successful save or a load.
     */
    private static boolean dirty;

    /** A single entry — one whole chunk, not an area inside one. */
    public static final class Claim {
        public int dim;
        public int cx, cz;
        public String owner = "";      // UUID of who holds this chunk
        public String ownerName = "";
        public long created;
        /**
         * A value of 0 means nothing is refunded on unclaim, which is the case for admin claims or
         * a free price.
         */
        public long paid;            // the price actually paid at claim time — used for the refund on unclaim
    }

    public static final class Owner {
        public String owner = "";
        /** Player UUIDs trusted on all of this owner's claims. */
        public List<String> trusted = new ArrayList<>();
        /** When true, anyone can use doors, trapdoors, fence gates, buttons and
         *  levers in this owner's claims. Off by default. */
        public boolean publicDoors = false;
        /** When true, anyone can open containers (blocks with an inventory) in
         *  this owner's claims. Off by default. */
        public boolean publicContainers = false;
        /** When false, players can't hurt each other inside this owner's
         *  claims. On by default. */
        public boolean pvp = true;
        /** Whether mobs may grief inside this owner's claims. Off by default. */
        public boolean mobGriefing = false;

        /**
         * A stored JSON null for the list would otherwise make every trusted() lookup throw.
         */
        void normalize() { if (trusted == null) trusted = new ArrayList<>(); }
    }

    /**
     * Including the dimension in the key keeps the same chunk coordinates in different worlds
     * separate, for example "0:3:-2" versus "-1:3:-2".
     */
    public static String key(int dim, int cx, int cz) { return dim + ":" + cx + ":" + cz; }

    public static void load() {
        CLAIMS.clear();
        OWNERS.clear();
        Data d = JsonUtil.readType(DataStore.file("claims.json"), DATA, new Data());
        if (d != null) {
            // Entries without an owner are dropped. If two entries share the same key, the last
            // one wins.
            if (d.claims != null) for (Claim c : d.claims) if (c != null && c.owner != null && !c.owner.isEmpty()) CLAIMS.put(key(c.dim, c.cx, c.cz), c);
            if (d.owners != null) for (Owner o : d.owners) if (o != null && o.owner != null) { o.normalize(); OWNERS.put(o.owner, o); }
        }
        dirty = false;
    }

    public static void save() {
        Data d = new Data();
        d.claims.addAll(CLAIMS.values());
        d.owners.addAll(OWNERS.values());
        // When the write fails, dirty stays set, so saveIfDirty will try again later.
        if (JsonUtil.write(DataStore.file("claims.json"), d)) dirty = false;
    }

    public static void saveIfDirty() { if (dirty) save(); }

    /**
     * The claim covering a specific position. Protection checks run on every
     * block break/place/interact, so this is a single map lookup by chunk
     * coordinates rather than a search through all claims.
     */
    @Nullable
    public static Claim at(int dim, BlockPos pos) {
        if (CLAIMS.isEmpty()) return null;        // fast path — nobody has claimed anything yet
        // An arithmetic shift by 4 divides by 16 rounding toward negative infinity, so block x -1
        // falls in chunk -1, not 0.
        return CLAIMS.get(key(dim, pos.func_177958_n() >> 4, pos.func_177952_p() >> 4));
    }

    /** One claim as shown to the player: owner name and chunk coordinates. */
    @Nullable
    public static final class ClaimView {
        public final String owner;   // owner's name or "приват"
        public final int x;
        public final int z;
        ClaimView(String owner, int x, int z) { this.owner = owner; this.x = x; this.z = z; }
    }

    /** All claims within {@code radius} chunks of the player's chunk. */
    public static List<ClaimView> near(EntityPlayerMP p, int radius) {
        List<ClaimView> out = new ArrayList<>();
        // The coordinate is floored before the cast so that negative fractional positions map to
        // the correct block. For example, -0.5 becomes block -1, which is chunk -1.
        int pcx = (int) Math.floor(p.field_70165_t) >> 4, pcz = (int) Math.floor(p.field_70161_v) >> 4;
        // The scan covers a (2r+1) by (2r+1) square, so a radius of 2 checks 25 chunks.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                Claim c = at(p.field_71093_bK, pcx + dx, pcz + dz);
                if (c == null) continue;
                out.add(new ClaimView(c.ownerName != null && !c.ownerName.isEmpty() ? c.ownerName : "приват",
                        pcx + dx, pcz + dz));
            }
        }
        return out;
    }

    /** A claim by raw chunk coordinates. */
    public static Claim at(int dim, int cx, int cz) { return CLAIMS.get(key(dim, cx, cz)); }

    public static Owner owner(String uuid) {
        Owner o = OWNERS.get(uuid);
        // This creates and stores a default entry on first access without marking the data dirty,
        // so the entry is persisted only with the next save.
        if (o == null) { o = new Owner(); o.owner = uuid; OWNERS.put(uuid, o); }
        return o;
    }

    public static void changed() { dirty = true; }

    public static List<Claim> of(String uuid) {
        List<Claim> out = new ArrayList<>();
        for (Claim c : CLAIMS.values()) if (uuid.equals(c.owner)) out.add(c);
        return out;
    }

    public static int limit(EntityPlayerMP p) {
        // For admins, the limit is so high that the check in claim() never triggers.
        return Perms.isAdmin(p) ? Integer.MAX_VALUE : ExtraConfig.claimsMaxChunks;
    }

    /**
     * Who counts as an insider for this claim: admins, the owner, anyone in
     * the owner's trust list, and anyone in the same crew as the owner.
     */
    public static boolean trusted(@Nullable EntityPlayer p, Claim c) {
        if (p == null) return false;
        // The admin check comes first, so admins pass even on claims whose owner UUID is
        // malformed.
        if (p instanceof EntityPlayerMP && Perms.isAdmin((EntityPlayerMP) p)) return true;
        String me = p.func_110124_au().toString();
        if (me.equals(c.owner)) return true;
        Owner o = OWNERS.get(c.owner);
        if (o != null && o.trusted.contains(me)) return true;

        // Same crew as the owner.
        try {
            UUID u = p.func_110124_au();
            String ka = WorldCrews.keyOf(u);
            String kb = WorldCrews.keyOf(UUID.fromString(c.owner));
            // A null crew key never matches, so two players who are both without a crew are not
            // treated as insiders.
            return ka != null && ka.equals(kb);
        } catch (IllegalArgumentException bad) {
            return false;              // malformed UUID in data — treat as not matching
        }
    }

    /** Claims the given chunk for the player, charging its price unless they
     *  are an admin. Returns an error string, or null on success. */
    @Nullable
    public static String claim(EntityPlayerMP p, int dim, int cx, int cz) {
        boolean admin = Perms.isAdmin(p);
        if (!ExtraConfig.claimsEnabled && !admin) return "&cПриваты выключены на сервере.";
        if (ExtraConfig.claimBlocked(dim) && !admin) return "&cВ этом мире приватить нельзя.";
        if (SubworldRegistry.isOurs(dim) && !admin) {
            return "&cВ подмирах территорию не приватят — там свои правила.";
        }
        Claim c = at(dim, cx, cz);
        String me = p.func_110124_au().toString();
        if (c != null) {
            return me.equals(c.owner) ? "&eЭтот чанк уже твой." : "&cЧанк уже занят: &f" + c.ownerName;
        }
        int have = of(me).size();
        // The message shows the configured maximum, not limit(p), because admins never reach this
        // line.
        if (have >= limit(p)) return "&cУ тебя уже " + have + " чанков — это предел (" + ExtraConfig.claimsMaxChunks + ").";

        long price = admin ? 0 : ExtraConfig.claimChunkPrice;
        // The charge happens before the claim is created, so a failed payment leaves nothing
        // behind.
        if (price > 0 && !EconomyManager.take(p.func_110124_au(), price)) {
            return "&cЧанк стоит &6" + Fmt.money(price) + "&c — не хватает денег.";
        }
        c = new Claim();
        c.dim = dim; c.cx = cx; c.cz = cz;
        c.owner = me; c.ownerName = p.func_70005_c_();
        c.created = System.currentTimeMillis(); c.paid = price;
        CLAIMS.put(key(dim, cx, cz), c);
        // Creating the owner entry here gives the new owner a settings entry, so it is saved
        // together with the claim.
        owner(me);                    // make sure an owner entry exists, even if still empty
        save();
        return null;
    }

    /** Returns an error string, or null on success. Unclaiming a chunk
     *  refunds half the paid price to its owner. */
    @Nullable
    public static String unclaim(EntityPlayerMP p, int dim, int cx, int cz) {
        Claim c = at(dim, cx, cz);
        if (c == null) return "&eЧанк и так свободен.";
        if (!p.func_110124_au().toString().equals(c.owner) && !Perms.isAdmin(p)) return "&cЭто не твой чанк.";
        CLAIMS.remove(key(dim, cx, cz));
        if (c.paid > 0) {
            try {
                // Integer division rounds down, so a price of 5 refunds 2. An admin removing
                // someone else's chunk still refunds its owner.
                EconomyManager.give(UUID.fromString(c.owner), c.paid / 2);
            } catch (IllegalArgumentException bad) {
                // malformed owner UUID in data: the refund is skipped rather than failing the command
            }
        }
        save();
        return null;
    }

    /** Drops every claim the owner holds, refunding half of each paid price as unclaim does. Returns how many. */
    public static int unclaimAll(String owner) {
        int n = 0;
        long back = 0;
        // The loop iterates over a copy of the values, because removing entries from CLAIMS while
        // iterating the live view would throw ConcurrentModificationException.
        for (Claim c : new ArrayList<>(CLAIMS.values())) if (owner.equals(c.owner)) { CLAIMS.remove(key(c.dim, c.cx, c.cz)); n++; back += c.paid / 2; }
        if (back > 0) EconomyManager.give(UUID.fromString(owner), back);
        if (n > 0) save();
        return n;
    }

    public static String describeTrusted(String owner) {
        Owner o = OWNERS.get(owner);
        if (o == null || o.trusted.isEmpty()) return "никто";
        // Using a set merges duplicate names into one, and the resulting order is unspecified.
        Set<String> names = new HashSet<>();
        for (String t : o.trusted) try { names.add(PlayerUtil.nameOf(UUID.fromString(t))); }
            catch (IllegalArgumentException ignored) { /* a malformed stored UUID is just left out */ }
        return String.join(", ", names);
    }
}
