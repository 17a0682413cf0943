/*
 * Writes a zip of the world folder, optionally adding the config folder and a mod list, and
 * returns the archive's size. zipWorld opens the stream, addDirectory walks folders recursively,
 * applying isExcluded and skipping the target itself, and addFile copies each file. A source file
 * that can't be read is logged and skipped, while a failure writing to the archive leaves zipWorld
 * as an IOException; BackupManager then deletes the partial file.
 */
package com.drararia.backup;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;

/** Упаковка папки мира в zip-архив. */
public final class Zipper {

    private Zipper() {}

    /** Упаковка мира, плюс папка конфигов и список модов, если включено. */
    public static long zipWorld(File worldDir, File target, String[] exclude,
                                int level, boolean includeConfig, boolean includeModList) throws IOException {
        // The target's folder is created first; failing that is an IOException before any stream
        // opens.
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("Не удалось создать папку " + parent);
            }
        }
        ZipOutputStream zip = null;
        try {
            // Entry names are written as UTF-8, through a 64 KB buffer.
            zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target), 65536),
                    StandardCharsets.UTF_8);
            // Example: -3 becomes 0 and 12 becomes 9, Deflater.BEST_COMPRESSION.
            zip.setLevel(clamp(level));
            if (clamp(level) == 0) {
                // уровень 0 — deflate без сжатия
                zip.setMethod(ZipOutputStream.DEFLATED);
                zip.setLevel(0);
            }
            // Entries are rooted at the world folder's own name, such as "world/level.dat".
            String rootName = worldDir.getName();
            addDirectory(zip, worldDir, rootName, exclude, target);

            if (includeConfig) {
                // Takes the parent of EcoConfig.getConfigDir(), stored under "config" and not
                // filtered by exclude.
                File configDir = EcoConfig.getConfigDir() == null ? null : EcoConfig.getConfigDir().getParentFile();
                if (configDir != null && configDir.isDirectory()) {
                    addDirectory(zip, configDir, "config", new String[0], target);
                }
            }
            if (includeModList) {
                writeModList(zip);
            }
            // Closed here so close errors propagate; the null keeps the finally block from closing
            // again.
            zip.close();
            zip = null;
        } finally {
            if (zip != null) {
                try { zip.close(); } catch (IOException e) {
                    DraraRia.LOG.error("Ошибка закрытия архива", e);
                }
            }
        }
        // Read after close, so the size covers the finished archive.
        return target.length();
    }

    private static int clamp(int level) {
        if (level < 0) return 0;
        return Math.min(level, Deflater.BEST_COMPRESSION);
    }

    /**
     * Recurses depth-first; a null listFiles result (unreadable or not a folder) adds nothing.
     */
    private static void addDirectory(ZipOutputStream zip, File dir, String prefix,
                                     String[] exclude, File target) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String path = prefix + "/" + file.getName();
            // An excluded directory is skipped with all its contents.
            if (isExcluded(path, exclude)) continue;
            if (file.isDirectory()) {
                addDirectory(zip, file, path, exclude, target);
            } else if (!sameFile(file, target)) {
                try {
                    addFile(zip, file, path);
                } catch (UncheckedIOException e) {
                    // addFile wraps archive-side failures; unwrapping restores the IOException
                    // that zipWorld declares.
                    throw e.getCause();
                }
            }
        }
    }

    /**
     * Compares canonical paths; if either can't be resolved, the files count as different.
     */
    private static boolean sameFile(File a, File b) {
        try {
            return a.getCanonicalPath().equals(b.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Case-insensitive, with backslashes in patterns turned into slashes; null or empty patterns
     * are ignored. "session.lock" matches "world/session.lock" by its ending, and "DIM-1" matches
     * "world/DIM-1/region/r.0.0.mca" through "/dim-1/".
     */
    private static boolean isExcluded(String path, String[] exclude) {
        if (exclude == null) return false;
        String normalized = path.toLowerCase();
        for (int i = 0; i < exclude.length; i++) {
            String e = exclude[i];
            if (e == null || e.isEmpty()) continue;
            String pattern = e.replace('\\', '/').toLowerCase();
            if (normalized.endsWith("/" + pattern)
                    || normalized.contains("/" + pattern + "/")
                    || normalized.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    private static void addFile(ZipOutputStream zip, File file, String path) {
        InputStream in = null;
        // Starts true, so a failed putNextEntry counts as an archive failure.
        boolean writing = true;
        try {
            ZipEntry entry = new ZipEntry(path);
            entry.setTime(file.lastModified());
            zip.putNextEntry(entry);
            // From here until the next write, an IOException comes from opening or reading the
            // source file.
            writing = false;
            in = new BufferedInputStream(new FileInputStream(file), 65536);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                writing = true;
                zip.write(buffer, 0, read);
                writing = false;
            }
            writing = true;
            zip.closeEntry();
        } catch (IOException e) {
            // Archive-side failures are rethrown unchecked and abort the whole backup; source-side
            // ones fall through to the skip.
            if (writing) {
                throw new UncheckedIOException(e);
            }
            // Файл недоступен — пропускаем его, архив продолжаем.
            DraraRia.LOG.warn("Пропущен файл {}: {}", path, e.toString());
            // Closes the entry already begun, which may hold some or none of the file's bytes.
            try { zip.closeEntry(); } catch (IOException ignored) {}
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Any exception is logged and swallowed, so a mod-list failure never fails the backup.
     */
    private static void writeModList(ZipOutputStream zip) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Список модов на момент бэкапа\r\n");
            sb.append("=============================\r\n");
            List<ModContainer> mods = Loader.instance().getActiveModList();
            for (int i = 0; i < mods.size(); i++) {
                ModContainer mod = mods.get(i);
                // One line per active mod, "id | name | version", with CRLF line endings.
                sb.append(mod.getModId()).append(" | ").append(mod.getName())
                  .append(" | ").append(mod.getVersion()).append("\r\n");
            }
            ZipEntry entry = new ZipEntry("modlist.txt");
            // Stamped with the current time, since the entry has no source file.
            entry.setTime(System.currentTimeMillis());
            zip.putNextEntry(entry);
            zip.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (Exception e) {
            DraraRia.LOG.warn("Не удалось записать список модов: {}", e.toString());
        }
    }
}
