package com.drararia.activator;

import com.drararia.config.EcoConfig;
import com.drararia.item.ItemActivatorWand;
import com.drararia.util.ChatUtil;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Перехватывает нажатие кнопки/переключение рычага и жезл админа. */
public class ActivatorEvents {

    /** Срабатывание, отложенное до конца серверного тика. */
    private static final class Pending {
        final EntityPlayerMP player;
        final Activator activator;

        Pending(EntityPlayerMP player, Activator activator) {
            this.player = player;
            this.activator = activator;
        }
    }

    /** Срабатывания, ждущие конца тика, когда кнопка уже довернулась. */
    private final List<Pending> pending = new ArrayList<>();

    /**
     * ПКМ по кнопке или рычагу с названием. Само срабатывание откладывается на конец тика,
     * когда блок уже переключится.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        World world = event.getWorld();
        // Only the logical server handles clicks, and nothing at all while activators are off in
        // the config.
        if (world.field_72995_K || !EcoConfig.activatorsEnabled) return;

        EntityPlayer player = event.getEntityPlayer();
        // Fake players from machines are left out, so automation never fires a command.
        if (!(player instanceof EntityPlayerMP) || player instanceof FakePlayer) return;

        // Чужой запрет на использование блока уважается.
        if (event.getUseBlock() == Event.Result.DENY) return;

        // Клик жезлом не считается нажатием.
        if (player.func_184614_ca().func_77973_b() instanceof ItemActivatorWand
                || player.func_184592_cb().func_77973_b() instanceof ItemActivatorWand) return;

        BlockPos pos = event.getPos();
        Activator activator = ActivatorManager.get(world.field_73011_w.getDimension(), pos);
        if (activator == null) return; // у этой кнопки нет названия — обычный блок

        IBlockState state = world.func_180495_p(pos);
        if (!ActivatorManager.isActivatorBlock(state)) return; // блок уже не тот (сломали/заменили)

        // Уже нажатая кнопка или включённый рычаг не срабатывают: реагируем только на включение.
        Boolean powered = ActivatorManager.poweredValue(state);
        // The state is read before the block's own handler flips it; an already powered button or
        // a lever switched on now would only be switching off.
        if (powered != null && powered) return;

        // Queued rather than run now, because at LOWEST priority the block has not yet changed
        // state.
        pending.add(new Pending((EntityPlayerMP) player, activator));
    }

    /**
     * В конце тика проверяет, что игрок в сети, привязка и блок на месте и блок теперь включён,
     * и только тогда запускает активатор.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || pending.isEmpty()) return;

        // Copies and clears first, so a trigger that queues new clicks lands in the next tick
        // instead of this loop.
        List<Pending> batch = new ArrayList<>(pending);
        pending.clear();

        MinecraftServer server = PlayerUtil.server();
        // With no server the batch is dropped, not kept for later.
        if (server == null) return;

        for (int i = 0; i < batch.size(); i++) {
            Pending p = batch.get(i);
            Activator a = p.activator;

            // Игрок мог выйти, пока кнопка ещё дотикивалась, или привязку могли удалить.
            if (PlayerUtil.online(p.player.func_110124_au()) != p.player) continue;
            // Identity again: a rebind at this spot keeps the same object, but unbind or reload
            // makes a new one, so a stale record never fires.
            if (ActivatorManager.get(a.dim, a.pos()) != a) continue;

            WorldServer world = server.func_71218_a(a.dim);
            if (world == null) continue; // измерение выгружено к этому моменту

            IBlockState state = world.func_180495_p(a.pos());
            Boolean powered = ActivatorManager.poweredValue(state);
            // Fires only when the block really turned on during the tick, e.g. a click another
            // handler cancelled does nothing.
            if (!ActivatorManager.isActivatorBlock(state) || powered == null || !powered) continue;

            ActivatorManager.trigger(p.player, a);
        }
    }

    /**
     * ЛКМ админским жезлом показывает название блока, число нажатий и команду;
     * сам удар отменяется.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getWorld().field_72995_K) return;
        if (!(event.getItemStack().func_77973_b() instanceof ItemActivatorWand)) return;
        // Cancelled before the lookup, so the wand never breaks or hits the block, even one
        // without a name.
        event.setCanceled(true);

        Activator activator = ActivatorManager.get(event.getWorld().field_73011_w.getDimension(),
                event.getPos());
        if (activator == null) {
            ChatUtil.actionBar(event.getEntityPlayer(), "&7У этого блока нет названия");
            return;
        }
        ChatUtil.actionBar(event.getEntityPlayer(),
                "&6«" + activator.name + "» &7— нажатий: &f" + activator.uses
                        + (activator.command.isEmpty() ? "" : " &7| команда: &f" + activator.command));
    }
}
