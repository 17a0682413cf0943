package com.drararia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * File-tree helpers for world folders and uploads.
 */
public final class FileOps {

    private FileOps() {
    }

    /** Deletes a file or folder with everything inside; true when nothing is left. */
    public static boolean deleteTree(File f) {
        // null counts as nothing to delete.
        if (f == null) return true;
        // listFiles can return null on an I/O error. The children are then skipped, the delete
        // fails and the result is false.
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        // Children go first, because File.delete cannot remove a folder that still has entries.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
        // The result checks what is left rather than what delete reported, so a path that never
        // existed gives true.
        return !f.exists();
    }

    /** Copies one file and returns the CRC32 of the bytes copied. */
    public static long copy(File src, File dst) throws IOException {
        File dir = dst.getParentFile();
        // Missing parent folders are created first.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Не удалось создать папку " + dir);
        CRC32 crc = new CRC32();
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                crc.update(buf, 0, n);
                out.write(buf, 0, n);
            }
        }
        // This equals crc(dst) when the copy completes.
        return crc.getValue();
    }

    /** CRC32 of a file's bytes, the same value copy() returns. */
    public static long crc(File f) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(f)) {
            for (int n; (n = in.read(buf)) > 0; ) crc.update(buf, 0, n);
        }
        return crc.getValue();
    }

    /** A name safe for one folder level: letters, digits, '-', '_' and '.', no leading dots. */
    public static String safeName(String name) {
        if (name == null) return "";
        // Each disallowed character becomes '_', so " my world " turns into "my_world".
        String s = name.trim().replaceAll("[^\\p{L}\\p{N}._-]", "_");
        // Only leading dots are stripped: "../x" becomes ".._x" and then "_x". A name made only of
        // dots or spaces ends up empty.
        return s.replaceAll("^\\.+", "");
    }
}
