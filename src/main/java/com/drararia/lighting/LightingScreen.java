/*
 * An admin-only screen for editing one dimension's world lighting profile and its coloured light
 * objects. build draws a tab bar, a quick on/off button and the body of the selected tab. Each
 * control's callback writes straight into the LightingProfile or LightObject it was built from,
 * then reports the change through ch() or LightingManager.lightChanged. The selected tab, the
 * light being edited and the preset-name text live in fields that build reads, so a callback that
 * changes them decides what the next build shows. Presets are saved copies of a profile that can
 * replace the current one.
 */
package com.drararia.lighting;

import com.drararia.ui.Ui;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Perms;
import com.drararia.world.WorldNames;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Lighting: the world's lighting settings, grouped into tabs.
 *
 * Control names carry the Roblox term next to the Russian title.
 */
public class LightingScreen extends UiScreen {

    /**
     * Tabs appear in declaration order because build walks values(). The icon string goes through
     * UiUtil.icon and the title labels the tab.
     */
    private enum Tab {
        LIGHTING    ("Lighting",        "Освещение",            "minecraft:glowstone"),
        ATMOSPHERE  ("Atmosphere",      "Атмосфера",            "minecraft:glass"),
        SKY         ("Sky",             "Небо",                 "minecraft:feather"),
        BLOOM       ("Bloom",           "Свечение",             "minecraft:glowstone_dust"),
        BLUR        ("BlurEffect",      "Размытие",             "minecraft:ghast_tear"),
        CC          ("ColorCorrection", "Цветокоррекция",       "minecraft:dye@1"),
        DOF         ("DepthOfField",    "Глубина резкости",     "minecraft:ender_eye"),
        RAYS        ("SunRays",         "Солнечные лучи",       "minecraft:double_plant"),
        CLOUDS      ("Clouds",          "Облака",               "minecraft:snowball"),
        LIGHTS      ("PointLight…",     "Источники света",      "minecraft:torch"),
        PRESETS     ("",                "Пресеты",              "minecraft:book");

        final String roblox, title, icon;
        Tab(String r, String t, String i) { roblox = r; title = t; icon = i; }
    }

    /**
     * The tab whose body build draws. It starts on the main lighting tab unless light(...)
     * switches it to LIGHTS.
     */
    private Tab tab = Tab.LIGHTING;
    /**
     * Captured once from the player when the screen is built. The profile, the light-list filter,
     * and preset apply and reset all use this dimension. New or moved lights take the player's
     * current dimension instead, so the two can differ.
     */
    private int dim;
    /**
     * Id of the light open in the editor; null shows the list. An id that no longer resolves also
     * falls back to the list, because lights() checks the lookup result rather than the id.
     */
    @Nullable private String light;
    /**
     * Text typed into the preset-name field. It is trimmed on every edit and cleared after a
     * successful save.
     */
    private String presetName = "";

    /**
     * The dimension is read here and not refreshed later, so the screen keeps editing the world it
     * was opened in.
     */
    public LightingScreen(EntityPlayerMP p) { super(p); dim = p.field_71093_bK; }

    /** Open straight onto one editable light. */
    public LightingScreen light(String id) { tab = Tab.LIGHTS; light = id; return this; }

    /**
     * Only players that Perms.isAdmin accepts may view the screen.
     */
    @Override protected boolean canView() { return Perms.isAdmin(player); }
    /**
     * Looks up the profile on every call rather than caching it, so a profile replaced by
     * setProfile is picked up on the next build.
     */
    private LightingProfile p() { return LightingManager.profile(dim); }
    /** Every control writes straight to the profile and reports the change —
     *  there is no separate "save" step. */
    private void ch() { LightingManager.changed(dim); }

    /** The Russian title with the Roblox id next to it. */
    private static String n(String ru, String id) { return ru + " &8" + id; }

