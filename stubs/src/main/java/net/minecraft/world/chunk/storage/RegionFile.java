// Stand-in for Minecraft 1.12.2's RegionFile: only what the mod calls.
package net.minecraft.world.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nullable;

/**
 * A region file of 32x32 chunks in the Anvil layout: a 4 KiB table of sector offsets, a 4 KiB table
 * of timestamps, then per chunk a length, a compression byte (1 gzip, 2 zlib) and the data.
 * The whole file is held in memory and rewritten on each chunk write.
 */
public class RegionFile {
    private static final int SECTOR = 4096;

    private final File file;
    private final Map<Integer, byte[]> payloads = new HashMap<>();
    private final Map<Integer, Byte> compression = new HashMap<>();
    private final int[] timestamps = new int[1024];

    public RegionFile(File file) {
        this.file = file;
        if (file.isFile()) {
            try {
                read();
            } catch (IOException e) {
                payloads.clear();
                compression.clear();
            }
        }
    }

    private void read() throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            if (length < 2L * SECTOR) return;
            int[] offsets = new int[1024];
            for (int i = 0; i < 1024; i++) offsets[i] = raf.readInt();
            for (int i = 0; i < 1024; i++) timestamps[i] = raf.readInt();
            for (int i = 0; i < 1024; i++) {
                int sector = offsets[i] >>> 8;
                if (sector < 2 || (long) sector * SECTOR + 5 > length) continue;
                raf.seek((long) sector * SECTOR);
                int len = raf.readInt();
                if (len <= 1 || (long) sector * SECTOR + 4 + len > length) continue;
                byte type = raf.readByte();
                byte[] data = new byte[len - 1];
                raf.readFully(data);
                payloads.put(i, data);
                compression.put(i, type);
            }
        }
    }

    private static int index(int x, int z) {
        return (x & 31) + (z & 31) * 32;
    }

    /** Whether the chunk (0..31, 0..31) is stored. */
    public synchronized boolean func_76709_c(int x, int z) {
        return payloads.containsKey(index(x, z));
    }

    /** The chunk's data, or null when it is not stored. */
    @Nullable
    public synchronized DataInputStream func_76704_a(int x, int z) {
        int i = index(x, z);
        byte[] data = payloads.get(i);
        if (data == null) return null;
        ByteArrayInputStream raw = new ByteArrayInputStream(data);
        try {
            // Any type other than 1 is read as zlib here, whereas Minecraft reads only type 2 as
            // zlib and gives null for an unknown type.
            if (compression.get(i) == 1) return new DataInputStream(new GZIPInputStream(raw));
            return new DataInputStream(new InflaterInputStream(raw));
        } catch (IOException e) {
            return null;
        }
    }

    /** A stream whose bytes replace the chunk's data when it is closed. */
    public DataOutputStream func_76710_b(int x, int z) {
        final int i = index(x, z);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                store(i, toByteArray());
            }
        };
        return new DataOutputStream(new DeflaterOutputStream(buffer));
    }

    private synchronized void store(int i, byte[] zlib) throws IOException {
        payloads.put(i, zlib);
        compression.put(i, (byte) 2);
        timestamps[i] = (int) (System.currentTimeMillis() / 1000L);
        write();
    }

    private void write() throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        int[] offsets = new int[1024];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int sector = 2;
        for (int i = 0; i < 1024; i++) {
            byte[] data = payloads.get(i);
            if (data == null) continue;
            int total = data.length + 5;
            int sectors = (total + SECTOR - 1) / SECTOR;
            // A chunk needing 256 or more sectors is still written here, its stored count capped
            // at 255, while Minecraft's region file skips writing such a chunk.
            offsets[i] = sector << 8 | Math.min(sectors, 255);
            DataOutputStream out = new DataOutputStream(body);
            out.writeInt(data.length + 1);
            out.writeByte(compression.get(i));
            out.write(data);
            out.write(new byte[sectors * SECTOR - total]);
            sector += sectors;
        }
        try (DataOutputStream out = new DataOutputStream(new java.io.FileOutputStream(file))) {
            for (int o : offsets) out.writeInt(o);
            for (int t : timestamps) out.writeInt(t);
            body.writeTo(out);
        }
    }

    /** Closes the file; everything is already written. */
    public void func_76708_c() throws IOException {
    }
}
