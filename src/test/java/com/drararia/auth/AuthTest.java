/*
 * Checks the password login flow against the chat and screen lines the server prints. The first
 * test registers a new player through the auth screen after checking what a pending player cannot
 * do, then changes the password, comes back by session and walks the console's reset, info and
 * mode commands. The second test sets the saved session length to zero between two runs, so every
 * join asks for /login, and checks failed attempts and items tossed or picked up while pending.
 * Each test starts its own server and stops it in finally.
 */
package com.drararia.auth;

import static com.drararia.TestServer.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;
import com.drararia.extra.ExtraConfig;
import com.drararia.util.PlayerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** /register (and the auth screen), the freeze while pending, /login, /changepassword, /auth reset|info|mode. */
public class AuthTest {

    @Test
    public void registerFreezeAndAdmin() throws Exception {
        TestServer s = TestServer.start("auth");
        try {
            // No arrival protection hides the auth's (the config file, which the mod rereads, says so too).
            ExtraConfig.arrivalProtectSeconds = 0;
            // The finally block sets both the field and the config back to 5, so later tests
            // running in the same JVM see the usual value.
            s.run("/ecoadmin config set worlds arrival_protect_seconds 0");
            String out = s.run("join Dan");
            has(out, "[Dan] [DraraRia] Придумай пароль: /register <пароль> <пароль ещё раз>\n");
            // The screen holds two password fields with ids 0 and 1; the second's enter points at
            // id 2, the button the test clicks later to register.
            has(out, "{t:\"fld\",label:\"Пароль\",desc:\"\",val:\"\",kind:\"pass\",max:64,id:\"0\"},"
                    + "{t:\"fld\",label:\"Ещё раз\",desc:\"Enter — зарегистрироваться\",val:\"\",kind:\"pass\",max:64,id:\"1\",enter:\"2\"}");
            // The greedy (?s).* makes this take the window number from the last PacketUi line sent
            // to Dan.
            int win = Integer.parseInt(out.replaceAll("(?s).*\\[Dan\\] <- PacketUi \\{close=false, window=(\\d+).*", "$1"));

            // Pending: commands and chat only bring the hint back; the player is held in place.
            has(s.run("Dan /eco balance"), "[Dan] [DraraRia] Придумай пароль: /register <пароль> <пароль ещё раз>\n");
            // Chat from a pending player is not shown, and a fall brings back no health update, so
            // no damage was taken.
            assertFalse(s.run("Dan chat hi").contains("hi"));
            assertFalse(s.run("Dan fall 10").contains("SPacketUpdateHealth"));
            s.run("/tp Dan 50 64 50", "wait 2");
            has(s.run("Dan /register abc abc"), "[Dan] [DraraRia] Пароль слишком короткий: нужно хотя бы 6 символов.\n");
            has(s.run("Dan /register secret1 secret2"), "[Dan] [DraraRia] Пароли не совпадают.\n");

            // Registered through the screen.
            s.run("Dan send PacketUiAction window=" + win + " revision=1 id=0 value=secret77",
                    "Dan send PacketUiAction window=" + win + " revision=1 id=1 value=secret77");
            // All three actions use revision 1: fields 0 and 1 get the same password, then id 2
            // submits it.
            has(s.run("Dan send PacketUiAction window=" + win + " revision=1 id=2"), "[Dan] Добро пожаловать\n");
            // Once registered, a command gets its own answer instead of the hint.
            has(s.run("Dan /claim info"), "[Dan] [DraraRia] Чанк 0, 0 свободен.\n");
            has(s.run("Dan /login secret77"), "[Dan] [DraraRia] Ты уже вошёл.\n");
            has(s.run("Dan /changepassword wrong newpass1"), "[Dan] [DraraRia] Старый пароль неверный.\n");
            has(s.run("Dan /changepassword secret77 abc"), "[Dan] [DraraRia] Новый пароль слишком короткий (минимум 6).\n");
            has(s.run("Dan /changepassword secret77 newpass1"), "[Dan] [DraraRia] Пароль изменён.\n");

            // Leaving and joining right away resumes the session, so no password is asked.
            has(s.run("leave Dan", "join Dan"), "[Dan] С возвращением! (вход по сессии)\n");
            has(s.run("/auth"), "[server] [DraraRia] Аккаунтов: 1, вход по паролю включён. /auth reset <ник> | /auth info <ник> | /auth mode <auto|on|off>\n");
            // Only the start of the info line is checked, since the rest varies.
            has(s.run("/auth info Dan"), "[server] [DraraRia] Dan: создан ");
            has(s.run("/auth reset Dan"), "[server] [DraraRia] Аккаунт сброшен — при входе Dan придумает новый пароль.\n");
            has(s.run("/auth reset Dan"), "[server] [DraraRia] У игрока нет аккаунта.\n");
            has(s.run("/auth info Nobody"), "[server] [DraraRia] Игрок не найден.\n");
            // After the reset, joining asks for a new password again, as for a first visit.
            has(s.run("leave Dan", "join Dan"), "[Dan] [DraraRia] Придумай пароль: /register <пароль> <пароль ещё раз>\n");

            has(s.run("/auth mode off"), "[server] [DraraRia] Режим входа: off (сейчас выключен)\n");
            // With the mode off, Eve's command runs at once without any registration.
            has(s.run("join Eve", "Eve /eco balance"), "[Eve] [DraraRia] Твой баланс: $0\n");
            has(s.run("Eve /register secret1 secret1"), "[Eve] [DraraRia] Вход по паролю на этом сервере выключен.\n");
            has(s.run("/auth mode on"), "[server] [DraraRia] Режим входа: on (сейчас включён)\n");
        } finally {
            s.run("/ecoadmin config set worlds arrival_protect_seconds 5");
            ExtraConfig.arrivalProtectSeconds = 5;
            s.stop();
        }
    }