    /**
     * Draws the header, tabs and quick controls, then hands the body to the tab's own section.
     */
    @Override
    protected void build(Ui ui) {
        // Fetched once per build; every control lambda below captures this exact profile object.
        LightingProfile p = p();
        ui.title("Освещение мира")
          .subtitle("&7" + WorldNames.nameOf(dim)
                  + (p.enabled ? " &a· включено" : " &8· выключено"))
          .icon(new ItemStack(Blocks.field_150426_aN));
        // Picking a tab also clears the selected light, so opening LIGHTS from the bar always
        // lands on the list rather than a previous editor.
        for (Tab t : Tab.values()) {
            ui.tab(t.title, UiUtil.icon(t.icon), tab == t, () -> { tab = t; light = null; });
        }

        ui.sideLabel("&8Быстро");
        // The label, icon and style number all follow p.enabled, and the callback simply flips it.
        // Pressing twice returns to the starting state.
        ui.sideButton(p.enabled ? "Выключить всё" : "Включить",
                new ItemStack(p.enabled ? Blocks.field_150379_bu : Blocks.field_150426_aN), p.enabled ? 4 : 2,
                () -> { p.enabled = !p.enabled; ch(); });

        // The disabled-lighting notice is skipped on PRESETS and LIGHTS. Those tabs manage presets
        // and light objects rather than effect settings.
        if (!p.enabled && tab != Tab.PRESETS && tab != Tab.LIGHTS) {
            ui.note(4, "Освещение мира выключено — включи кнопкой слева, чтобы настройки заработали.");
        }

        // LIGHTING, LIGHTS and PRESETS delegate to helper methods; the effect tabs are built
        // inline from one toggle plus their sliders and colours.
        switch (tab) {
            case LIGHTING:   lighting(ui, p);   break;
            // Atmosphere settings: Density and Offset run 0 to 1, while Glare and Haze run 0 to 10
            // in steps of 0.1.
            case ATMOSPHERE: {
                ui.toggle(n("Атмосфера", "Atmosphere"), "Дымка вдали, свечение у солнца", p.atmosphere,
                        on -> { p.atmosphere = on; ch(); });
                ui.slider(n("Плотность", "Density"), "Как густо воздух", p.atmDensity, 0, 1, 0.01, "",
                        v -> { p.atmDensity = v; ch(); });
                ui.slider(n("Смещение", "Offset"), "Где начинается дымка", p.atmOffset, 0, 1, 0.01, "",
                        v -> { p.atmOffset = v; ch(); });
                // Colour callbacks receive a numeric value that is cast to int before storing, as
                // on every colour control in this class.
                ui.color (n("Цвет", "Color"), "", p.atmColor, v -> { p.atmColor = (int) v; ch(); });
                ui.color(n("Затухание", "Decay"), "Цвет вдали от солнца", p.atmDecay,
                        v -> { p.atmDecay = (int) v; ch(); });
                ui.slider(n("Блик", "Glare"), "Свечение вокруг солнца", p.atmGlare, 0, 10, 0.1, "",
                        v -> { p.atmGlare = v; ch(); });
                ui.slider(n("Дымка", "Haze"), "Мутность у горизонта", p.atmHaze, 0, 10, 0.1, "",
                        v -> { p.atmHaze = v; ch(); });
                break;
            }
            // Sky controls only matter with customSky on, per the toggle's own hint; the angular
            // sizes are degrees from 0 to 60.
            case SKY: {
                ui.toggle(n("Своё небо", "Sky"), "Солнце, луна и звёзды по настройкам ниже",
                        p.customSky, on -> { p.customSky = on; ch(); });
                ui.toggle(n("Солнце и луна", "CelestialBodiesShown"), "", p.celestialBodiesShown,
                        on -> { p.celestialBodiesShown = on; ch(); });
                ui.slider(n("Размер солнца", "SunAngularSize"), "Градусы", p.sunAngularSize, 0, 60, 1, "°",
                        v -> { p.sunAngularSize = v; ch(); });
                ui.slider(n("Размер луны", "MoonAngularSize"), "Градусы", p.moonAngularSize, 0, 60, 1, "°",
                        v -> { p.moonAngularSize = v; ch(); });
                // Star count moves in steps of 50 up to 5000 and is truncated to an int, so a
                // value of 250.0 is stored as 250.
                ui.slider(n("Звёзд", "StarCount"), "", p.starCount, 0, 5000, 50, "",
                        v -> { p.starCount = (int) v; ch(); });
                ui.color(n("Цвет неба вверху", "Top"), "Днём; ночью темнеет сам", p.skyTop,
                        v -> { p.skyTop = (int) v; ch(); });
                ui.color(n("Цвет у горизонта", "Horizon"), "", p.skyHorizon,
                        v -> { p.skyHorizon = (int) v; ch(); });
                break;
            }
            // Bloom: intensity runs 0 to 1, size 0 to 56, and threshold 0 to 4 in steps of 0.05,
            // where a lower threshold makes more of the image glow.
            case BLOOM: {
                ui.toggle(n("Свечение", "Bloom"), "Яркое расплывается сиянием", p.bloom,
                        on -> { p.bloom = on; ch(); });
                ui.slider(n("Сила", "Intensity"), "", p.bloomIntensity, 0, 1, 0.01, "",
                        v -> { p.bloomIntensity = v; ch(); });
                ui.slider(n("Размер", "Size"), "", p.bloomSize, 0, 56, 1, "",
                        v -> { p.bloomSize = v; ch(); });
                ui.slider(n("Порог", "Threshold"), "Меньше — светится больше всего",
                        p.bloomThreshold, 0, 4, 0.05, "", v -> { p.bloomThreshold = v; ch(); });
                break;
            }
            // The blur size slider uses the same 0 to 56 range as bloom size.
            case BLUR: {
                ui.toggle(n("Размытие", "BlurEffect"), "Всё размыто (меню, сон, оглушение)", p.blur,
                        on -> { p.blur = on; ch(); });
                ui.slider(n("Размер", "Size"), "", p.blurSize, 0, 56, 1, "",
                        v -> { p.blurSize = v; ch(); });
                break;
            }
            // Colour correction sliders are centred on 0 with a range of -1 to 1, so 0 leaves
            // brightness, contrast and saturation unchanged.
            case CC: {
                ui.toggle(n("Цветокоррекция", "ColorCorrection"), "", p.colorCorrection,
                        on -> { p.colorCorrection = on; ch(); });
                ui.slider(n("Яркость", "Brightness"), "", p.ccBrightness, -1, 1, 0.01, "",
                        v -> { p.ccBrightness = v; ch(); });
                ui.slider(n("Контраст", "Contrast"), "", p.ccContrast, -1, 1, 0.01, "",
                        v -> { p.ccContrast = v; ch(); });
                ui.slider(n("Насыщенность", "Saturation"), "-1 — чёрно-белое", p.ccSaturation, -1, 1, 0.01, "",
                        v -> { p.ccSaturation = v; ch(); });
                ui.color(n("Оттенок", "TintColor"), "Белый — без оттенка", p.ccTint,
                        v -> { p.ccTint = (int) v; ch(); });
                break;
            }
            // Focus distance is a fraction of view distance from 0 to 1. The in-focus radius is in
            // blocks, 0 to 64.
            case DOF: {
                ui.toggle(n("Глубина резкости", "DepthOfField"), "Даль и/или близь размыты", p.depthOfField,
                        on -> { p.depthOfField = on; ch(); });
                ui.slider(n("Даль", "FarIntensity"), "", p.dofFarIntensity, 0, 1, 0.01, "",
                        v -> { p.dofFarIntensity = v; ch(); });
                ui.slider(n("Фокус", "FocusDistance"), "Доля дальности (0 — у глаз)", p.dofFocusDistance, 0, 1, 0.01, "",
                        v -> { p.dofFocusDistance = v; ch(); });
                ui.slider(n("Резкая зона", "InFocusRadius"), "Блоков вокруг фокуса", p.dofInFocusRadius, 0, 64, 1, "",
                        v -> { p.dofInFocusRadius = v; ch(); });
                ui.slider(n("Близь", "NearIntensity"), "", p.dofNearIntensity, 0, 1, 0.01, "",
                        v -> { p.dofNearIntensity = v; ch(); });
                break;
            }
            case RAYS: {
                ui.toggle(n("Солнечные лучи", "SunRays"), "Лучи от солнца сквозь листву и края", p.sunRays,
                        on -> { p.sunRays = on; ch(); });
                ui.slider(n("Сила", "Intensity"), "", p.sunRaysIntensity, 0, 1, 0.01, "",
                        v -> { p.sunRaysIntensity = v; ch(); });
                ui.slider(n("Разброс", "Spread"), "", p.sunRaysSpread, 0, 1, 0.01, "",
                        v -> { p.sunRaysSpread = v; ch(); });
                break;
            }
            // Cloud cover and density are both fractions from 0 to 1.
            case CLOUDS: {
                ui.toggle(n("Облака", "Clouds"), "Свои объёмные облака", p.clouds,
                        on -> { p.clouds = on; ch(); });
                ui.slider(n("Покрытие", "Cover"), "Сколько неба закрыто", p.cloudCover, 0, 1, 0.01, "",
                        v -> { p.cloudCover = v; ch(); });
                ui.slider(n("Плотность", "Density"), "Насколько непрозрачные", p.cloudDensity, 0, 1, 0.01, "",
                        v -> { p.cloudDensity = v; ch(); });
                ui.color(n("Цвет", "Color"), "", p.cloudColor,
                        v -> { p.cloudColor = (int) v; ch(); });
                // This toggle uses a plain label without the Roblox id, unlike the other controls
                // on the tab.
                ui.toggle("Убрать обычные облака", "Облака Minecraft", p.hideVanillaClouds,
                        on -> { p.hideVanillaClouds = on; ch(); });
                break;
            }
            // LIGHTS needs no profile argument because lights are handled through LightingManager
            // rather than through the profile.
            case LIGHTS:  lights(ui); break;
            case PRESETS: presets(ui, p); break;
        }
    }

