package com.drararia.subworld.menu;

import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldAccess;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeams;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;

/**
 * One concrete save of a sub-world (a {@link SubworldDim}): join it, make it the
 * active one, rename it, delete it, and let guests in.
 *
 * <p>Only members of the save owner's team (or admins) may use this menu.
 * Deleting additionally requires the team leader, or any player when teams are
 * unavailable. Joining also passes the sub-world's access gate
 * ({@code SubworldAccess.check}).</p>
 */
public class SaveMenu extends SubMenu {

    /** Most guests a single save may have. */
    private static final int MAX_GUESTS = 16;

    private final int dim;
    private long deleteArmed;

    public SaveMenu(EntityPlayerMP player, int dim) {
        super(player, "Сохранение", 6);
        this.dim = dim;
    }

    @Override
    protected ChestMenu reopen(EntityPlayerMP who) {
        return new SaveMenu(who, dim);
    }

    /** Resolves the save live on every call — it may have been deleted meanwhile. */
    private SubworldDim save() {
        return SubworldRegistry.dim(dim);
    }

    /** May this player open the save at all (it belongs to their team)? */
    private boolean member(SubworldDim d) {
        return Perms.isAdmin(player) || SubworldTeams.isMember(player.func_110124_au(), d.owner);
    }

    /**
     * May this player delete the save? With teams on — only the leader; with
     * teams off — every player.
     */
    private boolean leader(SubworldDim d) {
        return Perms.isAdmin(player)
                || SubworldTeams.isLeader(player.func_110124_au(), d.owner)
                || !SubworldTeams.available();
    }

