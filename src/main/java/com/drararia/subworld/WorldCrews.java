package com.drararia.subworld;

import com.drararia.prefs.PlayerPrefs;
import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.ui.UiManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

/**
 * Свои команды игроков. Глава команды может добавить других игроков (до {@link #MAX_MEMBERS})
 * в доступ к области своего ключа владельца (см. {@link SubworldTeams#baseKey}).
 *
 * Приглашение строго через согласие: приглашённый решает — принять/отказаться. Вступая в
 * другую команду, участник покидает прежнюю. Команды хранятся в `crews.json`.
 */
public final class WorldCrews {

    /** Сколько держится приглашение до истечения (5 минут). */
    private static final long INVITE_MS = 5 * 60 * 1000L;

    /** Потолок участников команды. */
    public static final int MAX_MEMBERS = 24;

    /** Участник команды. */
    public static class Member {
        public String uuid = "";
        public String name = "";
        public long since;
    }

    /** Команда: глава + участники. {@code key} — owner-ключ (team:<uuid> / player:<uuid>). */
    public static class Crew {
        public String key = "";
        public String leader = "";
        public String leaderName = "";
        public List<Member> members = new ArrayList<>();

        @Nullable
        Member member(UUID id) {
            String s = id.toString();
            for (Member m : members) if (m.uuid.equals(s)) return m;
            return null;
        }
    }

    /** Приглашение в памяти; истекает через {@link #INVITE_MS}. */
    public static final class Invite {
        public final String key;
        public final UUID leader;
        public final String leaderName;
        public final long until;

        Invite(String key, UUID leader, String leaderName) {
            this.key = key;
            this.leader = leader;
            this.leaderName = leaderName;
            // Expiry is fixed at creation: now plus INVITE_MS, e.g. 300000 ms later.
            this.until = System.currentTimeMillis() + INVITE_MS;
        }
    }

    private static final Type LIST = new TypeToken<ArrayList<Crew>>() {}.getType();
    private static List<Crew> crews = new ArrayList<>();
    /** transient-приглашения: игрок → активные. Не пишутся на диск. */
    private static final Map<UUID, List<Invite>> INVITES = new HashMap<>();
    private static boolean loaded;

    private WorldCrews() {}

    private static File file() {
        return DataStore.file("crews.json");
    }

    public static void load() {
        crews = JsonUtil.readType(file(), LIST, new ArrayList<>());
        if (crews == null) crews = new ArrayList<>();
        for (Iterator<Crew> it = crews.iterator(); it.hasNext(); ) {
            Crew c = it.next();
            // Entries without a key cannot be found by byKey and are dropped; null fields are
            // replaced so later equals and isEmpty calls do not throw.
            if (c == null || c.key == null || c.key.isEmpty()) { it.remove(); continue; }
            if (c.members == null) c.members = new ArrayList<>();
            if (c.leader == null) c.leader = "";
            if (c.leaderName == null) c.leaderName = "";
        }
        // Invites live only in memory, so a reload discards all pending ones.
        INVITES.clear();
        loaded = true;
    }

    public static void save() {
        // Saving before load would overwrite the file with the empty initial list, so writes are
        // refused until load has run.
        if (!loaded) return;
        JsonUtil.write(file(), crews);
    }

    // ---- запросы --------------------------------------------------------------------------

    @Nullable
    private static Crew byKey(String key) {
        for (Crew c : crews) if (c.key.equals(key)) return c;
        return null;
    }

    /** Команда, где игрок — УЧАСТНИК (не лидер). */
    @Nullable
    private static Crew memberCrew(UUID player) {
        for (Crew c : crews) if (c.member(player) != null) return c;
        return null;
    }

    /** Команда, которой игрок ЛИДЕРИТ. */
    @Nullable
    private static Crew ledBy(UUID player) {
        String s = player.toString();
        for (Crew c : crews) if (c.leader.equals(s)) return c;
        return null;
    }

    /** Ключ владельца команды, где игрок — лидер или участник; null, если такой команды нет. */
    @Nullable
    public static String keyOf(UUID player) {
        // Membership is checked before leadership, so a player who is both a member of one crew
        // and leader of another gets the member crew's key.
        Crew c = memberCrew(player);
        if (c == null) c = ledBy(player);
        return c == null ? null : c.key;
    }

    /** Участники команды с заданным ключом. */
    public static List<UUID> extraMembers(String key) {
        List<UUID> out = new ArrayList<>();
        Crew c = byKey(key);
        if (c == null) return out;
        for (Member m : c.members) {
            // Stored entries whose uuid does not parse are skipped instead of failing the whole
            // list.
            try { out.add(UUID.fromString(m.uuid)); } catch (IllegalArgumentException ignored) {}
        }
        return out;
    }

