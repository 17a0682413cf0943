/*
 * Ties the login gate to game events. Login, logout and end-of-tick updates for server-side
 * players go to AuthManager. Every other handler asks AuthManager.isPending and blocks the action
 * while the player has not authenticated, mostly by canceling the event. Chat and disallowed
 * commands also re-send the login or register hint. Most handlers run at HIGHEST priority, so the
 * block is in place before lower-priority listeners see the event.
 */
package com.drararia.auth;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public class AuthEvents {

    /** Безопасные команды, которыми можно пользоваться до входа (принудительно lowercase ниже). */
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
        "login", "l", "register", "reg", "логин", "войти", "регистрация"));

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // HIGHEST priority lets AuthManager record the pending entry before lower-priority login
        // listeners run; players that are not EntityPlayerMP are ignored.
        if (event.player instanceof EntityPlayerMP) AuthManager.onLogin((EntityPlayerMP) event.player);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.player instanceof EntityPlayerMP) AuthManager.onLogout((EntityPlayerMP) event.player);
    }

    @SubscribeEvent public void onTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires in both phases for each player; only the END phase of server-side
        // players is handled, so the freeze runs once per tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof EntityPlayerMP)) return;
        if (AuthManager.PENDING.isEmpty()) return; // nothing to do when nobody is pending
        AuthManager.tick((EntityPlayerMP) event.player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onChat(ServerChatEvent event) {
        if (AuthManager.isPending(event.getPlayer())) {
            event.setCanceled(true);
            AuthManager.hint(event.getPlayer());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onCommand(CommandEvent event) {
        if (!(event.getSender() instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.getSender();
        if (!AuthManager.isPending(player)) return;
        // Only the root name from func_71517_b is checked and arguments are ignored; lowercasing
        // with Locale.ROOT lets LOGIN or ЛОГИН match the lowercase ALLOWED entries.
        String root = event.getCommand().func_71517_b().toLowerCase(Locale.ROOT);
        if (!ALLOWED.contains(root)) {
            event.setCanceled(true);
            AuthManager.hint(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent has several subclasses, and Forge's setCanceled throws for ones that
        // aren't cancelable, hence the isCancelable guard.
        if (event.isCancelable() && AuthManager.isPending(event.getEntityPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onBreak(BlockEvent.BreakEvent event) {
        if (AuthManager.isPending(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPlace(BlockEvent.PlaceEvent event) {
        if (AuthManager.isPending(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onAttack(AttackEntityEvent event) {
        if (AuthManager.isPending(event.getEntityPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onHurt(LivingAttackEvent event) {
        // Here the pending player is the target, so incoming damage is canceled while they are
        // frozen.
        if (AuthManager.isPending(event.getEntityLiving())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onToss(ItemTossEvent event) {
        if (!AuthManager.isPending(event.getPlayer())) return;
        // The stack is taken from the thrown entity before the event is canceled and then given
        // back: func_70441_a is tried first, and when it returns false func_71019_a is called with
        // the same stack.
        ItemStack stack = event.getEntityItem().func_92059_d().func_77946_l();
        event.setCanceled(true);
        if (!event.getPlayer().field_71071_by.func_70441_a(stack)) {
            event.getPlayer().func_71019_a(stack, false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPickup(EntityItemPickupEvent event) {
        if (AuthManager.isPending(event.getEntityPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent public void onContainer(PlayerContainerEvent.Open event) {
        // Runs at default priority and calls func_71053_j on the player instead of canceling the
        // event.
        if (AuthManager.isPending(event.getEntityPlayer())) event.getEntityPlayer().func_71053_j();
    }
}
