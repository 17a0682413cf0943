package com.drararia.role;

import com.drararia.config.EcoConfig;
import com.drararia.util.ChatUtil;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/**
 * Обёртка над любой командой.
 *
 * <p>Добавляет доступ по ролям для игроков. При {@code rcon.main_thread} команда,
 * вызванная не из главного потока (например, через RCON), выполняется в очереди
 * главного потока; если она не успела за отведённое время, отправителю уходит
 * сообщение «поставлено в очередь».</p>
 */
public class GatedCommand implements ICommand {

    private final ICommand inner;

    public GatedCommand(ICommand inner) {
        this.inner = inner;
    }

    public ICommand inner() {
        return inner;
    }

    @Override
    public String func_71517_b() {
        return inner.func_71517_b();
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return inner.func_71518_a(sender);
    }

    @Override
    public List<String> func_71514_a() {
        return inner.func_71514_a();
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        // Исходное разрешение приоритетнее ролей: если оно дало доступ,
        // роли его не отнимают.
        if (inner.func_184882_a(server, sender)) {
            return true;
        }

        if (!(sender instanceof EntityPlayerMP)) {
            // Доступ по ролям выдаётся только игрокам.
            return false;
        }

        EntityPlayerMP p = (EntityPlayerMP) sender;
        if (RoleManager.allowsCommand(p.func_110124_au(), inner.func_71517_b())) {
            return true;
        }

        // Телепорт-команды Xaero's Minimap разрешаются отдельным флагом роли;
        // само выполнение идёт через XaeroTp.handle.
        return XaeroTp.isTeleportCommand(inner.func_71517_b()) && RoleManager.xaeroTp(p.func_110124_au());
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // When called off the main thread with the option on, execution is moved there, and
        // executeNow runs later inside the queued task.
        if (EcoConfig.rconMainThread && server != null && !server.func_152345_ab()) {
            runOnMainThread(server, sender, args);
            return;
        }
        executeNow(server, sender, args);
    }

    /** Выполнение в уже «правильном» потоке — здесь проверка ролей для игроков. */
    private void executeNow(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // Non-players and players with original permission fall through to the plain call; the
        // role check happens again here because the wrapper's own permission check may be skipped
        // when the command is executed.
        if (sender instanceof EntityPlayerMP && !inner.func_184882_a(server, sender)) {
            // Исходного разрешения нет — доступ может дать только роль.
            EntityPlayerMP p = (EntityPlayerMP) sender;
            if (RoleManager.allowsCommand(p.func_110124_au(), inner.func_71517_b())) {
                // Role-granted execution passes args through XaeroTp.replaceSelf with this player
                // before calling the original command.
                inner.func_184881_a(server, sender, XaeroTp.replaceSelf(args, p));
                return;
            }
            if (XaeroTp.isTeleportCommand(inner.func_71517_b()) && RoleManager.xaeroTp(p.func_110124_au())) {
                XaeroTp.handle(p, args);
                return;
            }
            // Uses the standard permission message key, so the sender sees the usual "no
            // permission" text.
            throw new CommandException("commands.generic.permission");
        }
        inner.func_184881_a(server, sender, args);
    }

    /** Перенос команды в главный поток; ждём результата не дольше rconTimeoutSeconds. */
    private void runOnMainThread(final MinecraftServer server, final ICommandSender sender, final String[] args)
            throws CommandException {
        Future<Object> future = server.func_175586_a(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                executeNow(server, sender, args);
                return null;
            }
        });
        try {
            // The wait is at least one second even if the setting is zero or negative; the task is
            // not cancelled on timeout and can still run later.
            future.get(Math.max(1, EcoConfig.rconTimeoutSeconds), TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof CommandException) {
                throw (CommandException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            // Прочие исключения сообщаем как общую ошибку команды.
            throw new CommandException("commands.generic.exception");
        } catch (TimeoutException e) {
            ChatUtil.sendRaw(sender,
                    "Команда поставлена в очередь сервера, но не успела выполниться за "
                            + EcoConfig.rconTimeoutSeconds + " с (сервер занят).");
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the command may still run in the queue.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
                                      @Nullable BlockPos targetPos) {
        return inner.func_184883_a(server, sender, args, targetPos);
    }

    @Override
    public boolean func_82358_a(String[] args, int index) {
        return inner.func_82358_a(args, index);
    }

    @Override
    public int compareTo(ICommand o) {
        // The other side is unwrapped too, so sorting wrapped and plain commands compares the
        // original commands.
        return inner.compareTo(o instanceof GatedCommand ? ((GatedCommand) o).inner : o);
    }
}
