/*
 * A command that, when run, resolves the sender to a player and opens the shop screen on its
 * ORDERS tab; the other overrides only return fixed values.
 */
package com.drararia.economy;

import com.drararia.shop.ShopScreen;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /orders} — заказы: купить вещи у игроков или сдать свои.
 */
public class CommandOrders extends CommandBase {

    @Override
    public String func_71517_b() {
        return "orders";
    }

    @Override
    public List<String> func_71514_a() {
        // Three extra names besides "orders", two of them in Russian.
        return Arrays.asList("заказы", "заказ", "order");
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/orders — заказы: купить вещи у игроков или сдать свои";
    }

    public int func_82362_a() {
        return 0;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        // Returns true for every server and sender, so no caller is turned away here.
        return true;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        EntityPlayerMP player = func_71521_c(sender);
        // The arguments are ignored; every call opens the same tab.
        ShopScreen.open(player, ShopScreen.Tab.ORDERS);
    }
}
