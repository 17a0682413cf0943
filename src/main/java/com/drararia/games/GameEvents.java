/*
 * Forge event handlers that confine players in the arena dimension. All damage to them is
 * cancelled, and block breaking, placing and clicking are blocked for non-admins. Player hits,
 * console clicks and a tagged remote item are routed to the running game instead. Games are found
 * through GameManager.running by player UUID, and only HitGame, DeathrunGame and PressureGame
 * receive routed actions. Logins, logouts and dimension changes keep sessions and player modes
 * consistent by leaving the game, pulling stray players out, or restoring their mode.
 */
package com.drararia.games;

import com.drararia.server.ServerTasks;
import com.drararia.util.Perms;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * События арены: урон, блоки, предметы, вход и выход.
 *
 * Гейм-логика живёт только на стороне сервера.
 */
public class GameEvents {

    /**
     * Only server-side players in an arena dimension count, so mobs and other entities there are
     * untouched by these rules.
     */
    private static boolean inArena(Entity e) {
        return e instanceof EntityPlayerMP && GameArena.isArenaDim(e.field_71093_bK);
    }

    // ---------------------------------------------------------------- урон

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onAttack(LivingAttackEvent event) {
        if (inArena(event.getEntityLiving())) {
            // Cancelling at highest priority stops any attack on an arena player, whatever its
            // source, before lower-priority handlers see it.
            event.setCanceled(true);
        }
    }

    /** Удар игрока по игроку на арене передаётся в HitGame. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPlayerHit(AttackEntityEvent event) {
        if (!inArena(event.getEntityPlayer())) {
            return;
        }
        if (!(event.getTarget() instanceof EntityPlayerMP)) {
            return;
        }
        // The vanilla hit is always cancelled, even when it is not routed to a game.
        event.setCanceled(true);
        Game g = GameManager.running(event.getEntityPlayer().func_110124_au());
        // The hit counts only when both players belong to the same running HitGame instance,
        // compared by reference.
        if (g instanceof HitGame && g == GameManager.running(event.getTarget().func_110124_au())) {
            ((HitGame) g).onHit((EntityPlayerMP) event.getEntityPlayer(), (EntityPlayerMP) event.getTarget());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onHurt(LivingHurtEvent event) {
        // Damage is also cancelled at the hurt stage, so arena players take none at either point.
        if (inArena(event.getEntityLiving())) {
            event.setCanceled(true);
        }
    }

    // --------------------------------------------------------------- блоки

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onBreak(BlockEvent.BreakEvent event) {
        // Admins keep building rights on the arena; everyone else is stopped.
        if (inArena(event.getPlayer()) && !Perms.isAdmin(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPlace(BlockEvent.PlaceEvent event) {
        if (inArena(event.getPlayer()) && !Perms.isAdmin(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------------------- предметы

    /** Пульт ловушки для DeathrunGame. */
    @SubscribeEvent
    public void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // Client worlds and non-server players are ignored. There is no arena check, so the remote
        // is handled in any dimension.
        if (event.getWorld().field_72995_K || !(event.getEntityPlayer() instanceof EntityPlayerMP)) {
            return;
        }
        ItemStack s = event.getItemStack();
        // Only stacks whose NBT has the ecoTrapRemote flag act as the remote. Its use is cancelled
        // even when the player is not in a DeathrunGame.
        if (s.func_77942_o() && s.func_77978_p().func_74767_n("ecoTrapRemote")) {
            event.setCanceled(true);
            Game g = GameManager.running(event.getEntityPlayer().func_110124_au());
            if (g instanceof DeathrunGame) {
                ((DeathrunGame) g).trigger((EntityPlayerMP) event.getEntityPlayer());
            }
        }
    }

    /** Клик по блоку на арене: консоль открывает экран, остальное запрещено всем, кроме админа. */
    @SubscribeEvent
    public void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getWorld().field_72995_K || !inArena(event.getEntityPlayer())) {
            return;
        }
        Game g = GameManager.running(event.getEntityPlayer().func_110124_au());
        // A console click opens the game's screen and returns early, so non-admins can use it too.
        if (g instanceof PressureGame && ((PressureGame) g).isConsole(event.getPos())) {
            event.setCanceled(true);
            ((PressureGame) g).open((EntityPlayerMP) event.getEntityPlayer());
            return;
        }
        // Взаимодействовать с блоками на арене может только админ.
        if (!Perms.isAdmin(event.getEntityPlayer())) {
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------------------ вход/выход

    /** Вышел посреди матча — выбывает. */
    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // This runs on every logout, whether or not the player is in a match.
        GameManager.leave(event.player.func_110124_au());
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP p = (EntityPlayerMP) event.player;
        // Players who still belong to a session are left as they are.
        if (GameManager.sessionOf(p.func_110124_au()) != null) {
            return;
        }
        // Вне сессии: чуть позже вытаскиваем с арены или восстанавливаем режим.
        ServerTasks.later(20, () -> {
            if (GameArena.isArenaDim(p.field_71093_bK)) {
                GameManager.exitArena(p);
            } else {
                GameManager.restoreMode(p);
            }
        });
    }

    /** Ушёл из арены в другой мир — восстановить режим и выйти из игры. */
    @SubscribeEvent
    public void onChangeDim(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }
        // Only a move from an arena dimension to a non-arena one counts, so moving between arena
        // dimensions keeps the player in play.
        if (GameArena.isArenaDim(event.fromDim) && !GameArena.isArenaDim(event.toDim)) {
            GameManager.restoreMode((EntityPlayerMP) event.player);
            // leave is called only when a game is running for this player.
            if (GameManager.running(event.player.func_110124_au()) != null) {
                GameManager.leave(event.player.func_110124_au());
            }
        }
    }
}
