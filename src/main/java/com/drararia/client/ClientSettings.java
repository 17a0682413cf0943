package com.drararia.client;

import com.drararia.DraraRia;
import com.drararia.client.ui.UiTheme;
import com.drararia.lang.ServerLang;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.opengl.GL11;

/**
 * Настройки, хранящиеся только на этой машине: отображение, эффекты, освещение, звук и
 * фильтры входящих запросов.
 *
 * <p>Файл — {@code config/drararia-client.json}.
 */
@SideOnly(Side.CLIENT)
public final class ClientSettings {

    /** Набор тем. */
    public static final String[] THEMES = {"dark", "midnight", "amethyst", "forest", "classic"};
    /** Варианты фильтра входящих запросов. */
    public static final String[] REQUESTS = {"all", "team", "none"};

    // ---- отображение ----
    public String modLanguage = "auto";  // язык интерфейса мода; auto = как у игры
    public String theme = "dark";        // тема интерфейса
    public boolean breadcrumbs = true;   // хлебные крошки
    public boolean hideInventorySlots = false; // скрывать стандартные слоты инвентаря
    public boolean animatedIcons = true; // анимированные иконки
    public int gearX = -1, gearY = -1;   // позиция шестерёнки (-1 = по умолчанию)

    // ---- эффекты ----
    /** Качество отрисовки дыры; -1 = подобрать по видеокарте. */
    public int holeQuality = -1;
    /** 0..200, 100 = как обычно, 0 = искажения не видно совсем. */
    public int distortion = 100;
    /** Искажается ли интерфейс. */
    public boolean distortHud = true;
    /** Полные вспышки или приглушённые. */
    public boolean flashes = true;
    /** Показывать ли сущности порталов. */
    public boolean portalEntities = true;
    /** Глитч-эффекты экрана. */
    public boolean screenGlitch = true;

    // ---- освещение ----
    /** Динамическое освещение. */
    public boolean dynamicLight = true;
    /** Радиус динамического освещения. */
    public int dynamicLightRadius = 7;
    /** Динамическое освещение от других игроков. */
    public boolean dynamicLightOthers = true;
    /** Тряска экрана. */
    public boolean screenShake = true;
    /** Качество освещения. */
    public int lightingQuality = 2;
    /** Свечение источников света. */
    public boolean lightGlow = true;

    // ---- звук ----
    /** Громкость собственных эффектов мода, 0..200 (100 = обычная). */
    public int soundVolume = 100;
    /** Звуки интерфейса. */
    public boolean uiSounds = true;

    // ---- фильтры запросов (уходят на сервер, см. PacketClientPrefs) ----
    public String tradeRequests = "all";
    public String moneyRequests = "all";
    public String inviteRequests = "all";
    public boolean computerRequests = true;

    // ---- служебные окна ----
    /** Показывать ли тосты. */
    public boolean toasts = true;

    /**
     * Loaded lazily on first get(); all access is expected from the client thread.
     */
    private static ClientSettings instance;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Авто-качество: -2 = ещё не считано, иначе готовое значение 0..3. */
    private static int autoQuality = -2;
    private static long slowFrames;
    private static long fastFrames;

    public static ClientSettings get() {
        if (instance == null) load();
        return instance;
    }

    private static File file() {
        return new File(Minecraft.func_71410_x().field_71412_D, "config/drararia-client.json");
    }

