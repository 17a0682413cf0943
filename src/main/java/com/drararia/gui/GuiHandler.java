/*
 * Turns the four GUI ids into the server-side container and the client-side screen. For the
 * market, vendor and vending ids it looks up the tile entity at the given position and checks its
 * type. The server side also checks canAccess and returns null on refusal, while the client side
 * builds the screen without that check. For trades, x carries the trade session id instead of a
 * coordinate.
 */
package com.drararia.gui;

import com.drararia.tile.TileMarket;
import com.drararia.tile.TileVending;
import com.drararia.tile.TileVendor;
import com.drararia.trade.ContainerTrade;
import com.drararia.trade.TradeManager;
import com.drararia.trade.TradeSession;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.network.IGuiHandler;

/** Maps logical GUI ids to container/screen pairs. */
public class GuiHandler implements IGuiHandler {

    /**
     * These ids have to match the numbers used when a GUI is opened; each value picks one branch
     * in both methods below.
     */
    public static final int GUI_MARKET  = 0;
    public static final int GUI_TRADE   = 1;
    public static final int GUI_VENDOR  = 2;
    public static final int GUI_VENDING = 3;

    @Nullable
    @Override
    public Object getServerGuiElement(int id, EntityPlayer player, World world,
                                      int x, int y, int z) {
        if (id == GUI_MARKET) {
            TileEntity te = world.func_175625_s(new BlockPos(x, y, z));
            // A missing or wrong tile at the position returns null, so no window opens.
            if (!(te instanceof TileMarket)) return null;
            TileMarket market = (TileMarket) te;
            if (!market.canAccess(player)) return null;
            return new ContainerMarket(player, market);
        }
        if (id == GUI_TRADE) {
            // A closed or unknown session returns null, so a stale trade request opens nothing.
            TradeSession s = TradeManager.get(x);
            return s == null ? null : new ContainerTrade(player, s);
        }
        if (id == GUI_VENDOR) {
            TileEntity te = world.func_175625_s(new BlockPos(x, y, z));
            if (!(te instanceof TileVendor)) return null;
            TileVendor v = (TileVendor) te;
            if (!v.canAccess(player)) return null;
            return new ContainerVendor(player, v);
        }
        if (id == GUI_VENDING) {
            TileEntity te = world.func_175625_s(new BlockPos(x, y, z));
            if (!(te instanceof TileVending)) return null;
            TileVending v = (TileVending) te;
            if (!v.canAccess(player)) return null;
            return new ContainerVending(player, v);
        }
        return null;
    }

    @Nullable
    @Override
    public Object getClientGuiElement(int id, EntityPlayer player, World world,
                                      int x, int y, int z) {
        if (id == GUI_MARKET) {
            TileEntity te = world.func_175625_s(new BlockPos(x, y, z));
            if (!(te instanceof TileMarket)) return null;
            TileMarket market = (TileMarket) te;
            return new GuiMarket(new ContainerMarket(player, market), market);
        }
        if (id == GUI_TRADE) {
            // The client has no real session, so it builds a placeholder with the same id and the
            // player's own name and an empty partner name; it only supplies the slot layout for
            // the screen.
            TradeSession dummy = TradeSession.clientDummy(x,
                    player.func_70005_c_(), "");
            return new GuiTrade(new ContainerTrade(player, dummy));
        }
        if (id == GUI_VENDOR) {
            TileEntity te = world.func_175625_s(new BlockPos(x, y, z));
            if (!(te instanceof TileVendor)) return null;
            TileVendor v = (TileVendor) te;
            return new GuiVendor(new ContainerVendor(player, v), v);
        }
        // The client container must use the same slot layout as the server one built above, so
        // that slot indices match between the two sides.
        if (id == GUI_VENDING) {
            TileEntity te = world.func_175625_s(new BlockPos(x, y, z));
            if (!(te instanceof TileVending)) return null;
            TileVending v = (TileVending) te;
            return new GuiVending(new ContainerVending(player, v), v);
        }
        return null;
    }
}
