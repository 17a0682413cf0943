/*
 * Serves the login, register, change-password and admin chat commands from one class, with the
 * constructor's kind choosing name, aliases, usage, permission and behaviour. Player commands
 * check the argument count, pass the passwords to AuthManager and print any returned error. The
 * admin command sets the mode, resets or inspects an account by player name, or prints a summary.
 */
package com.drararia.auth;

import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

public class CommandAuth extends CommandBase {

    /**
     * Values for the constructor's kind argument.
     */
    public static final int LOGIN = 0, REGISTER = 1, CHANGE = 2, ADMIN = 3;

    private final int kind;

    public CommandAuth(int kind) {
        this.kind = kind;
    }

    @Override
    public String func_71517_b() {
        switch (kind) {
            case LOGIN: return "login";
            case REGISTER: return "register";
            case CHANGE: return "changepassword";
            default: return "auth";
        }
    }

    @Override
    public List<String> func_71514_a() {
        switch (kind) {
            case LOGIN: return Arrays.asList("l", "логин", "войти");
            case REGISTER: return Arrays.asList("reg", "регистрация");
            case CHANGE: return Collections.singletonList("сменитьпароль");
            default: return Collections.emptyList();
        }
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        switch (kind) {
            case LOGIN: return "/login <пароль>";
            case REGISTER: return "/register <пароль> <пароль ещё раз>";
            case CHANGE: return "/changepassword <старый> <новый>";
            default: return "/auth reset <ник> | /auth info <ник> | /auth mode <auto|on|off>";
        }
    }

    public int func_82362_a() {
        // ADMIN gets 3, the player commands 0.
        return kind == ADMIN ? 3 : 0;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        // Player commands accept only EntityPlayerMP senders; the admin command depends on
        // Perms.isAdmin instead.
        return kind == ADMIN ? Perms.isAdmin(sender) : sender instanceof EntityPlayerMP;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // The admin branch runs before the enabled check, so mode can still be changed while
        // password login is off.
        if (kind == ADMIN) {
            admin(sender, args);
            return;
        }

        EntityPlayerMP p = func_71521_c(sender);
        if (!AuthManager.enabled()) {
            ChatUtil.send(p, "&7Вход по паролю на этом сервере выключен.");
            return;
        }

        String err;
        if (kind == LOGIN) {
            // Too few arguments prints the usage in red and never reaches AuthManager; for example
            // "/register abc" has one argument where two are needed.
            if (args.length < 1) {
                ChatUtil.send(p, "&c" + func_71518_a(p));
                return;
            }
            err = AuthManager.login(p, args[0]);
        } else if (kind == REGISTER) {
            if (args.length < 2) {
                ChatUtil.send(p, "&c" + func_71518_a(p));
                return;
            }
            err = AuthManager.register(p, args[0], args[1]);
        } else {
            if (args.length < 2) {
                ChatUtil.send(p, "&c" + func_71518_a(p));
                return;
            }
            err = AuthManager.change(p, args[0], args[1]);
            // Only the change branch prints a success line itself; for login and register this
            // method prints only an error.
            if (err == null) ChatUtil.send(p, "&aПароль изменён.");
        }

        if (err != null) ChatUtil.send(p, err);
    }

    private void admin(ICommandSender sender, String[] args) {
        // With no arguments sub is empty, which matches nothing and falls through to the summary.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";

        if (sub.equals("mode") && args.length > 1) {
            // The mode is stored in lower case and saved at once, for example "ON" becomes "on";
            // the reply then reads enabled() so the admin sees the resulting state.
            AuthManager.settings().mode = args[1].toLowerCase(Locale.ROOT);
            AuthManager.saveSettings();
            ChatUtil.send(sender, "&aРежим входа: " + args[1] + " (сейчас "
                    + (AuthManager.enabled() ? "&aвключён" : "&7выключен") + "&a)");
            return;
        }

        // Both subcommands need a player name; "/auth reset" alone ends up at the summary.
        if ((sub.equals("reset") || sub.equals("info")) && args.length > 1) {
            UUID id = PlayerUtil.uuidOf(args[1]);
            if (id == null) {
                ChatUtil.send(sender, "&cИгрок не найден.");
                return;
            }
            if (sub.equals("reset")) {
                // The boolean from reset picks the reply: true gives the reset message, false says
                // the player has no account.
                ChatUtil.send(sender, AuthManager.reset(id)
                        ? "&aАккаунт сброшен — при входе " + args[1] + " придумает новый пароль."
                        : "&7У игрока нет аккаунта.");
                return;
            }
            AuthAccount a = AuthManager.get(id);
            ChatUtil.send(sender, a == null ? "&7Не зарегистрирован."
                    : "&7" + a.name + ": создан " + Fmt.timestamp(a.created) + ", вход " + Fmt.timestamp(a.lastLogin));
            return;
        }

        // Unknown subcommands and missing arguments end here with the account count, the enabled
        // state and the usage text.
        ChatUtil.send(sender, "&7Аккаунтов: " + AuthManager.accountCount()
                + ", вход по паролю " + (AuthManager.enabled() ? "&aвключён" : "&7выключен") + "&7. " + func_71518_a(sender));
    }
}
