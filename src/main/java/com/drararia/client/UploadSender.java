/*
 * Uploads a world folder's level.dat and non-empty region files to the server on a daemon thread,
 * while the client reads the public progress fields and passes server replies in through onReply.
 * The exchange runs in a fixed order: a start packet, a wait for the ready reply, data packets
 * numbered from 0 that each carry up to 30000 bytes with a relative path and offset, then an end
 * packet and a wait for the final success or error reply. The threads share volatile fields and
 * one lock, which onReply and cancelCurrent notify so that a waiting await rechecks its condition
 * at once. Only the most recent sender is kept in the static current.
 */
package com.drararia.client;

import com.drararia.DraraRia;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketUpload;
import com.drararia.network.packet.PacketUploadReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Шлёт папку с миром (level.dat и файлы регионов) на сервер в отдельном
 * потоке. Без подтверждения в полёте может быть не больше {@link #WINDOW}
 * кусков.
 */
@SideOnly(Side.CLIENT)
public final class UploadSender implements Runnable {

    private static final int WINDOW = 64;
    /**
     * Each await gives up after 60 seconds in which its condition never became true.
     */
    private static final long WAIT_MS = 60000L;

    /** Текущая загрузка, если есть. */
    private static volatile UploadSender current;

    private final File world;
    public final String name;
    private final List<File> files = new ArrayList<File>();
    public final long total;
    public volatile long sent;
    public volatile String status = "";
    public volatile boolean finished;
    public volatile boolean failed;
    private volatile boolean cancelled;
    private volatile boolean ready;
    /**
     * Highest sequence number the server has acknowledged; it starts at 0, so sequences 0 to 63
     * may go out before any acknowledgement arrives.
     */
    private volatile int acked;

    private final Object lock = new Object();

    private UploadSender(File world, String name) {
        this.world = world;
        this.name = name;
        // The file order is level.dat, then region files sorted by name; empty files and names not
        // shaped like r.-1.2.mca are skipped.
        File level = new File(world, "level.dat");
        if (level.isFile()) {
            files.add(level);
        }
        // listFiles returns null when there is no region folder, leaving at most level.dat.
        File[] regions = new File(world, "region").listFiles();
        if (regions != null) {
            Arrays.sort(regions);
            for (File file : regions) {
                if (file.isFile() && file.length() > 0L
                        && file.getName().matches("r\\.-?\\d+\\.-?\\d+\\.mca")) {
                    files.add(file);
                }
            }
        }
        long sum = 0L;
        for (File file : files) {
            sum += file.length();
        }
        // Sizes are summed once here, so a file that changes during the upload makes sent differ
        // from total.
        total = sum;
    }

    public static UploadSender current() {
        return current;
    }

    public static boolean busy() {
        UploadSender sender = current;
        return sender != null && !sender.finished;
    }

    public static UploadSender start(File world, String name) {
        UploadSender sender = new UploadSender(world, name);
        // Set before the thread starts, so replies to the start packet already reach this sender.
        current = sender;
        Thread thread = new Thread(sender, "DraraRia world upload");
        thread.setDaemon(true);
        thread.start();
        return sender;
    }

    public static void cancelCurrent() {
        UploadSender sender = current;
        if (sender != null && !sender.finished) {
            sender.cancelled = true;
            synchronized (sender.lock) {
                sender.lock.notifyAll();
            }
        }
    }

    /** Ответ сервера: готовность, подтверждение, успех или ошибка. Будит
     *  поток отправки.*/
    public static void onReply(PacketUploadReply reply) {
        UploadSender sender = current;
        if (sender == null) {
            return;
        }
        // Type 0 is ready, 1 an acknowledgement, 2 success and 3 an error; other types change
        // nothing but still wake the sender.
        synchronized (sender.lock) {
            switch (reply.type) {
                case 0:
                    sender.ready = true;
                    break;
                case 1:
                    // Taking the maximum keeps a late or repeated acknowledgement from moving
                    // acked backwards.
                    sender.acked = Math.max(sender.acked, reply.seq);
                    break;
                case 2:
                    sender.status = Lang.get("drararia.upload.done") + " " + reply.message;
                    sender.finished = true;
                    break;
                case 3:
                    sender.status = reply.message;
                    sender.failed = true;
                    sender.finished = true;
                    break;
                default:
                    break;
            }
            sender.lock.notifyAll();
        }
    }

    private static boolean send(IMessage packet) {
        NetHandlerPlayClient connection = Minecraft.func_71410_x().func_147114_u();
        // Without a play connection nothing is sent and the caller reports no connection.
        if (connection == null) {
            return false;
        }
        connection.func_147297_a(PacketHandler.raw(packet, PacketHandler.ID_UPLOAD));
        return true;
    }

    private void fail(String message) {
        status = message;
        failed = true;
        finished = true;
    }

    @Override
    public void run() {
        try {
            if (files.isEmpty() || total <= 0L) {
                fail(Lang.get("drararia.upload.empty"));
                return;
            }
            status = Lang.get("drararia.upload.connecting");
            if (!send(PacketUpload.start(name, total, files.size()))) {
                fail(Lang.get("drararia.upload.no_connection"));
                return;
            }
            if (!await(new Condition() { public boolean ok() { return ready; } })) {
                // A server error or a cancellation has already set its own status, so only a
                // timeout is reported as no answer.
                if (!failed && !cancelled) {
                    fail(Lang.get("drararia.upload.no_answer"));
                }
                return;
            }
            status = Lang.get("drararia.upload.sending");
            int seq = 0;
            // The buffer is reused for every chunk; Arrays.copyOf gives each packet its own array
            // of exactly the bytes read.
            byte[] buffer = new byte[30000];
            for (File file : files) {
                String rel = file.getName().equals("level.dat") ? "level.dat" : "region/" + file.getName();
                long offset = 0L;
                try (InputStream in = new FileInputStream(file)) {
                    int read;
                    while ((read = readChunk(in, buffer)) > 0) {
                        // For example with acked at 10, sequence 74 waits because 74 - 10 is not
                        // below 64, while 73 may go.
                        final int needed = seq;
                        if (!await(new Condition() {
                            public boolean ok() {
                                return needed - acked < WINDOW;
                            }
                        })) {
                            if (!failed && !cancelled) {
                                fail(Lang.get("drararia.upload.no_answer"));
                            }
                            return;
                        }
                        if (!send(PacketUpload.data(seq++, rel, offset, Arrays.copyOf(buffer, read)))) {
                            fail(Lang.get("drararia.upload.no_connection"));
                            return;
                        }
                        offset += read;
                        sent += read;
                    }
                }
            }
            // The end packet carries the number of data packets sent, which the server can compare
            // with what it received.
            send(PacketUpload.end(seq));
            status = Lang.get("drararia.upload.finishing");
            // finished is set only by a success or error reply, or by fail.
            if (!await(new Condition() { public boolean ok() { return finished; } }) && !finished && !cancelled) {
                fail(Lang.get("drararia.upload.no_answer"));
            }
        } catch (IOException e) {
            fail(e.getMessage());
            DraraRia.LOG.warn("Загрузка мира прервана", e);
        } finally {
            // A cancellation always ends with a cancel packet and the cancelled status, replacing
            // any earlier message.
            if (cancelled) {
                send(PacketUpload.cancel());
                fail(Lang.get("drararia.upload.cancelled"));
            }
        }
    }

    private interface Condition { boolean ok(); }

    /**
     * The condition is checked before any wait, so one that already holds returns at once; waits
     * are cut into slices of at most 500 ms so the deadline is rechecked.
     */
    private boolean await(Condition condition) {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        synchronized (lock) {
            while (!condition.ok()) {
                if (cancelled || failed) {
                    return false;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0L) {
                    return false;
                }
                try {
                    lock.wait(Math.min(left, 500L));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the thread stays marked as interrupted,
                    // and the wait counts as failed.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        // A cancellation that arrives just as the condition becomes true still makes the wait
        // fail.
        return !cancelled;
    }

    /** Заполняет буфер целиком или до конца потока: {@code InputStream.read}
     *  вправе отдать и неполную порцию.*/
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        // Returns 0 only when the stream ends before any byte is read, which ends the read loop in
        // run; the last chunk of a file may be shorter than the buffer.
        while (count < buffer.length) {
            int read = in.read(buffer, count, buffer.length - count);
            if (read < 0) {
                break;
            }
            count += read;
        }
        return count;
    }

    public File world() {
        return world;
    }
}
