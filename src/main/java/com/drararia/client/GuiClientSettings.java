/*
 * A client-side settings window that can be dragged. A sidebar holds four categories, and a
 * scrollable list of rows shows the settings of the selected one. Each row is built by rebuild()
 * from lambdas that read and write fields of the shared ClientSettings instance, so a click
 * changes the setting in memory at once. A row click passes +1 for most buttons and -1 for the
 * right button to the row's change callback, then marks the screen dirty. Saving happens once,
 * either on Done/Esc through close() or when the screen is replaced. The selected category and the
 * window position are static, so they survive reopening within a session.
 */
package com.drararia.client;

import com.drararia.client.ui.AnimSprite;
import com.drararia.client.ui.UiTheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.init.SoundEvents;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Mouse;

/**
 * Настройки клиента — только на твоём компьютере: звуки, яркие вспышки, качество дыр и прочая
 * красота.
 */
@SideOnly(Side.CLIENT)
public class GuiClientSettings extends GuiScreen {

    /**
     * The order must match the switch cases in rebuild() and copyDefaults(): indices 0 to 2 have
     * explicit cases, and index 3 falls to default. Labels are passed through ClientSettings.t
     * only when drawn.
     */
    private static final String[] CATEGORIES = {"Вид", "Эффекты", "Звук", "Запросы"};
    /**
     * Static, so reopening the screen returns to the last tab; rebuild() and copyDefaults() both
     * switch on it.
     */
    private static int category = 0;

    /**
     * Supplies the text shown on a row's value button; it is read again every frame, so it always
     * reflects the live setting.
     */
    private interface Getter {
        String get();
    }

    private interface Change {
        void change(int dir); // +1 вперёд, -1 назад
    }

    /**
     * One settings line. When toggle is true, a switch is drawn whose state comes from on, and a
     * non-empty string means on. Otherwise value is shown on a button. Only rows made by toggle()
     * set on.
     */
    private static final class Row {
        final String label, desc;
        final Getter value;
        final Change change;
        final boolean toggle;
        @Nullable final Getter on;

        Row(String label, String desc, Getter value, Change change, boolean toggle, @Nullable Getter on) {
            this.label = label;
            this.desc = desc;
            this.value = value;
            this.change = change;
            this.toggle = toggle;
            this.on = on;
        }
    }

    /**
     * The screen that close() switches back to.
     */
    @Nullable private final GuiScreen parent;
    private final List<Row> rows = new ArrayList<>();

    /**
     * Window rectangle; w and h are computed in the init method and never exceed 380x260.
     */
    private int left, top, w, h;
    /**
     * Pixel offset of the row list, kept between 0 and the overflow height by the wheel handler
     * and reset to 0 on tab change.
     */
    private int scroll;
    /**
     * Set by any row change or reset, and cleared after saving, so an untouched screen never
     * writes the settings.
     */
    private boolean dirty;

    public GuiClientSettings(@Nullable GuiScreen parent) {
        this.parent = parent;
    }

    /** Сохранённое положение окна на сессию — сброс по ПКМ. */
    private static int savedLeft = Integer.MIN_VALUE;
    private static int savedTop = Integer.MIN_VALUE;
    /**
     * While dragging, dragDX/dragDY hold the cursor's offset inside the window, so the window
     * moves with the grab point instead of snapping its corner to the cursor.
     */
    private boolean dragging;
    private int dragDX, dragDY;

    @Override
    public void func_73866_w_() {
        // Leaves a 20 px margin on small screens: a 300 px wide screen gives w = 280, while a 1000
        // px screen gives the cap of 380.
        w = Math.min(380, field_146294_l - 20);
        h = Math.min(260, field_146295_m - 20);
        // Integer.MIN_VALUE means no saved position, so the window is centred: width 1000 with w
        // 380 gives left = 310.
        left = savedLeft == Integer.MIN_VALUE ? (field_146294_l - w) / 2 : savedLeft;
        top = savedTop == Integer.MIN_VALUE ? (field_146295_m - h) / 2 : savedTop;
        // A saved position may come from a larger screen before a resize, so it is pulled back
        // inside the current bounds.
        clampWindow();
        rebuild();
    }

