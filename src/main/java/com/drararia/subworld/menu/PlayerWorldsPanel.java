/*
 * Builds the player-worlds menu section and carries out world creation. build lists the worlds the
 * player owns (through ownedBy) and the player-owned worlds whose members include them. Unless a
 * non-admin has reached ExtraConfig.playerWorldsMax, it then renders a creation form whose fields
 * write into a Draft through callbacks. The create button passes that Draft to create, which
 * re-checks the rules, derives an id, charges the price, fills a Subworld and hands it to
 * SubworldManager, refunding if that fails. Any error string from create reaches the player as a
 * UiError thrown from the button action.
 */
package com.drararia.subworld.menu;

import com.drararia.economy.EconomyManager;
import com.drararia.extra.ExtraConfig;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/** Player worlds: creation form plus the lists of own and invited worlds. */
final class PlayerWorldsPanel {

    /** The pending creation: only what's chosen in the form and nothing more. */
    static final class Draft {
        /**
         * The defaults mean a new form opens on the normal type with the seed field shown. The
         * Draft outlives each rebuild, so typed values stay until a successful create clears the
         * name and the seed.
         */
        String name = "", type = "normal", seed = "";
    }

    private PlayerWorldsPanel() {}

    /**
     * Scans the whole registry and keeps worlds whose owner equals uuid, in registry order.
     * Calling equals on uuid means a world with a null owner simply does not match; when nothing
     * matches, the list is empty.
     */
    static List<Subworld> ownedBy(String uuid) {
        List<Subworld> out = new ArrayList<>();
        for (Subworld sw : SubworldRegistry.all()) if (uuid.equals(sw.owner)) out.add(sw);
        return out;
    }

    static void build(Ui ui, WorldsScreen s, Draft draft) {
        EntityPlayerMP player = s.player();
        // This string is the key stored as a world's owner and looked up in members, so both lists
        // below depend on it.
        String me = player.func_110124_au().toString();
        List<Subworld> mine = ownedBy(me);

        // Shows the owned count against the limit, e.g. "2 / 3".
        ui.header("Мои миры", mine.size() + " / " + ExtraConfig.playerWorldsMax);
        if (mine.isEmpty()) ui.text("&8Своих миров пока нет — создай ниже.");
        for (Subworld sw : mine) {
            Ui.Row row = ui.row(UiUtil.icon(sw.icon), "&e" + sw.name)
                    .line("&8" + sw.typeTitle() + " · " + ("private".equals(sw.access)
                            ? "только приглашённые (" + sw.members.size() + ")" : "открыт для всех"));
            row.button("Войти", 2, () -> { s.close(); SubworldTeleport.enter(player, sw, false); });
            row.button("⚙", 0, () -> new PlayerWorldScreen(player, sw.id).open())
                    .tip("Настроить свой мир");
        }

        // Worlds I was invited to.
        List<Subworld> guest = new ArrayList<>();
        // A world the player owns is excluded here even if the player is also in its members, so
        // it never appears in both lists.
        for (Subworld sw : SubworldRegistry.all())
            if (sw.playerOwned() && !me.equals(sw.owner) && sw.members.contains(me)) guest.add(sw);
        if (!guest.isEmpty()) {
            ui.header("Меня пригласили");
            for (Subworld sw : guest)
                ui.row(UiUtil.icon(sw.icon), "&e" + sw.name)
                        .line("&8мир игрока " + sw.ownerName)
                        .button("Войти", 2, () -> { s.close(); SubworldTeleport.enter(player, sw, false); });
        }

        boolean admin = Perms.isAdmin(player);
        // Admins skip the limit and still get the form. A non-admin at the limit gets only this
        // note; the form, the button and the closing note are not built.
        if (mine.size() >= ExtraConfig.playerWorldsMax && !admin) {
            ui.note(4, "Больше своих миров создать нельзя (предел "
                    + ExtraConfig.playerWorldsMax + ").");
            return;
        }
        ui.header("Создать свой мир", ExtraConfig.playerWorldPrice > 0
                ? "&6" + Fmt.money(ExtraConfig.playerWorldPrice) : "бесплатно");
        ui.field("Название", "Как мир будет называться в меню", draft.name,
                v -> draft.name = v.trim()).placeholder("Мой остров").max(32);
        Ui.Select type = ui.select("Тип мира", "", draft.type, v -> draft.type = v);
        for (String[] t : new String[][]{
                {"normal", "Обычный", "как основной мир"},
                {"flat", "Плоский", "для построек"},
                {"void", "Пустой", "одна площадка в пустоте"},
                {"nether", "Незер", ""}, {"end", "Энд", ""}}) {
            // Types disabled in config are left out of the select. The draft can still hold a type
            // that is not offered, such as the default normal; create rejects it for non-admins.
            if (!ExtraConfig.playerWorldType(t[0])) continue;
            type.option(t[0], t[1], t[2],
                    t[0].equals("void") ? new ItemStack(Blocks.field_150359_w)
                  : t[0].equals("flat") ? new ItemStack(Blocks.field_150322_A)
                  : t[0].equals("nether") ? new ItemStack(Blocks.field_150424_aL)
                  : t[0].equals("end") ? new ItemStack(Blocks.field_150377_bs)
                  : new ItemStack(Blocks.field_150349_c));
        }
        // The seed field appears only for the normal type. A seed typed earlier stays in the
        // draft, and create still applies it when another type is chosen.
        if ("normal".equals(draft.type))
            ui.field("Сид", "Пусто — случайный", draft.seed, v -> draft.seed = v.trim())
                    .placeholder("случайный").clearable().max(32);

        ui.buttons().add("Создать мир", 2, () -> {
            // create returns null on success. Otherwise the message is passed through UiUtil.plain
            // and thrown, so the name and seed below are only cleared after a success; the type is
            // kept.
            String err = create(player, draft);
            if (err != null) throw new UiError(UiUtil.plain(err));
            draft.name = "";
            draft.seed = "";
            s.toastText("Мир создан! Нажми «Войти».");
        }).confirm("Создать мир «" + (draft.name.isEmpty() ? "?" : draft.name) + "»"
                + (ExtraConfig.playerWorldPrice > 0 && !admin
                    ? " за " + Fmt.money(ExtraConfig.playerWorldPrice) : "") + "?");

        ui.note(1, "Мир видишь ты и те, кого приглашишь (⚙ → «Кто может войти»). "
                + "Можно открыть его для всех.");
    }