    /** Это именно участник команды этого ключа. */
    public static boolean isExtraMember(UUID player, String key) {
        Crew c = byKey(key);
        return c != null && c.member(player) != null;
    }

    public static boolean isCrewLeader(UUID player, String key) {
        Crew c = byKey(key);
        return c != null && c.leader.equals(player.toString());
    }

    /** Имя лидера команды с ключом или null, если неизвестно. */
    @Nullable
    public static String leaderName(String key) {
        Crew c = byKey(key);
        return c == null || c.leaderName.isEmpty() ? null : c.leaderName;
    }

    /** Кто может управлять командой этого ключа: админ, владелец соло-ключа, лидер самой команды, либо лидер FTB-команды. */
    public static boolean canManage(EntityPlayerMP player, String key) {
        if (Perms.isAdmin(player)) return true;
        UUID id = player.func_110124_au();
        // Key format is "player:" plus the UUID string, matching the solo owner key.
        if (key.equals("player:" + id)) return true;   // своя соло-команда
        if (isCrewLeader(id, key)) return true;
        if (key.startsWith("team:")) return SubworldTeams.isLeader(id, key); // лидер FTB-команды
        return false;
    }

    /** Ключ, которым игрок управляет (куда приглашать/править): его команда или базовый ключ. */
    public static String manageKey(EntityPlayerMP player) {
        String own = keyOf(player.func_110124_au());
        return own != null ? own : SubworldTeams.baseKey(player.func_110124_au());
    }

    /** Активные приглашения игроку (убираем истёкшие). */
    public static List<Invite> invitesFor(UUID player) {
        List<Invite> list = INVITES.get(player);
        List<Invite> out = new ArrayList<>();
        if (list == null) return out;
        long now = System.currentTimeMillis();
        // Expired invites are pruned from the live list here, so every path through findInvite
        // also cleans storage. An invite with until equal to now still counts.
        list.removeIf(i -> i.until < now);
        out.addAll(list);
        return out;
    }

    // ---- приглашение ----------------------------------------------------------------------

    /** Предложить {@code target} вступить в команду {@code leader} (ключ {@link #manageKey}).
     *  Null при успехе, иначе сообщение об ошибке. */
    @Nullable
    public static String invite(EntityPlayerMP leader, UUID target) {
        String key = manageKey(leader);
        // A plain member's manageKey is their crew's key, which they cannot manage, so the error
        // names that crew's leader when known.
        if (!canManage(leader, key)) {
            Crew mine = memberCrew(leader.func_110124_au());
            return "&cДобавлять людей может только глава команды"
                    + (mine != null && !mine.leaderName.isEmpty() ? " (&f" + mine.leaderName + "&c)" : "") + ".";
        }
        if (target.equals(leader.func_110124_au()))
            return "&eСебя добавлять не нужно.";
        if (!PlayerPrefs.accepts(target, leader, PlayerPrefs.Kind.INVITE))
            return PlayerPrefs.refusal(PlayerUtil.nameOf(target), PlayerPrefs.Kind.INVITE);
        if (SubworldTeams.isMember(target, key))
            return "&e" + PlayerUtil.nameOf(target) + " уже в твоей команде.";
        Crew c = byKey(key);
        // The limit counts only stored crew members, not pending invites, so several accepted
        // invites can push the crew past MAX_MEMBERS.
        if (c != null && c.members.size() >= MAX_MEMBERS)
            return "&cВ команде уже " + MAX_MEMBERS + " добавленных игроков.";

        List<Invite> list = INVITES.get(target);
        if (list == null) { list = new ArrayList<>(); INVITES.put(target, list); }
        // At most one pending invite per key per target; a repeat invite replaces the old one and
        // restarts its five-minute timer.
        list.removeIf(i -> i.key.equals(key));               // одно приглашение на команду
        list.add(new Invite(key, leader.func_110124_au(), leader.func_70005_c_()));

        EntityPlayerMP online = PlayerUtil.online(target);
        if (online != null) {
            ChatUtil.send(online,
                    "&b" + leader.func_70005_c_() + " &aзовёт тебя в свою команду: общие локальные миры подмиров.");
            ITextComponent line = new TextComponentString("");
            line.func_150257_a(ChatUtil.link("&a[Принять]", "/world accept " + leader.func_70005_c_(),
                    "&aВступить в команду " + leader.func_70005_c_()));
            line.func_150257_a(ChatUtil.component(" "));
            line.func_150257_a(ChatUtil.link("&c[Отказаться]", "/world deny " + leader.func_70005_c_(),
                    "&cОтказаться"));
            line.func_150257_a(ChatUtil.component(" &7(5 минут; или меню миров → «Команда»)"));
            ChatUtil.send(online, line);
            // обновим открытые меню миров (вкладка «Команда»)
            UiManager.refreshAll(WorldsScreen.class);
        }
        return null;
    }