    /**
     * Keeps the whole window on screen; because the outer Math.max is applied last, the edge never
     * goes below 0.
     */
    private void clampWindow() {
        left = Math.max(0, Math.min(left, field_146294_l - w));
        top = Math.max(0, Math.min(top, field_146295_m - h));
    }

    /**
     * While a drag started on the title bar is active, moves the window with the cursor and stores
     * the clamped position in the statics for later openings and resizes.
     */
    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long timeSinceLastClick) {
        if (dragging) {
            left = mouseX - dragDX;
            top = mouseY - dragDY;
            clampWindow();
            savedLeft = left;
            savedTop = top;
        }
    }

    /** Отпускание кнопки мыши заканчивает перетаскивание окна. */
    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        dragging = false;
    }

    /**
     * Discards the current rows and builds new ones for the active category. Every lambda captures
     * s, so reading a value or changing it works directly on that settings object and needs no
     * copy-back.
     */
    private void rebuild() {
        rows.clear();
        ClientSettings s = ClientSettings.get();
        switch (category) {
            case 0:
                rows.add(new Row("Тема окон", "Цвета всех окон мода",
                        () -> themeTitle(s.theme),
                        d -> {
                            s.theme = cycle(ClientSettings.THEMES, s.theme, d);
                            // The theme is applied immediately so the window redraws in the new
                            // colours on the next frame.
                            UiTheme.apply(s.theme);
                        }, false, null));
                rows.add(new Row("Язык мода", "Меню, сообщения и подсказки мода. «Как в игре» — по языку Minecraft",
                        () -> langTitle(s.modLanguage),
                        d -> s.modLanguage = cycle(LANGS, s.modLanguage, d), false, null));
                rows.add(toggle("Показывать, в каком меню ты",
                        "Строка «Магазин › Аукцион › …» над окном",
                        () -> s.breadcrumbs, v -> s.breadcrumbs = v));
                rows.add(toggle("Скрывать слоты инвентаря в меню",
                        "В меню-сундуках мода не показывать свой инвентарь",
                        () -> s.hideInventorySlots, v -> s.hideInventorySlots = v));
                rows.add(toggle("Анимированные иконки",
                        "Выключи, если отвлекают",
                        () -> s.animatedIcons, v -> s.animatedIcons = v));
                break;
            case 1:
                rows.add(toggle("Яркие вспышки",
                        "Выключи, если вспышки неприятны: вспышки и свечение приглушаются",
                        () -> s.flashes, v -> s.flashes = v));
                rows.add(new Row("Качество чёрных дыр",
                        "Авто подбирает по видеокарте и FPS. Максимальное — луч считается прямо в шейдере (точно по Шварцшильду)",
                        () -> ClientSettings.qualityTitle(s.holeQuality)
                                + (s.holeQuality < 0 ? " §7(сейчас: " + ClientSettings.qualityTitle(ClientSettings.quality()) + ")" : ""),
                        d -> s.holeQuality = wrap(s.holeQuality + 1 + d, 5) - 1, false, null));
                rows.add(new Row("Сила искажений экрана", "Гиперпрыжок, сжатие, раздутие, линзы",
                        () -> s.distortion + "%",
                        d -> s.distortion = clamp(s.distortion + d * 10, 0, 200), false, null));
                rows.add(toggle("Искажать интерфейс",
                        "Хотбар и чат искажаются вместе с миром у порталов",
                        () -> s.distortHud, v -> s.distortHud = v));
                rows.add(toggle("Существа в окнах порталов",
                        "Игроки и мобы в месте назначения",
                        () -> s.portalEntities, v -> s.portalEntities = v));
                rows.add(toggle("Глитч на весь экран", "При падении в ГЛИТЧ-бездну",
                        () -> s.screenGlitch, v -> s.screenGlitch = v));
                rows.add(toggle("Динамический свет (GoodLight)",
                        "Факел в руке, светящиеся предметы и горящие существа освещают всё вокруг",
                        () -> s.dynamicLight, v -> s.dynamicLight = v));
                rows.add(new Row("Радиус динамического света", "Больше — красивее, но тяжелее для FPS",
                        () -> s.dynamicLightRadius + "",
                        d -> s.dynamicLightRadius = clamp(s.dynamicLightRadius + d, 3, 10), false, null));
                rows.add(toggle("Свет от других",
                        "Факелы у других игроков и выброшенные светящиеся предметы",
                        () -> s.dynamicLightOthers, v -> s.dynamicLightOthers = v));
                rows.add(toggle("Тряска экрана", "Эффекты сервера (взрывы, катсцены)",
                        () -> s.screenShake, v -> s.screenShake = v));
                rows.add(new Row("Освещение сервера",
                        "Свечение, цветной свет, атмосфера. «Простое» — без шейдеров, для слабых ПК",
                        () -> s.lightingQuality == 0 ? "Выкл" : s.lightingQuality == 1 ? "Простое" : "Полное",
                        d -> s.lightingQuality = wrap(s.lightingQuality + d, 3), false, null));
                rows.add(toggle("Ореолы у источников света",
                        "Мягкое свечение вокруг ламп и своих источников света",
                        () -> s.lightGlow, v -> s.lightGlow = v));
                break;
            case 2:
                rows.add(new Row("Громкость звуков мода", "Порталы, мини-игры, меню",
                        () -> s.soundVolume + "%",
                        d -> s.soundVolume = clamp(s.soundVolume + d * 10, 0, 200), false, null));
                rows.add(toggle("Щелчки в меню", "Звук нажатия кнопок",
                        () -> s.uiSounds, v -> s.uiSounds = v));
                break;
            // Category 3, and any other index, shows the request settings.
            default:
                rows.add(new Row("Обмен", "Кто может предлагать тебе обмен",
                        () -> requestTitle(s.tradeRequests),
                        d -> s.tradeRequests = cycle(ClientSettings.REQUESTS, s.tradeRequests, d), false, null));
                rows.add(new Row("Денежные запросы", "Кто может просить у тебя денег",
                        () -> requestTitle(s.moneyRequests),
                        d -> s.moneyRequests = cycle(ClientSettings.REQUESTS, s.moneyRequests, d), false, null));
                rows.add(new Row("Приглашения", "В команды и миры",
                        () -> requestTitle(s.inviteRequests),
                        d -> s.inviteRequests = cycle(ClientSettings.REQUESTS, s.inviteRequests, d), false, null));
                rows.add(toggle("Запросы компьютеров",
                        "Покупки и оплата через ComputerCraft",
                        () -> s.computerRequests, v -> s.computerRequests = v));
                rows.add(toggle("Всплывающие уведомления", "Сообщения мода в углу экрана",
                        () -> s.toasts, v -> s.toasts = v));
                break;
        }
    }

    /**
     * Builds a switch row whose change ignores the direction and simply flips the value. The on
     * getter returns "1" or "" because the draw code tests for a non-empty string.
     */
    private static Row toggle(String label, String desc, java.util.function.BooleanSupplier get, BoolSet set) {
        return new Row(label, desc,
                () -> get.getAsBoolean() ? "вкл" : "выкл",
                d -> set.set(!get.getAsBoolean()),
                true, () -> get.getAsBoolean() ? "1" : "");
    }

    private interface BoolSet {
        void set(boolean value);
    }

    /**
     * Any theme name not listed falls to the default label.
     */
    private static String themeTitle(String theme) {
        switch (theme) {
            case "midnight": return "Полночь";
            case "amethyst": return "Аметист";
            case "forest": return "Лес";
            case "classic": return "Классика";
            default: return "Тёмная";
        }
    }

    /**
     * Order of cycling for the language row, with "auto" first, so an unmatched value starts
     * there.
     */
    private static final String[] LANGS = {
            "auto", "ru_ru", "en_us", "uk_ua", "de_de", "es_es", "fr_fr", "pl_pl", "pt_br", "zh_cn"};

    private static String langTitle(String lang) {
        // Null is mapped to "auto" first because a switch on a null String throws.
        switch (lang == null ? "auto" : lang) {
            case "ru_ru": return "Русский";
            case "en_us": return "English";
            case "uk_ua": return "Українська";
            case "de_de": return "Deutsch";
            case "es_es": return "Español";
            case "fr_fr": return "Français";
            case "pl_pl": return "Polski";
            case "pt_br": return "Português";
            case "zh_cn": return "中文";
            default: return "Как в игре";
        }
    }

    private static String requestTitle(String mode) {
        // Anything other than "team" or "none", including null, is shown as "everyone".
        return "team".equals(mode) ? "Только команда" : "none".equals(mode) ? "Никто" : "Все";
    }

    /**
     * Finds the index of now (the last match wins, and no match leaves 0), then steps by d with
     * wrap-around. With 10 languages, "zh_cn" at index 9 and d = +1 give wrap(10,10) = 0, which is
     * "auto".
     */
    private static String cycle(String[] values, String now, int d) {
        int i = 0;
        for (int k = 0; k < values.length; k++) {
            if (values[k].equals(now)) {
                i = k;
            }
        }
        return values[wrap(i + d, values.length)];
    }

    /**
     * Java's % keeps the sign of v, so n is added before a second %: wrap(-1,5) gives -1 % 5 = -1,
     * then 4 % 5 = 4. n must be positive.
     */
    private static int wrap(int v, int n) {
        return ((v % n) + n) % n;
    }

    /**
     * If lo > hi, the result is lo, because the outer Math.max is applied last.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Draws in layers: background, window and title bar, sidebar, rows clipped to the list area,
     * footer, then the base screen's own drawing.
     */
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        // Окно рисуется от left/top, чтобы его можно было двигать.
        UiTheme.panel(left, top, w, h, UiTheme.WINDOW, UiTheme.BORDER);
        UiTheme.rect(left + 1, top + 1, w - 2, 20, UiTheme.TITLE);
        AnimSprite.GEAR.draw(left + 6, top + 3, true);
        UiTheme.text("§l" + ClientSettings.t("Клиентские настройки"), left + 26, top + 7, UiTheme.TEXT);
        // The subtitle is right-aligned by measuring the translated text, so translations of any
        // length end 6 px from the edge.
        UiTheme.text("§8" + ClientSettings.t("только на твоём компьютере"),
                left + w - 6 - UiTheme.width(ClientSettings.t("только на твоём компьютере")), top + 7, UiTheme.MUTED);

        // Sidebar width; the click handler repeats the same 86 and all its offsets, so both must
        // change together.
        int side = 86;
        UiTheme.rect(left + 1, top + 21, side, h - 22, UiTheme.SIDEBAR);
        for (int i = 0; i < CATEGORIES.length; i++) {
            // Category items sit 20 px apart and are 18 px tall; the click handler uses the same
            // rectangles.
            int y = top + 26 + i * 20;
            boolean hover = mouseX >= left + 4 && mouseX < left + side - 2 && mouseY >= y && mouseY < y + 18;
            if (i == category) {
                UiTheme.round(left + 4, y, side - 6, 18, UiTheme.ROW_HL);
                UiTheme.rect(left + 4, y + 3, 2, 12, UiTheme.ACCENT);
            } else if (hover) {
                UiTheme.round(left + 4, y, side - 6, 18, UiTheme.ROW_HOVER);
            }
            UiTheme.text(ClientSettings.t(CATEGORIES[i]), left + 12, y + 5, i == category ? UiTheme.TEXT : UiTheme.DIM);
        }

        int x0 = left + side + 6;
        int rw = w - side - 12;
        int y0 = top + 26;
        String tip = null;
        // The clip height h - 56 stops the list above the footer; rows are 28 px tall on a 30 px
        // pitch.
        UiTheme.scissor(x0, y0, rw, h - 56);
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int y = y0 + i * 30 - scroll;
            // Skips rows entirely outside the view. With scroll 40, row 0 sits at y0 - 40, and
            // since y + 28 < y0 it is not drawn.
            if (y + 28 < y0 || y > top + h - 30) {
                continue;
            }
            // The extra bound top + h - 30 stops a row from highlighting under the footer area;
            // the click handler uses the same test.
            boolean hover = mouseX >= x0 && mouseX < x0 + rw && mouseY >= y && mouseY < y + 28 && mouseY < top + h - 30;
            UiTheme.round(x0, y, rw, 28, hover ? UiTheme.ROW_HOVER : UiTheme.ROW);
            UiTheme.text(ClientSettings.t(r.label), x0 + 6, y + 5, UiTheme.TEXT);
            UiTheme.text(UiTheme.trim(ClientSettings.t(r.desc), rw - 100), x0 + 6, y + 16, UiTheme.MUTED);
            if (r.toggle) {
                UiTheme.toggle(x0 + rw - 32, y + 8, r.on != null && !r.on.get().isEmpty(), hover, false);
            } else {
                String v = ClientSettings.t(r.value.get());
                // The value button is at least 54 px wide, or the text width plus 16 px of padding
                // if wider.
                int vw = Math.max(54, UiTheme.width(v) + 16);
                UiTheme.button(x0 + rw - vw - 4, y + 7, vw, 14, v, 1, hover, false);
            }
            if (hover) {
                tip = ClientSettings.t(r.desc);
            }
        }
        UiTheme.endScissor();

        // Нижняя панель.
        int by = top + h - 24;
        // These hit boxes must match the button rectangles drawn just below and the checks in the
        // click handler.
        boolean overDone = mouseX >= left + w - 86 && mouseX < left + w - 6 && mouseY >= by && mouseY < by + 18;
        boolean overReset = mouseX >= left + side + 6 && mouseX < left + side + 106 && mouseY >= by && mouseY < by + 18;
        UiTheme.button(left + w - 86, by, 80, 18, ClientSettings.t("Готово"), 2, overDone, false);
        UiTheme.button(left + side + 6, by, 100, 18, ClientSettings.t("По умолчанию"), 0, overReset, false);
        UiTheme.text("§8" + ClientSettings.t("ЛКМ — дальше, ПКМ — назад"), left + side + 112, by + 5, UiTheme.MUTED);

        super.func_73863_a(mouseX, mouseY, partialTicks);
        // Resets the colour to opaque white so drawing after this screen is not tinted.
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /**
     * Checks the title bar, then the sidebar, then the rows, then the footer; the first match
     * handles the click and returns.
     */
    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        int side = 86;
        if (mouseX >= left && mouseX < left + w && mouseY >= top && mouseY < top + 21) {
            if (button == 1) { // ПКМ по полосе заголовка — сброс положения в центр
                // Clearing both statics and rerunning the init method recentres the window and
                // rebuilds the rows.
                savedLeft = savedTop = Integer.MIN_VALUE;
                func_73866_w_();
                return;
            }
            dragging = true;
            dragDX = mouseX - left;
            dragDY = mouseY - top;
            return;
        }
        for (int i = 0; i < CATEGORIES.length; i++) {
            int y = top + 26 + i * 20;
            if (mouseX >= left + 4 && mouseX < left + side - 2 && mouseY >= y && mouseY < y + 18) {
                // Scroll is reset because the new tab's list may be shorter than the current
                // offset.
                category = i;
                scroll = 0;
                click();
                rebuild();
                return;
            }
        }
        int x0 = left + side + 6;
        int rw = w - side - 12;
        int y0 = top + 26;
        for (int i = 0; i < rows.size(); i++) {
            int y = y0 + i * 30 - scroll;
            // The mouseY >= y0 check keeps rows scrolled above the list from being clicked through
            // the title area, and the top + h - 30 bound excludes the footer.
            if (mouseX >= x0 && mouseX < x0 + rw && mouseY >= y && mouseY < y + 28 && mouseY < top + h - 30 && mouseY >= y0) {
                rows.get(i).change.change(button == 1 ? -1 : 1);
                dirty = true;
                // change runs before click(), so switching the menu-click row off is already
                // silent, while switching it on plays the sound.
                click();
                return;
            }
        }
        int by = top + h - 24;
        if (mouseY >= by && mouseY < by + 18) {
            if (mouseX >= left + w - 86 && mouseX < left + w - 6) {
                click();
                close();
            } else if (mouseX >= left + side + 6 && mouseX < left + side + 106) {
                // A new instance serves as the source of default values; only the fields of the
                // current tab are copied from it.
                ClientSettings fresh = new ClientSettings();
                copyDefaults(fresh);
                dirty = true;
                click();
                rebuild();
            }
        }
    }

    /** Сбросить к значениям по умолчанию настройки текущей вкладки. */
    private static void copyDefaults(ClientSettings d) {
        // Writes straight into the shared instance that the row lambdas hold, so the rebuilt rows
        // show the reset values.
        ClientSettings s = ClientSettings.get();
        switch (category) {
            case 0:
                s.theme = d.theme;
                s.modLanguage = d.modLanguage;
                s.breadcrumbs = d.breadcrumbs;
                s.hideInventorySlots = d.hideInventorySlots;
                s.animatedIcons = d.animatedIcons;
                // Reapplies the theme so the reset colours show at once.
                UiTheme.apply(s.theme);
                break;
            case 1:
                s.flashes = d.flashes;
                s.lightingQuality = d.lightingQuality;
                s.lightGlow = d.lightGlow;
                s.holeQuality = d.holeQuality;
                s.distortion = d.distortion;
                s.distortHud = d.distortHud;
                s.portalEntities = d.portalEntities;
                s.screenGlitch = d.screenGlitch;
                break;
            case 2:
                s.soundVolume = d.soundVolume;
                s.uiSounds = d.uiSounds;
                break;
            default:
                s.tradeRequests = d.tradeRequests;
                s.moneyRequests = d.moneyRequests;
                s.inviteRequests = d.inviteRequests;
                s.computerRequests = d.computerRequests;
                s.toasts = d.toasts;
                break;
        }
    }

    /**
     * Handles the mouse wheel for the row list after the base screen has processed the mouse
     * event.
     */
    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            // Overflow height of the list: 12 rows with h = 260 give 360 - 204 = 156; a list that
            // fits gives 0.
            int max = Math.max(0, rows.size() * 30 - (h - 56));
            // Each wheel event moves 20 px whatever its magnitude, and scrolling up (a positive
            // wheel value) reduces the offset.
            scroll = clamp(scroll - Integer.signum(wheel) * 20, 0, max);
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Only Esc is handled, and it goes through close() so pending changes are saved.
        if (keyCode == 1) { // Esc
            close();
        }
    }

    /**
     * Saves only if something changed, then clears dirty so the screen-closed hook that runs on
     * the switch back does not save a second time.
     */
    private void close() {
        if (dirty) {
            ClientSettings.get().save();
            dirty = false;
        }
        field_146297_k.func_147108_a(parent);
    }

    /** Сохраняет и по авто-закрытию (смена экрана), а не только по Esc/Готово. */
    public void func_146281_b() {
        // Covers leaving the screen by any route other than Done/Esc, using the same dirty guard
        // as close().
        if (dirty) {
            ClientSettings.get().save();
            dirty = false;
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /**
     * Reads uiSounds on every call, so switching the setting takes effect from the very next
     * click.
     */
    private static void click() {
        if (ClientSettings.get().uiSounds) {
            Minecraft.func_71410_x().func_147118_V().func_147682_a(
                    PositionedSoundRecord.func_184371_a(
                            SoundEvents.field_187909_gi, 1.0F));
        }
    }
}
