// Stand-in for ComputerCraft's ILuaTask: work handed to ILuaContext.executeMainThreadTask.
package dan200.computercraft.api.lua;

public interface ILuaTask {
    Object[] execute() throws LuaException;
}