    /** Принять приглашение. {@code from} — ник лидера с конкретным приглашением (GUI); null — самое свежее. */
    @Nullable
    public static String accept(EntityPlayerMP player, @Nullable String from) {
        Invite inv = findInvite(player.func_110124_au(), from);
        if (inv == null) return from == null ? "&eПриглашений нет."
                : "&eПриглашения от &f" + from + " &eнет (или оно истекло).";
        UUID id = player.func_110124_au();

        // Свою команду с участниками лидировать одновременно нельзя — сначала распусти её (/world disband).
        Crew led = ledBy(id);
        // A leader whose own crew still has members cannot join another key; an empty own crew is
        // dropped further down instead. Re-accepting an invite to the same key passes this check.
        if (led != null && !led.members.isEmpty() && !led.key.equals(inv.key))
            return "&cУ тебя своя команда (" + led.members.size()
                    + " чел.) — сначала распусти её: &f/world disband";

        // вступая в другую команду, игрок покидает прежнюю
        Crew old = memberCrew(id);
        // Membership is exclusive: joining a different key removes the player from the old crew
        // first, which may delete that crew if it becomes empty. Same-key re-accept skips this so
        // the player is not removed and re-added.
        if (old != null && !old.key.equals(inv.key)) {
            removeMember(old, id);
            // safeUuid may yield null for a corrupt leader string; then no one is notified.
            EntityPlayerMP oldLeader = PlayerUtil.online(safeUuid(old.leader));
            if (oldLeader != null) ChatUtil.send(oldLeader,
                    "&e" + player.func_70005_c_() + " ушёл из твоей команды.");
        }
        // своя команда без участников распускается при вступлении
        if (led != null && led.members.isEmpty()) crews.remove(led);

        Crew c = byKey(inv.key);
        // The crew record is created lazily on first accepted invite, taking leader and name from
        // the invite rather than from the current caller.
        if (c == null) {                                     // команды ещё нет — создаём
            c = new Crew();
            c.key = inv.key;
            c.leader = inv.leader.toString();
            c.leaderName = inv.leaderName;
            crews.add(c);
        }
        // не добавлять, если игрок уже участник или член FTB-команды этого ключа
        if (c.member(id) == null && !SubworldTeams.isMember(id, inv.key)) {
            Member m = new Member();
            m.uuid = id.toString();
            m.name = player.func_70005_c_();
            m.since = System.currentTimeMillis();
            c.members.add(m);
        }
        List<Invite> list = INVITES.get(id);
        if (list != null) list.remove(inv);
        save();

        EntityPlayerMP leader = PlayerUtil.online(inv.leader);
        if (leader != null) ChatUtil.send(leader, "&a" + player.func_70005_c_() + " теперь в твоей команде.");
        // вкладка «Команда» у лидера и приглашённого — обновим живые меню
        UiManager.refreshAll(WorldsScreen.class);
        return null;
    }

    /** Отказаться от приглашения. {@code from} — ник лидера; null — самое свежее. */
    @Nullable
    public static String deny(EntityPlayerMP player, @Nullable String from) {
        Invite inv = findInvite(player.func_110124_au(), from);
        if (inv == null) return "&eПриглашений нет.";
        // findInvite returned non-null, so invitesFor found a list for this player and get cannot
        // return null here.
        INVITES.get(player.func_110124_au()).remove(inv);
        EntityPlayerMP leader = PlayerUtil.online(inv.leader);
        if (leader != null) ChatUtil.send(leader,
                "&e" + player.func_70005_c_() + " отказался вступать в команду.");
        return null;
    }

    /** Приглашение игроку: от конкретного лидера (по нику, регистронезависимо) или самое свежее. */
    @Nullable
    private static Invite findInvite(UUID player, @Nullable String from) {
        List<Invite> list = invitesFor(player);
        if (list.isEmpty()) return null;
        if (from != null && !from.isEmpty()) {
            // Matching is by the leader name stored when the invite was sent, ignoring case; if
            // the leader renamed since, the old name is needed.
            for (Invite i : list) if (i.leaderName.equalsIgnoreCase(from)) return i;
            return null;
        }
        // Invites are appended in invite order and replacement removes before adding, so the last
        // element is the newest.
        return list.get(list.size() - 1);  // последнее = самое свежее
    }

