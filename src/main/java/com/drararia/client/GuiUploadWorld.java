/*
 * Lists the local worlds from the game's saves folder and lets the player upload one through
 * UploadSender, showing progress and speed. The constructor scans every save folder into entries
 * that hold a size and, when the world can't be uploaded, a problem message. Each tick re-enables
 * the buttons from UploadSender.busy() and samples the sent byte count for a per-second speed.
 * Drawing reads the current UploadSender for the progress bar and status line, and clicks and the
 * mouse wheel move the selection and the scroll offset.
 */
package com.drararia.client;

import com.drararia.util.Fmt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Mouse;

/**
 * Выбор локальной карты и её загрузка на сервер. Список миров сканируется из
 * {@code .minecraft/saves} при открытии; размер — сумма level.dat и всех .mca.
 */
@SideOnly(Side.CLIENT)
public class GuiUploadWorld extends GuiScreen {

    /**
     * Visible list rows; the list area is 8 × 22 = 176 px tall.
     */
    private static final int ROWS = 8;
    private static final int ROW_H = 22;
    /** Наибольший допустимый DataVersion карты. */
    private static final int MAX_DATA_VERSION = 1343;

    /**
     * One save folder; problem holds the first reason found that blocks uploading it.
     */
    private static final class Entry {
        File dir;
        String levelName = "";
        long size;
        /** Причина, почему карту нельзя загрузить; null — карта пригодна. */
        String problem;
    }

    private final List<Entry> worlds = new ArrayList<>();
    private final long maxBytes;
    /**
     * Index of the first visible row, kept between 0 and worlds.size() - ROWS.
     */
    private int scroll;
    /**
     * -1 means nothing is selected; clicks can't change it while an upload is running.
     */
    private int selected = -1;

    private GuiButton uploadButton;
    private GuiButton cancelButton;
    private int listTop;

    /** Скорость: байты за интервал — обновляем раз в секунду. */
    private long speedMark;
    /**
     * Byte count at speedMark; the next sample subtracts it to get the bytes sent in the interval.
     */
    private long speedBytes;
    private String speed = "";

    public GuiUploadWorld(long maxBytes) {
        this.maxBytes = maxBytes;
        scan();
    }

