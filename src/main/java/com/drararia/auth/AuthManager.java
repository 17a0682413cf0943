/*
 * Holds the account table and settings in static memory, loaded from JSON by load and written back
 * by save and saveSettings, and runs the pre-login gate. onLogin either lets a player through on a
 * live session or stores a Pending snapshot in PENDING, shows the hint and opens AuthScreen. tick
 * then holds the player at that snapshot until login or register reaches finish, the timeout fires
 * or wrong passwords run out. AuthEvents reads PENDING through isPending to block actions
 * meanwhile.
 */
package com.drararia.auth;

import com.drararia.DraraRia;
import com.drararia.content.Actions;
import com.drararia.dev.DevManager;
import com.drararia.init.ModSounds;
import com.drararia.ui.UiManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.MobEffects;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;

/**
 * Built-in mandatory authentication for offline-mode servers. In "auto" mode the feature arms itself
 * when the server runs with online-mode=false:
 * <ul>
 *   <li>A new player is frozen in place, blinded, blocked from interacting/chatting/using commands except /login /register,
 *       and the login GUI opens instantly.</li>
 *   <li>Passwords are hashed with PBKDF2-HMAC-SHA256 (120 000 iterations) + random salt.</li>
 *   <li>A returning player with the same IP within the session window is let in without a password (sessions).</li>
 * </ul>
 */
public final class AuthManager {

    /**
     * Gson type for reading accounts.json into a LinkedHashMap, so accounts keep file order and
     * new registrations append at the end.
     */
    private static final Type MAP = new TypeToken<LinkedHashMap<String, AuthAccount>>() {}.getType();
    /**
     * Source of the 16-byte salts drawn in setPassword.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Keyed by UUID.toString(); replaced wholesale by load and changed in place by register,
     * change and reset.
     */
    private static Map<String, AuthAccount> accounts = new LinkedHashMap<>();
    /**
     * Replaced by load; settings() hands out this live instance, which saveSettings later writes.
     */
    private static AuthSettings settings = new AuthSettings();

    /** Players who haven't authenticated this session. */
    static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * Snapshot from onLogin of where to hold the player. since starts at construction and drives
     * the hint delay and timeout. attempts counts wrong passwords for this connection only,
     * because every login creates a new Pending. lastHint starts at 0, so the first tick renews
     * the effect at once.
     */
    static final class Pending {
        double x, y, z; float yaw, pitch; int dim;
        long since = System.currentTimeMillis();
        int attempts;
        long lastHint;
    }

    private AuthManager() {}

    public static void load() {
        Map<String, AuthAccount> loaded = JsonUtil.readType(DataStore.file("accounts.json"), MAP, null);
        accounts = loaded == null ? new LinkedHashMap<>() : loaded;
        AuthSettings s = JsonUtil.read(DataStore.file("auth_settings.json"), AuthSettings.class, null);
        settings = s == null ? new AuthSettings() : s;
        // Settings are written straight back after reading, so the file is recreated with the
        // values in effect even when it was missing.
        JsonUtil.write(DataStore.file("auth_settings.json"), settings);
        // Reloading keeps the pending state of players still online, so players in mid-login stay
        // frozen; entries for players no longer online are dropped.
        MinecraftServer server = PlayerUtil.server();
        if (server == null) PENDING.clear();
        else PENDING.keySet().removeIf(id -> server.func_184103_al().func_177451_a(id) == null);
    }

    static void save() { JsonUtil.write(DataStore.file("accounts.json"), accounts); }

    public static AuthSettings settings() { return settings; }

    public static void saveSettings() { JsonUtil.write(DataStore.file("auth_settings.json"), settings); }

    /** Whether auth is armed: forced by settings.mode, or auto when the server is offline-mode. */
    public static boolean enabled() {
        // A null mode counts as auto, and so does any string other than off or on.
        String m = settings.mode == null ? "auto" : settings.mode;
        if ("off".equals(m)) return false;
        if ("on".equals(m)) return true;
        MinecraftServer server = PlayerUtil.server();
        // In auto mode a running server is required, and the result is func_71262_S true with
        // func_71266_T false.
        return server != null && server.func_71262_S() && !server.func_71266_T();
    }

    public static boolean isPending(@Nullable Entity entity) {
        // The isEmpty test is a fast path, since the blocking handlers call this on each event;
        // entities that are not EntityPlayerMP are never pending.
        return entity instanceof EntityPlayerMP && !PENDING.isEmpty() && PENDING.containsKey(entity.func_110124_au());
    }

    public static boolean registered(UUID uuid) { return accounts.containsKey(uuid.toString()); }

    public static int accountCount() { return accounts.size(); }