    public static void load() {
        ClientSettings s = null;
        File f = file();
        if (f.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file; that and parse errors both fall back to
                // defaults.
                s = GSON.fromJson(r, ClientSettings.class);
            } catch (Exception e) {
                DraraRia.LOG.warn("Клиентские настройки не прочитались, беру по умолчанию: {}", e.toString());
            }
        }
        instance = s == null ? new ClientSettings() : s;
        // Normalization runs on every load, so hand-edited or old files cannot carry out-of-range
        // values.
        instance.normalize();
        UiTheme.apply(instance.theme);
    }

    public void save() {
        // Values are clamped before writing so the file never stores what load would reject.
        normalize();
        File f = file();
        File dir = f.getParentFile();
        // If the config folder cannot be created the save is skipped silently, and theme and prefs
        // are not reapplied.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return;
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            GSON.toJson(this, w);
        } catch (Exception e) {
            DraraRia.LOG.warn("Клиентские настройки не сохранились: {}", e.toString());
        }
        UiTheme.apply(theme);
        // после сохранения отправляем серверу его часть настроек
        ClientHooks.sendPrefs();
    }

    /** Нормализация старых/испорченных значений. */
    private void normalize() {
        theme = pick(theme, THEMES);
        tradeRequests = pick(tradeRequests, REQUESTS);
        moneyRequests = pick(moneyRequests, REQUESTS);
        inviteRequests = pick(inviteRequests, REQUESTS);
        // -1 stays allowed as the automatic mode; anything above 3 becomes 3.
        holeQuality = Math.max(-1, Math.min(3, holeQuality));
        distortion = Math.max(0, Math.min(200, distortion));
        soundVolume = Math.max(0, Math.min(200, soundVolume));
    }

    private static String pick(String v, String[] allowed) {
        if (v != null) for (String a : allowed) if (a.equals(v)) return a;
        // Null or unknown values fall back to the first entry, so each array's first item is its
        // default.
        return allowed[0];
    }

    // ---- качество: авто по видеокарте + самонастройка по FPS ----

    /** 0 низкое; 1 среднее; 2 высокое; 3 максимальное (точный луч). */
    public static int quality() {
        int q = get().holeQuality;
        if (q >= 0) return q;
        // GPU detection needs a GL context, so it runs on first use rather than at load.
        if (autoQuality == -2) autoQuality = guessByGpu();
        return autoQuality;
    }

    private static int guessByGpu() {
        try {
            String r = String.valueOf(GL11.glGetString(GL11.GL_RENDERER)).toLowerCase(Locale.ROOT);
            String v = String.valueOf(GL11.glGetString(GL11.GL_VENDOR)).toLowerCase(Locale.ROOT);
            if (r.contains("llvmpipe") || r.contains("software") || r.contains("gdi generic")) return 0;
            if (r.contains("rtx") || r.contains("rx 6") || r.contains("rx 7") || r.contains("radeon rx")) return 3;
            if (v.contains("intel") || r.contains("intel") || r.contains("mali") || r.contains("adreno")) return 1;
            return 2;
        } catch (Throwable t) {
            // Any failure reading the GL strings yields medium quality.
            return 1;
        }
    }

    /** Подстраивает авто-качество по частоте кадров. */
    public static void frame(int fps) {
        // Tuning applies only in automatic mode and after the first guess; zero or negative FPS is
        // ignored.
        if (get().holeQuality >= 0 || autoQuality < 0 || fps <= 0) return;
        if (fps < 40) {
            slowFrames++;
            fastFrames = 0;
            // More than 120 consecutive slow frames lowers quality by one step, never below 0.
            if (slowFrames > 120 && autoQuality > 0) {
                autoQuality--;
                slowFrames = 0;
            }
        } else if (fps > 110) {
            fastFrames++;
            slowFrames = 0;
            // вверх — не выше оценки по видеокарте плюс один и не выше 3
            if (fastFrames > 900 && autoQuality < Math.min(3, guessByGpu() + 1)) {
                autoQuality++;
                fastFrames = 0;
            }
        } else {
            // Between 40 and 110 FPS the slow counter decays by one, so short dips do not pile up.
            slowFrames = Math.max(0, slowFrames - 1);
        }
    }

    /** Подпись уровня качества. */
    public static String qualityTitle(int q) {
        switch (q) {
            case 0: return "Низкое";
            case 1: return "Среднее";
            case 2: return "Высокое";
            case 3: return "Максимальное (точный луч)";
            default: return "Авто";
        }
    }

    /** Сила вспышек: 1 при включённых вспышках, иначе 0.25. */
    public static float flash() {
        return get().flashes ? 1f : 0.25f;
    }

    /** Множитель искажения: 1 обычно, 0 — его не видно. */
    public static float distortion() {
        // Example: distortion 150 gives 1.5; normalize keeps the result within 0..2.
        return get().distortion / 100f;
    }

    // ---- язык интерфейса мода ----

    /** Код языка интерфейса мода: своя настройка либо язык самой игры. */
    public static String locale() {
        ClientSettings s = get();
        if (s.modLanguage != null && !s.modLanguage.isEmpty() && !"auto".equals(s.modLanguage))
            return s.modLanguage;
        Minecraft mc = Minecraft.func_71410_x();
        // Before game settings exist the fallback language is ru_ru.
        return mc.field_71474_y == null ? "ru_ru" : mc.field_71474_y.field_74363_ab;
    }

    /** Переводит текст на язык интерфейса мода. */
    public static String t(String text) {
        return ServerLang.tr(text, ServerLang.dictFor(locale()));
    }
}
