// Stand-in for ComputerCraft's IPeripheralProvider: gives the peripheral of a block, or null.
package dan200.computercraft.api.peripheral;

import javax.annotation.Nullable;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public interface IPeripheralProvider {
    @Nullable
    IPeripheral getPeripheral(World world, BlockPos pos, EnumFacing side);
}
