// Stand-in for ComputerCraft's LuaException: an error that goes back to the Lua program with its message.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
