/*
 * Catches both entity-interact events and attacks aimed at NPC entities, cancels them and passes
 * player clicks to NpcDialogScreen.click.
 */
package com.drararia.npc;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumHand;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Перехват кликов и атак по NPC: ванильное действие отменяется, открывается диалог. */
public class NpcEvents {

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent.EntityInteract event) {
        handle(event, event.getTarget());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        handle(event, event.getTarget());
    }

    private static void handle(PlayerInteractEvent event, Entity target) {
        // Entities that NpcManager.isOurs does not recognise are left untouched.
        if (target == null || !NpcManager.isOurs(target)) return;
        event.setCanceled(true); // ванильное взаимодействие отменяется
        // The early returns below come after the cancel, so the vanilla action stays blocked even
        // for the off hand or when field_72995_K is true.
        if (event.getWorld().field_72995_K) return;
        if (event.getHand() != EnumHand.MAIN_HAND) return; // событие для второй руки пропускаем
        if (!(event.getEntityPlayer() instanceof EntityPlayerMP)) return;
        Npc n = NpcManager.npcOf(target);
        if (n != null) NpcDialogScreen.click((EntityPlayerMP) event.getEntityPlayer(), n);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onAttack(LivingAttackEvent event) {
        if (!NpcManager.isOurs(event.getEntity())) return;
        event.setCanceled(true);
        // An attack counts as a click only when func_76346_g is an EntityPlayerMP; it then goes
        // through the same cooldown and admin-editor path as a right click.
        if (event.getSource().func_76346_g() instanceof EntityPlayerMP) {
            Npc n = NpcManager.npcOf(event.getEntity());
            if (n != null) NpcDialogScreen.click((EntityPlayerMP) event.getSource().func_76346_g(), n);
        }
    }
}
