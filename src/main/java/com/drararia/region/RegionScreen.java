/*
 * Builds an admin-only editor screen for a single region, looked up again by its normalized key on
 * every build so that edits and deletions made elsewhere show up. The tab field picks which
 * private builder fills the body, while the side bar and status line are built the same way on
 * every tab. Each control's callback writes straight into the shared Region object and then calls
 * RegionManager.changed(), so the screen holds no copy of the region's data. Renaming updates the
 * stored key so later rebuilds keep finding the region.
 */
package com.drararia.region;

import com.drararia.dates.AgeFilter;
import com.drararia.role.Role;
import com.drararia.role.RoleManager;
import com.drararia.script.ScriptManager;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Perms;
import com.drararia.util.Selection;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldTeleport;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Editor for one region (portal or zone): target, effects, actions,
 *  conditions and area tabs; the side bar holds the immediate actions. */
public class RegionScreen extends UiScreen {
    /**
     * Non-admins get nothing at all; for admins this opens the portals tab of the worlds screen.
     */
    public static void openList(EntityPlayerMP p, String kind) {
        if (!Perms.isAdmin(p)) return;
        new WorldsScreen(p, WorldsScreen.Tab.PORTALS).open();
    }

    private enum Tab { TARGET, EFFECTS, ACTIONS, CONDITIONS, AREA }

    private String name; // normalized map key — renames follow the region
    private Tab tab;

    /**
     * The key is normalized once here and then used for every later lookup; a portal opens on the
     * target tab, while a zone or a missing region opens on the actions tab.
     */
    public RegionScreen(EntityPlayerMP p, String what) {
        super(p);
        name = RegionManager.key(what);
        Region r = RegionManager.get(what);
        tab = (r != null && r.isPortal()) ? Tab.TARGET : Tab.ACTIONS;
    }

    /**
     * Viewing is limited to admins, matching the check in openList.
     */
    @Override protected boolean canView() { return Perms.isAdmin(player); }

    @Override
    protected void build(Ui ui) {
        // The back button is added before the lookup, so it is still there on the "region deleted"
        // notice.
        ui.back(() -> new WorldsScreen(player, WorldsScreen.Tab.PORTALS).open());
        Region r = RegionManager.get(name);
        // The region may have been removed since the screen opened; in that case only a notice is
        // shown and none of the tabs or buttons are built.
        if (r == null) {
            ui.title("Область удалена");
            ui.note(3, "Области «" + name + "» больше нет.");
            return;
        }
        ui.title((r.isPortal() ? "Портал " : "Зона ") + r.name)
          .subtitle("мир " + WorldNames.displayName(r.dim))
          .icon(r.isPortal() ? UiIcons.portal() : UiIcons.map());

        // The tabs only appear when they have something in them.
        if (r.isPortal())
            ui.tab("Куда ведёт", UiIcons.compass(), tab == Tab.TARGET, () -> tab = Tab.TARGET);
        else if (tab == Tab.TARGET) tab = Tab.ACTIONS;
        // Effects exist only for special regions; a stale EFFECTS selection on a region that is no
        // longer special is moved back before the switch below.
        if (r.isSpecial())
            ui.tab("Эффекты", UiIcons.glitch(), tab == Tab.EFFECTS, () -> tab = Tab.EFFECTS);
        else if (tab == Tab.EFFECTS) tab = Tab.TARGET;
        ui.tab("Что делает", UiIcons.admin(), tab == Tab.ACTIONS, () -> tab = Tab.ACTIONS);
        ui.tab("Условия", UiIcons.role(), tab == Tab.CONDITIONS, () -> tab = Tab.CONDITIONS);
        ui.tab("Границы", UiIcons.expand(), tab == Tab.AREA, () -> tab = Tab.AREA);

        // ---- immediate actions --------------------------------------------------
        ui.sideLabel("&8Действия");
        // Teleports the admin to a spot near the region's center in the region's own dimension,
        // closing the screen first.
        ui.sideButton("Телепорт к ней", new ItemStack(Items.field_151079_bi), 2, () -> {
            close();
            // The portal guard starts as for the other teleports, so landing inside this portal does not fire it.
            RegionManager.suppress(player, 1500L);
            WorldTeleport.teleport(player,
                WorldTeleport.near(player, r.dim, r.center()));
        });
        ui.sideButton("Проверить на себе", new ItemStack(Items.field_151065_br), 5, () -> {
            close();
            // Runs the region's trigger on the admin, so its messages, commands and other actions
            // can be tried out.
            RegionManager.fire(player, r, true);
        });
        ui.sideButton("Удалить", new ItemStack(Blocks.field_150335_W), 3,
            () -> {
                // Removes the region by name and goes back to the list with a toast; the confirm
                // prompt below has to be accepted first.
                RegionManager.remove(r.name);
                new WorldsScreen(player, WorldsScreen.Tab.PORTALS)
                    .withToast("Удалено: " + r.name).open();
            })
          .confirm("Удалить " + (r.isPortal() ? "портал «" : "зону «")
                   + r.name + "» навсегда?");

        // Shows the creator and the area description on every tab.
        ui.status("&8создал " + r.creator + " · " + r.describeArea());

        // Any value other than the four listed cases falls to the actions builder, which is how
        // the ACTIONS tab is reached.
        switch (tab) {
            case TARGET:     buildTarget(ui, r); break;
            case EFFECTS:
                ui.note(1, "Значения «как у всех» задаются в списке порталов → «Настройка для всех». "
                    + "Здесь — только для «" + r.name + "»; &b•&f — своё значение, ↺ — вернуть как у всех.");
                PortalFxScreen.build(ui, this, r.style, r);
                break;
            case CONDITIONS: buildConditions(ui, r); break;
            case AREA:       buildArea(ui, r); break;
            default:         buildActions(ui, r); break;
        }
    }

