/*
 * Draws the claims menu for one player and sends its clicks to ClaimManager. build sets a title
 * with the player's chunk count, three tabs and some side buttons, then draws one section chosen
 * by the tab field, which only the tab callbacks change. The map section lays out an 11-wide,
 * 9-tall grid of chunks centred on the player, and each cell's look depends on who owns that
 * chunk. The trust and rules sections edit the player's ClaimManager.Owner record in place and
 * call ClaimManager.save after each change. Errors from ClaimManager reach the player by throwing
 * UiError.
 */
package com.drararia.claim;

import com.drararia.extra.ExtraConfig;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.warp.WarpScreen;
import com.drararia.world.WorldNames;

import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Claims UI: a 9×11 map of the chunks around the player — click one to take or release — plus a
 * trusted-builders list and a few toggles.
 */
public class ClaimScreen extends UiScreen {

    /**
     * W is the number of grid columns (along x) and H the number of rows (along z). Both are odd,
     * so the loops from -(n/2) to n/2 have a centre cell: -5..5 and -4..4 give 99 cells.
     */
    private static final int W = 11, H = 9;

    private enum Tab { MAP, TRUST, RULES }

    /**
     * The selected section is kept on the screen object so it lasts beyond a single build.
     */
    private Tab tab = Tab.MAP;

    public ClaimScreen(EntityPlayerMP player) {
        super(player);
    }

    public static void open(EntityPlayerMP player) {
        new ClaimScreen(player).open();
    }

    @Override
    protected void build(Ui ui) {
        // The owner key is the UUID as a string, the same form used by ClaimManager lookups and
        // the trusted list.
        String me = player.func_110124_au().toString();
        int mine = ClaimManager.of(me).size();
        boolean admin = Perms.isAdmin(player);
        // Admins see only their chunk count, while others see the count over the configured cap,
        // e.g. "3 / 16 чанков".
        ui.title("Приваты")
                .subtitle(mine + (admin ? "" : " / " + ExtraConfig.claimsMaxChunks) + " чанков")
                .icon(UiIcons.map());
        ui.tab("Карта", UiIcons.map(), tab == Tab.MAP, () -> tab = Tab.MAP);
        ui.tab("Доверенные", UiIcons.team(), tab == Tab.TRUST, () -> tab = Tab.TRUST);
        ui.tab("Что можно всем", UiIcons.key(), tab == Tab.RULES, () -> tab = Tab.RULES);

        ui.sideLabel("&8Ещё");
        ui.sideButton("Варпы", UiIcons.compass(), 0, () -> WarpScreen.open(player));
        ui.sideButton("Освободить все", new ItemStack(Blocks.field_150335_W), 3, () -> {
            // unclaimAll returns how many chunks it released, and the toast reports that number.
            // The button asks for confirmation before this runs.
            int n = ClaimManager.unclaimAll(me);
            toast("Освобождено чанков: " + n);
        }).confirm("Освободить ВСЕ свои чанки? Половина цены вернётся.");

        // The screen still opens when claims are disabled; only this note is added.
        if (!ExtraConfig.claimsEnabled)
            ui.note(4, "Приваты выключены в настройках мода.");

        // RULES is handled by default, so any tab other than MAP and TRUST shows the rules
        // section.
        switch (tab) {
            case MAP:    buildMap(ui, me, admin); break;
            case TRUST:  buildTrust(ui, me); break;
            default:     buildRules(ui, me); break;
        }
    }