    // ---------------------------------------------------------------------

    /** The main tab: technology, ambient colours, time of day, exposure and fog. */
    private void lighting(Ui ui, LightingProfile p) {
        // Sections are drawn top to bottom: appearance, time, exposure, then fog.
        ui.header("Внешний вид", "&8Appearance");

        // The select stores the chosen option's first argument, such as "Voxel", into
        // p.technology. Each option's hint lists what it adds on top of the previous level.
        Ui.Select tech = ui.select(n("Технология", "Technology"),
                "Сколько эффектов считает видеокарта", p.technology, v -> { p.technology = v; ch(); });
        tech.option("Compatibility", "Compatibility",
                    "Только цвета света и туман, без шейдеров")
            .option("Voxel", "Voxel",
                    "+ свечение, цветокоррекция, лучи")
            .option("ShadowMap", "ShadowMap",
                    "+ цветные источники, атмосфера")
            .option("Future", "Future",
                    "Всё: + глубина резкости, блики");

        // --- colour ---
        ui.color(n("Свет в помещениях", "Ambient"),
                "Цвет и подсветка там, куда не достаёт небо", p.ambient,
                v -> { p.ambient = (int) v; ch(); });
        // Sun brightness runs 0 to 10 in steps of 0.05.
        ui.slider(n("Яркость солнца", "Brightness"), "", p.brightness, 0, 10, 0.05, "",
                v -> { p.brightness = v; ch(); });
        ui.color(n("Сдвиг цвета: низ", "ColorShift_Bottom"), "Оттенок теней",
                p.colorShiftBottom, v -> { p.colorShiftBottom = (int) v; ch(); });
        ui.color(n("Сдвиг цвета: верх", "ColorShift_Top"), "Оттенок освещённого солнцем",
                p.colorShiftTop, v -> { p.colorShiftTop = (int) v; ch(); });
        ui.slider(n("Рассеянный от окружения", "EnvironmentDiffuseScale"),
                "Насколько цвет неба окрашивает мир", p.environmentDiffuseScale,
                0, 1, 0.01, "", v -> { p.environmentDiffuseScale = v; ch(); });
        ui.slider(n("Блики от окружения", "EnvironmentSpecularScale"),
                "Блеск ярких мест", p.environmentSpecularScale,
                0, 1, 0.01, "", v -> { p.environmentSpecularScale = v; ch(); });
        ui.toggle(n("Тени", "GlobalShadows"), "Выключи — темнота в тени пропадёт, всё освещено ровно",
                p.globalShadows, on -> { p.globalShadows = on; ch(); });

        ui.color(n("Свет на улице", "OutdoorAmbient"), "Цвет и подсветка под открытым небом",
                p.outdoorAmbient, v -> { p.outdoorAmbient = (int) v; ch(); });

        ui.slider(n("Мягкость теней", "ShadowSoftness"), "", p.shadowSoftness,
                0, 1, 0.01, "", v -> { p.shadowSoftness = v; ch(); });

        // --- time ---
        ui.header("Время", "&8Data");
        // The toggle's hint says players see the time below fixed while server time keeps running;
        // the slider under it sets that time.
        ui.toggle("Остановить время", "Всегда показывать время ниже (у игроков; на сервере время идёт)",
                p.lockTime, on -> { p.lockTime = on; ch(); });
        // Hours from 0 to 24 in tenths, so 18.5 is half past six in the evening.
        ui.slider(n("Время суток", "ClockTime"), "Часы: 6 — рассвет, 12 — полдень, 18 — закат",
                p.clockTime, 0, 24, 0.1, " ч", v -> { p.clockTime = v; ch(); });
        // Latitude is degrees from -90 to 90 in half-degree steps.
        ui.slider(n("Широта", "GeographicLatitude"), "Наклон пути солнца (для своего неба)",
                p.geographicLatitude, -90, 90, 0.5, "°", v -> { p.geographicLatitude = v; ch(); });

        // --- exposure ---
        ui.header("Экспозиция", "&8Exposure");
        // Exposure compensation runs from -3 to 3.
        ui.slider(n("Поправка экспозиции", "ExposureCompensation"), "", p.exposureCompensation,
                -3, 3, 0.05, "", v -> { p.exposureCompensation = v; ch(); });

        // --- fog ---
        ui.header("Туман", "&8Fog");
        // The replace call swaps the mixed-script word for the Latin spelling, so the displayed
        // hint ends in "Minecraft".
        ui.toggle("Свой туман", "Иначе — туман Минecraft".replace("Минecraft", "Minecraft"), p.customFog,
                on -> { p.customFog = on; ch(); });
        ui.color(n("Цвет тумана", "FogColor"), "", p.fogColor,
                v -> { p.fogColor = (int) v; ch(); });
        // Fog start goes up to 512, while the end slider below runs from 1 to 1024. Dragging the
        // end to 1024 stores 100000; a stored 100000 reads back as 1024 through Math.min; a value
        // such as 600 is stored unchanged.
        ui.slider(n("Начало", "FogStart"), "Блоков", p.fogStart, 0, 512, 1, "",
                v -> { p.fogStart = v; ch(); });
        // The slider's top value pushes the fog end out of sight.
        ui.slider(n("Конец", "FogEnd"), "Блоков (512+ — без тумана)", Math.min(1024, p.fogEnd),
                1, 1024, 1, "",
                v -> { p.fogEnd = v >= 1024 ? 100000.0 : v; ch(); });
    }