    @Test
    public void loginAttemptsWithoutSessions() throws Exception {
        TestServer s = TestServer.start("authlogin");
        try {
            s.join("Dan", "Bob");
            s.stop();
            File settings = new File(s.dir, "world/drararia/auth_settings.json");
            String json = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
            // The plain text replace changes the setting only if the saved file holds exactly
            // "sessionMinutes": 30; otherwise the file stays as it was and the login checks below
            // fail.
            Files.write(settings.toPath(), json.replace("\"sessionMinutes\": 30", "\"sessionMinutes\": 0").getBytes(StandardCharsets.UTF_8));
            s.restart();

            has(s.run("join Dan"), "[Dan] [DraraRia] Введи пароль: /login <пароль>\n");
            has(s.run("Dan /register secret123 secret123"), "[Dan] [DraraRia] Аккаунт уже есть — /login <пароль>\n");
            // One wrong password leaves 4 of the attempts.
            has(s.run("Dan /login wrong1"), "[Dan] [DraraRia] Неверный пароль. Осталось попыток: 4\n");
            has(s.run("Dan /login secret123"), "[Dan] Добро пожаловать\n");

            s.run("join Bob");
            // Pending Bob's toss comes back to his hand, and he picks up nothing; Dan picks his stone up again.
            s.run("/give Dan minecraft:stone 1", "/give Bob minecraft:stone 1", "/tp Dan 5 64 5", "Dan toss", "Bob toss",
                    "Bob pickup 5 64 5");
            // Bob's stone is back in his main hand at count 1: his toss was returned while
            // pending, and his pickup at 5 64 5 took nothing.
            assertEquals(1, PlayerUtil.online("Bob").func_184614_ca().func_190916_E());
            s.run("Dan pickup 5 64 5");
            // Dan, logged in, tossed his stone and picked it up again, so his hand again holds 1.
            assertEquals(1, PlayerUtil.online("Dan").func_184614_ca().func_190916_E());
            for (int i = 0; i < 4; i++) s.run("Bob /login nope");
            // Four failures in the loop and this fifth one use up the attempts, so this run shows
            // both the failure message and the disconnect.
            String out = s.run("Bob /login nope");
            has(out, "[Bob] Disconnected: Слишком много неверных паролей.\n");
            has(out, "[Bob] [DraraRia] Неверный пароль.\n");
        } finally {
            s.stop();
        }
    }
}