    @Override
    protected void buildButtons() {
        for (int i = 0; i < topSize; i++) setButton(i, ItemStack.field_190927_a);
        fillRow(0, filler());
        fillRow(5, filler());

        SubworldDim d = save();
        Subworld sw = d == null ? null : SubworldRegistry.get(d.subworld);
        // Without a resolvable save, its sub-world, and team membership, only a notice and the
        // back button are shown; nothing else about the save is exposed.
        if (d == null || sw == null || !member(d)) {
            setButton(22, Icons.red("&cСохранение недоступно"));
            setButton(45, Icons.back());
            return;
        }
        // The active save is per sub-world and per owner, so it is compared by dim number rather
        // than object identity.
        SubworldDim active = SubworldRegistry.activeInstance(sw.id, d.owner);
        boolean isActive = active != null && active.dim == d.dim;

        // ── header ────────────────────────────────────────────────────────────
        setButton(4, Icons.of(icon(sw.icon), "&6" + d.saveName,
                "&7Подмир: &f" + sw.name,
                "&7Владелец: &f" + SubworldTeams.ownerName(d.owner),
                isActive ? "&a✔ активное" : "&7не активное",
                d.border > 0
                        ? "&7Барьер: &f" + d.border + (sw.borderMax > 0 ? " / " + sw.borderMax : "")
                        : "",
                "&7Создан: &f" + Fmt.timestamp(d.created)));

        // ── row 1 — what you can do ───────────────────────────────────────────
        setButton(10, Icons.of(Items.field_151079_bi, "&aВойти", "&8ЛКМ"));
        setButton(11, Icons.of(Items.field_151156_bN,
                isActive ? "&aУже активное" : "&fСделать активным",
                "&7Вход через «Все миры» ведёт в активное"));
        setButton(12, Icons.of(Items.field_151057_cb, "&fПереименовать", "&8ЛКМ"));

        // Deleting takes Shift+ЛКМ twice; the lore tells non-leaders they can't.
        boolean armed = armed(deleteArmed);
        setButton(16, Icons.of(new ItemStack(Blocks.field_150335_W),
                armed ? "&c&lЕщё раз Shift+ЛКМ — стереть мир" : "&cУдалить сохранение",
                "&7Мир будет стёрт безвозвратно", leader(d) ? "&8Shift+ЛКМ" : "&cТолько глава команды"));

        // ── guests ────────────────────────────────────────────────────────────
        if (!sw.guests) {
            setButton(19, Icons.of(new ItemStack(Blocks.field_180401_cv),
                    "&7Гости в этом подмире выключены"));
        } else {
            setButton(19, Icons.of(Items.field_151099_bA, "&bПригласить гостя",
                    "&7Ник игрока — он сможет", "&7заходить в этот мир",
                    "&8ЛКМ — ввести ник"));
            // One icon per guest in slots 28..43.
            int slot = 28;
            for (SubworldDim.Guest g : d.guests) {
                // Slots 28..43 hold exactly 16 icons, matching MAX_GUESTS; guests beyond that are
                // not drawn and cannot be clicked.
                if (slot > 43) break;
                setButton(slot++, Icons.of(g.build ? Items.field_151035_b : Items.field_151061_bv,
                        "&b" + g.name,
                        g.build ? "&aможет строить" : "&7только смотрит",
                        "&8ЛКМ — переключить стройку, Shift+ЛКМ — выгнать"));
            }
            if (d.guests.isEmpty()) {
                setButton(28, Icons.of(Items.field_151121_aF, "&7Гостей нет"));
            } else if (d.guests.size() > MAX_GUESTS) {
                setButton(20, Icons.of(Items.field_151121_aF,
                        "&7И ещё гостей: &f" + (d.guests.size() - MAX_GUESTS),
                        "&7Выгони кого-нибудь из списка,", "&7чтобы увидеть остальных"));
            }
        }

        setButton(45, Icons.back());
        setButton(53, Icons.close());
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        boolean shift = type == ClickType.QUICK_MOVE;
        SubworldDim d = save();
        // Back and close work even when the save has vanished or the player lost membership, so
        // they are handled before those checks.
        if (slot == 45) { new WorldsMenu(player, 1, 0).open(); return; }
        if (slot == 53) { player.func_71053_j(); return; }
        // Membership is checked again on each click because the team or the save may have changed
        // since the buttons were drawn.
        if (d == null || !member(d)) return;
        Subworld sw = SubworldRegistry.get(d.subworld);
        if (sw == null) return;

        switch (slot) {
            case 10: // join — the sub-world's access gate has final say
                SubworldAccess.Result access = SubworldAccess.check(player, sw);
                if (!access.ok) {
                    ChatUtil.send(player, access.reason == null ? "&cНет доступа к подмиру." : access.reason);
                    return;
                }
                // Joining also makes this save the active one, so later entry through «Все миры»
                // leads here too.
                SubworldRegistry.setActive(sw.id, d.owner, d.dim);
                // The menu is closed before the teleport so the player does not arrive with the
                // chest screen still open.
                player.func_71053_j();
                SubworldTeleport.teleportTo(player, d, false, null);
                return;

            case 11: // make active
                SubworldRegistry.setActive(sw.id, d.owner, d.dim);
                return;

            case 12: // rename
                prompt("&eНовое название сохранения:", new Input() {
                    @Override public void accept(EntityPlayerMP who, String text) {
                        String n = text.trim();
                        if (!n.isEmpty()) {
                            // The name is kept to at most 32 characters; whitespace-only input
                            // leaves the name unchanged.
                            d.saveName = n.length() > 32 ? n.substring(0, 32) : n;
                            SubworldRegistry.save();
                        }
                    }
                });
                return;

            case 16: // delete
                // Non-shift clicks and non-leaders do nothing, so a plain click can neither arm
                // nor delete.
                if (!shift || !leader(d)) return;
                // The first qualifying click only arms; the second, while still armed, deletes.
                if (confirmed(deleteArmed)) {
                    SubworldManager.deleteDim(d, "&eЭтот локальный мир удалён.");
                    // d is still readable here, so the message can use the name of the save that
                    // was just removed.
                    ChatUtil.send(player, "&aСохранение «" + d.saveName + "» удалено.");
                    new WorldsMenu(player, 1, 0).open();
                } else {
                    deleteArmed = arm();
                }
                return;

            case 19: // guests — invite by nick
                if (!sw.guests) return;
                prompt("&eНик игрока, которого пригласить:", new Input() {
                    @Override public void accept(EntityPlayerMP who, String text) {
                        // The captured d is the save as of the click; invite runs later, when the
                        // chat answer arrives.
                        invite(who, d, text.trim());
                    }
                });
                return;

            default:
                break;
        }

        // A guest line: ЛКМ toggles build rights, Shift+ЛКМ kicks.
        if (slot >= 28 && slot <= 43 && sw.guests) {
            int index = slot - 28;
            // A click on the «Гостей нет» placeholder or an empty slot falls past the list end and
            // is ignored.
            if (index >= d.guests.size()) return;
            SubworldDim.Guest g = d.guests.get(index);
            if (shift) {
                // The guest is removed and saved before any eviction attempt, so a bad stored uuid
                // still ends with the guest gone.
                d.guests.remove(g);
                SubworldRegistry.save();
                try {
                    EntityPlayerMP guest = PlayerUtil.online(UUID.fromString(g.uuid));
                    // Eviction applies only to a guest who is online, in this dim, and not on the
                    // owner's team; team members keep access on their own.
                    if (guest != null && guest.field_71093_bK == d.dim
                            && !SubworldTeams.isMember(guest.func_110124_au(), d.owner)) {
                        // Only a kicked guest still inside this world and not on
                        // the owner's team is sent out.
                        SubworldTeleport.evict(guest, "&eТебя больше не ждут в этом мире.");
                    }
                } catch (IllegalArgumentException ignored) {
                    // stored uuid is malformed — the guest is already removed
                }
                return;
            }
            g.build = !g.build;
            SubworldRegistry.save();
        }
    }

