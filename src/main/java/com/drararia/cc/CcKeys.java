/*
 * Keeps per-block computer access keys as salted SHA-256 hex digests in cc_keys.json, loaded
 * lazily into a static map, plus an in-memory set of block|computer pairs that have proven the
 * secret this session. set stores a new hash and drops that block's session authorizations, auth
 * checks a secret and records the pair, and authorized only consults that set. unload discards
 * both, so the next call rereads the file; every public method synchronizes on the class.
 */
package com.drararia.cc;

import com.drararia.DraraRia;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.math.BlockPos;

/** Ключи блоков для компьютеров: хранятся в cc_keys.json как SHA-256("drararia:" + секрет),
 *  сам секрет на сервере не держим. */
public final class CcKeys {
    private CcKeys() {}

    private static final Type TYPE = new TypeToken<HashMap<String, String>>(){}.getType();
    private static Map<String, String> keys;
    /** «ключ|computerID» — авторизовавшийся в сессии (после перезагрузки — заново). */
    private static final Set<String> AUTHORIZED = new HashSet<>();

    /**
     * Example: dimension 0 and a position whose three components are 10, 64 and -5 give
     * "0:10:64:-5"; this string is both the map key and the prefix of session entries.
     */
    public static String blockKey(int dim, BlockPos pos) {
        return dim + ":" + pos.func_177958_n() + ":" + pos.func_177956_o() + ":" + pos.func_177952_p();
    }

    private static synchronized Map<String, String> keys() {
        if (keys == null) {
            keys = JsonUtil.readType(DataStore.file("cc_keys.json"), TYPE, new HashMap<>());
            // Covers a reader that returns null instead of the supplied default, so callers never
            // see a null map.
            if (keys == null) keys = new HashMap<>();
        }
        return keys;
    }

    public static synchronized void unload() { keys = null; AUTHORIZED.clear(); }

    static String hash(String secret) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("drararia:" + secret).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so a SHA-256 result is 64
            // characters.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
    } catch (Exception e) { return Integer.toHexString(secret.hashCode()); }
    }

    /** Установить (или очистить — null/пусто) ключ блока. Сбрасывает сессионную авторизацию. */
    public static synchronized void set(String block, String secret) {
        if (secret == null || secret.isEmpty()) keys().remove(block);
        else keys().put(block, hash(secret));
        // The trailing "|" keeps block "0:1:2:3" from also clearing entries of block "0:1:2:30".
        AUTHORIZED.removeIf(k -> k.startsWith(block + "|"));
        // The whole map is rewritten on every change; if the write fails, the in-memory change
        // still holds until unload.
        if (!JsonUtil.write(DataStore.file("cc_keys.json"), keys()))
            DraraRia.LOG.warn("Не удалось записать cc_keys.json");
    }

    public static synchronized boolean hasKey(String block) { return keys().containsKey(block); }

    /** Сравнить секрет и, при успехе, авторизовать этот computerID для блока. */
    public static synchronized boolean auth(String block, int computer, String secret) {
        String stored = keys().get(block);
        if (stored == null || secret == null || !stored.equals(hash(secret))) return false;
        AUTHORIZED.add(block + "|" + computer);
        return true;
    }

    public static synchronized boolean authorized(String block, int computer) {
        return AUTHORIZED.contains(block + "|" + computer);
    }
}
