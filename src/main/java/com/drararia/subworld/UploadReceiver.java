package com.drararia.subworld;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketUpload;
import com.drararia.network.packet.PacketUploadReply;
import com.drararia.util.ChatUtil;
import com.drararia.util.FileOps;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * Receiving end of the "upload a world from the client" feature.
 *
 * <p>The data arrives as ordered chunks. Chunks are written on the thread that
 * delivers them, under the session's lock; starting and finishing an upload run
 * on the server thread.</p>
 *
 * <p>From the first packet the upload is <em>staged</em> in its own incoming
 * directory ({@code <name>-<nonce>}), never in the uploads root. Once complete,
 * the whole directory is moved into place with a single rename.</p>
 */
public final class UploadReceiver {

    // One progress packet per this many chunks.
    private static final int ACK_EVERY = 16;

    // A session that gets no chunks for this long is abandoned. Checked from tick().
    private static final long TIMEOUT_MS = 60 * 1000L;

    /** One in-progress upload. Chunk state is changed only while holding the session's lock. */
    private static final class Session {
        final UUID player;
        final String name;          // sanitised world/folder name
        final long total;           // bytes the client declared
        final File dir;             // staging directory

        long received;              // bytes accepted so far
        /**
         * Also the number of chunks accepted so far, which end() compares with the client's count.
         */
        int nextSeq;                // the only chunk we will accept next
        /**
         * Compared with each chunk's path; a mismatch opens a new file.
         */
        String currentPath = "";    // file being written
        long currentOffset;         // bytes already in currentPath
        OutputStream out;           // open handle on currentPath, or null between files

        /** When we last heard from the client; read by tick(), hence volatile. */
        volatile long lastActivity = System.currentTimeMillis();

        boolean failed;             // set once, stops all further writes

        Session(UUID player, String name, long total, File dir) {
            this.player = player;
            this.name = name;
            this.total = total;
            this.dir = dir;
        }

        void closeFile() {
            if (out != null) {
                try { out.close(); } catch (IOException ignored) { }
                out = null;
            }
        }
    }

    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private UploadReceiver() { }

    /**
     * Answer the uploading player. A player without a connection gets nothing.
     * Reply types: 0 accepted, 1 progress, 2 done, 3 error.
     */
    private static void reply(EntityPlayerMP player, int type, int seq, String message) {
        // A player who has disconnected has no network handler; sending is skipped, not failed.
        if (player.field_71135_a == null) {
            return;
        }
        player.field_71135_a.func_147359_a(
                PacketHandler.raw(new PacketUploadReply(type, seq, message), PacketHandler.ID_UPLOAD_REPLY));
    }

    // ---------------------------------------------------------------- entry