    private void buildMap(Ui ui, String me, boolean admin) {
        // The coordinate is floored before the shift so negative positions land in the right
        // chunk. For example, x = -0.5 floors to -1, and -1 >> 4 is -1, whereas a plain cast would
        // give 0 and pick the wrong chunk.
        int pcx = (int) Math.floor(player.field_70165_t) >> 4, pcz = (int) Math.floor(player.field_70161_v) >> 4;
        int dim = player.field_71093_bK;
        // The price hint appears only when a price is set and the player is not an admin.
        ui.text("&7Мир &f" + WorldNames.displayName(dim) + "&7. Ты — в центре (рамка). &aЛКМ&7 — занять чанк"
                + (ExtraConfig.claimChunkPrice > 0 && !admin ? " (&6" + Fmt.money(ExtraConfig.claimChunkPrice) + "&7)" : "")
                + ", &cПКМ&7 — освободить. Север сверху.");

        Ui.Grid g = ui.grid().columns(W);
        // The outer loop runs over z for rows and the inner loop over x for columns, so smaller z
        // (north) is the top row, as the help text says.
        for (int dz = -(H / 2); dz <= H / 2; dz++) {
            for (int dx = -(W / 2); dx <= W / 2; dx++) {
                int cx = pcx + dx, cz = pcz + dz;
                ClaimManager.Claim c = ClaimManager.at(dim, cx, cz);
                int meta;
                String state;
                // The cell state is tested in this order: free, the player's own, open to the
                // player through ClaimManager.trusted, or someone else's. The meta values 8, 5, 11
                // and 14 match the grey, green, blue and red of the legend row below.
                if (c == null) {
                    meta = 8;
                    state = "&7свободен";
                } else if (me.equals(c.owner)) {
                    meta = 5;
                    state = "&aтвой";
                } else if (ClaimManager.trusted(player, c)) {
                    meta = 11;
                    state = "&9" + c.ownerName + " &7(тебе можно)";
                } else {
                    meta = 14;
                    state = "&c" + c.ownerName;
                }
                ItemStack icon = new ItemStack(Blocks.field_150397_co, 1, meta);
                icon.func_151001_c("§fЧанк " + cx + ", " + cz);
                // The flag marks the centre cell, which is the player's current chunk. cx, cz and
                // dim are captured at build time, so a click acts on the chunk shown even if the
                // player has moved since. The last text gives the chunk's block span: chunk -2
                // covers -32 through -17.
                g.cell(icon, dx == 0 && dz == 0, e -> {
                    // A right click releases and any other click claims. A non-null string from
                    // ClaimManager is an error, so the action stops before the toast.
                    String err = e.right() ? ClaimManager.unclaim(player, dim, cx, cz)
                            : ClaimManager.claim(player, dim, cx, cz);
                    if (err != null) throw new UiError(UiUtil.plain(err));
                    toast(e.right() ? "Чанк " + cx + ", " + cz + " освобождён." : "Чанк " + cx + ", " + cz + " занят!");
                }, state, "&8блоки " + (cx << 4) + ".." + ((cx << 4) + 15) + ", " + (cz << 4) + ".." + ((cz << 4) + 15));
            }
        }
        ui.row(new ItemStack(Blocks.field_150397_co, 1, 5), "&aзелёный &7— твой, &9синий &7— можно тебе, &cкрасный &7— чужой, &7серый — свободен");
    }

    private void buildTrust(Ui ui, String me) {
        // The field callback and the remove buttons change this Owner's trusted list directly and
        // then save.
        ClaimManager.Owner o = ClaimManager.owner(me);
        ui.text("&7Доверенные могут строить, ломать и открывать всё на твоей территории. Твоя команда (меню миров → «Команда») может это и так.");
        ui.field("Добавить игрока", "Ник", "", v -> {
                    UUID id = PlayerUtil.uuidOf(v.trim());
                    // An unknown name stops with an error before the list is touched.
                    if (id == null) throw new UiError("Не знаю игрока «" + v.trim() + "».");
                    // A player already in the list is not added twice and nothing is saved, but
                    // the toast still shows.
                    if (!o.trusted.contains(id.toString())) {
                        o.trusted.add(id.toString());
                        ClaimManager.save();
                    }
                    toast(PlayerUtil.nameOf(id) + " теперь может строить у тебя.");
                })
                .picker("player").max(32);

        List<String> list = o.trusted;
        ui.header("Доверенные", Integer.toString(list.size()));
        if (list.isEmpty()) ui.text("&8Пока никого.");
        // Rows come from an array copy of the list taken at build time, and each Убрать button
        // removes that exact string.
        for (String t : list.toArray(new String[0]))
            ui.row(new ItemStack(Items.field_151144_bL, 1, 3), "&f" + name(t)).button("Убрать", 3, () -> {
                o.trusted.remove(t);
                ClaimManager.save();
            });
    }

    private void buildRules(Ui ui, String me) {
        ClaimManager.Owner o = ClaimManager.owner(me);
        // Each toggle writes its flag onto the Owner record and saves at once; there is no
        // separate apply step.
        ui.toggle("Двери, люки, кнопки — всем", "Остальное (сундуки, блоки) по-прежнему только своим",
                o.publicDoors, on -> {
                    o.publicDoors = on;
                    ClaimManager.save();
                });
        ui.toggle("Сундуки и хранилища — всем", "Например, общий склад или магазин",
                o.publicContainers, on -> {
                    o.publicContainers = on;
                    ClaimManager.save();
                });
        ui.toggle("PvP на моей территории", "Выключи — игроки не смогут бить друг друга у тебя",
                o.pvp, on -> {
                    o.pvp = on;
                    ClaimManager.save();
                });
        // The explosion rule is only reported here from server config; no toggle on this screen
        // changes it.
        ui.note(1, "Взрывы " + (ExtraConfig.claimsExplosions ? "ломают" : "не ломают")
                + " блоки в приватах (настройка сервера).");
    }

    /**
     * Entries are stored as UUID strings. One that does not parse is shown as the raw string
     * instead of breaking the whole list.
     */
    private String name(String uuid) {
        try {
            return PlayerUtil.nameOf(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return uuid;
        }
    }
}