    /**
     * Shows the editor when `light` names an existing light object; otherwise shows the add
     * buttons and the list for this screen's dimension.
     */
    private void lights(Ui ui) {
        // A null id skips the lookup entirely. A stale id yields null from the lookup and also
        // reaches the list.
        LightObject o = light == null ? null : LightingManager.light(light);
        if (o != null) { lightEditor(ui, o); return; }

        ui.text("&7Цветные источники света, как PointLight / SpotLight / SurfaceLight в Roblox. "
                + "Ставятся здесь или в редакторе сцены (/editor).");

        // Each button creates a light at the player's position: a point light 1.5 blocks up, a
        // spot or surface light 2.5 blocks up. Assigning the returned id to `light` opens its
        // editor.
        ui.buttons()
                .add("+ Точечный (Point)", 2, () -> light =
                        LightingManager.addLight(player.field_71093_bK, player.field_70165_t, player.field_70163_u + 1.5, player.field_70161_v, "point").id)
                .add("+ Прожектор (Spot)", 2, () -> light =
                        LightingManager.addLight(player.field_71093_bK, player.field_70165_t, player.field_70163_u + 2.5, player.field_70161_v, "spot").id)
                .add("+ Поверхность", 2, () -> light =
                        LightingManager.addLight(player.field_71093_bK, player.field_70165_t, player.field_70163_u + 2.5, player.field_70161_v, "surface").id);

        // Only lights whose dim matches the screen's dimension are listed. A light created while
        // the player stands in another dimension is still opened by id, but it will not appear
        // here.
        for (LightObject l : LightingManager.lights()) {
            if (l.dim != dim) continue;
            // Coordinates and range are printed with %.0f, so 12.6 shows as 13, and brightness
            // keeps one decimal.
            ui.row(new ItemStack(Blocks.field_150478_aa),
                            String.format("&f%s &8%s", kindTitle(l.kind), l.id))
              .line(String.format("&7%.0f %.0f %.0f · дальность %.0f · яркость %.1f",
                      l.x, l.y, l.z, l.range, l.brightness))
              .onClick(() -> light = l.id)
              .button("✎", 1, () -> light = l.id);
        }
    }