    /** Creates the world. Returns an error message or null on success. */
    static String create(EntityPlayerMP player, Draft draft) {
        boolean admin = Perms.isAdmin(player);
        // The checks run in this order: feature switch, world count, name, type. Admins skip every
        // check except the empty-name one.
        if (!ExtraConfig.playerWorlds && !admin) return "&cСвои миры выключены на сервере.";
        String me = player.func_110124_au().toString();
        if (!admin && ownedBy(me).size() >= ExtraConfig.playerWorldsMax) return "&cБольше своих миров нельзя.";
        String title = draft.name.trim();
        if (title.isEmpty()) return "&cНазови мир.";
        if (!ExtraConfig.playerWorldType(draft.type) && !admin) return "&cТакой тип мира создавать нельзя.";

        // Example: a player named "Steve-01" gives "p_steve-01", then "p_steve_01". The
        // 26-character cap leaves room for a suffix such as "_99".
        String base = ("p_" + player.func_70005_c_()).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        if (base.length() > 26) base = base.substring(0, 26);
        String id = base;
        // Tries base, then base_2, base_3 and so on, stopping at the first id the registry reports
        // free or once n reaches 100.
        for (int n = 2; !SubworldRegistry.idAvailable(id) && n < 100; n++) id = base + "_" + n;

        // Admins create for free.
        long price = admin ? 0 : ExtraConfig.playerWorldPrice;
        // Money is taken before anything is built, so a later failure in SubworldManager.create
        // has to give it back. A false result from take returns before any Subworld exists.
        if (price > 0 && !EconomyManager.take(player.func_110124_au(), price))
            return "&cНе хватает денег: нужно &6" + Fmt.money(price);

        Subworld sw = new Subworld();
        sw.id = id;
        sw.name = title;
        sw.description = "Мир игрока " + player.func_70005_c_();
        sw.type = draft.type;
        sw.icon = "void".equals(draft.type) ? "minecraft:glass"
                : "flat".equals(draft.type) ? "minecraft:sandstone"
                : "nether".equals(draft.type) ? "minecraft:netherrack"
                : "end".equals(draft.type) ? "minecraft:end_stone" : "minecraft:grass";
        // Numeric text is used directly ("12345" gives 12345). Any other text, such as "island",
        // uses its String hashCode. An empty seed gets a random long.
        if (!draft.seed.isEmpty()) {
            try { sw.seed = Long.parseLong(draft.seed); }
            catch (NumberFormatException e) { sw.seed = draft.seed.hashCode(); }
        } else {
            sw.seed = new Random().nextLong();
        }
        sw.access = "private";
        sw.owner = me;
        sw.ownerName = player.func_70005_c_();
        sw.guests = true;

        // A non-null result is an error message. The refund applies only when a price was actually
        // charged, so admins and free worlds get nothing back.
        String err = SubworldManager.create(sw, player);
        if (err != null) {
            // Refund on failure.
            if (price > 0) EconomyManager.give(player.func_110124_au(), price);
            return err;
        }
        // The configured border is applied only to the "shared" dimension entry, and the registry
        // is saved only in that case. With a border of 0 or no entry, nothing is changed here.
        SubworldDim d = SubworldRegistry.find(sw.id, "shared");
        if (d != null && ExtraConfig.playerWorldBorder > 0) {
            d.border = ExtraConfig.playerWorldBorder;
            SubworldRegistry.save();
        }
        return null;
    }
}