    // ---- исключение и выход ---------------------------------------------------------------

    /** Глава выгоняет участника из команды с ключом {@code key}. Null при успехе. */
    @Nullable
    public static String kick(EntityPlayerMP by, String key, UUID target) {
        if (!canManage(by, key)) return "&cВыгонять может только глава команды.";
        Crew c = byKey(key);
        if (c == null || c.member(target) == null) {
            // обычный член FTB-команды — убирается через меню FTB
            if (SubworldTeams.isMember(target, key) && key.startsWith("team:"))
                return "&e" + PlayerUtil.nameOf(target)
                        + " в команде FTB — убрать его можно в меню команд FTB.";
            return "&e" + PlayerUtil.nameOf(target) + " не в твоей команде.";
        }
        removeMember(c, target);
        save();
        EntityPlayerMP online = PlayerUtil.online(target);
        if (online != null) {
            ChatUtil.send(online, "&eТебя убрали из команды " + (c.leaderName.isEmpty() ? "" : c.leaderName) + ".");
            evictFrom(online, key);
        }
        UiManager.refreshAll(WorldsScreen.class);
        return null;
    }

    /** Участник выходит из чужой команды сам. Null при успехе. */
    @Nullable
    public static String leave(EntityPlayerMP player) {
        UUID id = player.func_110124_au();
        Crew c = memberCrew(id);
        if (c == null) return "&eТы не состоишь в чужой команде мода."
                + (SubworldTeams.teamKey(id) != null ? " Из команды FTB выходят в меню команд FTB." : "");
        removeMember(c, id);
        save();
        EntityPlayerMP leader = PlayerUtil.online(safeUuid(c.leader));
        if (leader != null) ChatUtil.send(leader, "&e" + player.func_70005_c_() + " ушёл из твоей команды.");
        evictFrom(player, c.key);
        UiManager.refreshAll(WorldsScreen.class);
        return null;
    }

    /** Распустить свою команду; участники, потерявшие доступ, выталкиваются из её миров. Null при успехе. */
    @Nullable
    public static String disband(EntityPlayerMP player) {
        Crew c = ledBy(player.func_110124_au());
        if (c == null) return "&eТы не собирал команду.";
        // The crew is removed and saved before notifying, so evictFrom sees the player as no
        // longer a crew member; eviction itself only checks admin, FTB membership and guest
        // status.
        crews.remove(c);
        save();
        for (Member m : c.members) {
            EntityPlayerMP online = PlayerUtil.online(safeUuid(m.uuid));
            if (online != null) {
                ChatUtil.send(online, "&e" + player.func_70005_c_() + " распустил команду.");
                evictFrom(online, c.key);
            }
        }
        UiManager.refreshAll(WorldsScreen.class);
        return null;
    }

    // ---- внутреннее ------------------------------------------------------------------------

    private static void removeMember(Crew c, UUID id) {
        c.members.removeIf(m -> m.uuid.equals(id.toString()));
        // A crew exists only while it has members; removing the last one deletes the record, so
        // kick, leave and accept can all make the key vanish from crews.
        if (c.members.isEmpty()) crews.remove(c);  // команда без участников исчезает
    }

    /** Лишившийся доступа выталкивается из мира этого ключа, где стоит
     *  (админа, членов FTB-команды и гостей мира НЕ трогает). */
    private static void evictFrom(EntityPlayerMP player, String key) {
        SubworldDim d = SubworldRegistry.dim(player.field_71093_bK);
        // Only acts while the player stands in an instance world owned by this key; anyone
        // elsewhere is left where they are.
        if (d == null || !d.isInstance() || !d.owner.equals(key)) return;
        // These players keep access through another route, so losing crew membership does not
        // remove them from the world.
        if (Perms.isAdmin(player) || SubworldTeams.isMember(player.func_110124_au(), key)
                || d.guest(player.func_110124_au().toString()) != null) return;
        SubworldTeleport.evict(player, "&eТы больше не участник этого локального мира.");
    }

    /** Строка uuid в UUID или null (битая запись не должна валить). */
    @Nullable
    private static UUID safeUuid(String s) {
        try { return UUID.fromString(s); } catch (IllegalArgumentException | NullPointerException e) { return null; }
    }
}
