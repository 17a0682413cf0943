/*
 * Finds uploaded worlds (folders or zip archives) in the uploads folder, reads each one's
 * level.dat for name, data version, spawn and FML marker, and records the first reason it cannot
 * be installed. install looks an upload up by template name and copies its region files and
 * level.dat into layer 0 of a subworld on a daemon thread. It then hands a task back to the
 * server, which ends the copy, writes the spawn, clears the purge mark and busy flag, and reports
 * to the player and admins. The last methods support receiving uploads: an incoming folder, a name
 * check and a whitelist of file paths.
 */
package com.drararia.subworld;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.util.ChatUtil;
import com.drararia.util.FileOps;
import com.drararia.util.Fmt;
import com.drararia.util.NbtFiles;
import com.drararia.util.PlayerUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.DimensionManager;

/** Uploaded worlds (folders or zip archives) that can be installed into a subworld:
 *  only the region {@code .mca} files and level.dat are taken over. */
public final class SubworldUploads {

    /** Highest accepted {@code Data.DataVersion} (1.12.2). */
    public static final int MAX_DATA_VERSION = 1343;

    /**
     * The whole file name must match: "r.", an optionally negative integer, ".", another integer,
     * ".mca". So r.-1.2.mca matches, while r.0.0.mca.bak and r.a.0.mca do not. Scanning, copying
     * and allowedPath all use it, so the files that are counted are the same ones that get copied.
     */
    private static final Pattern REGION = Pattern.compile("^r\\.-?\\d+\\.-?\\d+\\.mca$");

    /** Hidden folder inside the uploads root for uploads in progress. */
    public static final String INCOMING = ".incoming";

    /** One uploaded world as found in the uploads root. */
    public static final class Upload {
        /**
         * Folder name, or zip file name without its last four characters; find compares it
         * ignoring case.
         */
        public String name = "";
        public File   file;        // world folder or zip file
        public boolean zip;
        public String zipPrefix = "";   // path inside the zip that holds level.dat
        public long   size;        // bytes of region files (plus level.dat for folders)
        public int    regions;     // number of region/*.mca files
        public String levelName = "";
        public int    dataVersion;
        public boolean modded;     // level.dat has an FML compound
        @Nullable public BlockPos spawn;
        /** Why this upload cannot be installed, or {@code null} if it can. */
        @Nullable public String error;
    }

    /**
     * Only static members; never instantiated.
     */
    private SubworldUploads() {}

    /** Folder holding the uploaded worlds. */
    public static File root() {
        MinecraftServer server = PlayerUtil.server();
        // With no running server the config folder is resolved against the working directory
        // instead of the server's.
        File base = server == null ? new File(".") : server.func_71209_f(".");
        return new File(base, EcoConfig.subworldsUploadsFolder);
    }

    /**
     * The cast to long comes before multiplying, so large settings do not overflow int. For
     * example 2048 * 1024 * 1024 is 2^31, past int range, but gives 2,147,483,648 as a long; 512
     * gives 536,870,912.
     */
    public static long maxBytes() { return (long) EcoConfig.subworldsMaxUploadMb * 1024L * 1024L; }

