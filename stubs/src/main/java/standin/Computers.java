// Stand-in's ComputerCraft computers: `computer ID x y z method args…` calls a block's peripheral as a program would.
package standin;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.IPeripheralProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/**
 * A computer beside the block at x y z (overworld) calls one method of the peripheral the registered
 * providers give for that block. Arguments: numbers, true/false, else strings ("quoted" for spaces or
 * a string of digits). Prints {@code [computer ID] -> results} or {@code [computer ID] Lua error: message};
 * events queued to the computer print as they arrive: {@code [computer ID] event NAME args}.
 */
final class Computers {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private Computers() {}

    /** Lines already run on the server thread, so main-thread tasks run at once. */
    private static final ILuaContext CONTEXT = task -> task.execute();

    static void call(MinecraftServer server, String line) {
        List<Object> w = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) w.add(m.group(1) != null ? m.group(1) : value(m.group(2)));
        if (w.size() < 6) throw new IllegalArgumentException("computer ID x y z method args… expected");
        int id = number(w.get(1)).intValue();
        String name = "computer " + id;
        BlockPos pos = new BlockPos(number(w.get(2)).intValue(), number(w.get(3)).intValue(), number(w.get(4)).intValue());
        IPeripheral peripheral = null;
        for (IPeripheralProvider p : ComputerCraftAPI.PROVIDERS) {
            peripheral = p.getPeripheral(server.func_71218_a(0), pos, EnumFacing.UP);
            if (peripheral != null) break;
        }
        if (peripheral == null) {
            Out.line(name, "no peripheral at " + pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p());
            return;
        }
        int method = Arrays.asList(peripheral.getMethodNames()).indexOf(String.valueOf(w.get(5)));
        if (method < 0) {
            Out.line(name, "Lua error: no method " + w.get(5));
            return;
        }
        IComputerAccess computer = new IComputerAccess() {
            public int getID() { return id; }
            public void queueEvent(String event, Object[] args) { Out.line(name, "event " + event + " " + show(args)); }
        };
        try {
            Out.line(name, "-> " + show(peripheral.callMethod(computer, CONTEXT, method, w.subList(6, w.size()).toArray())));
        } catch (LuaException e) {
            Out.line(name, "Lua error: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lua has one number type (a double), as programs pass it. */
    private static Object value(String s) {
        if (s.equals("true") || s.equals("false")) return Boolean.valueOf(s);
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static Number number(Object o) {
        if (!(o instanceof Number)) throw new IllegalArgumentException("number expected: " + o);
        return (Number) o;
    }

    private static String show(Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) sb.append(sb.length() == 0 ? "" : " ").append(v);
        return sb.toString();
    }
}
