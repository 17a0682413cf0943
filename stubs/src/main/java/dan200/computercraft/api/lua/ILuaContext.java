// Stand-in for ComputerCraft's ILuaContext: runs a task on the server thread for a peripheral call.
package dan200.computercraft.api.lua;

public interface ILuaContext {
    /** Runs the task on the server's main thread and returns its results, or throws its Lua error. */
    Object[] executeMainThreadTask(ILuaTask task) throws LuaException, InterruptedException;
}