    /** All uploads, sorted by name; creates the root folder if missing. */
    public static List<Upload> list() {
        List<Upload> out = new ArrayList<>();
        File root = root();
        // A missing root is created and an empty list returned, so callers see no uploads rather
        // than an error.
        if (!root.isDirectory()) { root.mkdirs(); return out; }
        File[] files = root.listFiles();
        // listFiles gives null when the folder cannot be read.
        if (files == null) return out;
        for (File f : files) {
            if (f.getName().startsWith(".")) continue;     // hidden entries such as .incoming
            Upload u = null;
            // Plain files are taken only when they end in .zip, ignoring case, so X.ZIP counts
            // too.
            if (f.isDirectory()) u = scanFolder(f);
            else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) u = scanZip(f);
            if (u != null) out.add(u);
        }
        // Sorted ignoring case to match the case-insensitive lookup in find.
        out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    /** Upload by name, ignoring case. */
    @Nullable
    public static Upload find(String name) {
        if (name == null || name.isEmpty()) return null;
        // Each call rescans the folder and rereads every level.dat. If a folder "A" and an "a.zip"
        // both exist, the first in sorted order wins.
        for (Upload u : list()) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    // ═════════════════════════════════════════════ сканирование

    private static Upload scanFolder(File dir) {
        Upload upload = new Upload();
        upload.name = dir.getName();
        upload.file = dir;
        File region = new File(dir, "region");
        File[] mca = region.listFiles();
        // Only direct children of region/ that match the pattern are counted. A missing region
        // folder gives null here and zero regions, which validate then reports.
        if (mca != null) for (File f : mca) if (REGION.matcher(f.getName()).matches()) {
            upload.regions++;
            upload.size += f.length();
        }
        File level = new File(dir, "level.dat");
        // Without level.dat the defaults stay: dataVersion 0 passes the version check and spawn
        // stays null.
        if (level.isFile()) {
            upload.size += level.length();
            try (InputStream in = new FileInputStream(level)) {
                readLevel(upload, CompressedStreamTools.func_74796_a(in));
            } catch (Exception e) {
                // validate returns early when error is set, so this message is not replaced.
                upload.error = "level.dat повреждён";
            }
        }
        validate(upload);
        return upload;
    }

    private static Upload scanZip(File file) {
        Upload upload = new Upload();
        String fileName = file.getName();
        // list only passes names ending in .zip, so dropping four characters removes exactly that
        // extension.
        upload.name = fileName.substring(0, fileName.length() - 4);
        upload.file = file;
        upload.zip = true;
        try (ZipFile zip = new ZipFile(file)) {
            // the shallowest level.dat decides which folder inside the archive is the world
            String prefix = null;
            Enumeration<? extends ZipEntry> enumeration = zip.entries();
            // Entries are kept because the enumeration is walked once, and the prefix must be
            // known before regions can be counted.
            List<ZipEntry> entries = new ArrayList<>();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                entries.add(entry);
                String name = entry.getName().replace('\\', '/');
                if (name.endsWith("level.dat") && !entry.isDirectory()) {
                    String p = name.substring(0, name.length() - "level.dat".length());
                    // Example: "World/level.dat" and "backup/old/level.dat" give "World/" and
                    // "backup/old/", and the shorter one wins. "mylevel.dat" gives "my", which
                    // neither is empty nor ends in "/", so it is rejected. A root level.dat gives
                    // "", which nothing can beat.
                    if ((p.isEmpty() || p.endsWith("/")) && (prefix == null || p.length() < prefix.length())) prefix = p;
                }
            }
            // Without any level.dat the prefix is "", so only region/ at the archive root is
            // counted.
            upload.zipPrefix = prefix == null ? "" : prefix;
            for (ZipEntry entry : entries) {
                String rel = relative(entry.getName(), upload.zipPrefix);
                if (rel == null || !rel.startsWith("region/")) continue;
                if (!REGION.matcher(rel.substring("region/".length())).matches()) continue;
                upload.regions++;
                // getSize is -1 when the archive does not record it. Such entries count as zero,
                // so the size limit is enforced again by extract during the copy.
                upload.size += Math.max(0, entry.getSize());
            }
            if (prefix != null) {
                ZipEntry level = zip.getEntry(prefix + "level.dat");
                if (level != null) try (InputStream in = zip.getInputStream(level)) {
                    readLevel(upload, CompressedStreamTools.func_74796_a(in));
                } catch (Exception e) {
                    upload.error = "level.dat повреждён";
                }
            }
        } catch (IOException e) {
            upload.error = "архив не читается: " + e.getMessage();
        }
        validate(upload);
        return upload;
    }

    /** Path of a zip entry relative to {@code prefix}, or {@code null} if it lies outside it
     *  or tries to escape it. */
    @Nullable
    private static String relative(String entry, String prefix) {
        String normalized = entry.replace('\\', '/');
        // Example with prefix "World/": "World/region/r.0.0.mca" gives "region/r.0.0.mca",
        // "Other/x" gives null, and "World/../x" gives null.
        if (!normalized.startsWith(prefix)) return null;
        String rel = normalized.substring(prefix.length());
        // Any ".." anywhere in the remainder rejects the entry, even inside a name such as "a..b".
        if (rel.contains("..") || rel.startsWith("/")) return null;
        return rel;
    }

