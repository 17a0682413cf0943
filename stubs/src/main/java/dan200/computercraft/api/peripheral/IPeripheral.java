// Stand-in for ComputerCraft's IPeripheral: a type, method names and a call by the method's index.
package dan200.computercraft.api.peripheral;

import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;

public interface IPeripheral {
    String getType();

    String[] getMethodNames();

    /** Runs method number {@code method} of {@link #getMethodNames()}; the results go back to the program. */
    Object[] callMethod(IComputerAccess computer, ILuaContext context, int method, Object[] arguments)
            throws LuaException, InterruptedException;
}