    /* ---------------- crypto ---------------- */

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            // A 256-bit key length, so the derived hash is 32 bytes.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception exception) {
            // Any lookup or derivation failure becomes an unchecked IllegalStateException that
            // propagates out of login, register or change.
            throw new IllegalStateException("PBKDF2 недоступен", exception);
        }
    }

    private static boolean check(AuthAccount account, String password) {
        byte[] salt = Base64.getDecoder().decode(account.salt);
        byte[] want = Base64.getDecoder().decode(account.hash);
        // Iterations are read per account and floored at 1000, e.g. a stored 0 is checked with
        // 1000; isEqual compares all bytes rather than stopping at the first mismatch.
        return MessageDigest.isEqual(want, pbkdf2(password, salt, Math.max(1000, account.iterations)));
    }

    private static void setPassword(AuthAccount account, String password) {
        byte[] salt = new byte[16];
        // Each call draws a fresh salt, so a changed password also gets a new salt, and iterations
        // are reset to 120 000 before hashing.
        RANDOM.nextBytes(salt);
        account.salt = Base64.getEncoder().encodeToString(salt);
        account.iterations = 120_000;
        account.hash = Base64.getEncoder().encodeToString(pbkdf2(password, salt, account.iterations));
    }

    static String ip(EntityPlayerMP player) {
        // A null address or any Throwable gives an empty string, so callers compare and store the
        // result without null checks.
        try {
            String address = player.func_71114_r();
            return address == null ? "" : address;
        } catch (Throwable t) {
            return "";
        }
    }

    /* ---------------- flow ---------------- */

    public static void onLogin(EntityPlayerMP player) {
        if (!enabled()) return;
        AuthAccount account = accounts.get(player.func_110124_au().toString());
        String ip = ip(player);
        // Session entry needs an existing account, sessionMinutes above 0, the same IP as last
        // time and a last login younger than the window; with sessionMinutes 30 the limit is 30 ×
        // 60 000 = 1 800 000 ms, kept in long by 60_000L.
        if (account != null && settings.sessionMinutes > 0 && ip.equals(account.lastIp)
            && System.currentTimeMillis() - account.lastLogin < settings.sessionMinutes * 60_000L) {
            // Refreshing lastLogin keeps a session alive as long as reconnects from the same
            // address arrive within the window.
            account.lastLogin = System.currentTimeMillis();
            save();
            ChatUtil.actionBar(player, "&aС возвращением! &7(вход по сессии)");
            return; // not pending — full access
        }
        Pending pending = new Pending();
        // tick pulls the player back to these coordinates and compares against this dimension.
        pending.x = player.field_70165_t; pending.y = player.field_70163_u; pending.z = player.field_70161_v;
        pending.yaw = player.field_70177_z; pending.pitch = player.field_70125_A; pending.dim = player.field_71093_bK;
        PENDING.put(player.func_110124_au(), pending);
        // The hint is shown here directly; tick repeats it only once 3 s have passed since the
        // Pending was created.
        hint(player);
        AuthScreen.open(player);
    }

    public static void onLogout(EntityPlayerMP player) {
        // Dropping the entry means a reconnect starts over with a fresh Pending, attempt count and
        // timeout.
        PENDING.remove(player.func_110124_au());
    }

    static void hint(EntityPlayerMP player) {
        boolean reg = registered(player.func_110124_au());
        // The prompt follows whether an account exists for the UUID, not the Pending state.
        Actions.title(player, reg ? "&eВход|&7/login <пароль>" : "&eРегистрация|&7/register <пароль> <пароль>", null, 0, 60, 10);
        ChatUtil.send(player, reg
            ? "&eВведи пароль: &f/login <пароль>"
            : "&eПридумай пароль: &f/register <пароль> <пароль ещё раз>");
    }

    /** Per-tick freeze: snaps the player back, resets fall distance, renews blindness and the hint, enforces the timeout. */
    public static void tick(EntityPlayerMP player) {
        Pending pending = PENDING.get(player.func_110124_au());
        if (pending == null) return;
        // The pull-back applies only while the player is in the saved dimension.
        if (player.field_71093_bK == pending.dim) {
            double dx = player.field_70165_t - pending.x, dy = player.field_70163_u - pending.y, dz = player.field_70161_v - pending.z;
            // 0.04 is a squared distance, so moves up to 0.2 blocks are tolerated before
            // func_147364_a is called with the saved coordinates and the player's current angles.
            if (dx * dx + dy * dy + dz * dz > 0.04) {
                player.field_71135_a.func_147364_a(pending.x, pending.y, pending.z, player.field_70177_z, player.field_70125_A);
            }
        }
        player.field_70143_R = 0;
        long now = System.currentTimeMillis();
        // Every 10 s the effect is re-applied for 260 ticks (13 s at 20 ticks per second), so it
        // is renewed before running out.
        if (now - pending.lastHint > 10_000L) {
            pending.lastHint = now;
            player.func_70690_d(new PotionEffect(MobEffects.field_76440_q, 260, 0, false, false));
            if (now - pending.since > 3_000L) hint(player);
        }
        // timeoutSeconds of 0 or less disables the limit; with 120 the Pending is removed once
        // more than 120 000 ms have passed since it was made.
        if (settings.timeoutSeconds > 0 && now - pending.since > settings.timeoutSeconds * 1000L) {
            PENDING.remove(player.func_110124_au());
            player.field_71135_a.func_194028_b(new TextComponentString("Время на вход вышло. Зайди снова и введи пароль."));
        }
    }

    private static void finish(EntityPlayerMP player, AuthAccount account) {
        // Account fields are updated and saved before PENDING is cleared, so the lastIp and
        // lastLogin set here feed the next session check in onLogin.
        account.lastIp = ip(player);
        account.lastLogin = System.currentTimeMillis();
        account.name = player.func_70005_c_();
        save();
        PENDING.remove(player.func_110124_au());
        player.func_184589_d(MobEffects.field_76440_q); // remove the blindness
        Actions.title(player, "&aДобро пожаловать|&7" + player.func_70005_c_(), null, 0, 30, 10);
        ModSounds.play(player, ModSounds.UI_TOAST, 0.8F, 1F);
        // The screen is closed only when AuthScreen is what UiManager has open, so another open UI
        // is left alone.
        if (UiManager.isOpen(player, AuthScreen.class)) UiManager.close(player);
        // DevManager.onJoin runs here, after a successful login or registration, and not from
        // onLogin.
        DevManager.onJoin(player);
    }

    /* ---------------- login / register ---------------- */

    /** @return null on success, otherwise a colored reason to show the player. */
    @Nullable
    public static String login(EntityPlayerMP player, String password) {
        Pending pending = PENDING.get(player.func_110124_au());
        if (pending == null) return "&7Ты уже вошёл.";
        AuthAccount account = accounts.get(player.func_110124_au().toString());
        if (account == null) return "&cСначала зарегистрируйся: /register <пароль> <пароль>";
        // A null password counts as a wrong attempt without any hashing.
        if (password == null || !check(account, password)) {
            pending.attempts++;
            DraraRia.LOG.info("Неверный пароль: {} ({}), попытка {}", player.func_70005_c_(), ip(player), pending.attempts);
            // With maxAttempts 5, the fifth wrong password removes the Pending and sends its
            // message via func_194028_b; earlier misses report the remaining count, e.g. 3 after
            // the second.
            if (pending.attempts >= settings.maxAttempts) {
                PENDING.remove(player.func_110124_au());
                player.field_71135_a.func_194028_b(new TextComponentString("Слишком много неверных паролей."));
                return "&cНеверный пароль.";
            }
            return "&cНеверный пароль. Осталось попыток: " + (settings.maxAttempts - pending.attempts);
        }
        finish(player, account);
        return null;
    }

    @Nullable
    public static String register(EntityPlayerMP player, String password, String again) {
        // Checks run in this order: still pending, no existing account, minLength, confirmation
        // match, not equal to the name ignoring case, then the per-IP cap.
        if (!PENDING.containsKey(player.func_110124_au())) return "&7Ты уже вошёл.";
        if (registered(player.func_110124_au())) return "&cАккаунт уже есть — /login <пароль>";
        if (password == null || password.length() < settings.minLength)
            return "&cПароль слишком короткий: нужно хотя бы " + settings.minLength + " символов.";
        if (!password.equals(again)) return "&cПароли не совпадают.";
        if (password.equalsIgnoreCase(player.func_70005_c_())) return "&cПароль не должен совпадать с ником.";
        String ip = ip(player);
        if (settings.maxPerIp > 0) {
            int count = 0;
            // Counts stored accounts whose regIp equals this address; with maxPerIp 3 and three
            // matches the next one is refused, and 0 or less disables the cap.
            for (AuthAccount account : accounts.values()) if (ip.equals(account.regIp)) count++;
            if (count >= settings.maxPerIp)
                return "&cС этого адреса уже зарегистрировано " + count + " аккаунтов.";
        }
        AuthAccount account = new AuthAccount();
        account.name = player.func_70005_c_();
        account.created = System.currentTimeMillis();
        account.regIp = ip;
        // The account enters the table before finish, whose save persists it.
        setPassword(account, password);
        accounts.put(player.func_110124_au().toString(), account);
        finish(player, account);
        return null;
    }

    @Nullable
    public static String change(EntityPlayerMP player, String old, String now) {
        // Works whether or not the player is pending; it needs the current password and applies
        // only the minLength rule to the new one.
        AuthAccount account = accounts.get(player.func_110124_au().toString());
        if (account == null) return "&cУ тебя нет аккаунта с паролем.";
        if (!check(account, old)) return "&cСтарый пароль неверный.";
        if (now == null || now.length() < settings.minLength)
            return "&cНовый пароль слишком короткий (минимум " + settings.minLength + ").";
        setPassword(account, now);
        save();
        return null;
    }

    /** Admin reset: the player will have to /register again. */
    public static boolean reset(UUID uuid) {
        // Only the stored account is removed; a player already in PENDING stays there and gets the
        // register prompt on the next hint.
        AuthAccount removed = accounts.remove(uuid.toString());
        if (removed != null) save();
        return removed != null;
    }

    public static List<String> names() {
        List<String> out = new ArrayList<>();
        // Builds a fresh list in table order; each name is refreshed by finish on every successful
        // entry.
        for (AuthAccount account : accounts.values()) out.add(account.name);
        return out;
    }

    /**
     * Returns the live account object, so changes made to it are written at the next save.
     */
    @Nullable
    public static AuthAccount get(UUID uuid) { return accounts.get(uuid.toString()); }
}
