package com.drararia.restrict;

import com.drararia.config.EcoConfig;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Проводка запретов к событиям Forge. Только делегирует — логика в
 * {@link RestrictionService} и {@link ItemRules}.
 */
public class RestrictionEvents {

    // ---- жизненный цикл: проверка при входе/смене мира/респавне -------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A full scan on login, dimension change and respawn, since world-specific rules may now
        // apply differently.
        if (event.player instanceof EntityPlayerMP) {
            RestrictionService.scan((EntityPlayerMP) event.player, true);
        }
    }

    /** При выходе сбрасываем состояние игрока и сохраняем хранилище, если оно изменилось. */
    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        // The per-player state is dropped, so a reconnect starts fresh.
        RestrictionService.forget(event.player.func_110124_au());
        Stash.saveIfDirty();
    }

    /** Сохраняет хранилище вместе с сохранением мира. */
    @SubscribeEvent
    public void onWorldSave(WorldEvent.Save event)
    {
        // Лишь раз за сохранение — на серверном мире с dim 0.
        if (!event.getWorld().field_72995_K && event.getWorld().field_73011_w.getDimension() == 0)
        {
            Stash.saveIfDirty();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.player instanceof EntityPlayerMP) {
            RestrictionService.scan((EntityPlayerMP) event.player, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.player instanceof EntityPlayerMP) {
            RestrictionService.scan((EntityPlayerMP) event.player, true);
        }
    }

    // ---- поллинг: слоты крафта и носимые предметы ----------------------------

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event)
    {
        // Runs once per tick, in the END phase, on the server only.
        if ((event.phase != TickEvent.Phase.END) || !(event.player instanceof EntityPlayerMP))
        {
            return;
        }
        final EntityPlayerMP player = (EntityPlayerMP) event.player;

        // Подменяем выходные слоты крафта на защищённые и чистим запрещённые результаты.
        if (ItemRules.hasCraftRules())
        {
            // Guarding every tick catches workbenches opened since the last tick. guard() is a
            // no-op once the slot is already replaced.
            GuardedSlotCrafting.guard(player.field_71069_bz, player);
            // открытый контейнер (например, верстак), если он не инвентарь игрока
            if (player.field_71070_bA != player.field_71069_bz)
            {
                // When no container is open, the open container is the player inventory itself,
                // which was already guarded.
                GuardedSlotCrafting.guard(player.field_71070_bA, player);
            }
            // The results are cleared, so a denied item is not left showing in the output slot.
            RestrictionService.clearCraftResults(player);
        }

        // Раз в секунду (со сдвигом по id сущности, чтобы игроки не сканировались
        // в один тик) проверяем инвентарь, если есть запреты переноса или
        // у игрока что-то лежит в хранилище.
        if ((player.field_70173_aa + player.func_145782_y()) % 20 == 0
                && (ItemRules.hasCarryRules()
                    || Stash.hasItems(player.func_110124_au())))
        {
            // The offset by entity id spreads scans: for example, ids 3 and 4 scan on different
            // ticks out of each 20.
            RestrictionService.scan(player, false);
        }
    }

    // ---- подбор: запрещённое не попадает в инвентарь -------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPickup(EntityItemPickupEvent event) {
        final EntityPlayer player = event.getEntityPlayer();
        if (player == null || event.getItem() == null) {
            return;
        }
        // Cancelling leaves the item on the ground. The warning is sent on every pickup attempt.
        if (ItemRules.denies(player, event.getItem().func_92059_d(), RestrictAction.CARRY)) {
            event.setCanceled(true);
            RestrictionService.warn(player, EcoConfig.restrictMessageCarry);
        }
    }

    // ---- использование: ПКМ по предмету, клики по блокам/сущности, удар ------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (ItemRules.denies(event.getEntityPlayer(), event.getItemStack(), RestrictAction.USE)) {
            event.setCanceled(true);
            RestrictionService.warn(event.getEntityPlayer(), EcoConfig.restrictMessageUse);
        }
    }

    /** ПКМ по блоку: запрет использования блока мода, а также использования/установки предмета в руке. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        final ItemStack stack = event.getItemStack();
        final EntityPlayer player = event.getEntityPlayer();

        // Правила на целый мод запрещают и использование блоков этого мода.
        if (ItemRules.deniesBlockUse(player, event.getWorld()
                .func_180495_p(event.getPos()).func_177230_c()))
        {
            // Only the block use is denied here. The held item is checked separately below, so
            // both denials can apply at once.
            event.setUseBlock(Event.Result.DENY);
            RestrictionService.warn(player, EcoConfig.restrictMessageUse);
        }

        // setUseItem(DENY) глушит и использование, и установку предмета.
        if (ItemRules.denies(player, stack, RestrictAction.USE)) {
            event.setUseItem(Event.Result.DENY);
            RestrictionService.warn(player, EcoConfig.restrictMessageUse);
        } else if (ItemRules.denies(player, stack, RestrictAction.PLACE)) {
            // PLACE is checked only when USE is not denied, so at most one item warning is sent.
            event.setUseItem(Event.Result.DENY);
            RestrictionService.warn(player, EcoConfig.restrictMessagePlace);
        }
    }

    /** ПКМ по сущности предметом в руке. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (ItemRules.denies(event.getEntityPlayer(), event.getItemStack(), RestrictAction.USE)) {
            event.setCanceled(true);
            RestrictionService.warn(event.getEntityPlayer(), EcoConfig.restrictMessageUse);
        }
    }

    /** Удар по сущности предметом в основной руке. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onAttack(AttackEntityEvent event) {
        final EntityPlayer player = event.getEntityPlayer();
        if (player != null
                && ItemRules.denies(player, player.func_184614_ca(), RestrictAction.USE)) {
            event.setCanceled(true);
            RestrictionService.warn(player, EcoConfig.restrictMessageUse);
        }
    }

    /** ЛКМ по блоку предметом в руке. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (ItemRules.denies(event.getEntityPlayer(), event.getItemStack(), RestrictAction.USE)) {
            // No warning is sent here, as left clicks repeat while the button is held.
            event.setUseItem(Event.Result.DENY);
        }
    }

    /** Ломание блока предметом в основной руке. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBreak(BlockEvent.BreakEvent event) {
        final EntityPlayer player = event.getPlayer();
        if (player != null
                && ItemRules.denies(player, player.func_184614_ca(), RestrictAction.USE)) {
            event.setCanceled(true);
            RestrictionService.warn(player, EcoConfig.restrictMessageUse);
        }
    }

    // ---- установка блоком: страховка поверх DENY из RightClickBlock ----------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlace(BlockEvent.PlaceEvent event) {
        // The place check is repeated here, since blocks can be placed by paths that never go
        // through RightClickBlock.
        if (ItemRules.denies(event.getPlayer(), event.getItemInHand(), RestrictAction.PLACE)) {
            event.setCanceled(true);
            RestrictionService.warn(event.getPlayer(), EcoConfig.restrictMessagePlace);
        }
    }
}
