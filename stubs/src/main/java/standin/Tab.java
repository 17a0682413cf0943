// Stand-in's `NAME tab /cmd args…` line: what Minecraft's tab completion offers for the last word typed.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;

final class Tab {

    private Tab() {
    }

    /**
     * Prints {@code [NAME] tab: a, b, …}: the command names the sender may use when only a name is typed, else
     * what the command offers for its last argument (a last word {@code ""} stands for an empty one).
     */
    static void complete(MinecraftServer server, ICommandSender sender, String typed) {
        String[] parts = typed.replaceFirst("^/", "").split("\\s+");
        if (parts[parts.length - 1].equals("\"\"")) parts[parts.length - 1] = "";
        List<String> offered = new ArrayList<>();
        if (parts.length == 1) {
            for (ICommand c : new java.util.TreeSet<>(server.func_71187_D().func_71555_a().values())) {
                if (c.func_184882_a(server, sender)) offered.add(c.func_71517_b());
            }
            offered = CommandBase.func_175762_a(parts, offered);
        } else {
            ICommand c = server.func_71187_D().func_71555_a().get(parts[0]);
            if (c != null && c.func_184882_a(server, sender))
                offered = c.func_184883_a(server, sender, Arrays.copyOfRange(parts, 1, parts.length), null);
        }
        Out.line(sender.func_70005_c_(), "tab: " + (offered == null ? "" : String.join(", ", offered)));
    }
}
