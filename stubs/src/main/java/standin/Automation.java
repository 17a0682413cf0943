// Stand-in's hopper and comparator lines: a hopper moving items into or out of a block through its item capability, a comparator reading a block.
package standin;

import net.minecraft.block.state.IBlockState;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

final class Automation {

    private Automation() {
    }

    /**
     * {@code hopper push SIDE x y z item [count] [dim]}: a hopper at that face of the block pushes the stack into
     * it through the block's item handler for that face; what does not fit stays in the hopper.
     * {@code hopper pull SIDE x y z [dim]}: a hopper at that face takes one item out, as a hopper does.
     * {@code comparator x y z [dim]}: the signal a comparator reads from the block.
     */
    static void run(MinecraftServer server, String[] w) {
        if (w[0].equals("comparator")) {
            WorldServer world = Launcher.world(server, w, 4);
            BlockPos pos = Launcher.pos(w, 1);
            IBlockState state = world.func_180495_p(pos);
            // Without an override this gives 0; a real comparator reads the redstone power behind
            // it.
            int signal = state.func_177230_c().func_149740_M(state) ? state.func_177230_c().func_180641_l(state, world, pos) : 0;
            Out.line("server", "comparator: " + signal);
            return;
        }
        if (w.length < 6) throw new IllegalArgumentException("hopper push|pull SIDE x y z … expected");
        EnumFacing side = EnumFacing.func_176739_a(w[2]);
        if (side == null) throw new IllegalArgumentException("no side " + w[2]);
        boolean push = w[1].equals("push");
        int count = push && w.length > 7 ? Integer.parseInt(w[7]) : 1;
        WorldServer world = Launcher.world(server, w, push ? 8 : 6);
        TileEntity te = world.func_175625_s(Launcher.pos(w, 3));
        IItemHandler handler = te != null && te.hasCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side)
                ? te.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side) : null;
        if (handler == null) {
            Out.line("server", "hopper: no item handler on the " + w[2] + " side");
        } else if (push) {
            if (w.length < 7) throw new IllegalArgumentException("hopper push SIDE x y z item [count] [dim] expected");
            Item item = Item.func_111206_d(w[6]);
            if (item == null) throw new IllegalArgumentException("no item " + w[6]);
            ItemStack left = new ItemStack(item, count);
            // A real hopper moves one item a transfer; this pushes the whole count at once.
            for (int i = 0; i < handler.getSlots() && !left.func_190926_b(); i++) left = handler.insertItem(i, left, false);
            Out.line("server", "hopper: pushed " + (count - left.func_190916_E()) + " of " + count + " " + w[6]);
        } else {
            for (int i = 0; i < handler.getSlots(); i++) {
                if (handler.extractItem(i, 1, true).func_190926_b()) continue;
                ItemStack got = handler.extractItem(i, 1, false);
                Out.line("server", "hopper: pulled " + got.func_190916_E() + " " + got.func_77973_b().getRegistryName());
                return;
            }
            Out.line("server", "hopper: nothing to pull");
        }
    }
}
