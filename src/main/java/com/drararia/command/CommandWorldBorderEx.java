package com.drararia.command;

import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.util.ChatUtil;
import com.drararia.world.WorldBorders;
import com.drararia.world.WorldNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.command.CommandException;
import net.minecraft.command.CommandWorldBorder;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.border.WorldBorder;

/**
 * {@code /worldborder} для мульти-мирового режима.
 *
 * <p>Когда {@link WorldBorders#separate()} включён:
 * <ul>
 *   <li>Без префикса команда меняет барьер того <b>мира, где стоишь</b>.</li>
 *   <li>Мир можно указать явно: {@code /worldborder in <мир> ...}; имя
 *       резолвится через {@link WorldNames}, иначе — как подмир через
 *       {@link SubworldRegistry}.</li>
 * </ul>
 *
 * <p>После изменения барьера подмира его игрокам рассылается новая граница.
 * Иначе вызов уходит в ванильную команду без изменений.
 */
public class CommandWorldBorderEx extends CommandWorldBorder {

    /**
     * Мир, барьер которого меняет текущий вызов; подставляется в
     * {@link #func_184931_a} на время выполнения ванильной команды.
     */
    @Nullable
    private World current;

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/worldborder [in <мир>] <set|add|center|damage|warning|get> ...";
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // With separate borders off, the whole call goes to vanilla unchanged, including an "in"
        // prefix, which vanilla will then reject as an unknown subcommand.
        if (!WorldBorders.separate()) {
            super.func_184881_a(server, sender, args);
            return;
        }

        World world = sender.func_130014_f_();
        String[] rest = args;
        // The prefix counts only when a world name follows it; a lone "in" is passed on as an
        // ordinary subcommand.
        if (args.length >= 2 && "in".equalsIgnoreCase(args[0])) {
            // {@code /worldborder in <мир> <подкоманда> ...}
            Integer dim = WorldNames.resolve(args[1]);
            // A name WorldNames does not know but the registry does is taken as a subworld and
            // mapped to its "shared" world; if that has none, dim stays null and the not-found
            // message follows.
            if (dim == null && SubworldRegistry.get(args[1]) != null) {
                // Не имя мира, а подмир — берём его общий мир.
                SubworldDim sub = SubworldRegistry.find(SubworldRegistry.key(args[1]), "shared");
                dim = sub == null ? null : sub.dim;
            }
            WorldServer ws = dim == null ? null : server.func_71218_a(dim);
            if (ws == null) {
                ChatUtil.send(sender, "&cМир &f" + args[1] + " &cне найден или не загрузился.");
                return;
            }
            world = ws;
            // The vanilla command sees only the subcommand and its arguments, e.g. "in nether set
            // 100" becomes "set 100".
            rest = Arrays.copyOfRange(args, 2, args.length);
        }
        // A sender with no world of its own falls back to dimension 0.
        if (world == null) {
            world = server.func_71218_a(0);
        }

        // func_184931_a reads this field, so it must be set before the vanilla call and cleared in
        // finally even when the call throws; otherwise later calls would change a stale world's
        // border.
        current = world;
        try {
            super.func_184881_a(server, sender, rest);
        } finally {
            current = null;
        }

        // Dimension 0 is never handled as a subworld, even if the registry claims it.
        int dim = world.field_73011_w.getDimension();
        if (dim != 0 && world instanceof WorldServer && SubworldRegistry.isOurs(dim)) {
            // Новую границу подмира шлём игрокам этого мира.
            for (EntityPlayer p : world.field_73010_i) {
                if (p instanceof EntityPlayerMP) {
                    WorldBorders.send((EntityPlayerMP) p);
                }
            }
            // Границу инстанса запоминаем; шаблон или общий мир лишь предупреждаем.
            SubworldDim sub = SubworldRegistry.dim(dim);
            if (sub != null && sub.isInstance()) {
                WorldBorders.rememberSubworld(dim, world.func_175723_af());
            } else if (rest.length > 0 && !"get".equalsIgnoreCase(rest[0])) {
                ChatUtil.send(sender,
                        "&eЭто шаблон или общий мир подмира: барьер продержится до "
                        + "перезапуска. Барьер локальных миров настраивается в настройках подмира.");
            }
        }

        // Подсказка — в каком мире изменён барьер.
        if (rest.length > 0 && !"get".equalsIgnoreCase(rest[0])) {
            // dim is the world actually changed, including the dimension 0 fallback.
            ChatUtil.sendRaw(sender, "&7Барьер изменён только в мире &f"
                    + WorldNames.displayName(dim)
                    + "&7. Другой мир: &f/worldborder in <мир> ...");
        }
    }

    /**
     * Возвращает барьер мира текущего вызова, а вне вызова — ванильный.
     */
    @Override
    protected WorldBorder func_184931_a(MinecraftServer server) {
        // The field is read once into a local so the null check and the use see the same value.
        World cur = current;
        return cur != null ? cur.func_175723_af() : super.func_184931_a(server);
    }

    /**
     * Ванильные подсказки плюс префикс {@code in}; после него — имена миров,
     * кроме подмиров.
     */
    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
                                      @Nullable BlockPos targetPos) {
        if (args.length == 1) {
            List<String> base = new ArrayList<>(super.func_184883_a(server, sender, args, targetPos));
            // "in" is offered whenever the first argument is a prefix of it, so an empty argument
            // offers it too.
            if ("in".startsWith(args[0].toLowerCase(Locale.ROOT))) base.add("in");
            return base;
        }
        if (args.length == 2 && "in".equalsIgnoreCase(args[0])) {
            List<String> names = new ArrayList<>();
            for (int d : WorldNames.allDims()) {
                // Subworld names are left out of suggestions, though typing one still resolves
                // through the registry in func_184881_a.
                if (!SubworldRegistry.isOurs(d)) names.addAll(WorldNames.namesFor(d));
            }
            return func_175762_a(args, names);
        }
        if (args.length >= 3 && "in".equalsIgnoreCase(args[0])) {
            // The prefix is stripped so vanilla completes the subcommand at the position it
            // expects.
            return super.func_184883_a(server, sender, Arrays.copyOfRange(args, 2, args.length), targetPos);
        }
        return super.func_184883_a(server, sender, args, targetPos);
    }
}
