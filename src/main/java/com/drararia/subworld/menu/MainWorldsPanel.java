/*
 * Builds the list of ordinary (non-subworld) dimensions for the worlds menu. It walks
 * WorldNames.allDims() and skips every dimension that SubworldRegistry claims. Each remaining
 * dimension gets a row with an icon, its name, whether it is loaded, a comma-joined summary of its
 * non-default settings and border, and chips. Clicking the row or its button opens a
 * MainWorldScreen for that dimension. The panel keeps no state: on each build it reads the
 * settings with WorldSettings.peek and the loaded world from DimensionManager.
 */
package com.drararia.subworld.menu;

import com.drararia.subworld.SubworldRegistry;
import com.drararia.ui.Ui;
import com.drararia.world.WorldBorders;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldSettings;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;
import net.minecraft.world.border.WorldBorder;
import net.minecraftforge.common.DimensionManager;

/** Панель обычных миров в меню миров. */
final class MainWorldsPanel {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private MainWorldsPanel() {}

    /** Иконка обычного мира по его измерению. */
    static ItemStack dimIcon(int dim) {
        if (dim == 0) return new ItemStack(Blocks.field_150349_c);     // обычный мир — трава
        if (dim == -1) return new ItemStack(Blocks.field_150424_aL);   // нижний — незерак
        if (dim == 1) return new ItemStack(Blocks.field_150377_bs);    // энд — эндерняк
        return new ItemStack(Items.field_151079_bi);                   // остальные — жемчуг
    }

    /**
     * The viewer comes from the owning screen, so the "ты здесь" chip and the screens opened from
     * each row refer to the same player.
     */
    static void build(Ui ui, WorldsScreen screen) {
        EntityPlayerMP player = screen.player();
        ui.search("поиск мира");

        ui.note(1, "Здесь то же, что у подмиров, но для обычных миров: PvP, режим игры, "
                + "сохранение инвентаря, мобы, приветствие, свой барьер, ГЛИТЧ-бездна и доп. правила "
                + "(без голода, полёт, защита спавна, эффекты).");

        if (!WorldBorders.separate()) {
            ui.note(4, "Сейчас барьер общий для всех миров (как в ванили). Свой барьер у каждого"
                    + " мира включается в настройках мода: worlds → separate_borders.");
        }

        for (Integer dim : WorldNames.allDims()) {
            if (SubworldRegistry.isOurs(dim)) continue; // подмиры сюда не входят
            // peek may return null and w is null for an unloaded dimension; every later read is
            // guarded, so a dimension without stored settings still shows its name, load state
            // and, if loaded, its border.
            WorldSettings.Settings st = WorldSettings.peek(dim);
            WorldServer w = DimensionManager.getWorld(dim);

            Ui.Row row = ui.row(dimIcon(dim), "&f" + WorldNames.nameOf(dim.intValue()))
                    .line("&8измерение " + dim + (w != null
                            ? " · загружен, игроков: " + w.field_73010_i.size()
                            : " · не загружен"));

            // Each part ends with ", " and the final check cuts the last two characters, so "без
            // PvP, барьер 1000, " becomes "без PvP, барьер 1000"; an empty builder adds no line at
            // all.
            StringBuilder sb = new StringBuilder();
            if (st != null) {
                if ("off".equals(st.pvp)) sb.append("без PvP, ");
                if (!st.gamemode.isEmpty()) sb.append("режим: ")
                        .append(WorldParts.gamemodeTitle(st.gamemode)).append(", ");
                if ("on".equals(st.keepInventory)) sb.append("вещи сохраняются, ");
                else if ("off".equals(st.keepInventory)) sb.append("вещи выпадают, ");
                // Any mobs value other than "all" counts as a restriction; only "none" reads as no
                // mobs, and every other value reads as no hostile mobs.
                if (!"all".equals(st.mobs)) sb.append("none".equals(st.mobs)
                        ? "без мобов, " : "без враждебных мобов, ");
                if (st.extras.any()) sb.append(st.extras.describe()).append(", ");
            }
            if (w != null) {
                WorldBorder b = w.func_175723_af();
                // The border part is added only for loaded worlds and only when the value is under
                // 2.9E07; it is shown halved and truncated to int, for example 2000.0 gives
                // "барьер 1000".
                if (b.func_177741_h() < 2.9E07)
                    sb.append("барьер ").append((int) (b.func_177741_h() / 2)).append(", ");
            }
            if (sb.length() > 2) row.line("&7" + sb.substring(0, sb.length() - 2));
            if (st != null && st.abyss.enabled) row.chip("ГЛИТЧ-бездна", 5);
            if (st != null && st.customized()) row.chip("настроен", 1);
            if (player.field_71093_bK == dim.intValue()) row.chip("ты здесь", 2);

            // The row click and the button do the same thing, opening a fresh MainWorldScreen for
            // the same player and the dimension captured in this iteration.
            row.onClick(() -> new MainWorldScreen(player, dim).open());
            row.button("Настроить", 1, () -> new MainWorldScreen(player, dim).open());
        }
    }

}
