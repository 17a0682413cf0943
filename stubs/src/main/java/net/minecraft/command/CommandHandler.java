// Stand-in for Minecraft 1.12.2's CommandHandler: only what the mod calls.
package net.minecraft.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

/**
 * Messages come from a fixed English table instead of the game's translated components. A run
 * returns only 0 or 1, unlike the game, which counts successful runs over selector targets.
 */
public class CommandHandler implements ICommandManager {
    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        TEXTS.put("commands.generic.permission", "You do not have permission to use this command.");
        TEXTS.put("commands.generic.notFound", "Unknown command. Type /help for a list of commands.");
        TEXTS.put("commands.generic.exception", "An unknown error occurred while running this command.");
        TEXTS.put("commands.generic.player.notFound", "Player '%s' is not online.");
        TEXTS.put("commands.generic.player.unspecified", "This command needs a player.");
        TEXTS.put("commands.generic.num.invalid", "'%s' is not a valid number.");
        TEXTS.put("commands.generic.num.tooSmall", "The number %s is too small, it must be at least %s.");
        TEXTS.put("commands.generic.num.tooBig", "The number %s is too big, it must be at most %s.");
        TEXTS.put("commands.generic.usage", "Usage: %s");
    }

    private final Map<String, ICommand> commandMap = new LinkedHashMap<>();
    private final Set<ICommand> commandSet = new HashSet<>();

    /** Registers a command under its name and aliases (an alias never replaces another command's name). */
    public ICommand func_71560_a(ICommand command) {
        commandMap.put(command.func_71517_b(), command);
        commandSet.add(command);
        for (String alias : command.func_71514_a()) {
            ICommand old = commandMap.get(alias);
            if (old == null || !old.func_71517_b().equals(alias)) commandMap.put(alias, command);
        }
        return command;
    }

    @Override
    public Map<String, ICommand> func_71555_a() {
        return commandMap;
    }

    /** The server the commands run on. */
    protected MinecraftServer getServer() {
        return net.minecraftforge.fml.common.FMLCommonHandler.instance().getMinecraftServerInstance();
    }

    @Override
    public int func_71556_a(ICommandSender sender, String rawCommand) {
        String line = rawCommand.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split(" ");
        String name = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        ICommand command = commandMap.get(name);
        if (command == null) {
            tell(sender, "commands.generic.notFound");
            return 0;
        }
        MinecraftServer server = getServer();
        if (!command.func_184882_a(server, sender)) {
            tell(sender, "commands.generic.permission");
            return 0;
        }
        CommandEvent event = new CommandEvent(command, sender, args);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return 0;
        }
        try {
            command.func_184881_a(server, sender, args);
            return 1;
        } catch (CommandException e) {
            tell(sender, e.getMessage(), e.func_74844_a());
        } catch (Throwable t) {
            tell(sender, "commands.generic.exception");
            t.printStackTrace();
        }
        return 0;
    }

    private static void tell(ICommandSender sender, String key, Object... args) {
        sender.func_145747_a(new TextComponentString("\u00a7c" + format(key, args)));
    }

    /** A message key (or plain text) with its arguments filled in. */
    static String format(String key, Object... args) {
        String text = TEXTS.getOrDefault(key, key == null ? "" : key);
        if (args != null && args.length > 0 && text.contains("%")) {
            try {
                return String.format(text, args);
            } catch (RuntimeException ignored) {
                return text;
            }
        }
        return text;
    }
}
