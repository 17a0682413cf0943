package com.drararia.util;

import com.drararia.DraraRia;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * JSON files of the mod's stores: read with a fallback, written through a .tmp file.
 */
public final class JsonUtil {

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private JsonUtil() {
    }

    /** The file's contents as {@code type}, or {@code def} when the file is missing or unreadable. */
    public static <T> T read(File file, Class<T> type, T def) {
        return readType(file, type, def);
    }

    public static <T> T readType(File file, Type type, T def) {
        // A missing file, a folder or a null path returns def without logging.
        if (file == null || !file.isFile()) return def;
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            T v = GSON.fromJson(r, type);
            // A file holding just JSON null also gives def.
            return v == null ? def : v;
        } catch (Exception e) {
            DraraRia.LOG.error("Не удалось прочитать {}: {}", file, e.toString());
            // A copy is kept aside, so a store that later saves over the unreadable file loses
            // nothing.
            try {
                // The timestamp keeps each failed read's copy separate, since Files.copy refuses
                // an existing target.
                Files.copy(file.toPath(), new File(file.getPath() + ".broken-" + System.currentTimeMillis()).toPath());
            } catch (Exception copyFailed) {
                DraraRia.LOG.error("Не удалось сохранить копию {}", file);
            }
            return def;
        }
    }

    /** Writes {@code value} as JSON: .tmp → delete old target → rename. */
    public static boolean write(File file, Object value) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            DraraRia.LOG.error("Не удалось создать папку {}", dir);
            return false;
        }
        // The .tmp sits beside the target, so the rename stays inside one folder.
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            GSON.toJson(value, w);
        } catch (Exception e) {
            DraraRia.LOG.error("Не удалось записать {}", tmp, e);
            // If serialising fails, the old file is left untouched.
            return false;
        }
        // The old file is deleted first, because File.renameTo can fail when the target exists.
        // Between this delete and the rename, the data exists only in the .tmp file.
        if (file.exists() && !file.delete()) {
            DraraRia.LOG.error("Не удалось заменить {}", file);
            return false;
        }
        // If the rename fails, the result is false and the .tmp file stays where it is.
        return tmp.renameTo(file);
    }
}
