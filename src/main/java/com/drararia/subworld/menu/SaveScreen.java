/*
 * Builds the menu for one saved instance of a subworld and provides static guest helpers that
 * other code can call. build resolves the save again from SubworldRegistry on every call. If the
 * save, its subworld or the viewer's membership is missing, it shows an unavailable notice;
 * otherwise it adds info, enter, activate, rename, guest and delete controls. Guest changes go
 * through kick and invite, which edit the SubworldDim guest list in place and persist it with
 * SubworldRegistry.save(). Permissions combine Perms.isAdmin with membership or leadership of the
 * owner team d.owner.
 */
package com.drararia.subworld.menu;

import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldAccess;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeams;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/** Menu for one saved instance of a subworld: enter, make active, rename, guests, delete. */
public class SaveScreen extends UiScreen {

    /**
     * Per-save guest cap: the invite field is hidden once the list reaches this size, and invite
     * refuses at or above it.
     */
    public static final int MAX_GUESTS = 32;

    /**
     * Only the dimension id is kept, so a save deleted after the screen opened shows as
     * unavailable on the next build.
     */
    private final int dim;

    public SaveScreen(EntityPlayerMP player, int dim) {
        super(player);
        this.dim = dim;
    }

    @Nullable private SubworldDim save() {
        SubworldDim d = SubworldRegistry.dim(dim);
        // A registered dim that is not an instance is treated the same as a missing one.
        return d == null || !d.isInstance() ? null : d;
    }

    /** Admin or member of the owner team. */
    private boolean member(SubworldDim d) {
        return Perms.isAdmin(player) || SubworldTeams.isMember(player.func_110124_au(), d.owner);
    }

    private boolean leader(SubworldDim d) {
        // Besides admins and team leaders, a player counts as leader when teams are unavailable
        // and the owner string is "player:" followed by their func_110124_au() value.
        return Perms.isAdmin(player) || SubworldTeams.isLeader(player.func_110124_au(), d.owner)
                || (!SubworldTeams.available() && d.owner.equals("player:" + player.func_110124_au()));
    }