    /**
     * Persists or propagates region edits; every callback on this screen ends by calling it.
     */
    private static void changed() { RegionManager.changed(); }

    private void buildTarget(Ui ui, Region r) {
        ui.toggle("Портал включён", "", r.enabled,
            on -> { r.enabled = on; changed(); });

        // Style
        ui.select("Вид портала",
                "«Чёрная дыра»: сфера, сквозь неё видно место назначения, линза и искажения. "
                + "«Монолит»: плоская картинка (область толщиной в 1 блок) — как окно, почти без искажений",
                r.style, v -> {
                    // A monolith needs a region one block thick along some axis.
                    if ("monolith".equals(v) && r.planeAxis() < 0)
                        throw new UiError("Монолит — плоский: область должна быть толщиной в 1 блок по одной оси "
                            + "(например 10×10×1). Сейчас " + r.describeArea());
                    // The monolith check above throws before this line runs, so a rejected choice
                    // leaves the style unchanged; any value other than blackhole or monolith is
                    // stored as normal.
                    r.style = "blackhole".equals(v) || "monolith".equals(v) ? v : "normal";
                    changed();
                })
          .option("normal", "Обычный", "срабатывает при входе в область", UiIcons.portal())
          .option("blackhole", "Чёрная дыра",
                "вид на место назначения, линза, эффекты", UiIcons.glitch())
          .option("monolith", "Монолит", r.planeAxis() < 0
                ? "нужна плоская область (толщина 1 блок)"
                : (r.planeAxis() == 1 ? "плоский, лежит как пол" : "плоская стена-картинка"),
                UiIcons.expand());

        // Target
        String current = "portal".equals(r.targetMode) ? "portal" : r.target;
        // Picking "portal" only switches the mode and keeps the old world target; picking a world
        // while in portal mode sets the mode to spawn, otherwise the mode (spawn, last or point)
        // is kept.
        Ui.Select where = ui.select("Куда ведёт", "Мир, подмир или другой портал", current, v -> {
            if ("portal".equals(v)) r.targetMode = "portal";
            else { r.target = v;
                if ("portal".equals(r.targetMode)) r.targetMode = "spawn"; }
            changed();
        });
        where.option("portal", "К другому порталу", "выход у выбранного портала (и в подмире)",
            new ItemStack(Items.field_151061_bv));
        // A world choice that names a subworld is shown with the subworld's name and icon, along
        // with whether each team gets its own local world; anything else is listed as a plain
        // world, with its dimension number when it resolves.
        for (String w : WorldNames.worldChoices()) {
            Subworld sw = SubworldRegistry.get(w);
            Integer dim = WorldNames.resolve(w);
            if (sw != null)
                where.option(w, "Подмир " + UiUtil.plain(sw.name),
                    sw.perOwner() ? "в свой локальный мир команды" : "общий мир",
                    UiUtil.icon(sw.icon));
            else where.option(w, "Мир " + w,
                dim != null ? "измерение " + dim : "", new ItemStack(Items.field_151079_bi));
        }
        // Portal-to-portal mode adds a destination picker and a link-state row in place of the
        // world target options.
        if ("portal".equals(r.targetMode)) {
            Ui.Select dest = ui.select("Портал назначения",
                "Игрок появится у выхода этого портала. "
                + "Если он в подмире с локальными мирами — в своём мире команды",
                r.targetPortal, v -> { r.targetPortal = v; changed(); });
            // The candidates are sorted by name, and the region itself is skipped by identity so a
            // portal cannot lead to itself.
            List<Region> portals = RegionManager.all("portal");
            portals.sort((a, b) -> a.name.compareTo(b.name));
            for (Region p : portals)
                if (p != r) dest.option(p.name, p.name,
                    "мир " + WorldNames.displayName(p.dim)
                        + " · → " + UiUtil.plain(p.targetTitle()),
                    new ItemStack(Items.field_151061_bv));

            // Link state with the destination portal; offer to link it back here.
            Region target = RegionManager.get(r.targetPortal);
            // The link counts as two-way only when the destination is also in portal mode and its
            // target key equals this region's name.
            if (target != null) {
                boolean back = "portal".equals(target.targetMode)
                    && RegionManager.key(target.targetPortal).equals(r.name);
                ui.row(new ItemStack(Items.field_151061_bv),
                        "&fСвязь с «" + target.name + "»")
                    .line(back ? "&aсвязаны в обе стороны"
                        : "&7обратно «" + target.name + "» ведёт: "
                            + UiUtil.plain(target.targetTitle()))
                    .button("Связать в обе стороны", 1,
                        () -> {
                            // Points the destination back here; the button is disabled once the
                            // link is already two-way.
                            target.targetMode = "portal";
                            target.targetPortal = r.name;
                            changed();
                            toast("«" + target.name + "» теперь ведёт обратно сюда.");
                        }).disabled(back);
            } else if (!r.targetPortal.isEmpty())
                ui.note(3, "Портала «" + r.targetPortal + "» больше нет — выбери другой.");
        } else if (!r.target.isEmpty()) {
            // Shown only when a world target is set: chooses spawn, last position or a fixed point
            // in that world.
            ui.select("Куда именно", "", r.targetMode, v -> { r.targetMode = v; changed(); })
              .option("spawn", "На точку появления мира", "", new ItemStack(Items.field_151111_aL))
              .option("last", "Где игрок был в прошлый раз", "в этом мире",
                new ItemStack(Items.field_151148_bJ))
              .option("point", "В заданную точку", "кнопка «Точка = где я стою»",
                new ItemStack(Items.field_151079_bi));
            // The coordinates are cast to int, which truncates toward zero, so x = -3.7 shows as
            // -3.
            if ("point".equals(r.targetMode))
                ui.row(new ItemStack(Items.field_151079_bi),
                        "&fТочка: " + (int) r.tx + " " + (int) r.ty + " " + (int) r.tz)
                    .line("&7мир " + r.target);
            ui.buttons()
                .add("Точка = где я стою", 1, () -> {
                    r.targetMode = "point";
                    // The player's current world becomes the portal's target, and their exact
                    // position and facing become the point.
                    r.target = WorldNames.displayName(player.field_71093_bK);
                    r.tx = player.field_70165_t; r.ty = player.field_70163_u;
                    r.tz = player.field_70161_v;
                    r.tyaw = player.field_70177_z; r.tpitch = player.field_70125_A;
                    changed();
                    toast("Точка: " + r.target + " " + (int) r.tx + " " + (int) r.ty + " " + (int) r.tz);
                })
                .tip("Мир точки станет целью портала. Точка в шаблоне подмира "
                    + "работает во всех локальных мирах");
        } else ui.note(4, "Портал пока никуда не ведёт — выбери цель.");

        // Exit (where you land when you used another portal to get here)
        ui.header("Выход у этого портала");
        ui.text("&7Куда попадает тот, кто пришёл СЮДА через другой портал. "
            + "По умолчанию — перед порталом, снаружи.");
        // Returns the effective exit, whether it was set by hand or placed automatically; floor is
        // used here, so x = -3.7 shows as -4, not -3 as in the point row above.
        double[] exit = RegionManager.exitPoint(r);
        ui.row(new ItemStack(Items.field_179570_aq),
                "&f" + (r.exitSet ? "Своя точка выхода" : "Перед порталом (автоматически)"))
          .line("&8" + (int) Math.floor(exit[0]) + " " + (int) Math.floor(exit[1])
                + " " + (int) Math.floor(exit[2]));
        Ui.Buttons eb = ui.buttons();
        eb.add("Выход = где я стою", 1, () -> {
                // The admin is refused only when both their raw dimension and its region-dimension
                // mapping differ from the portal's dimension.
                if (RegionManager.regionDim(player.field_71093_bK) != r.dim
                        && player.field_71093_bK != r.dim)
                    throw new UiError("Встань в мире этого портала (" + WorldNames.displayName(r.dim) + ").");
                r.exitSet = true;
                r.ex = player.field_70165_t; r.ey = player.field_70163_u;
                r.ez = player.field_70161_v;
                r.eyaw = player.field_70177_z; r.epitch = player.field_70125_A;
                changed();
                toast("Точка выхода запомнена.");
            });
        // Returns to the automatic exit by clearing the flag only, so the stored coordinates stay
        // in place; the button is disabled while the exit is already automatic.
        eb.add("Автоматически", 0, () -> { r.exitSet = false; changed(); })
          .disabled(!r.exitSet);

        // Portals that lead here
        List<Region> incoming = RegionManager.linkedTo(r.name);
        // The names are joined with ", " and the last two characters are cut, so portals A and B
        // read "A, B".
        if (!incoming.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Region in : incoming) sb.append(in.name).append(", ");
            ui.note(1, "Сюда ведут порталы: " + sb.substring(0, sb.length() - 2));
        }
    }

    /**
     * Portals get their enable toggle on the target tab, so this toggle is shown only for zones.
     */
    private void buildActions(Ui ui, Region r) {
        if (!r.isPortal())
            ui.toggle("Зона включена", "", r.enabled, on -> { r.enabled = on; changed(); });

        ui.field("Сообщение в чат", "& — цвета, %player% — ник", r.message, v -> { r.message = v; changed(); })
          .placeholder("нет").clearable().max(256);
        ui.field("Заголовок на экране", "«заголовок|подзаголовок»", r.title, v -> { r.title = v; changed(); })
          .placeholder("нет").clearable().max(160);
        // Only the sound value is trimmed; the message and title are stored exactly as typed.
        ui.field("Звук", "Кнопка … — выбрать из всех звуков игры и модов (с прослушиванием)", r.sound, v -> { r.sound = v.trim(); changed(); })
          .picker("sound").placeholder("нет").clearable().max(128);

        ui.header("Команды от сервера", r.commands.size() + " шт.");
        ui.text("&7Выполняются от имени сервера; %player% — ник игрока.");
        // Each row captures its own index, and the removal re-checks it against the current size
        // in case the list has shrunk since the row was drawn.
        for (int i = 0; i < r.commands.size(); i++) {
            int index = i;
            ui.row(new ItemStack(Blocks.field_150483_bI), "&f/" + r.commands.get(i))
              .button("✕", 3, () -> { if (index < r.commands.size()) { r.commands.remove(index); changed(); } })
              .tip("Убрать команду");
        }
        // Leading slashes are stripped one at a time, so "//say hi" is stored as "say hi"; blank
        // input adds nothing.
        ui.field("Добавить команду", "Без «/», например: give %player% minecraft:apple 3", "", v -> {
            String c = v.trim();
            while (c.startsWith("/")) c = c.substring(1);
            if (!c.isEmpty()) { r.commands.add(c); changed(); }
        }).placeholder("команда").max(256);

        Ui.Select script = ui.select("Сценарий", "Запустить сценарий /script", r.script, v -> {
            // An empty choice clears the script; any other value is stored as the normalized
            // script key.
            r.script = v.isEmpty() ? "" : ScriptManager.key(v);
            changed();
        });
        script.option("", "Нет");
        for (String s : ScriptManager.names())
            script.option(ScriptManager.key(s), s);

        ui.toggle("«Активация» для квестов",
            "Засчитывает условие FTB Quests «Активация» с названием «" + r.name + "»",
            r.activation, on -> { r.activation = on; changed(); });
    }

    private void buildConditions(Ui ui, Region r) {
        ui.select("Когда срабатывает", "", r.mode, v -> { r.mode = v; changed(); })
          .option("enter", "При каждом входе", "", new ItemStack(Items.field_151113_aN))
          .option("once", "Один раз на игрока", "", new ItemStack(Items.field_151156_bN))
          .option("cooldown", "Не чаще раза в N секунд", "", new ItemStack(Items.field_151111_aL));
        // The pause field is shown only in cooldown mode; the value is kept between 0 and 2592000.
        if ("cooldown".equals(r.mode)) {
            ui.number("Пауза (секунд)", "", r.cooldownSeconds, 0L, 2592000L,
                v -> { r.cooldownSeconds = (int) v; changed(); });
        }
        // The reset button is offered for every mode except "enter", since only those modes keep
        // per-player state; the toast reports the count returned.
        if (!"enter".equals(r.mode))
            ui.buttons()
                .add("Сбросить «уже срабатывало» у всех", 4, () -> {
                    int n = RegionManager.resetState(r.name, null);
                    toast("Сброшено у игроков: " + n);
                })
                .confirm("Сбросить отметки у всех игроков — зона снова сработает для каждого?");

        // Who may. Empty is not a role but "everyone".
        ui.header("Кому можно", r.roles.isEmpty() ? "&8всем" : r.roles.size() + " ролей");
        // An empty role set means every player qualifies, and with no roles defined at all there
        // is nothing to tick.
        List<Role> roles = RoleManager.all();
        if (roles.isEmpty()) ui.text("&8Ролей нет — срабатывает для всех.");
        else ui.text("&7Отметь роли — сработает только у игроков с одной из них. "
            + "Ничего не отмечено — у всех.");
        for (Role role : roles)
            ui.toggle("Роль " + role.title(), "&8" + role.id, r.roles.contains(role.id), on -> {
                // The role is removed before it is conditionally added again, so toggling on twice
                // never stores a duplicate id.
                r.roles.remove(role.id);
                if (on) r.roles.add(role.id);
                changed();
            });

        // Parsed only so the hint can describe the current filter; a value that fails to parse
        // simply shows no description.
        AgeFilter age = AgeFilter.parse(r.age);
        ui.field("Проверка возраста", "18 — ровно, >=16, <=12, 14-17 (/birthday)"
                + (age != null ? ". Сейчас: &f" + age.describe() : ""), r.age,
            v -> {
                String t = v.trim();
                // Empty input clears the check; a non-empty filter that fails to parse throws
                // before anything is assigned.
                if (!t.isEmpty() && AgeFilter.parse(t) == null)
                    throw new UiError("Не понял фильтр возраста: " + t);
                r.age = t;
                changed();
            }).placeholder("без проверки").clearable().max(16);
        ui.field("Сообщение, если нельзя", "Пусто — молча", r.denyMessage, v -> { r.denyMessage = v; changed(); })
          .placeholder("молча").clearable().max(256);
    }

    private void buildArea(Ui ui, Region r) {
        ui.row(new ItemStack(Items.field_151148_bJ), "&f" + r.describeArea())
          .line("&7мир " + WorldNames.displayName(r.dim)
              + (SubworldRegistry.isOurs(r.dim) ? " · работает и во всех локальных мирах этого подмира" : ""));
        ui.buttons()
            .add("Взять новое выделение палочкой", 1, () -> {
                // The selection tool id depends on the region kind, so the matching wand must be
                // used; both points must be set in the player's current dimension or complete
                // returns null.
                String tool = "region_" + r.kind;
                Selection.Sel sel = Selection.complete(player.func_110124_au(), tool, player.field_71093_bK);
                if (sel == null) throw new UiError("Сначала выдели новую область палочкой "
                    + (r.isPortal() ? "порталов" : "триггеров") + " (обе точки).");
                // The region takes the selection's own dimension, and the stored selection is
                // cleared only after a successful apply.
                r.setArea(sel.dim, sel.min(), sel.max());
                Selection.clear(player.func_110124_au(), tool);
                changed();
                toast("Новые границы: " + r.describeArea());
            });
        ui.field("Переименовать", "Латиница, кириллица, цифры, _ и -", r.name, v -> {
            String old = r.name;
            // A new name with the same normalized key as the current one does nothing, so a change
            // of letter case alone does not count as a rename.
            if (RegionManager.key(v).equals(old)) return;
            // Rename returns false when the name is taken or invalid, and the region then keeps
            // its old name.
            if (!RegionManager.rename(old, v)) throw new UiError("Название занято или некорректно.");
            name = RegionManager.key(v); // keep following the renamed region
            toast("Переименовано.");
        }).max(48);
    }
}