    /**
     * Adds a guest by nick. The nick must resolve to a known player, so the
     * target must have joined the server at least once.
     */
    private static void invite(EntityPlayerMP who, SubworldDim d, String name) {
        UUID uuid = PlayerUtil.knownUuid(name);
        if (uuid == null) {
            ChatUtil.send(who, "&cИгрок &f" + name + " &cне найден (он должен хотя бы раз зайти на сервер).");
            return;
        }
        // Team members already have access, so inviting them as guests is refused.
        if (SubworldTeams.isMember(uuid, d.owner)) {
            ChatUtil.send(who, "&e" + name + " и так в твоей команде.");
            return;
        }
        if (d.guest(uuid.toString()) != null) {
            ChatUtil.send(who, "&e" + name + " уже приглашён.");
            return;
        }
        // The cap keeps the guest list within the 16 display slots.
        if (d.guests.size() >= MAX_GUESTS) {
            ChatUtil.send(who, "&cГостей уже " + MAX_GUESTS + " — больше нельзя. Выгони кого-нибудь.");
            return;
        }
        SubworldDim.Guest g = new SubworldDim.Guest();
        g.uuid = uuid.toString();
        // The stored name comes from the resolved uuid rather than the typed text.
        g.name = PlayerUtil.nameOf(uuid);
        d.guests.add(g);
        SubworldRegistry.save();
        ChatUtil.send(who, "&aПриглашён: &f" + g.name);

        // If the guest is online, tell them right away.
        EntityPlayerMP guest = PlayerUtil.online(uuid);
        // Without a resolvable sub-world the online guest simply gets no notice; the invite itself
        // has already been saved.
        Subworld sw = SubworldRegistry.get(d.subworld);
        if (guest != null && sw != null) {
            ChatUtil.send(guest, "&b" + who.func_70005_c_() + " &aприглашает тебя в свой мир «" + d.saveName
                    + "» (" + sw.name + "&a). Меню миров → вкладка «Команда».");
        }
    }
}