    @Override
    protected void build(Ui ui) {
        ui.back(() -> new WorldsScreen(player, WorldsScreen.Tab.TEAM).open());

        SubworldDim d = save();
        Subworld sw = d == null ? null : SubworldRegistry.get(d.subworld);
        // Membership is checked here, so every action below assumes the viewer is an admin or a
        // team member.
        if (d == null || sw == null || !member(d)) {
            ui.title("Мир недоступен");
            ui.note(3, "Этого мира больше нет или ты не участник его команды.");
            return;
        }

        SubworldDim active = SubworldRegistry.activeInstance(sw.id, d.owner);
        // Saves are matched by dim number; a null active instance means none is active, so
        // isActive is false.
        boolean isActive = active != null && active.dim == d.dim;

        ui.title(d.saveName).subtitle(UiUtil.plain(sw.name)).icon(UiUtil.icon(sw.icon));

        WorldServer w = DimensionManager.getWorld(d.dim);
        // The second line adds optional parts: the barrier only when border > 0, with "/max" only
        // when sw.borderMax > 0 (border 500, borderMax 1000 gives "барьер 500/1000"), and the
        // player count only when DimensionManager has the world loaded.
        Ui.Row info = ui.row(UiUtil.icon(sw.icon), "&6" + d.saveName)
                .line("&7Подмир: &f" + UiUtil.plain(sw.name)
                        + " &7· владелец: &f" + SubworldTeams.ownerName(d.owner))
                .line("&8создан " + Fmt.timestamp(d.created)
                        + (d.border > 0 ? " · барьер " + d.border
                                + (sw.borderMax > 0 ? "/" + sw.borderMax : "") : "")
                        + (w != null ? " · сейчас играют: " + w.field_73010_i.size() : ""));
        if (isActive) info.chip("активный", 2);
        if (player.field_71093_bK == d.dim) info.chip("ты здесь", 1);

        Ui.Buttons b = ui.buttons();
        b.add("Войти", 2, () -> {
            SubworldAccess.Result access = SubworldAccess.check(player, sw);
            // Admins skip the access check; a refusal without a reason falls back to a generic
            // message.
            if (!access.ok && !Perms.isAdmin(player))
                throw new UiError(access.reason == null ? "Нет доступа к подмиру." : UiUtil.plain(access.reason));
            // Entering also makes this save the active one, and the screen closes before the
            // teleport.
            SubworldRegistry.setActive(sw.id, d.owner, d.dim);
            close();
            SubworldTeleport.teleportTo(player, d, false, null);
        });
        b.add(isActive ? "Уже активный" : "Сделать активным", 1, () -> {
            SubworldRegistry.setActive(sw.id, d.owner, d.dim);
            toast("Теперь вход в «" + UiUtil.plain(sw.name) + "» ведёт в этот мир.");
        }).disabled(isActive).tip("Активный мир — куда ведут вход в подмир и порталы");

        // name shown in the worlds menu
        ui.field("Название мира", "Видно в меню миров", d.saveName, v -> {
            // Trimmed input that is empty is rejected. Longer input is cut to its first 32
            // characters, which backs up the field's max(32).
            String n = v.trim();
            if (n.isEmpty()) throw new UiError("Название не может быть пустым.");
            d.saveName = n.length() > 32 ? n.substring(0, 32) : n;
            SubworldRegistry.save();
        }).max(32);

        // guests
        ui.header("Гости", sw.guests ? d.guests.size() + "/" + MAX_GUESTS : "&8выключены");
        if (!sw.guests) {
            ui.note(0, "В этом подмире гостей звать нельзя (так настроил админ).");
        } else {
            ui.text("&7Гость может заходить в этот мир (только в этот, не во все миры команды). "
                    + "С правом стройки — ещё и строить. Чтобы человек играл во всех ваших мирах — "
                    + "добавь его в команду (вкладка «Команда»).");
            for (SubworldDim.Guest g : d.guests) {
                // safe turns a malformed or null stored uuid into null instead of throwing.
                boolean online = PlayerUtil.online(safe(g.uuid)) != null;
                ui.row(new ItemStack(g.build ? Items.field_151035_b : Items.field_151061_bv), (online ? "&b" : "&7") + g.name)
                        .chip(g.build ? "строит" : "смотрит", g.build ? 2 : 0)
                        .chip(online ? "в сети" : "не в сети", online ? 2 : 0)
                        .button(g.build ? "Запретить строить" : "Разрешить строить", 1, () -> {
                            // Toggles the right and persists immediately; kick and invite do not
                            // run here.
                            g.build = !g.build;
                            SubworldRegistry.save();
                        })
                        .button("Выгнать", 3, () -> {
                            kick(d, g);
                            toast(g.name + " больше не гость.");
                        })
                        .confirm("Убрать " + g.name + " из гостей этого мира?");
            }
            // At MAX_GUESTS the invite field is omitted entirely rather than shown disabled.
            if (d.guests.size() < MAX_GUESTS) {
                ui.field("Позвать гостя", "Ник игрока — он сможет заходить в этот мир "
                        + "(команда: /world invite <ник>)", "", v -> {
                    String name = v.trim();
                    // Blank input is ignored silently instead of raising a UiError.
                    if (name.isEmpty()) return;
                    String err = invite(player, d, name, false);
                    if (err != null) throw new UiError(UiUtil.plain(err));
                    toast("Приглашён: " + name);
                }).picker("player").placeholder("ник игрока").max(16);
            }
        }

        // danger
        ui.header("Опасно");
        // Computed once to set the button's state and tip, then checked again inside the action,
        // since the role may change between render and click.
        boolean leader = leader(d);
        ui.buttons().add("Удалить этот мир", 3, () -> {
            if (!leader(d)) throw new UiError("Удалить мир может только глава команды.");
            // d.saveName is read after deletion for the messages, from the SubworldDim object
            // still held.
            SubworldManager.deleteDim(d, "&eЭтот локальный мир удалён.");
            ChatUtil.send(player, "&aМир «" + d.saveName + "» удалён.");
            new WorldsScreen(player, WorldsScreen.Tab.TEAM).withToast("Мир «" + d.saveName + "» удалён.").open();
        }).disabled(!leader)
                .tip(leader ? "Мир будет стёрт безвозвратно" : "Только глава команды")
                .confirm("Стереть мир «" + d.saveName + "» навсегда? Всё построенное в нём пропадёт.");
    }

