/*
 * Turns text into gzip-compressed UTF-8 bytes and back, and frames strings and byte arrays in a
 * Netty buffer as a 4-byte int length followed by the bytes. Readers must call the read methods in
 * the same order the writer called the write methods, since nothing else marks the boundaries.
 */
package com.drararia.network;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Packet helpers: gzip'd JSON payloads and length-prefixed strings and byte arrays.
 */
public final class NetUtil {

    private NetUtil() {
    }

    public static byte[] gzip(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before toByteArray runs. Closing writes the
        // gzip trailer, and reading the bytes any earlier would give a truncated stream.
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static String gunzip(byte[] data) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the data, which stops the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void writeString(ByteBuf buf, String s) {
        // null is written as an empty string, so it reads back as "" and never as null.
        writeBytes(buf, (s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    public static String readString(ByteBuf buf) {
        return new String(readBytes(buf), StandardCharsets.UTF_8);
    }

    public static void writeBytes(ByteBuf buf, byte[] data) {
        // The prefix counts bytes, not characters: "hi" takes 4 + 2 = 6 bytes, while a Cyrillic
        // letter takes two bytes of UTF-8.
        buf.writeInt(data.length);
        buf.writeBytes(data);
    }

    public static byte[] readBytes(ByteBuf buf) {
        byte[] data = new byte[buf.readInt()];
        buf.readBytes(data);
        return data;
    }
}