    /**
     * Any kind other than "spot" or "surface", including null, is titled as a point light, because
     * the equals calls are made on the literals.
     */
    static String kindTitle(String k) {
        return "spot".equals(k) ? "Прожектор" : "surface".equals(k) ? "Поверхность" : "Точечный";
    }

    /**
     * Light edits report through LightingManager.lightChanged(o) rather than ch(), since light
     * objects are stored apart from the profile.
     */
    private void lightEditor(Ui ui, LightObject o) {
        // Going back only clears the selection; the light keeps every edit already made.
        ui.back(() -> light = null);
        ui.header(kindTitle(o.kind) + " " + o.id);

        // Changing the kind takes effect straight away; the aim sliders below then appear or
        // disappear according to the new kind.
        ui.select("Вид", "", o.kind, v -> { o.kind = v; LightingManager.lightChanged(o); })
                .option("point",   "Точечный (PointLight)",  "Во все стороны",             new ItemStack(Blocks.field_150478_aa))
                .option("spot",    "Прожектор (SpotLight)",   "Конус в одну сторону",        new ItemStack(Blocks.field_150379_bu))
                .option("surface", "Поверхность (SurfaceLight)", "Широко с одной стороны",    new ItemStack(Blocks.field_180398_cJ));

        ui.toggle("Включён", "", o.enabled, on -> { o.enabled = on; LightingManager.lightChanged(o); });
        ui.color(n("Цвет", "Color"), "", o.color, v -> { o.color = (int) v; LightingManager.lightChanged(o); });
        ui.slider(n("Яркость", "Brightness"), "", o.brightness, 0, 10, 0.05, "",
                v -> { o.brightness = v; LightingManager.lightChanged(o); });
        // Range is in blocks, from 1 to 60 in half-block steps.
        ui.slider(n("Дальность", "Range"), "Блоков", o.range, 1, 60, 0.5, "",
                v -> { o.range = v; LightingManager.lightChanged(o); });

        // The aim only means something for the two directional kinds — a point
        // lit in all directions has nothing to point at.
        if (!"point".equals(o.kind)) {
            // Cone angle in degrees, from 1 to 180.
            ui.slider(n("Угол", "Angle"), "", o.angle, 1, 180, 1, "°",
                    v -> { o.angle = v; LightingManager.lightChanged(o); });
            // Yaw and pitch come from the slider as doubles and are cast to float to fit the
            // light's fields.
            ui.slider("Поворот", "Куда светит", o.yaw, -180, 180, 1, "°",
                    v -> { o.yaw = (float) v; LightingManager.lightChanged(o); });
            ui.slider("Наклон", "90 — вниз, -90 — вверх", o.pitch, -90, 90, 1, "°",
                    v -> { o.pitch = (float) v; LightingManager.lightChanged(o); });
        }

        // Adds ordinary Minecraft block light as well, which the hint says stays visible even
        // without shaders.
        ui.toggle("Свет блоков", "Ещё и обычный свет Minecraft (светло даже без шейдеров)",
                o.blockLight, on -> { o.blockLight = on; LightingManager.lightChanged(o); });

        // Moving updates the dimension as well as the coordinates, so a light moved in another
        // dimension leaves this screen's list. Deleting clears `light` so the view returns to the
        // list.
        ui.buttons()
          .add("Перенести ко мне", 1, () -> {
              // The 1.5-block lift matches the height used when adding a point light.
              o.dim = player.field_71093_bK; o.x = player.field_70165_t; o.y = player.field_70163_u + 1.5; o.z = player.field_70161_v;
              LightingManager.lightChanged(o);
          })
          .add("Удалить", 3, () -> { LightingManager.removeLight(o); light = null; });
    }