    /**
     * Runs once from the constructor, so worlds added while the screen is open don't show up until
     * it is reopened.
     */
    private void scan() {
        worlds.clear();
        File saves = new File(Minecraft.func_71410_x().field_71412_D, "saves");
        File[] dirs = saves.listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            File level = new File(dir, "level.dat");
            // Only directories that hold a level.dat file count as worlds.
            if (!dir.isDirectory() || !level.isFile()) {
                continue;
            }
            Entry e = new Entry();
            e.dir = dir;
            // Size is level.dat plus every .mca file in region; other files in the save aren't
            // counted.
            e.size = level.length();
            File[] mca = new File(dir, "region").listFiles();
            int regions = 0;
            if (mca != null) {
                for (File f : mca) {
                    if (f.getName().endsWith(".mca")) {
                        e.size += f.length();
                        regions++;
                    }
                }
            }
            try (InputStream in = new FileInputStream(level)) {
                NBTTagCompound data = CompressedStreamTools.func_74796_a(in)
                        .func_74775_l("Data");
                e.levelName = data.func_74779_i("LevelName");
                // A missing DataVersion reads as 0 and passes this check.
                if (data.func_74762_e("DataVersion") > MAX_DATA_VERSION) {
                    e.problem = Lang.get("drararia.upload.too_new");
                }
            } catch (Exception ex) {
                // Any read or parse failure marks the world broken, and the version check is
                // skipped.
                e.problem = Lang.get("drararia.upload.broken");
            }
            // Checks run in a fixed order: too new or broken first, then no region files, then
            // over the size limit. Only the first problem found is kept.
            if (e.problem == null && regions == 0) {
                e.problem = Lang.get("drararia.upload.empty");
            }
            if (e.problem == null && e.size > maxBytes) {
                // The message includes the limit, formatted by Fmt.bytes.
                e.problem = Lang.get("drararia.upload.too_big") + " " + Fmt.bytes(maxBytes);
            }
            worlds.add(e);
        }
        // Свежие — сверху.
        worlds.sort((first, second) -> Long.compare(second.dir.lastModified(), first.dir.lastModified()));
    }

    @Override
    public void func_73866_w_() {
        this.field_146292_n.clear();
        this.listTop = 40;
        // Buttons sit 10 px under the list: 40 + 176 + 10 = 226.
        int bottom = this.listTop + ROWS * ROW_H + 10;
        this.uploadButton = new GuiButton(0, this.field_146294_l / 2 - 154, bottom, 100, 20,
                Lang.get("drararia.upload.start"));
        this.cancelButton = new GuiButton(1, this.field_146294_l / 2 - 50, bottom, 100, 20,
                Lang.get("drararia.upload.cancel"));
        this.field_146292_n.add(this.uploadButton);
        this.field_146292_n.add(this.cancelButton);
        this.field_146292_n.add(new GuiButton(2, this.field_146294_l / 2 + 54, bottom, 100, 20,
                Lang.get("drararia.gui.close")));
        updateButtons();
    }

    private void updateButtons() {
        boolean busy = UploadSender.busy();
        // Upload is enabled only when idle and the selected entry exists and has no problem.
        // Cancel is enabled only while busy.
        this.uploadButton.field_146124_l = !busy && selected >= 0 && selected < worlds.size()
                && worlds.get(selected).problem == null;
        this.cancelButton.field_146124_l = busy;
    }

    @Override
    public void func_73876_c() {
        // Runs every tick, so the buttons follow an upload that starts or ends outside this
        // screen.
        updateButtons();
        UploadSender s = UploadSender.current();
        if (s == null || s.finished) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first tick after a start only records a baseline. Later samples are taken at least
        // 1000 ms apart.
        if (speedMark == 0L) {
            speedMark = now;
            speedBytes = s.sent;
        } else if (now - speedMark >= 1000L) {
            // Example: 3,000,000 bytes in 1200 ms gives 3,000,000 × 1000 / 1200 = 2,500,000 bytes
            // per second.
            speed = Fmt.bytes((s.sent - speedBytes) * 1000L / Math.max(1L, now - speedMark)) + "/s";
            speedMark = now;
            speedBytes = s.sent;
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        switch (button.field_146127_k) {
            case 0:
                if (selected >= 0 && selected < worlds.size() && !UploadSender.busy()) {
                    Entry e = worlds.get(selected);
                    // Resets sampling so that the new upload's speed doesn't start from the
                    // previous upload's baseline.
                    speedMark = 0L;
                    speed = "";
                    // Uploads the folder under its directory name, not under the LevelName from
                    // level.dat.
                    UploadSender.start(e.dir, e.dir.getName());
                }
                break;
            case 1:
                UploadSender.cancelCurrent();
                break;
            case 2:
                this.field_146297_k.func_147108_a(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            // Wheel up moves one row up. With 11 worlds the offset stays between 0 and 3, and with
            // 8 or fewer it stays at 0.
            scroll = Math.max(0, Math.min(Math.max(0, worlds.size() - ROWS),
                    scroll + (wheel > 0 ? -1 : 1)));
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        super.func_73864_a(mouseX, mouseY, mouseButton);
        int left = this.field_146294_l / 2 - 154;
        if (mouseX >= left && mouseX < left + 308 && mouseY >= listTop && mouseY < listTop + ROWS * ROW_H) {
            // Example: with the list top at 40, a click at y = 90 hits row (90 - 40) / 22 = 2;
            // with scroll 3 that selects index 5.
            int index = scroll + (mouseY - listTop) / ROW_H;
            if (index < worlds.size() && !UploadSender.busy()) {
                selected = index;
            }
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        func_73732_a(this.field_146289_q, Lang.get("drararia.upload.title"),
                this.field_146294_l / 2, 12, 0xFFFFFF);
        func_73732_a(this.field_146289_q, Lang.get("drararia.upload.hint") + " "
                + Fmt.bytes(maxBytes), this.field_146294_l / 2, 24, 0xA0A0A0);

        int left = this.field_146294_l / 2 - 154;
        func_73734_a(left, listTop, left + 308, listTop + ROWS * ROW_H, 0x80000000);
        for (int i = 0; i < ROWS && scroll + i < worlds.size(); i++) {
            Entry e = worlds.get(scroll + i);
            int y = listTop + i * ROW_H;
            if (scroll + i == selected) {
                func_73734_a(left, y, left + 308, y + ROW_H, 0x60FFFFFF);
            }
            String title = e.dir.getName()
                    + (e.levelName.isEmpty() || e.levelName.equals(e.dir.getName()) ? "" : " §7(" + e.levelName + ")");
            this.field_146289_q.func_78276_b(title, left + 4, y + 3,
                    e.problem == null ? 0xFFFFFF : 0x909090);
            this.field_146289_q.func_78276_b(e.problem == null ? "§a" + Fmt.bytes(e.size)
                    : "§c" + e.problem, left + 4, y + 12, 0xFFFFFF);
        }
        if (worlds.isEmpty()) {
            func_73732_a(this.field_146289_q, Lang.get("drararia.upload.no_worlds"),
                    this.field_146294_l / 2, listTop + 40, 0xA0A0A0);
        }

        UploadSender s = UploadSender.current();
        if (s != null) {
            int y = listTop + ROWS * ROW_H + 36;
            int barW = 308;
            // The fraction is clamped to 0..1 and is 0 when the total isn't known yet. Example: 30
            // MB of 120 MB gives 0.25, a 77 px bar and 25%.
            float part = s.total <= 0 ? 0F : Math.min(1F, (float) s.sent / s.total);
            func_73734_a(left, y, left + barW, y + 8, 0xFF303030);
            func_73734_a(left, y, left + (int) (barW * part), y + 8,
                    s.failed ? 0xFFC03030 : 0xFF30C050);
            String line = s.name + ": " + Fmt.bytes(s.sent) + " / " + Fmt.bytes(s.total)
                    + " (" + (int) (part * 100) + "%)"
                    + (s.finished ? "" : "  " + speed);
            func_73732_a(this.field_146289_q, line, this.field_146294_l / 2, y + 12, 0xFFFFFF);
            func_73732_a(this.field_146289_q, s.status, this.field_146294_l / 2, y + 24,
                    s.failed ? 0xFF6060 : 0xA0FFA0);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
