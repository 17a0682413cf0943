/*
 * Stores root NBT compounds in compressed files without leaving a half-written target. write puts
 * the data in a sibling .tmp file and only then swaps it in. read falls back to that .tmp when the
 * main file is absent, which covers a stop between deleting the old file and the rename. A file
 * that fails to parse is renamed aside, and read returns null.
 */
package com.drararia.util;

import com.drararia.DraraRia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Crash-safe NBT file I/O.
 */
public final class NbtFiles {

    private NbtFiles() {
    }

    /**
     * Read a root compound; falls back to the .tmp file if main is missing,
     * and renames corrupted files aside (.broken-...).
     */
    @Nullable
    public static NBTTagCompound read(File file) {
        // The main file wins whenever it exists; if it fails to parse, null is returned without
        // trying the .tmp copy.
        if (file != null && file.isFile()) {
            return readRaw(file);
        }
        File tmp = file == null ? null : new File(file.getPath() + ".tmp");
        if (tmp != null && tmp.isFile()) {
            return readRaw(tmp);
        }
        return null;
    }

    @Nullable
    private static NBTTagCompound readRaw(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return CompressedStreamTools.func_74796_a(in);
        } catch (Exception e) {
            DraraRia.LOG.error("Файл {} повреждён: {}", file, e.toString());
            // The millisecond suffix keeps earlier broken copies from being overwritten, and a
            // failed rename is only logged.
            File broken = new File(file.getPath() + ".broken-" + System.currentTimeMillis());
            if (!file.renameTo(broken)) {
                DraraRia.LOG.error("Не удалось отложить повреждённый файл {}", file);
            }
            return null;
        }
    }

    /**
     * Write a root compound: compressed → .tmp → delete old target → rename .tmp over it.
     */
    public static boolean write(File file, NBTTagCompound root) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            DraraRia.LOG.error("Не удалось создать папку {}", dir);
            return false;
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            CompressedStreamTools.func_74799_a(root, out);
        } catch (Exception e) {
            DraraRia.LOG.error("Не удалось записать {}", tmp, e);
            return false;
        }
        // The old target is deleted before the rename because File.renameTo may refuse to replace
        // an existing file. Until the rename succeeds the data lives only in .tmp, which read
        // picks up.
        if (file.exists() && !file.delete()) {
            DraraRia.LOG.error("Не удалось заменить {}", file);
            return false;
        }
        if (!tmp.renameTo(file)) {
            DraraRia.LOG.error("Не удалось переименовать {} в {}", tmp, file);
            return false;
        }
        return true;
    }
}