    /**
     * Lists saved presets with apply and delete actions, then offers saving the current profile or
     * resetting the world to defaults.
     */
    private void presets(Ui ui, LightingProfile p) {
        ui.text("&7Готовые настройки освещения. «Применить» заменяет все параметры этого мира.");

        // Rows follow the iteration order of the map LightingManager.presets() returns.
        for (Map.Entry<String, LightingProfile> e : LightingManager.presets().entrySet()) {
            ui.row(new ItemStack(Items.field_151159_an), "&f" + e.getKey())
              .button("Применить", 2, () -> {
                  // Applying installs a copy, so later edits to the world do not change the saved
                  // preset. Enabled is forced on, so a preset saved while lighting was off still
                  // turns lighting on.
                  LightingProfile c = e.getValue().copy();
                  c.enabled = true;
                  // Replaces this dimension's profile object outright. Controls from the previous
                  // build still hold the old object until the screen is drawn again.
                  LightingManager.setProfile(dim, c);
                  toast("Применено: " + e.getKey());
              })
              .button("✕", 3, () -> LightingManager.deletePreset(e.getKey()))
              .confirm("Удалить пресет «" + e.getKey() + "»?");
        }

        ui.header("Сохранить текущее");
        // Names are trimmed as typed and capped at 40 characters; the placeholder is only a hint
        // and is never used as the saved name.
        ui.field("Имя", "", presetName, v -> presetName = v.trim())
                .placeholder("Мой вечер").max(40);
        // Saving passes the live profile p under the typed name, then clears the field. "Reset
        // world" installs a fresh LightingProfile after a confirmation.
        ui.buttons()
          .add("Сохранить пресет", 2, () -> {
              // An empty name falls back to a numbered one from the current preset count: with 3
              // presets saved, the new one is named "Пресет 4", counting up past any name in use.
              LightingManager.savePreset(presetName.isEmpty() ? UiUtil.numberedName("Пресет ",
                      LightingManager.presets().size(), LightingManager.presets()::containsKey) : presetName, p);
              // Clearing the name means the next save falls back to a numbered name unless a new
              // one is typed.
              presetName = "";
              toast("Сохранено.");
          })
          .add("Сбросить мир", 3, () -> LightingManager.setProfile(dim, new LightingProfile()))
          .confirm("Вернуть освещение Minecraft по умолчанию?");
    }
}