    /**
     * Dispatches an upload packet. Chunks and aborts are handled on the calling
     * thread; begin and end are handed off to the server thread.
     */
    public static void onPacket(final EntityPlayerMP player, final PacketUpload msg) {
        switch (msg.type) {
            case 0: { // begin
                MinecraftServer server = player.func_71121_q().func_73046_m();
                if (server == null) {
                    return;
                }
                // start and end touch the uploads directory and session list, so they run on the
                // server thread. That serialises them against each other.
                server.func_152344_a(new Runnable() {
                    @Override
                    public void run() {
                        start(player, msg.name, msg.total);
                    }
                });
                break;
            }
            case 1: // data
                data(player, msg);
                break;
            case 2: { // end
                MinecraftServer srv = player.func_71121_q().func_73046_m();
                if (srv == null) {
                    return;
                }
                srv.func_152344_a(new Runnable() {
                    @Override
                    public void run() {
                        end(player, msg.seq);
                    }
                });
                break;
            }
            case 3: // abort
                abort(player.func_110124_au(), null);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- begin

    private static void start(EntityPlayerMP player, String rawName, long total) {
        if (!Perms.isAdmin(player)) {
            reply(player, 3, 0, "Загружать миры могут только админы.");
            return;
        }
        if (!EcoConfig.subworldsClientUpload) {
            reply(player, 3, 0, "Загрузка миров из игры выключена в конфиге (subworlds.client_upload).");
            return;
        }
        if (total <= 0 || total > SubworldUploads.maxBytes()) {
            reply(player, 3, 0,
                    "Мир больше " + EcoConfig.subworldsMaxUploadMb + " МБ (" + Fmt.bytes(total) + ").");
            return;
        }
        String name = FileOps.safeName(rawName);
        // safeName may strip everything, and an empty name would make the target the uploads root
        // itself.
        if (name.isEmpty() || !SubworldUploads.nameFree(name)) {
            reply(player, 3, 0,
                    "Имя «" + name + "» уже занято в папке загрузок — переименуй мир.");
            return;
        }

        // The staging directory name has a nonce, but the final rename target does not. Two
        // concurrent uploads with the same name would collide at the end, so the second is refused
        // here.
        for (Session s : SESSIONS.values()) {
            if (s.name.equalsIgnoreCase(name)) {
                reply(player, 3, 0, "Мир с таким именем уже загружается.");
                return;
            }
        }
        // One active upload per player: drop any earlier attempt first.
        abort(player.func_110124_au(), null);

        // nanoTime makes the staging name unique, so a retry never reuses a directory still being
        // deleted by an earlier abort.
        File dir = SubworldUploads.incomingDir(name + "-" + System.nanoTime());
        // mkdirs returns false if the directory already exists too, which is treated as a failure.
        if (!dir.mkdirs()) {
            reply(player, 3, 0, "Сервер не смог создать папку для загрузки.");
            return;
        }
        SESSIONS.put(player.func_110124_au(), new Session(player.func_110124_au(), name, total, dir));
        DraraRia.LOG.info("{} загружает мир «{}» ({})", player.func_70005_c_(), name, Fmt.bytes(total));

        // Reply with the sanitised name.
        reply(player, 0, 0, name);
    }

    // --------------------------------------------------------------- chunks

    private static void data(EntityPlayerMP player, PacketUpload msg) {
        Session s = SESSIONS.get(player.func_110124_au());
        if (s == null) {
            return; // no upload in progress
        }
        // The map lookup happens outside the lock, so the session may already have been ended or
        // aborted. That is why dataLocked checks failed first.
        synchronized (s) {
            dataLocked(player, s, msg);
        }
    }

    private static void dataLocked(EntityPlayerMP player, Session s, PacketUpload msg) {
        if (s.failed) {
            return;
        }
        // Only refreshed for a live session. Chunks arriving after a failure do not keep it away
        // from tick().
        s.lastActivity = System.currentTimeMillis();

        String error = null;
        if (msg.seq != s.nextSeq) {
            // Chunks must arrive strictly in order; a gap fails the whole upload.
            error = "потеря данных (ожидался кусок " + s.nextSeq + ", пришёл " + msg.seq + ")";
        } else if (!SubworldUploads.allowedPath(msg.path)) {
            error = "недопустимый файл " + msg.path;
        } else if (s.received + msg.data.length > s.total
                || s.received + msg.data.length > SubworldUploads.maxBytes()) {
            error = "данных больше, чем объявлено";
        } else {
            try {
                // Files arrive one after another: a path change closes the previous file for good.
                // Returning to an earlier path therefore starts it over at offset zero.
                if (!msg.path.equals(s.currentPath)) {
                    s.closeFile();
                    if (msg.offset != 0) {
                        // A new file must start at offset zero.
                        throw new IOException("файл " + msg.path + " начат не с начала");
                    }
                    File f = new File(s.dir, msg.path.replace('\\', '/'));
                    File parent = f.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("не создать " + parent);
                    }
                    // Overwrite any existing file.
                    s.out = new FileOutputStream(f);
                    s.currentPath = msg.path;
                    s.currentOffset = 0;
                }
                // Within one file, offsets must be contiguous. For example, after chunks of 4096
                // and 4096 bytes, the next one must carry offset 8192.
                if (msg.offset != s.currentOffset) {
                    throw new IOException("разрыв в файле " + msg.path);
                }
                s.out.write(msg.data);
                s.currentOffset += msg.data.length;
                s.received += msg.data.length;
                // Only advanced after a successful write. A failed chunk leaves nextSeq pointing
                // at itself.
                s.nextSeq++;
            } catch (IOException e) {
                error = e.getMessage();
            }
        }

        if (error != null) {
            // Marked failed before abort so the session stays dead even if abort finds it already
            // removed.
            s.failed = true;
            reply(player, 3, msg.seq, "Загрузка прервана: " + error);
            abort(player.func_110124_au(), null);
            return;
        }
        // Acknowledge progress every ACK_EVERY chunks.
        if (s.nextSeq % ACK_EVERY == 0) {
            reply(player, 1, s.nextSeq, "");
        }
    }

    // ------------------------------------------------------------------ end

    private static void end(EntityPlayerMP player, int seq) {
        // The session leaves the map before its lock is taken, so no new chunk can find it. A
        // chunk thread that already holds a reference sees failed below and writes nothing more.
        Session s = SESSIONS.remove(player.func_110124_au());
        if (s == null) {
            return;
        }

        boolean ok;
        synchronized (s) {
            s.closeFile();
            // The end packet carries the number of chunks sent. It must equal the count accepted
            // here, and the byte count must match the declared total exactly.
            ok = !s.failed && seq == s.nextSeq && s.received == s.total;
            // Set even on success, because a chunk thread may still be waiting for this lock with
            // the old reference.
            s.failed = true; // seal it: no further chunks are written
        }
        if (!ok) {
            deleteLater(s.dir);
            reply(player, 3, seq, "Загрузка не сошлась по размеру — попробуй ещё раз.");
            return;
        }

        // The staging directory is moved in one rename, so the uploads root never holds a
        // half-written world. An existing target is refused rather than merged.
        File target = new File(SubworldUploads.root(), s.name);
        if (target.exists() || !s.dir.renameTo(target)) {
            deleteLater(s.dir);
            reply(player, 3, seq, "Не удалось сохранить мир на сервере.");
            return;
        }

        // The lookup runs after the rename, so it sees the world in its final place. A null result
        // or an error only changes the chat wording; the upload stays in place.
        SubworldUploads.Upload up = SubworldUploads.find(s.name);
        String note = up == null ? "" : (up.error == null ? "" : " — но он не подходит: " + up.error);

        DraraRia.LOG.info("Мир «{}» загружен ({})", s.name, Fmt.bytes(s.received));
        reply(player, 2, seq, s.name);
        ChatUtil.send(player, "&aМир &f" + s.name + " &aзагружен на сервер (" + Fmt.bytes(s.received) + ")" + note
                + (up == null || up.error != null ? "&c." : "&a. Теперь его можно выбрать при создании подмира."));
    }

    // ---------------------------------------------------- abort / housekeeping

    /**
     * Throw away an in-progress upload, if there is one. The disk wipe is
     * handed to a daemon thread.
     */
    public static void abort(UUID player, String reason) {
        // Removing first makes a second abort for the same player a no-op. It also means only one
        // caller schedules the directory deletion.
        Session s = SESSIONS.remove(player);
        if (s == null) {
            return;
        }
        synchronized (s) {
            s.failed = true;
            s.closeFile();
        }
        deleteLater(s.dir);
        if (reason != null) {
            DraraRia.LOG.info("Загрузка мира «{}» прервана: {}", s.name, reason);
        }
    }

    /**
     * Deleting a large world tree can be slow, so it runs off the server thread. It is a daemon so
     * it never holds the JVM open at shutdown.
     */
    private static void deleteLater(final File dir) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                FileOps.deleteTree(dir);
            }
        }, "DraraRia upload cleanup");
        t.setDaemon(true);
        t.start();
    }

    /** A player who vanishes mid-upload must not strand its staging directory. */
    public static void onLogout(UUID player) {
        abort(player, "игрок вышел");
    }

    /** Aborts uploads that have received nothing for longer than TIMEOUT_MS. */
    public static void tick() {
        long now = System.currentTimeMillis();
        // ConcurrentHashMap allows abort to remove entries while this loop iterates.
        for (Session s : SESSIONS.values()) {
            if (now - s.lastActivity > TIMEOUT_MS) {
                abort(s.player, "нет данных больше минуты");
            }
        }
    }

    /** Server stopping: drop every staging directory so none is left behind. */
    public static void shutdown() {
        // Safe to remove during iteration for the same reason as in tick().
        for (UUID id : SESSIONS.keySet()) {
            abort(id, "остановка сервера");
        }
    }
}
