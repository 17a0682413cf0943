/*
 * Turns game events into QuestManager.event calls, each made of a player, a type string, a key and
 * a count. Kills, block breaks and places, crafting, and named activations (via
 * ActivationListener) are covered. Block keys are the registry name plus "@" plus the state's
 * meta, and item keys are the registry name plus "@" plus the damage value. The kill, mine and
 * place handlers run at LOWEST priority, and mine and place skip events already cancelled.
 */
package com.drararia.quest;

import com.drararia.activator.ActivationListener;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

public class QuestEvents implements ActivationListener {
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        // func_76346_g gives the entity ultimately responsible for the damage source. Only a
        // server-side player source, in a world that is not remote, is counted.
        Entity src = event.getSource().func_76346_g();
        if (!(src instanceof EntityPlayerMP) || event.getEntity().field_70170_p.field_72995_K) return;
        Entity dead = event.getEntity();
        String key;
        // Every player kill shares the single key "player"; other entities use their registry
        // name.
        if (dead instanceof EntityPlayer) key = "player";
        else {
            ResourceLocation rl = EntityList.func_191301_a(dead);
            // An entity with no registry entry is counted under "?".
            key = rl == null ? "?" : rl.toString();
        }
        QuestManager.event((EntityPlayerMP) src, "kill", key, 1);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof EntityPlayerMP)) return;
        IBlockState st = event.getState();
        ResourceLocation rl = st.func_177230_c().getRegistryName();
        if (rl == null) return;
        // For example, a block registered as minecraft:stone with meta 1 produces the key
        // "minecraft:stone@1".
        QuestManager.event(
                (EntityPlayerMP) event.getPlayer(),
                "mine",
                rl + "@" + st.func_177230_c().func_176201_c(st),
                1);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPlace(BlockEvent.PlaceEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof EntityPlayerMP)) return;
        IBlockState st = event.getPlacedBlock();
        ResourceLocation rl = st.func_177230_c().getRegistryName();
        if (rl == null) return;
        QuestManager.event(
                (EntityPlayerMP) event.getPlayer(),
                "place",
                rl + "@" + st.func_177230_c().func_176201_c(st),
                1);
    }

    @SubscribeEvent
    public void onCraft(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) return;
        ItemStack s = event.crafting;
        // Null or empty stacks and unregistered items are skipped. The count is the stack size
        // with a floor of 1, so crafting a stack of 4 reports 4.
        if (s == null || s.func_190926_b() || s.func_77973_b().getRegistryName() == null) return;
        QuestManager.event(
                (EntityPlayerMP) event.player,
                "craft",
                s.func_77973_b().getRegistryName() + "@" + s.func_77960_j(),
                Math.max(1, s.func_190916_E()));
    }

    @Override
    public void onActivated(EntityPlayerMP player, String name) {
        // The activation name becomes the key directly, with count 1.
        QuestManager.event(player, "activation", name, 1);
    }
}