    @Nullable
    private static UUID safe(String s) {
        // Catches both malformed text and null, so callers only need a null check.
        try { return UUID.fromString(s); } catch (IllegalArgumentException | NullPointerException e) { return null; }
    }

    // ── guest actions ──

    /** Remove a guest from the save and evict them if currently inside (unless team member or admin). */
    static void kick(SubworldDim d, SubworldDim.Guest g) {
        // The guest is removed and persisted before any eviction, so it holds even when the guest
        // is offline.
        d.guests.remove(g);
        SubworldRegistry.save();
        UUID id = safe(g.uuid);
        EntityPlayerMP guest = id == null ? null : PlayerUtil.online(id);
        // Eviction happens only when the guest is online, their field_71093_bK equals d.dim, and
        // they are neither a team member nor an admin.
        if (guest != null && guest.field_71093_bK == d.dim
                && !SubworldTeams.isMember(guest.func_110124_au(), d.owner) && !Perms.isAdmin(guest)) {
            SubworldTeleport.evict(guest, "&eТебя больше не ждут в этом мире.");
        }
    }

    /**
     * Add (or upgrade) a guest. Null = done; otherwise a chat-ready (&-coded) refusal.
     */
    @Nullable
    public static String invite(EntityPlayerMP who, SubworldDim d, String name, boolean build) {
        // Checks run in order: subworld exists, guests allowed, inviter is admin or member, name
        // resolves to a known uuid, target not already a member. The first failure returns its
        // message.
        Subworld sw = SubworldRegistry.get(d.subworld);
        if (sw == null) return "&cЭтого подмира уже нет.";
        if (!sw.guests) return "&cВ этом подмире гостей звать нельзя.";
        if (!Perms.isAdmin(who) && !SubworldTeams.isMember(who.func_110124_au(), d.owner))
            return "&cЗвать гостей могут только участники команды этого мира.";

        UUID uuid = PlayerUtil.knownUuid(name);
        if (uuid == null) return "&cИгрок &f" + name + " &cне найден (он должен хотя бы раз зайти на сервер).";
        if (SubworldTeams.isMember(uuid, d.owner)) return "&e" + name + " и так в команде этого мира.";

        SubworldDim.Guest existing = d.guest(uuid.toString());
        if (existing != null) {
            // For an existing guest, only an upgrade from viewing to building succeeds. A repeat
            // invite with the same or lower right returns "already invited", so rights are never
            // downgraded here.
            if (existing.build != build && build) { existing.build = true; SubworldRegistry.save(); return null; }
            return "&e" + name + " уже приглашён.";
        }
        // The cap is checked after the existing-guest case, so an upgrade still works when the
        // list is full.
        if (d.guests.size() >= MAX_GUESTS)
            return "&cГостей уже " + MAX_GUESTS + " — больше нельзя. Выгони кого-нибудь.";

        SubworldDim.Guest g = new SubworldDim.Guest();
        g.uuid = uuid.toString();
        // The stored name comes from the uuid lookup, not from the text typed by the inviter.
        g.name = PlayerUtil.nameOf(uuid);
        g.build = build;
        d.guests.add(g);
        SubworldRegistry.save();

        // Only online guests are notified; the second message is a clickable link that runs /world
        // visit with the inviter's name.
        EntityPlayerMP guest = PlayerUtil.online(uuid);
        if (guest != null) {
            ChatUtil.send(guest, "&b" + who.func_70005_c_() + " &aзовёт тебя в гости в мир «" + d.saveName + "» ("
                    + sw.name + "&a)" + (build ? ", можно строить" : "") + ".");
            ChatUtil.send(guest, ChatUtil.link("&b[Войти в гости]", "/world visit " + who.func_70005_c_(),
                    "Войти в мир " + d.saveName));
        }
        return null;
    }
}