    private static void readLevel(Upload upload, NBTTagCompound root) {
        NBTTagCompound data = root.func_74775_l("Data");
        upload.levelName   = data.func_74779_i("LevelName");
        upload.dataVersion = data.func_74762_e("DataVersion");
        // Only SpawnX is checked; SpawnY and SpawnZ are read without their own check.
        if (data.func_74764_b("SpawnX"))
            upload.spawn = new BlockPos(data.func_74762_e("SpawnX"), data.func_74762_e("SpawnY"), data.func_74762_e("SpawnZ"));
        // Type 10 is the NBT compound type, so an FML tag of another type does not count.
        upload.modded = root.func_150297_b("FML", 10);
    }

    /**
     * Only the first failing reason is stored. For example, an upload with no regions and a
     * too-new version reports only the missing regions.
     */
    private static void validate(Upload upload) {
        if (upload.error != null) return;
        if (upload.regions == 0)                       upload.error = "нет папки region с файлами .mca";
        else if (upload.dataVersion > MAX_DATA_VERSION) upload.error = "мир из версии новее 1.12.2 (формат чанков другой)";
        else if (upload.size > maxBytes())             upload.error = "больше " + EcoConfig.subworldsMaxUploadMb + " МБ ("
                + Fmt.bytes(upload.size) + ")";
    }

    // ═════════════════════════════════════════════ установка

