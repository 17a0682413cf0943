/*
 * Devices are linked with a wire item, an ordinary stack marked by a boolean NBT flag. The Events
 * handler, registered in init at high priority, cancels any right click on a TileElectric made
 * while holding a wire. On the server it then runs a two-click flow kept per player in FROM: the
 * first click stores the source, and the second adds or removes the link in the source's outputs.
 * A crouching click instead clears the clicked device's outputs. init also adds a developer-tools
 * entry that hands out every device type plus a wire.
 */
package com.drararia.electric;

import com.drararia.dev.DevTools;
import com.drararia.util.ChatUtil;
import com.drararia.util.PlayerUtil;
import com.drararia.v2.ModRegistry2;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * СВЯЗЬ устройств «проводом»: берёшь инструмент «Провод», кликаешь сначала
 * по источнику, потом по приёмнику. Число проводов на источнике задаётся
 * {@link ElectricTypes#OUTS} по типу.
 *
 * <p>Провод — предмет с меткой в NBT: клик им по устройству отменяет обычное
 * поведение и пишет связь в {@link TileElectric}.
 */
public final class ElectricFeature {

    /** Метка провода в NBT. */
    public static final String WIRE_TAG = "drararia_wire";

    /** Кто сейчас соединяет: игрок → координаты источника. */
    private static final Map<UUID, BlockPos> FROM = new HashMap<>();

    private ElectricFeature() {}

    /** Новый экземпляр провода. */
    public static ItemStack wire() {
        ItemStack st = new ItemStack(Items.field_151007_F);
        NBTTagCompound t = new NBTTagCompound();
        // The flag under WIRE_TAG is what isWire checks, so any stack with that tag counts as a
        // wire, whatever its item.
        t.func_74757_a(WIRE_TAG, true);
        st.func_77982_d(t);
        st.func_151001_c(ChatUtil.color("&eПровод"));
        return st;
    }

    public static boolean isWire(ItemStack st) {
        // The empty and has-tag checks come first, so stacks with no NBT are rejected before the
        // flag is read.
        return !st.func_190926_b() && st.func_77942_o() && st.func_77978_p().func_74767_n(WIRE_TAG);
    }

    public static void init() {
        MinecraftForge.EVENT_BUS.register(new Events());
        DevTools.add((ui, p, from) -> {
            ui.header("Электричество");
            ui.row(new ItemStack(ModRegistry2.ELECTRIC, 1, 0), "&fЭлектроника (как в Rust)")
                .line("&7Панели, генератор, батарея, выключатели, логика, лампы, двери, сирена — соединяй проводом")
                .button("Набор", 2, () -> { for (int i = 0; i < 16; i++) PlayerUtil.giveOrDrop(p, new ItemStack(ModRegistry2.ELECTRIC, i == 12 ? 4 : 1, i)); PlayerUtil.giveOrDrop(p, wire()); });
        });
    }

    public static class Events {

        @SubscribeEvent(priority = EventPriority.HIGH)
        public void onRight(PlayerInteractEvent.RightClickBlock event) {
            // Clicks without a wire, or on anything other than a TileElectric, pass through
            // untouched.
            if (!isWire(event.getItemStack())) return;
            TileEntity te = event.getWorld().func_175625_s(event.getPos());
            if (!(te instanceof TileElectric)) return;
            // провод по устройству — отменяем обычное поведение клика
            event.setCanceled(true);
            // Cancelling happens before this filter, so client-side and off-hand clicks also lose
            // normal behaviour, but only the server main hand does any work.
            if (event.getWorld().field_72995_K
                    || event.getHand() != EnumHand.MAIN_HAND
                    || !(event.getEntityPlayer() instanceof EntityPlayerMP)) return;

            EntityPlayerMP p = (EntityPlayerMP) event.getEntityPlayer();
            TileElectric t = (TileElectric) te;
            BlockPos pos = event.getPos().func_185334_h();

            // присед + ПКМ — снять все провода, идущие из этого устройства
            if (p.func_70093_af()) {
                // Only links leaving this device are cleared; links that other devices hold toward
                // it stay.
                t.outputs.clear();
                t.changed();
                FROM.remove(p.func_110124_au());
                ChatUtil.actionBar(p, "&7Провода сняты.");
                return;
            }

            BlockPos src = FROM.get(p.func_110124_au());
            // Clicking the stored source again just restarts from it instead of linking a device
            // to itself.
            if (src == null || src.equals(pos)) {
                // первый клик — запоминаем источник
                FROM.put(p.func_110124_au(), pos);
                ChatUtil.actionBar(p, "&eОткуда: &f" + ElectricTypes.TITLES[t.type()]
                        + " &7— теперь ПКМ по приёмнику");
                return;
            }

            // второй клик — соединяем src → pos
            FROM.remove(p.func_110124_au());
            // FROM was already cleared, so after either failure below the player must click a
            // source again.
            TileEntity ste = event.getWorld().func_175625_s(src);
            if (!(ste instanceof TileElectric)) {
                ChatUtil.actionBar(p, "&cНачало провода пропало.");
                return;
            }
            // The check compares against 32 squared, 1024: a 30-block span (900) passes, a
            // 33-block span (1089) is refused.
            if (src.func_177951_i(pos) > 32 * 32) {
                ChatUtil.actionBar(p, "&cСлишком далеко (провод до 32 блоков).");
                return;
            }
            TileElectric s = (TileElectric) ste;
            int max = ElectricTypes.OUTS[s.type()];
            // Linking an existing pair again removes that link instead of adding a duplicate.
            if (s.outputs.contains(pos)) {
                s.outputs.remove(pos); // повторный клик снимает провод
                s.changed();
                ChatUtil.actionBar(p, "&7Провод убран.");
                return;
            }
            while (s.outputs.size() >= max) s.outputs.remove(0); // вытесняем старое
            s.outputs.add(pos);
            s.changed();
            ChatUtil.actionBar(p, "&aСоединено: &f" + ElectricTypes.TITLES[s.type()]
                    + " → " + ElectricTypes.TITLES[t.type()]);
        }
    }
}
