/*
 * Links portal regions to subworld dimensions by registering a dimension alias and a portal
 * handler in RegionManager once. The alias makes an instance dimension use its subworld's template
 * regions when a template exists. The handler picks a path by the portal's targetMode: "portal"
 * goes to toPortal, a "point" inside the subworld the player already stands in becomes a teleport
 * within the dimension, and anything else enters the target subworld.
 */
package com.drararia.subworld;

import com.drararia.region.Region;
import com.drararia.region.RegionManager;
import com.drararia.util.ChatUtil;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Связывает регионы-порталы с измерениями подмиров: ставит в
 * {@link RegionManager} псевдоним измерений и обработчик порталов.
 */
public final class SubworldPortals {
    private SubworldPortals() {}

    private static boolean installed;

    public static void install() {
        if (installed) return;
        // Set before registering, so a repeated call returns early and adds nothing twice.
        installed = true;

        /* Экземпляр подмира пользуется регионами своего шаблона. */
        RegionManager.setDimAlias(new RegionManager.DimAlias() {
            public int regionsOf(int dim) {
                SubworldDim d = SubworldRegistry.dim(dim);
                // Dimensions outside any subworld, and non-instance dimensions, keep their own
                // regions.
                if (d == null || !d.isInstance()) return dim;
                SubworldDim tpl = SubworldRegistry.find(d.subworld, "template");
                return tpl == null ? dim : tpl.dim;
            }
        });

        RegionManager.addPortalHandler(new RegionManager.PortalHandler() {
            public boolean handle(EntityPlayerMP player, Region portal) {
                if ("portal".equals(portal.targetMode))
                    return toPortal(player, portal);

                Subworld sw = SubworldRegistry.get(portal.target);
                if (sw == null) return false;

                // Order is x, y, z, yaw, pitch; null for every other mode.
                double[] point = "point".equals(portal.targetMode)
                    ? new double[] { portal.tx, portal.ty, portal.tz, portal.tyaw, portal.tpitch } : null;

                /* Точка в том же подмире, где игрок уже стоит, — телепорт
                 * внутри измерения, без входа в подмир.
                 */
                SubworldDim here = SubworldRegistry.dim(player.field_71093_bK);
                if (point != null && here != null && here.subworld.equals(sw.id)) {
                    SubworldTeleport.teleportTo(player, here, false, point);
                    return true;
                }

                // Only mode "last" passes false here; the portal counts as handled even if enter
                // refuses.
                SubworldTeleport.enter(player, sw,
                    !"last".equals(portal.targetMode), point);
                return true;
            }
        });
    }

    /**
     * Портал, ведущий к другому порталу: игрок выходит у целевого региона.
     */
    private static boolean toPortal(EntityPlayerMP player, Region portal) {
        Region dest = RegionManager.get(portal.targetPortal);
        // A missing target or a portal that points to itself is left unhandled.
        if (dest == null || dest == portal) return false;

        Subworld sw = SubworldRegistry.subworldOf(dest.dim);
        if (sw == null) return false; // цель не в подмире

        double[] point = RegionManager.exitPoint(dest);

        SubworldDim here = SubworldRegistry.dim(player.field_71093_bK);
        if (here != null && here.subworld.equals(sw.id)) {
            SubworldTeleport.teleportTo(player, here, false, point);
            return true;
        }
        // Unlike the handler branch, a refused entry here shows an action-bar message; true is
        // returned either way.
        if (!SubworldTeleport.enter(player, sw, false, point)) {
            // Вход не разрешён — сообщаем игроку.
            ChatUtil.actionBar(player, "&cПортал «" + portal.name
                + "» ведёт в подмир «" + sw.name + "&c», куда тебе пока нельзя.");
        }
        return true;
    }
}