    /** Copies the subworld's {@code template} upload into layer 0 on a background thread,
     *  then writes the spawn and reports the result on the server thread. */
    public static void install(final Subworld sw, final SubworldDim target,
                               @Nullable final EntityPlayerMP by) {
        final Upload up = find(sw.template);
        // This check runs before the busy flag is set, so a bad template leaves nothing to undo.
        if (up == null || up.error != null) {
            DraraRia.LOG.error("Подмир {}: загруженный мир «{}» не найден или не подходит",
                    sw.id, sw.template);
            return;
        }
        SubworldManager.setBusy(sw.id, true);
        final boolean fresh = !SubworldManager.hasWorldData(target);
        // Only a target with no world data yet is marked for purge; both the failure and success
        // paths below clear the mark.
        if (fresh) SubworldManager.markPurge(target);
        final AtomicBoolean loadedDuringCopy = SubworldManager.startCopy(target.dim);
        // The name is kept rather than the player object, and the player is looked up again when
        // reporting, since they may be offline by then.
        final String byName = by == null ? null : by.func_70005_c_();
        final File layer = SubworldLayers.layerDir(sw.id, 0);
        final MinecraftServer server = PlayerUtil.server();
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                String error = null;
                NBTTagCompound level = null;
                try {
                    level = copyToLayer(layer, up);
                } catch (Throwable e) {
                    error = e.toString();
                    DraraRia.LOG.error("Установка мира {} в подмир {} не удалась", up.name, sw.id, e);
                    FileOps.deleteTree(layer);
                }
                final String err = error; final NBTTagCompound lvl = level;
                // If the server stopped or was replaced during the copy, no task is scheduled.
                if (server == null || PlayerUtil.server() != server) return;
                server.func_152344_a(new Runnable() {
                    @Override public void run() {
                        // The copy is ended and the layer cache invalidated before the registry
                        // check, so this happens even when the subworld is gone.
                        SubworldManager.endCopy(target.dim);
                        SubworldLayers.invalidate(sw.id);
                        // If the subworld or its dimension was removed or replaced during the
                        // copy, only the busy flag is cleared.
                        if (!SubworldRegistry.isCurrent(sw) || !SubworldRegistry.isCurrent(target)) {
                            SubworldManager.setBusy(sw.id, false); return;
                        }
                        EntityPlayerMP who = byName == null ? null : PlayerUtil.online(byName);
                        // On failure no spawn is written; the message goes to the player if still
                        // online and to admins.
                        if (err != null) {
                            SubworldManager.clearPurgeMark(target);
                            SubworldManager.setBusy(sw.id, false);
                            String msg = "&cМир «" + up.name + "» не установился в подмир " + sw.id + ": " + err;
                            if (who != null) ChatUtil.send(who, msg);
                            ChatUtil.broadcastAdmins(msg);
                            return;
                        }
                        writeSpawn(sw, target, up, lvl);
                        Runnable finish = new Runnable() {
                            @Override public void run() {
                                SubworldManager.clearPurgeMark(target);
                                SubworldManager.setBusy(sw.id, false);
                                String msg = "&aМир «" + up.name + "» установлен в подмир &f" + sw.id
                                        + " &a(" + Fmt.bytes(up.size) + ", регионов: " + up.regions + ").";
                                EntityPlayerMP now = byName == null ? null : PlayerUtil.online(byName);
                                if (now != null) ChatUtil.send(now, msg);
                                ChatUtil.broadcastAdmins(msg);
                            }
                        };
                        // a fresh dimension that got loaded during the copy is purged before finishing
                        if (loadedDuringCopy.get() && fresh) SubworldManager.purgeAfterUnload(target, finish);
                        else finish.run();
                    }
                });
            }
        }, "DraraRia install " + sw.id);
        // Daemon, so an unfinished copy does not keep the JVM running at shutdown.
        t.setDaemon(true);
        t.start();
    }

    /** Copies the region files and level.dat of an upload into a layer folder and writes its
     *  manifest; returns the upload's level.dat, or {@code null} if it has none. */
    @Nullable
    private static NBTTagCompound copyToLayer(File layer, Upload up) throws IOException {
        // The layer is emptied first so region files from an earlier install cannot mix with this
        // one.
        FileOps.deleteTree(layer);
        File regionOut = new File(layer, "region");
        if (!regionOut.mkdirs()) throw new IOException("не создать " + regionOut);
        SubworldLayers.Manifest manifest = new SubworldLayers.Manifest();
        manifest.version  = 0;
        manifest.time     = System.currentTimeMillis();
        manifest.source   = "upload:" + up.name;
        manifest.complete = false;
        // If anything below throws, the manifest on disk stays marked incomplete; install then
        // deletes the layer.
        SubworldLayers.writeManifest(layer, manifest);   // marked incomplete until the copy ends
        NBTTagCompound level = null;
        long bytes = 0;
        if (!up.zip) {
            File[] mca = new File(up.file, "region").listFiles();
            if (mca != null) for (File f : mca) if (REGION.matcher(f.getName()).matches()) {
                long crc = FileOps.copy(f, new File(regionOut, f.getName()));
                // Each manifest entry is {length, last modified, CRC}, keyed by region file name.
                manifest.files.put(f.getName(), new long[] {f.length(), f.lastModified(), crc});
                bytes += f.length();
            }
            File levelFile = new File(up.file, "level.dat");
            if (levelFile.isFile()) try (InputStream in = new FileInputStream(levelFile)) {
                level = CompressedStreamTools.func_74796_a(in);
            }
        } else try (ZipFile zip = new ZipFile(up.file)) {
            Enumeration<? extends ZipEntry> enumeration = zip.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                String rel = relative(entry.getName(), up.zipPrefix);
                // Directories and every path other than region files and level.dat, such as
                // playerdata, are skipped.
                if (rel == null || entry.isDirectory()) continue;
                if (rel.startsWith("region/")
                        && REGION.matcher(rel.substring("region/".length())).matches()) {
                    File out = new File(regionOut, rel.substring("region/".length()));
                    // The budget is what remains of the limit. For example, with 100 MB allowed
                    // and 60 MB already written, this entry may write 40 MB before it fails.
                    // Folder uploads have no budget here because scanning already checked their
                    // size.
                    long[] res = extract(zip, entry, out, maxBytes() - bytes);
                    manifest.files.put(out.getName(), new long[] {res[0], out.lastModified(), res[1]});
                    bytes += res[0];
                } else if (rel.equals("level.dat")) try (InputStream in = zip.getInputStream(entry)) {
                    level = CompressedStreamTools.func_74796_a(in);
                }
            }
        }
        if (level != null) {
            // ids.dat is written only when level.dat yields ids; level.dat is stored as parsed NBT
            // rather than copied byte for byte.
            NBTTagCompound ids = SubworldLayers.idsFromLevel(level);
            if (ids != null) NbtFiles.write(new File(layer, "ids.dat"), ids);
            NbtFiles.write(new File(layer, "level.dat"), level);
        }
        // The second manifest write, with the total bytes, is what marks the layer complete.
        manifest.bytes    = bytes;
        manifest.complete = true;
        SubworldLayers.writeManifest(layer, manifest);
        return level;
    }

    /** Unpacks one zip entry into {@code out}, failing once more than {@code budget} bytes
     *  were written; returns {written bytes, CRC32}. */
    private static long[] extract(ZipFile zip, ZipEntry entry, File out,
                                  long budget) throws IOException {
        CRC32 crc = new CRC32();
        long written = 0;
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = new BufferedInputStream(zip.getInputStream(entry));
             OutputStream os = new FileOutputStream(out)) {
            int n;
            // read returns -1 at the end of the entry, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                written += n;
                // The check comes before writing, so an overflowing chunk never reaches the file.
                // For example, with a budget of 10,000 and a first read of 65,536 bytes, it throws
                // and leaves the output file empty.
                if (written > budget)
                    throw new IOException("распакованный мир больше " + EcoConfig.subworldsMaxUploadMb + " МБ");
                crc.update(buf, 0, n);
                os.write(buf, 0, n);
            }
        }
        // The CRC covers exactly the bytes written, in the same array as the byte count.
        return new long[] {written, crc.getValue()};
    }

    /** Writes the spawn from the level.dat stored in layer 0, if there is one. */
    static void writeSpawnFromLayer(Subworld sw, SubworldDim target) {
        // This reads the level.dat that copyToLayer stored. No upload is passed, so the spawn
        // comes only from that file.
        NBTTagCompound level = NbtFiles.read(new File(SubworldLayers.layerDir(sw.id, 0), "level.dat"));
        if (level != null) writeSpawn(sw, target, null, level);
    }

    /** Writes the subworld's {@code drararia_level.dat} with the uploaded spawn and moves the
     *  spawn of the loaded world, if any. */
    private static void writeSpawn(Subworld sw, SubworldDim target, @Nullable Upload up,
                                   @Nullable NBTTagCompound level) {
        WorldInfo info = SubworldInfo.create(sw);
        BlockPos spawn = up == null ? null : up.spawn;
        // A spawn in level.dat overrides the one found while scanning.
        if (level != null && level.func_74775_l("Data").func_74764_b("SpawnX")) {
            NBTTagCompound data = level.func_74775_l("Data");
            spawn = new BlockPos(data.func_74762_e("SpawnX"), data.func_74762_e("SpawnY"), data.func_74762_e("SpawnZ"));
        }
        // Without a spawn, the info keeps whatever SubworldInfo.create set.
        if (spawn != null) info.func_176143_a(spawn);
        File dir = SubworldRegistry.folderOf(target);
        if (!dir.isDirectory()) dir.mkdirs();
        NbtFiles.write(new File(dir, "drararia_level.dat"), info.func_76082_a(null));
        WorldServer live = DimensionManager.getWorld(target.dim);
        // A loaded world has its spawn moved at once; an unloaded one gets it only from the file
        // written above.
        if (live != null && spawn != null) live.func_175652_B(spawn);
        // Sets spawnChecked and marks the registry dirty so the change is saved.
        target.spawnChecked = true;
        SubworldRegistry.markDirty();
    }

    // ═════════════════════════════════════════════ приём загрузки

    /** Folder for an upload in progress. */
    public static File incomingDir(String name) { return new File(new File(root(), INCOMING), FileOps.safeName(name)); }

    /** Deletes unfinished uploads on a background thread. */
    public static void cleanIncoming() {
        // The whole .incoming folder is deleted, including any upload still being received.
        final File dir = new File(root(), INCOMING);
        if (!dir.isDirectory()) return;
        Thread t = new Thread(new Runnable() { @Override public void run() { FileOps.deleteTree(dir); } },
            "DraraRia upload cleanup");
        t.setDaemon(true);
        t.start();
    }

    /** Whether neither a folder nor a zip of that name exists yet. */
    public static boolean nameFree(String name) {
        String n = FileOps.safeName(name);
        // Both forms are checked because list treats folder "X" and "X.zip" as the same upload
        // name.
        return !n.isEmpty() && !new File(root(), n).exists() && !new File(root(), n + ".zip").exists();
    }

    /** Whether an uploaded file path is level.dat or a region file. */
    public static boolean allowedPath(String rel) {
        if (rel == null) return false;
        // Backslashes are normalized first. Example: "region/r.0.-1.mca" and "level.dat" pass,
        // while "region/sub/r.0.0.mca" and "data/x.dat" do not.
        String r = rel.replace('\\', '/');
        return r.equals("level.dat") || (r.startsWith("region/")
                && REGION.matcher(r.substring("region/".length())).matches());
    }
}
